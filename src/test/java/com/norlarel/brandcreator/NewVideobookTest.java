package com.norlarel.brandcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarel.brandcreator.Activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class NewVideobookTest extends AppTestBase {

    /** The open new/edit form's view of that id (ConvoFragment's list has views of the same ids). */
    static View in(MainActivity main, int id) {
        View view = main.findViewById(R.id.Bunches_frameLay).findViewById(id);
        assertNotNull("no view " + id, view);
        return view;
    }

    static void press(MainActivity main, int id) {
        in(main, id).performClick();
        idle();
    }

    static MainActivity myVideobooks() {
        final MainActivity main = logIn("anna@bunches.example", "secret1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.csConvosArray != null && alertMessage() == null;
            }
        });
        return main;
    }

    /** A real small video the device "has": the app's intro video, 8 s long to the decoder, with a frame a second. */
    static File video(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.copy(Paths.get("src/main/assets/Video/video.mp4"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        decoderKnows(file.getPath());
        return file;
    }

    static void decoderKnows(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));
        for (long s = 1; s < 8; s++) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), s * 1000000,
                    Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        }
    }

    /** The gallery (or camera) hands back the video the app asked for. */
    static void deviceReturns(Activity main, File file) {
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The device creates the player's surface. */
    static void surfaceCreated(MainActivity main) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) in(main, R.id.MediaPlayer_surfaceView))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    static RecyclerView thumbs(final MainActivity main) {
        final RecyclerView grid = (RecyclerView) in(main, R.id.NewConvo_selectThumbGridView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        });
        return grid;
    }

    static void answerOk() {
        answerAlert(AlertDialog.BUTTON_NEGATIVE);
    }

    static void typeIn(MainActivity main, int id, String text) {
        ((TextView) in(main, id)).setText(text);
    }

    static void newForm(MainActivity main) {
        tap(main, R.id.button_rightLay);
        assertEquals("new videobook", text(main, R.id.TopBar_titleText));
    }

    /** Title and starter screens filled, a gallery video picked: the next tap opens "select thumbnail". */
    static void fillForm(MainActivity main, String title) throws Exception {
        typeIn(main, R.id.NewConvo_videoNameEdit, title);
        press(main, R.id.button_rightLay);
        typeIn(main, R.id.NewConvo_starterTitleEdit, "Start line");
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        press(main, R.id.NewConvo_selectVideoTxt);
        deviceReturns(main, video(title + ".mp4"));
    }

    static void chooseThumb(MainActivity main, int index) {
        thumbs(main).getChildAt(index).findViewById(R.id.SelectThumb_mainImg).performClick();
        idle();
    }

    /** Waits for the list to show a videobook of that name. */
    static void listShows(final MainActivity main, final String name) {
        final ViewGroup list = (ViewGroup) main.findViewById(R.id.Bunches_recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.ConvoItem_nameTxt)).getText().toString())) {
                        return shown(main, R.id.Bunches_recyclerView);
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void newVideobookIsUploadedAndListed() throws Exception {
        final MainActivity main = myVideobooks();
        newForm(main);
        fillForm(main, "Road trip");
        assertNotNull(((TextView) in(main, R.id.NewConvo_selectVideoTxt)).getCompoundDrawablesRelative()[2]);

        press(main, R.id.button_rightLay);
        assertEquals("select thumbnail", text(main, R.id.TopBar_titleText));
        surfaceCreated(main);
        assertEquals(7, thumbs(main).getAdapter().getItemCount());
        chooseThumb(main, 1);
        press(main, R.id.button_rightLay);
        waitForAlert("Congratulations! You have just created a new videobook.");
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        listShows(main, "Road trip");
    }

    @Test
    public void formAlertsAndSteps() throws Exception {
        MainActivity main = myVideobooks();
        newForm(main);
        press(main, R.id.button_rightLay);
        waitForAlert("enter the title for your conversation");
        answerOk();
        typeIn(main, R.id.NewConvo_videoNameEdit, "Alerts");
        press(main, R.id.button_rightLay);
        press(main, R.id.button_rightLay);
        waitForAlert("enter the title for your starter video");
        answerOk();
        typeIn(main, R.id.NewConvo_starterTitleEdit, "Start line");
        press(main, R.id.button_rightLay);
        waitForAlert("select your starter video");
        answerOk();

        press(main, R.id.NewConvo_selectVideoTxt);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        press(main, R.id.NewConvo_shootVideoTxt);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        press(main, R.id.NewConvo_shootVideoTxt);
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(video("shot.mp4").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        decoderKnows(shot.getPath());
        deviceReturns(main, shot);
        assertNotNull(((TextView) in(main, R.id.NewConvo_shootVideoTxt)).getCompoundDrawablesRelative()[2]);
        assertEquals(null, ((TextView) in(main, R.id.NewConvo_selectVideoTxt)).getCompoundDrawablesRelative()[2]);

        press(main, R.id.button_rightLay);
        surfaceCreated(main);
        thumbs(main);
        press(main, R.id.button_rightLay);
        waitForAlert("Please select thumbnail to upload a video.");
        answerOk();

        // the form's back button steps back through its screens, and closes it from the first
        press(main, R.id.button_leftLay);
        assertTrue(shown(main, R.id.NewConvo_starterVideoLay));
        press(main, R.id.button_leftLay);
        assertTrue(shown(main, R.id.NewConvo_videoNameLay));
        press(main, R.id.button_leftLay);
        assertTrue(shown(main, R.id.Bunches_recyclerView));
        assertEquals(null, main.findViewById(R.id.NewConvo_videoNameLay));
        // the back key closes it too
        newForm(main);
        main.onBackPressed();
        idle();
        assertTrue(shown(main, R.id.Bunches_recyclerView));
    }
}

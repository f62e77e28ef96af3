/*
 * Walks through the new-videobook form, the edit form and the player in MainActivity, and the tips
 * video on the login screen. myVideobooks logs in and waits for the list. newForm and fillForm
 * fill the title and starter screens. video and decoderKnows copy a real clip into the cache and
 * tell the shadow media player and the frame retriever its length and frames. deviceReturns
 * answers the gallery or camera request, and surfaceCreated acts for the device that makes the
 * player surface. Views are found through in, inside the form's frame, and the main looper is run
 * with idle or later before titles, alerts and saved values are checked.
 */
package com.norlarel.brandcreator;

import static com.norlarel.brandcreator.MainScreenTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norlarel.brandcreator.Activity.LoginActivity;
import com.norlarel.brandcreator.Activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class NewVideobookTest extends AppTestBase {

    /** The open new/edit form's view of that id (ConvoFragment's list has views of the same ids). */
    static View in(MainActivity main, int id) {
        // Searching only under Bunches_frameLay keeps a conversation-list view with the same id
        // from being found first; a missing view fails the test with its id.
        View view = main.findViewById(R.id.Bunches_frameLay).findViewById(id);
        assertNotNull("no view " + id, view);
        return view;
    }

    static void press(MainActivity main, int id) {
        // The click runs its handler at once, and idle then runs the work it posted to the main
        // looper.
        in(main, id).performClick();
        idle();
    }

    static MainActivity myVideobooks() {
        final MainActivity main = logIn("anna@bunches.example", "secret1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the conversation list has loaded and no alert is showing, so that
                // each test starts from the plain list.
                return main.csConvosArray != null && alertMessage() == null;
            }
        });
        return main;
    }

    /** A real small video the device "has": the app's intro video, 8 s long to the decoder, with a frame each 1/8 s. */
    static File video(String name) throws Exception {
        // Eight seconds is the length the player test expects, shown as 00:00:08.
        return video(name, 8000);
    }

    static File video(String name, int duration) throws Exception {
        // The copy in the cache dir is named by the caller, and REPLACE_EXISTING lets a later call
        // with the same name overwrite it and register a new length.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.copy(Paths.get("src/main/assets/Video/video.mp4"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        decoderKnows(file.getPath(), duration);
        return file;
    }

    static void decoderKnows(String path, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Frames start at 1 s and come every 125 ms below the length, handed over in microseconds,
        // hence ms * 1000; for 3000 ms that is 1000, 1125, ... 2875 ms, sixteen frames.
        for (long ms = 1000; ms < duration; ms += 125) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), ms * 1000,
                    Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        }
    }

    /** The gallery (or camera) hands back the video the app asked for. */
    static void deviceReturns(Activity main, File file) {
        // Takes the intent the app started for a result, removing it from the queue, and answers
        // it with RESULT_OK and the file's Uri as data.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    static void grant(String... permissions) {
        // Granting on the shadow application makes the app's permission checks pass, so the next
        // tap goes ahead instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The device creates the player's surface. */
    static void surfaceCreated(View surface) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) surface)).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself, so each registered callback is told that
        // it exists; the player test shows a new player starting on each creation.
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
                // The grid fills some time after the screen opens, so the test waits for one child
                // rather than reading an empty grid.
                return grid.getChildCount() > 0;
            }
        });
        return grid;
    }

    static void answerOk() {
        // The form's validation alerts are answered with the negative button, not the positive
        // one.
        answerAlert(AlertDialog.BUTTON_NEGATIVE);
    }

    /**
     * Sets the text directly, with no key events; the form still sees it on the next button press.
     */
    static void typeIn(MainActivity main, int id, String text) {
        ((TextView) in(main, id)).setText(text);
    }

    static void newForm(MainActivity main) {
        // The list's right button opens the new form, titled "new videobook".
        tap(main, R.id.button_rightLay);
        assertEquals("new videobook", text(main, R.id.TopBar_titleText));
    }

    /** Title and starter screens filled, a gallery video picked: the next tap opens "select thumbnail". */
    static void fillForm(MainActivity main, String title) throws Exception {
        typeIn(main, R.id.NewConvo_videoNameEdit, title);
        // The first right press moves from the title screen to the starter screen.
        press(main, R.id.button_rightLay);
        typeIn(main, R.id.NewConvo_starterTitleEdit, "Start line");
        // Storage is granted before the select tap, so the tap opens the gallery instead of asking
        // for permissions, as formAlertsAndSteps shows.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        press(main, R.id.NewConvo_selectVideoTxt);
        // The returned file is named after the title, so "Road trip" gives Road trip.mp4 in the
        // cache dir.
        deviceReturns(main, video(title + ".mp4"));
    }

    static void chooseThumb(MainActivity main, int index) {
        // The index counts the grid's laid-out children, and each child has its own image to
        // click.
        thumbs(main).getChildAt(index).findViewById(R.id.SelectThumb_mainImg).performClick();
        idle();
    }

    /** Waits for the list to show a videobook of that name. */
    static void listShows(final MainActivity main, final String name) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A row alone is not enough: the list itself must be shown again as well.
                return listRow(main, name) != null && shown(main, R.id.Bunches_recyclerView);
            }
        });
    }

    /** Turns a picker of the time dialog to a value, as typing it into the picker's field does. */
    static void turn(int id, int value) {
        NumberPicker picker = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(id);
        // The value goes into the picker's inner EditText, and losing focus makes the picker read
        // it; the assert below confirms the value was accepted within the picker's range.
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof EditText) {
                EditText field = (EditText) picker.getChildAt(i);
                field.setText("" + value);
                field.getOnFocusChangeListener().onFocusChange(field, false);
            }
        }
        assertEquals(value, picker.getValue());
    }

    static NumberPicker picker(int id) {
        return (NumberPicker) ShadowDialog.getLatestDialog().findViewById(id);
    }

    static View listRow(MainActivity main, String name) {
        return item(main, R.id.ConvoItem_nameTxt, name);
    }

    /** The videobook's ... popup, then its edit. */
    static ExpandableListView openEdit(MainActivity main, String name) {
        listShows(main, name);
        listRow(main, name).findViewById(R.id.ConvoItem_ellipsesImage).performClick();
        idle();
        // The edit entry is in the popup that the ellipses image opens, so that popup must open
        // and idle first.
        listRow(main, name).findViewById(R.id.ConvoItem_editLay).performClick();
        idle();
        assertEquals("edit videobook", text(main, R.id.TopBar_titleText));
        return (ExpandableListView) in(main, R.id.NewConvo_ExpandableList);
    }

    static void tapRow(ExpandableListView list, int position) {
        // The position is the row's place among the list's laid-out children, so it shifts as
        // groups expand; 0 is passed as the row id.
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
    }

    static String rowText(ExpandableListView list, int position) {
        View row = list.getChildAt(position);
        TextView edit = (TextView) row.findViewById(R.id.editConvo_listEditText);
        // A row shows either an editable field or a plain label; the field is read when it is
        // visible, otherwise the label.
        return (edit.getVisibility() == View.VISIBLE ? edit : (TextView) row.findViewById(R.id.editConvo_listText)).getText().toString();
    }

    @Test
    public void newVideobookIsUploadedAndListed() throws Exception {
        final MainActivity main = myVideobooks();
        newForm(main);
        // Setting the minutes to 0 raises the seconds to their floor of 30, so the saved limit is
        // 00 : 30, which is read back at the end from the edit form.
        press(main, R.id.NewConvo_timeLimitTxt);
        turn(R.id.timePicker_minutes, 0);
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        fillForm(main, "Road trip");
        // The end drawable on the select-video text marks the source that was picked.
        assertNotNull(((TextView) in(main, R.id.NewConvo_selectVideoTxt)).getCompoundDrawablesRelative()[2]);
        video("Road trip.mp4", 3000);   // a 3 s clip: frames offered at 1.000, 1.375, ... 2.875 s

        press(main, R.id.button_rightLay);
        assertEquals("select thumbnail", text(main, R.id.TopBar_titleText));
        surfaceCreated(in(main, R.id.MediaPlayer_surfaceView));
        // There are six thumbnails of the 3 s clip, so index 1 is the 1.375 s frame whose time the
        // uploaded thumbnail name must end with.
        assertEquals(6, thumbs(main).getAdapter().getItemCount());
        chooseThumb(main, 1);
        press(main, R.id.button_rightLay);
        waitForAlert("Congratulations! You have just created a new videobook.");
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        listShows(main, "Road trip");
        // Starts empty, so a videobook missing from the list fails the endsWith check below with
        // an empty message.
        String thumbnail = "";
        for (int i = 0; i < main.csConvosArray.length(); i++) {
            if ("Road trip".equals(main.csConvosArray.getJSONObject(i).getString("landing_title"))) {
                thumbnail = main.csConvosArray.getJSONObject(i).getString("stvid_thumbnail");
            }
        }
        assertTrue(thumbnail, thumbnail.endsWith("_1.375.png"));   // the server made it from the chosen frame
        ExpandableListView list = openEdit(main, "Road trip");
        // Tapping row 0 expands the videobook details, after which row 2 holds the time limit.
        tapRow(list, 0);
        assertEquals("Set video time limit : 00 : 30", rowText(list, 2));
    }

    @Test
    public void formAlertsAndSteps() throws Exception {
        MainActivity main = myVideobooks();
        newForm(main);
        // With the title empty, the next press alerts; each screen checks its own field before
        // moving on.
        press(main, R.id.button_rightLay);
        waitForAlert("enter the title for your conversation");
        answerOk();
        typeIn(main, R.id.NewConvo_videoNameEdit, "Alerts");
        press(main, R.id.button_rightLay);
        // The first press moves to the starter screen, and the second alerts on its empty starter
        // title.
        press(main, R.id.button_rightLay);
        waitForAlert("enter the title for your starter video");
        answerOk();
        typeIn(main, R.id.NewConvo_starterTitleEdit, "Start line");
        press(main, R.id.button_rightLay);
        waitForAlert("select your starter video");
        answerOk();

        // With nothing granted, selecting asks for the two storage permissions, and shooting asks
        // for camera, audio and write storage.
        press(main, R.id.NewConvo_selectVideoTxt);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        press(main, R.id.NewConvo_shootVideoTxt);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        press(main, R.id.NewConvo_shootVideoTxt);
        // peek leaves the camera intent queued, so it can still be answered below; EXTRA_OUTPUT
        // holds the file the app wants the camera to write.
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test writes a real clip to that path and registers its length, so the result can
        // arrive with no data at all.
        Files.copy(video("shot.mp4").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        decoderKnows(shot.getPath(), 8000);
        // the camera writes the file it was given and, as most do, returns no uri
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        // The shot video now carries the end drawable, and the gallery choice has none.
        assertNotNull(((TextView) in(main, R.id.NewConvo_shootVideoTxt)).getCompoundDrawablesRelative()[2]);
        assertEquals(null, ((TextView) in(main, R.id.NewConvo_selectVideoTxt)).getCompoundDrawablesRelative()[2]);

        press(main, R.id.button_rightLay);
        surfaceCreated(in(main, R.id.MediaPlayer_surfaceView));
        thumbs(main);
        // Pressing on with no thumbnail chosen alerts instead of uploading.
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
        // Closing from the first screen removes the form's views rather than hiding them.
        assertEquals(null, main.findViewById(R.id.NewConvo_videoNameLay));
        // the back key closes it too
        newForm(main);
        main.onBackPressed();
        idle();
        assertTrue(shown(main, R.id.Bunches_recyclerView));
    }

    @Test
    public void timePickerLimits() {
        MainActivity main = myVideobooks();
        newForm(main);
        assertEquals("Set video time limit : (Default 02 : 00)", text(main, R.id.NewConvo_timeLimitTxt));
        press(main, R.id.NewConvo_timeLimitTxt);
        // Minutes run up to 5 and start at the default of 2; seconds run up to 59.
        assertEquals(5, picker(R.id.timePicker_minutes).getMaxValue());
        assertEquals(2, picker(R.id.timePicker_minutes).getValue());
        assertEquals(59, picker(R.id.timePicker_seconds).getMaxValue());
        turn(R.id.timePicker_minutes, 0);
        // At 0 minutes the seconds floor rises to 30, so 30 s is the shortest limit.
        assertEquals(30, picker(R.id.timePicker_seconds).getMinValue());
        // The negative button cancels, and the label keeps the default.
        answerAlert(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Set video time limit : (Default 02 : 00)", text(main, R.id.NewConvo_timeLimitTxt));

        press(main, R.id.NewConvo_timeLimitTxt);
        turn(R.id.timePicker_minutes, 0);
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Set video time limit : 00 : 30", text(main, R.id.NewConvo_timeLimitTxt));
        press(main, R.id.NewConvo_timeLimitTxt);
        turn(R.id.timePicker_minutes, 4);
        // At 4 minutes the seconds floor falls back to 0, which lets 04 : 05 be set.
        assertEquals(0, picker(R.id.timePicker_seconds).getMinValue());
        turn(R.id.timePicker_seconds, 5);
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Set video time limit : 04 : 05", text(main, R.id.NewConvo_timeLimitTxt));
        // stepping on and back keeps the limit set
        typeIn(main, R.id.NewConvo_videoNameEdit, "Limits");
        press(main, R.id.button_rightLay);
        press(main, R.id.button_leftLay);
        press(main, R.id.NewConvo_timeLimitTxt);
        assertEquals(4, picker(R.id.timePicker_minutes).getValue());
        assertEquals(5, picker(R.id.timePicker_seconds).getValue());
    }

    @Test
    public void editVideobookIsSaved() {
        MainActivity main = myVideobooks();
        ExpandableListView list = openEdit(main, "Birthday");
        // When collapsed, the list shows the two group headers.
        assertEquals("Change videobook details", rowText(list, 0));
        assertEquals("Change starter video details", rowText(list, 1));
        // Expanding the first group puts the name editor at row 1 and the time limit at row 2.
        tapRow(list, 0);
        assertEquals("Birthday", rowText(list, 1));
        ((TextView) list.getChildAt(1).findViewById(R.id.editConvo_listEditText)).setText("Birthday party");
        assertEquals("Set video time limit : 01 : 30", rowText(list, 2));
        tapRow(list, 2);
        // Only the minutes change, so the 30 s of the stored 01 : 30 stay and the limit becomes 03
        // : 30.
        turn(R.id.timePicker_minutes, 3);
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        tapRow(list, 3);
        assertEquals("Set video time limit : 03 : 30", rowText(list, 2));

        tapRow(list, 4);
        // Row 4 opens the starter video details, filled in with the stored starter title.
        assertEquals("Cake", text(main, R.id.NewConvo_starterTitleEdit));
        typeIn(main, R.id.NewConvo_starterTitleEdit, "Candles");
        press(main, R.id.button_rightLay);
        tapRow(list, 5);
        assertEquals("select thumbnail", text(main, R.id.TopBar_titleText));
        // The stored starter video comes from the server, so the player is given its 8 s length
        // before the surface is made.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://app.videobook.example/media/1004.mp4"), new ShadowMediaPlayer.MediaInfo(8000, 0));
        surfaceCreated(in(main, R.id.MediaPlayer_surfaceView));
        assertEquals(4, thumbs(main).getAdapter().getItemCount());
        chooseThumb(main, 1);
        press(main, R.id.button_rightLay);
        // After the thumbnail step the right button reads "done", and the next press saves.
        assertEquals("done", ((TextView) in(main, R.id.button_rightTxt)).getText().toString());
        press(main, R.id.button_rightLay);
        waitForAlert("Congratulations! You have successfully edited your videobook.");
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        listShows(main, "Birthday party");
        // Reopening the edit form shows that the new limit and starter title were saved.
        list = openEdit(main, "Birthday party");
        tapRow(list, 0);
        tapRow(list, 3);
        assertEquals("Set video time limit : 03 : 30", rowText(list, 2));
        tapRow(list, 4);
        assertEquals("Candles", text(main, R.id.NewConvo_starterTitleEdit));
    }

    @Test
    public void editSendsOnlyWhatChanged() {
        MainActivity main = myVideobooks();
        ExpandableListView list = openEdit(main, "Summer trip");
        // Saving before any change alerts instead of sending.
        press(main, R.id.button_rightLay);
        waitForAlert("No changes found for update!!!");
        answerOk();
        tapRow(list, 0);
        TextView name = (TextView) list.getChildAt(1).findViewById(R.id.editConvo_listEditText);
        // Changing the name and setting it back, then accepting the time dialog unchanged, still
        // count as no change, because the values match the stored ones.
        name.setText("Summer");
        name.setText("Summer trip");
        tapRow(list, 2);
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        press(main, R.id.button_rightLay);
        waitForAlert("No changes found for update!!!");
        answerOk();

        tapRow(list, 2);
        // One minute with the stored seconds gives 01 : 00; that is the change sent, and the
        // reopened form shows it.
        turn(R.id.timePicker_minutes, 1);
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        press(main, R.id.button_rightLay);
        waitForAlert("Congratulations! You have successfully edited your videobook.");
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        list = openEdit(main, "Summer trip");
        tapRow(list, 0);
        assertEquals("Set video time limit : 01 : 00", rowText(list, 2));
    }

    static int icon(View view) {
        // Gives the resource id the drawable was created from, so icons can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static void later(long millis) {
        // Moves the main looper's clock forward by that many ms and runs what falls due, so player
        // progress can be checked without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playerPlaysPausesAndSeeks() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer the app creates, so later checks can tell the first player from
        // its replacement.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        final MainActivity main = myVideobooks();
        newForm(main);
        fillForm(main, "Player");
        press(main, R.id.button_rightLay);
        surfaceCreated(in(main, R.id.MediaPlayer_surfaceView));
        thumbs(main);
        SeekBar bar = (SeekBar) in(main, R.id.MediaPlayer_seekBar);
        // The seek bar's max is the 8000 ms length, shown as 00:00:08; playback starts at once,
        // hence the pause icon.
        assertEquals(8000, bar.getMax());
        assertEquals("00:00:00", text(main, R.id.MediaPlayer_videoDurationTxt));
        assertEquals("00:00:08", text(main, R.id.MediaPlayer_videoDuration1Txt));
        assertEquals(R.drawable.pause_symbol, icon(in(main, R.id.MediaPlayer_videoPlayPauseImg)));
        later(1000);
        assertEquals("00:00:01", text(main, R.id.MediaPlayer_videoDurationTxt));

        press(main, R.id.MediaPlayer_videoPlayPauseImg);
        assertEquals(R.drawable.play_symbol, icon(in(main, R.id.MediaPlayer_videoPlayPauseImg)));
        // While paused, the position stays at 00:00:01 across two seconds.
        later(2000);
        assertEquals("00:00:01", text(main, R.id.MediaPlayer_videoDurationTxt));
        press(main, R.id.MediaPlayer_videoPlayPauseImg);
        assertEquals(R.drawable.pause_symbol, icon(in(main, R.id.MediaPlayer_videoPlayPauseImg)));

        // x is three quarters of the way along the bar's track between its paddings, so with a max
        // of 8000 the tap seeks to about 6000 ms, and after 600 ms more the position reads
        // 00:00:06.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 3 / 4f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        later(600);
        assertEquals("00:00:06", text(main, R.id.MediaPlayer_videoDurationTxt));

        // away and back: the surface goes, and its player with it; the new surface gets a new one
        MediaPlayer first = players.get(players.size() - 1);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) in(main, R.id.MediaPlayer_surfaceView))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // END is the shadow player's state once the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        surfaceCreated(in(main, R.id.MediaPlayer_surfaceView));
        MediaPlayer second = players.get(players.size() - 1);
        assertTrue(second != first && second.isPlaying());
        // leaving the screen releases the player
        press(main, R.id.button_leftLay);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void tipsVideoHidesControlsAndClosesAtItsEnd() {
        // Every data source reports 3000 ms, which covers the login video and the tips video
        // alike.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        LoginActivity login = startApp().get();
        surfaceCreated(login.findViewById(R.id.MediaPlayer_surfaceView));
        // The login screen's video plays without its seek-bar controls.
        assertTrue(shown(login, R.id.MediaPlayer_surfaceView));
        assertFalse(shown(login, R.id.MediaPlayer_videoSeekBarLay));

        tap(login, R.id.Login_initialLearnMoreText);
        ((ViewPager) login.findViewById(R.id.Tips_pager)).setCurrentItem(3);
        idle();
        surfaceCreated(login.findViewById(R.id.MediaPlayer_surfaceView));
        assertFalse(shown(login, R.id.MediaPlayer_videoSeekBarLay));
        assertTrue(shown(login, R.id.Tips_pager));
        later(3000);
        assertFalse(shown(login, R.id.Tips_pager));
    }

    @Test
    public void aBunchWithNoneOpensFirstVideobook() {
        final MainActivity main = logIn("content@studio.example", "content1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item(main, R.id.BunchesItem_nameTxt, "Promo bunch") != null;
            }
        });
        // Opening a bunch with no videobooks leads straight to the form, titled "first videobook".
        item(main, R.id.BunchesItem_nameTxt, "Promo bunch").findViewById(R.id.BunchesItem_mainView).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "first videobook".equals(text(main, R.id.TopBar_titleText));
            }
        });
        assertTrue(shown(main, R.id.NewConvo_videoNameLay));
    }

    @Test
    public void backKeyCancelsARunningUpload() throws Exception {
        final MainActivity main = myVideobooks();
        newForm(main);
        fillForm(main, "Cancelled");
        // a long video, so the back key lands while its bytes are still being sent
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Cancelled.mp4").toPath(),
                new byte[16 << 20], StandardOpenOption.APPEND);
        // The 16 << 20 appended bytes, 16,777,216 zeros, lengthen the file that fillForm picked.
        press(main, R.id.button_rightLay);
        surfaceCreated(in(main, R.id.MediaPlayer_surfaceView));
        chooseThumb(main, 0);
        // performClick without idle leaves the posted work queued, so the loop below runs it one
        // task at a time.
        in(main, R.id.button_rightLay).performClick();
        // the first "Uploading" message the main thread shows (one task at a time): the upload is running
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop stops when the progress dialog reads "Uploading". It sleeps while the looper is
        // idle, because the upload posts to it from elsewhere, and it fails after 15 s of wall
        // time.
        long end = System.currentTimeMillis() + 15000;
        while (!String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("Uploading")) {
            assertTrue(System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // Back on the progress dialog stops the upload, which the app reports as a failure; the
        // existing videobooks are then listed again.
        ShadowDialog.getLatestDialog().onBackPressed();
        waitForAlert("Oops! We are unable to upload your video.");
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        listShows(main, "Summer trip");
    }

    @Test
    public void anUploadTheServerRefusesIsReportedAsFailed() throws Exception {
        MainActivity main = myVideobooks();
        newForm(main);
        fillForm(main, "Refused");
        press(main, R.id.button_rightLay);
        surfaceCreated(in(main, R.id.MediaPlayer_surfaceView));
        chooseThumb(main, 0);
        // the server restarts, and knows the session no more
        StubApi.start();
        // After the restart the upload is refused, and the app shows the same failure alert as for
        // a cancel.
        press(main, R.id.button_rightLay);
        waitForAlert("Oops! We are unable to upload your video.");
    }

    @Test
    public void editWithANewStarterVideoNeedsItsThumbnail() throws Exception {
        MainActivity main = myVideobooks();
        ExpandableListView list = openEdit(main, "Summer trip");
        // Tapping rows 1 and 2 reaches the starter video choice, where a new gallery video is
        // picked.
        tapRow(list, 1);
        tapRow(list, 2);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        press(main, R.id.NewConvo_selectVideoTxt);
        deviceReturns(main, video("waves.mp4"));
        press(main, R.id.button_rightLay);
        surfaceCreated(in(main, R.id.MediaPlayer_surfaceView));
        thumbs(main);
        // Two presses without a thumbnail chosen end in an alert, because a new starter video
        // needs a thumbnail.
        press(main, R.id.button_rightLay);
        press(main, R.id.button_rightLay);
        waitForAlert("Please select a thumbnail to upload a new video!");
        answerOk();

        // Row 3 reopens the thumbnail screen, whose surface must be created again before a
        // thumbnail can be chosen.
        tapRow(list, 3);
        surfaceCreated(in(main, R.id.MediaPlayer_surfaceView));
        chooseThumb(main, 0);
        press(main, R.id.button_rightLay);
        press(main, R.id.button_rightLay);
        waitForAlert("Congratulations! You have successfully edited your videobook.");
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        listShows(main, "Summer trip");
    }
}

/*
 * Drives one videobook's actions end to end as anna: tapping the item opens its web page, the ...
 * icon toggles its popup, and the popup's share, edit, organize and delete actions are checked in
 * turn. A second MainActivity, started before the delete from the app's stored session, keeps the
 * old list so the same videobook can be deleted a second time. After the confirmed delete, both
 * the first screen and a fresh restart must list only "Summer trip". The steps share the stub
 * server's state, so their order matters.
 */
package com.norlarel.brandcreator;

import static com.norlarel.brandcreator.MainScreenTest.item;
import static com.norlarel.brandcreator.MainScreenTest.listed;
import static com.norlarel.brandcreator.MainScreenTest.waitForListed;
import static com.norlarel.brandcreator.MainScreenTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.norlarel.brandcreator.Activity.MainActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A videobook's actions from its item and its ... popup (its own class: it deletes seed data). */
public class VideobookActionsTest extends AppTestBase {

    /** Opens the ... popup of the first (newest) videobook and taps one of its actions. */
    private static void popup(MainActivity main, int action) {
        View first = item(main, 0);
        // The popup may still be open from an earlier step, and a click on the icon would close
        // it, so the icon is clicked only while the popup is hidden.
        if (!first.findViewById(R.id.ConvoItem_popupLay).isShown()) {
            first.findViewById(R.id.ConvoItem_ellipsesImage).performClick();
            idle();
        }
        item(main, 0).findViewById(action).performClick();
        idle();
    }

    private static MainActivity annasVideobooks() {
        MainActivity main = logIn("anna@bunches.example", "secret1");
        // "Birthday" appearing means the list has loaded from the stub server.
        waitForListed(main, R.id.ConvoItem_nameTxt, "Birthday");
        return main;
    }

    private static void waitForOnly(final MainActivity main, final String title) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The whole list's string form is compared, so "[Summer trip]" holds only when
                // that is the one item left.
                return shown(main, R.id.Bunches_recyclerView)
                        && listed(main, R.id.ConvoItem_nameTxt).toString().equals("[" + title + "]");
            }
        });
    }

    private static MainActivity startAgain() {
        // Restarting goes through the login screen, which starts MainActivity with the stored
        // session; the intent it started is built into a new activity.
        return Robolectric.buildActivity(MainActivity.class, waitForStarted(startApp().get())).setup().get();
    }

    @Test
    public void videobookActions() {
        final MainActivity main = annasVideobooks();
        // Started before the delete, so its list still holds "Birthday" at the end.
        MainActivity stale = startAgain();
        waitForListed(stale, R.id.ConvoItem_nameTxt, "Birthday");

        item(main, 0).performClick();
        web(waitForStarted(main), "http://app.videobook.example/v/12");

        View ellipses = item(main, 0).findViewById(R.id.ConvoItem_ellipsesImage);
        ellipses.performClick();
        idle();
        assertTrue(item(main, 0).findViewById(R.id.ConvoItem_popupLay).isShown());
        // A second click on the same icon hides the popup again.
        item(main, 0).findViewById(R.id.ConvoItem_ellipsesImage).performClick();
        idle();
        assertFalse(item(main, 0).findViewById(R.id.ConvoItem_popupLay).isShown());

        popup(main, R.id.ConvoItem_shareLay);
        Intent chooser = waitForStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://app.videobook.example/v/12"));

        popup(main, R.id.ConvoItem_editLay);
        assertEquals("edit videobook", text(main, R.id.TopBar_titleText));
        main.onBackPressed();
        idle();
        assertEquals("my videobooks", text(main, R.id.TopBar_titleText));
        assertTrue(shown(main, R.id.Bunches_recyclerView));

        popup(main, R.id.ConvoItem_organizeLay);
        assertEquals("organize content\nBirthday", text(main, R.id.TopBar_titleText));
        main.onBackPressed();
        idle();
        assertEquals("my videobooks", text(main, R.id.TopBar_titleText));

        popup(main, R.id.ConvoItem_deleteLay);
        assertEquals("Are you sure want to delete this videobook?", alertMessage());
        // Cancelling keeps the videobook; the popup is opened again and the delete is confirmed.
        answerAlert(AlertDialog.BUTTON_NEGATIVE);
        popup(main, R.id.ConvoItem_deleteLay);
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        waitForOnly(main, "Summer trip");
        // the server kept it: the app started again (its stored session) lists it no more
        waitForOnly(startAgain(), "Summer trip");

        // a screen that still lists it can't delete it again: its alert, and its list stays
        popup(stale, R.id.ConvoItem_deleteLay);
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        waitForAlert("Oops! We are unable to delete videobook.");
        assertEquals("[Birthday, Summer trip]", listed(stale, R.id.ConvoItem_nameTxt).toString());
    }
}

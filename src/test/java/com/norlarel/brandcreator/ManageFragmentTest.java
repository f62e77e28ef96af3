/*
 * Drives the organize screen of a videobook through the shared helpers of OrganizeTestBase: a list
 * of threads, the videos of the selected thread (IN_THREAD) and the videos that can be added
 * (AVAILABLE). Each test opens the screen with organize, then taps rows, icons and arrows. After
 * each step that reloads a list it calls settle, then checks names, the selected thread, icons and
 * alerts. Together the tests show that the screen keeps one selected thread, that creating,
 * renaming and deleting threads move that selection, and that each arrow acts on the row selected
 * in its own list.
 */
package com.norlarel.brandcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.norlarel.brandcreator.CustomView.CustomEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ManageFragmentTest extends OrganizeTestBase {

    @Test
    public void organizeAddsContentToAThread() {
        organize("Summer trip");
        assertEquals("organize content\nSummer trip", text(main, R.id.TopBar_titleText));
        // Opening organize swaps the home icon for a cancel icon; the home tap at the end closes
        // the screen and brings back the menu icon and the "my videobooks" title.
        assertEquals(R.drawable.cancel_purple, icon(R.id.TopBar_homeImg));
        assertNames(THREADS, "Day one", "Day two");
        // The first thread is selected on opening and IN_THREAD shows its videos, while AVAILABLE
        // still lists Beach and Sunset although Day one already holds them.
        assertEquals("Day one", selectedThread());
        assertNames(IN_THREAD, "Beach", "Sunset");
        assertNames(AVAILABLE, "Beach", "Sunset", "Boat");

        tapRow(THREADS, "Day two", R.id.thread_nameText);
        settle();
        assertEquals("Day two", selectedThread());
        assertNames(IN_THREAD);
        tapRow(AVAILABLE, "Boat", R.id.manage_recyclerText);
        // The right arrow adds the row selected in AVAILABLE to the selected thread, and Day two
        // stays selected after the reload.
        tap(main, R.id.manage_rightArrow);
        settle();
        assertEquals("Day two", selectedThread());
        assertNames(IN_THREAD, "Boat");

        tap(main, R.id.TopBar_homeImg);
        assertEquals("my videobooks", text(main, R.id.TopBar_titleText));
        assertEquals(R.drawable.menu_purple, icon(R.id.TopBar_homeImg));
        assertFalse(shown(main, THREADS));
    }

    @Test
    public void theSelectedThreadFollowsCreateRenameAndDelete() {
        organize("Summer trip");
        assertEquals("Day one", selectedThread());
        // Keeps the dialog shown so far, so the next taps can tell whether a new one opened:
        // tapping the thread already selected opens none, and tapping another thread does.
        Dialog loading = ShadowDialog.getLatestDialog();
        tapRow(THREADS, "Day one", R.id.thread_nameText);
        assertSame(loading, ShadowDialog.getLatestDialog());
        tapRow(THREADS, "Day two", R.id.thread_nameText);
        assertNotSame(loading, ShadowDialog.getLatestDialog());
        settle();
        assertEquals("Day two", selectedThread());

        tap(main, R.id.manage_threadPlusIcon);
        assertEquals(R.drawable.tick_purple, icon(R.id.manage_threadPlusIcon));
        // A name of a single space is refused with the alert below.
        nameThread(" ");
        alerted("You must enter a valid thread name.\nWe recommend you limit the name to a length of 20 characters.");
        // Tapping a row's edit icon while a new name is pending fills the editor with that
        // thread's name instead.
        tapRow(THREADS, "Day one", R.id.thread_editIcon);
        assertEquals("Day one", text(main, R.id.manage_threadEditor));
        // The back key reaches CustomEditText through onKeyPreIme and drops the edit: the editor
        // hides, the + icon returns, and no thread is named Scratch.
        type(main, R.id.manage_threadEditor, "Scratch");
        ((CustomEditText) main.findViewById(R.id.manage_threadEditor)).onKeyPreIme(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(main, R.id.manage_threadEditor));
        assertEquals(R.drawable.plus_purple, icon(R.id.manage_threadPlusIcon));
        assertNames(THREADS, "Day one", "Day two");
        tapRow(THREADS, "Day one", R.id.thread_nameText);
        settle();
        assertEquals("Day one", selectedThread());
        tap(main, R.id.manage_threadPlusIcon);
        // A new thread goes to the end of the list and becomes the selected one.
        nameThread("Trip A");
        assertNames(THREADS, "Day one", "Day two", "Trip A");
        assertEquals("Trip A", selectedThread());

        tapRow(THREADS, "Day one", R.id.thread_nameText);
        settle();
        // Day one is selected first, so the checks below show that renaming a thread also selects
        // it.
        tapRow(THREADS, "Trip A", R.id.thread_editIcon);
        assertEquals("Trip A", text(main, R.id.manage_threadEditor));
        nameThread("Trip B");
        assertNames(THREADS, "Day one", "Day two", "Trip B");
        assertEquals("Trip B", selectedThread());

        // A thread that still holds videos is not deleted; the app alerts instead of asking.
        tapRow(THREADS, "Day one", R.id.thread_removeIcon);
        settle();
        alerted("You must remove all videos in this thread before deleting it.");
        tapRow(THREADS, "Day one", R.id.thread_nameText);
        settle();
        assertEquals("Day one", selectedThread());
        tapRow(THREADS, "Trip B", R.id.thread_removeIcon);
        settle();
        // An empty thread gets a confirmation that names it, and the positive button deletes it.
        assertEquals("Are you sure you want to delete the videobook thread : Trip B", alertMessage());
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertNames(THREADS, "Day one", "Day two");
        // After the delete, the selection lands on Day two, not on Day one, which was selected
        // before.
        assertEquals("Day two", selectedThread());
    }

    @Test
    public void arrowsAddAndRemoveContentAndReloadBothLists() {
        // Birthday starts with no threads, so with no row selected each arrow alerts instead of
        // acting.
        organize("Birthday");
        assertNames(THREADS);
        assertNames(AVAILABLE, "Cake");
        tap(main, R.id.manage_rightArrow);
        alerted("Please select an item to add content.");
        tap(main, R.id.manage_leftArrow);
        alerted("Please select an item to remove from content.");

        tap(main, R.id.manage_threadPlusIcon);
        nameThread("Party");
        tapRow(AVAILABLE, "Cake", R.id.manage_recyclerText);
        // Selecting a row greys it; the add that follows clears that mark in AVAILABLE.
        assertTrue(grey(AVAILABLE, "Cake"));
        tap(main, R.id.manage_rightArrow);
        settle();
        assertNames(IN_THREAD, "Cake");
        assertFalse(grey(AVAILABLE, "Cake"));

        // After an add, the + icon still makes a new thread.
        tap(main, R.id.manage_threadPlusIcon);
        nameThread("Games");
        assertNames(THREADS, "Party", "Games");
        assertEquals("Games", selectedThread());
        assertNames(IN_THREAD);

        tapRow(THREADS, "Party", R.id.thread_nameText);
        settle();
        // Selecting a row in IN_THREAD and pressing the left arrow takes that video out of the
        // selected thread, which stays selected, and AVAILABLE lists Cake again.
        tapRow(IN_THREAD, "Cake", R.id.manage_recyclerText);
        tap(main, R.id.manage_leftArrow);
        settle();
        assertEquals("Party", selectedThread());
        assertNames(IN_THREAD);
        assertNames(AVAILABLE, "Cake");
    }
}

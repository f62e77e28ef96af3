/*
 * Checks the drag, swipe and play gestures of the thread list on the organize screen, using the
 * OrganizeTestBase helpers. gestures finds the ItemTouchHelper attached to the IN_THREAD list and
 * returns its callback, so the tests call onMove and onSwiped directly with holders taken from
 * holder instead of building finger paths. dragToTop touches a row's handle and then runs a series
 * of those moves. The tests then check the order after settle and after the screen is reopened,
 * and which row the arrows and the play icon act on.
 */
package com.norlarel.brandcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class ManageGesturesTest extends OrganizeTestBase {

    /** The callback of the ItemTouchHelper attached to the thread's list, as its gestures call it. */
    ItemTouchHelper.Callback gestures() {
        RecyclerView r = list(IN_THREAD);
        // An attached ItemTouchHelper is one of the list's item decorations; its callback sits in
        // the private field mCallback, which is read by reflection.
        for (int i = 0; i < r.getItemDecorationCount(); i++)
            if (r.getItemDecorationAt(i) instanceof ItemTouchHelper) return ReflectionHelpers.getField(r.getItemDecorationAt(i), "mCallback");
        throw new AssertionError("no ItemTouchHelper");
    }

    /**
     * Gives null for a position the list has not laid out, so callers only ask for rows on screen.
     */
    RecyclerView.ViewHolder holder(int position) {
        return list(IN_THREAD).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void dragReordersForGoodAndSwipeRemoves() {
        organize("Summer trip");
        assertNames(IN_THREAD, "Beach", "Sunset");
        // onMove returns true when it accepts the move; here row 1 is moved above row 0.
        assertTrue(gestures().onMove(list(IN_THREAD), holder(1), holder(0)));
        settle();
        assertNames(IN_THREAD, "Sunset", "Beach");

        // Leaving and reopening the screen shows the swapped order outlasts it, not only in the
        // list as drawn.
        main.onBackPressed();
        idle();
        assertEquals("my videobooks", text(main, R.id.TopBar_titleText));
        assertFalse(shown(main, THREADS));
        open("Summer trip");
        assertNames(IN_THREAD, "Sunset", "Beach");

        // A swipe to START removes the row from the thread only: Day one stays selected and
        // AVAILABLE still lists all three videos.
        gestures().onSwiped(holder(0), ItemTouchHelper.START);
        settle();
        assertEquals("Day one", selectedThread());
        assertNames(IN_THREAD, "Beach");
        assertNames(AVAILABLE, "Beach", "Sunset", "Boat");
    }

    /** Long-presses the row's handle (which selects it) and drags it up to the top, a row at a time. */
    void dragToTop(int position) {
        RecyclerView.ViewHolder dragged = holder(position);
        // The ACTION_DOWN on the handle selects the row, so later taps on the arrows act on it.
        dragged.itemView.findViewById(R.id.manage_recyclerHandle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Each step moves the dragged holder past the row just above it; for position 2 that is
        // row 1, then row 0. idle between steps lets the list rebind, so holder(i) finds the row
        // that is now above.
        for (int i = position - 1; i >= 0; i--) {
            assertTrue(gestures().onMove(list(IN_THREAD), dragged, holder(i)));
            idle();
        }
        settle();
    }

    @Test
    public void afterADragTheMovedRowIsTheOneSelectedAndPlayed() {
        organize("Summer trip");
        tapRow(THREADS, "Day two", R.id.thread_nameText);
        settle();
        for (String video : new String[] {"Beach", "Sunset", "Boat"}) {
            tapRow(AVAILABLE, video, R.id.manage_recyclerText);
            tap(main, R.id.manage_rightArrow);
            settle();
        }
        // The three videos were added in the order Beach, Sunset, Boat, so dragging position 2
        // puts Boat first; the left arrow then removes Boat, which shows the drag left it
        // selected.
        dragToTop(2);
        assertNames(IN_THREAD, "Boat", "Beach", "Sunset");
        tap(main, R.id.manage_leftArrow);
        settle();
        assertNames(IN_THREAD, "Beach", "Sunset");

        dragToTop(1);
        // The play icon of the moved row plays that row's video, read back from strVideoUrl of the
        // player fragment.
        tapRow(IN_THREAD, "Sunset", R.id.manage_playFromRecycler);
        assertEquals("http://app.videobook.example/media/1002.mp4",
                ReflectionHelpers.getField(ReflectionHelpers.getField(main, "csMediaPlayerFragment"), "strVideoUrl"));
        // Tapping the player frame closes it before the row is tapped again.
        tap(main, R.id.MainAct_whileFrameLay);
        tapRow(IN_THREAD, "Sunset", R.id.manage_recyclerText);
        assertTrue(grey(IN_THREAD, "Sunset"));
    }

    @Test
    public void playIconPlaysInTheCentreUntilATapOutside() {
        // The player reports a length of 5000 ms for this video, which the duration field shows as
        // 00:00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://app.videobook.example/media/1003.mp4"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        organize("Summer trip");
        tapRow(AVAILABLE, "Boat", R.id.manage_playFromRecycler);
        assertTrue(shown(main, R.id.MainAct_whileFrameLay));
        SurfaceView surface = (SurfaceView) main.findViewById(R.id.MediaPlayer_surfaceView);
        // The test surface is never created on its own, so each callback is told by hand; the
        // duration only appears after that.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        waitFor(() -> "00:00:05".equals(text(main, R.id.MediaPlayer_videoDuration1Txt)));

        // A tap on the frame outside the video closes the player, and the organize lists show
        // again.
        tap(main, R.id.MainAct_whileFrameLay);
        assertFalse(shown(main, R.id.MainAct_whileFrameLay));
        assertTrue(shown(main, THREADS));
    }
}

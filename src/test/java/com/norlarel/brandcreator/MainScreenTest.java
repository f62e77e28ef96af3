/*
 * Exercises MainActivity after a real log-in against the stub server: the videobooks and bunches
 * lists with their thumbnails and counts, moving between them by tap, back and drawer, creating a
 * bunch, the drawer's other items, and the intro's see-example and learn-more screens. Most checks
 * read the shared Bunches_recyclerView through item and listed, which scroll each position into
 * view and read one text view per row. Server replies and image downloads arrive asynchronously,
 * so assertions that follow them go through waitFor-based helpers, which idle the main looper
 * until the screen catches up.
 */
package com.norlarel.brandcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarel.brandcreator.Activity.LoginActivity;
import com.norlarel.brandcreator.Activity.MainActivity;
import com.norlarel.brandcreator.Activity.WebActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The main screen: my videobooks, my bunches, the drawer, web pages, tips and web images. */
public class MainScreenTest extends AppTestBase {

    /** The item at a position of the shown list, scrolled into view (never a view recycled from another item). */
    static View item(Activity activity, int pos) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.Bunches_recyclerView);
        // A zero limit for view type 0 keeps an off-screen row from being rebound to another
        // position, so the view returned belongs to pos.
        list.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // Scrolling and then idling lets the layout pass run. findViewByPosition gives null when
        // pos did not get laid out, for example past the end of a list that has shrunk.
        list.scrollToPosition(pos);
        idle();
        return list.getLayoutManager().findViewByPosition(pos);
    }

    /** The shown list's item whose text (view id) reads name, scrolled into view; null when there is none. */
    static View item(Activity activity, int id, String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.Bunches_recyclerView);
        // The adapter is rechecked on every pass, and the first matching row wins, so duplicate
        // names give the earliest one.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View item = item(activity, i);
            // A null row is skipped rather than failing the search.
            if (item != null && name.equals(((TextView) item.findViewById(id)).getText().toString())) return item;
        }
        return null;
    }

    /** The texts (view id) of the shown list's items, in the order the user sees them. */
    static List<String> listed(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.Bunches_recyclerView);
        List<String> out = new ArrayList<String>();
        // Every row is scrolled into view in turn, so the texts come back in adapter order, which
        // is the order shown.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = item(activity, i); // null when a reply changed the list meanwhile
            out.add(item == null ? null : ((TextView) item.findViewById(id)).getText().toString());
        }
        return out;
    }

    static void waitForListed(final Activity activity, final int id, final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list must also be shown, so a list left behind another screen cannot end the
                // wait.
                return shown(activity, R.id.Bunches_recyclerView) && listed(activity, id).contains(text);
            }
        });
    }

    /** Waits until the image view shows a downloaded (stub: 64x64) bitmap. */
    static void waitForWebImage(final ImageView view) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable d = view.getDrawable();
                // Only a 64-pixel-wide bitmap counts, so any other bitmap drawable the view held
                // beforehand does not end the wait.
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
            }
        });
    }

    static WebActivity web(Intent intent, String url) {
        // The class is checked first; then the web view's last loaded url must match exactly.
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        return web;
    }

    /** Lets the drawer's slide run to its end (nothing draws under Robolectric) and tells if it is open. */
    static boolean drawerOpen(Activity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Forty steps of 20 ms advance 800 ms of looper time; each computeScroll moves the
        // drawer's settle forward, since no drawing happens to drive it.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        // The drawer sits at the end edge, so that is the gravity checked.
        return drawer.isDrawerOpen(GravityCompat.END);
    }

    /** Opens the drawer with the top bar's menu icon and taps one of its items. */
    static void menu(Activity activity, int id) {
        // The home icon opens the drawer, and the tap on the item then goes to the open drawer.
        tap(activity, R.id.TopBar_homeImg);
        tap(activity, id);
    }

    /**
     * Waiting for one title means the reply has been bound; after that, the whole list must read
     * exactly Birthday above Summer trip.
     */
    @Test
    public void myVideobooksNewestFirstWithThumbnailsAndAvatar() {
        MainActivity main = logIn("anna@bunches.example", "secret1");
        waitForListed(main, R.id.ConvoItem_nameTxt, "Summer trip");

        assertEquals("my videobooks", text(main, R.id.TopBar_titleText));
        assertEquals("[Birthday, Summer trip]", listed(main, R.id.ConvoItem_nameTxt).toString());
        // The first card's background has to finish downloading before the card's width is
        // checked. For example, a list 380 px high gives (380 - 20) * 16 / 9 = 640 px, truncated
        // to int after the multiplication.
        waitForWebImage((ImageView) item(main, 0).findViewById(R.id.ConvoItem_bgImg));
        // a card 16:9 to the list's height, less 20
        assertEquals((int) ((main.findViewById(R.id.Bunches_recyclerView).getHeight() - 20) * 16.0 / 9.0), item(main, 0).getWidth());
        // The drawer header's avatar is a downloaded image too, and the user's name is shown next
        // to it.
        waitForWebImage((ImageView) main.findViewById(R.id.nav_header_imageView));
        assertEquals("Anna Lee", text(main, R.id.nav_header_user_name));

        // an ordinary account leaves the app from its videobooks
        main.onBackPressed();
        // Back finishes the activity at once; there is no alert and no wait.
        assertTrue(main.isFinishing());
    }

    @Test
    public void myBunchesOpenTheirVideobooksAndBackReturns() {
        // This account's main screen opens on its bunches rather than on videobooks.
        MainActivity main = logIn("content@studio.example", "content1");
        waitForListed(main, R.id.BunchesItem_nameTxt, "Promo bunch");

        assertEquals("my bunches", text(main, R.id.TopBar_titleText));
        List<String> names = listed(main, R.id.BunchesItem_nameTxt);
        List<String> counts = listed(main, R.id.BunchesItem_numConvoText);
        // Counts are matched to names by index because the order of the bunches is not asserted.
        assertEquals("2", counts.get(names.indexOf("Anna's bunch")));
        assertEquals("1", counts.get(names.indexOf("Studio bunch")));
        assertEquals("0", counts.get(names.indexOf("Promo bunch")));
        // This row view is fetched once and reused for the image and size checks while it stays
        // laid out.
        View annas = item(main, names.indexOf("Anna's bunch"));
        waitForWebImage((ImageView) annas.findViewById(R.id.BunchesItem_bgImg));
        waitForWebImage((ImageView) annas.findViewById(R.id.BunchesItem_topFrameImage));
        // The top frame image must stay under a quarter of the row's height.
        assertTrue(annas.findViewById(R.id.BunchesItem_topFrameImage).getHeight() < annas.getHeight() / 4);

        // Opening a bunch swaps the list to its videobooks within the same activity, and the title
        // changes with it.
        annas.performClick();
        waitForListed(main, R.id.ConvoItem_nameTxt, "Birthday");
        assertEquals("my videobooks", text(main, R.id.TopBar_titleText));
        assertTrue(listed(main, R.id.ConvoItem_nameTxt).contains("Summer trip"));

        // back, and the drawer's "my bunches", return to the bunches
        main.onBackPressed();
        waitForListed(main, R.id.BunchesItem_nameTxt, "Anna's bunch");
        assertEquals("my bunches", text(main, R.id.TopBar_titleText));
        // The drawer's my-bunches item is hidden while the bunches list is showing and becomes
        // visible once a bunch is opened.
        assertEquals(View.GONE, main.findViewById(R.id.nav_header_mybunches).getVisibility());
        // The indices from the first read are reused here, so the bunches must come back in the
        // same order.
        item(main, names.indexOf("Studio bunch")).performClick();
        waitForListed(main, R.id.ConvoItem_nameTxt, "Studio reel");
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_header_mybunches).getVisibility());
        menu(main, R.id.nav_header_mybunches);
        waitForListed(main, R.id.BunchesItem_nameTxt, "Anna's bunch");
        // Going back to the bunches through the drawer keeps the activity open.
        assertFalse(main.isFinishing());

        // "my bunches" from a drawer swiped open over a videobook's "organize" closes that too
        item(main, names.indexOf("Studio bunch")).performClick();
        waitForListed(main, R.id.ConvoItem_nameTxt, "Studio reel");
        // The ellipses open the row's own menu, and organize from that menu opens the threads
        // manager.
        item(main, 0).findViewById(R.id.ConvoItem_ellipsesImage).performClick();
        idle();
        item(main, 0).findViewById(R.id.ConvoItem_organizeLay).performClick();
        waitFor(() -> shown(main, R.id.manage_threadsRecycler));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END);
        // The drawer was opened directly, so the item is tapped without going through the home
        // icon.
        tap(main, R.id.nav_header_mybunches);
        waitForListed(main, R.id.BunchesItem_nameTxt, "Anna's bunch");
        // Leaving for the bunches also removes the organize screen that was open beneath the
        // drawer.
        assertFalse(shown(main, R.id.manage_threadsRecycler));
        assertEquals("my bunches", text(main, R.id.TopBar_titleText));

        main.onBackPressed();
        // From the bunches list, back leaves the app for this account too.
        assertTrue(main.isFinishing());
    }

    @Test
    public void newBunchFromMyBunchesJoinsTheListAndOpensOnFirstVideobook() {
        MainActivity main = logIn("content@studio.example", "content1");
        waitForListed(main, R.id.BunchesItem_nameTxt, "Promo bunch");

        // The right-hand button opens the new-bunch screen in place of the list.
        tap(main, R.id.button_rightLay);
        assertTrue(shown(main, R.id.NewBunch_buttonView));
        assertFalse(shown(main, R.id.Bunches_recyclerView));
        tap(main, R.id.NewBunch_buttonView);
        // Creating without a template chosen gives this exact alert; its negative button closes
        // it.
        assertEquals("You must be select a template theme to create the bunch.", alertMessage());
        answerAlert(AlertDialog.BUTTON_NEGATIVE);

        // the back key closes the new-bunch screen without leaving "my bunches"
        main.onBackPressed();
        // The idle runs whatever back posted before the screen is checked.
        idle();
        assertFalse(main.isFinishing());
        assertTrue(shown(main, R.id.Bunches_recyclerView));

        tap(main, R.id.button_rightLay);
        ((RecyclerView) main.findViewById(R.id.NewBunch_pager)).getChildAt(2).performClick();
        // With the third template picked, creating sends the request, and the wait holds until the
        // new bunch appears in the list.
        tap(main, R.id.NewBunch_buttonView);
        waitForListed(main, R.id.BunchesItem_nameTxt, "bunch4");
        assertFalse(shown(main, R.id.NewBunch_buttonView));

        // its art can't be downloaded (no such host): the views stay as they were
        View created = item(main, listed(main, R.id.BunchesItem_nameTxt).indexOf("bunch4"));
        // A newly created bunch shows zero videobooks.
        assertEquals("0", ((TextView) created.findViewById(R.id.BunchesItem_numConvoText)).getText().toString());
        // Waiting for the first row's image proves downloads have run. The new row is then looked
        // up again because the list may have been rebound in the meantime.
        waitForWebImage((ImageView) item(main, 0).findViewById(R.id.BunchesItem_bgImg));
        created = item(main, listed(main, R.id.BunchesItem_nameTxt).indexOf("bunch4"));
        // A failed download leaves the view untouched, so it still has no drawable.
        assertNull(((ImageView) created.findViewById(R.id.BunchesItem_bgImg)).getDrawable());

        // Opening the new bunch leads straight to its first videobook, which shows as the title.
        created.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "first videobook".equals(text(main, R.id.TopBar_titleText));
            }
        });
    }

    @Test
    public void drawerMenu() {
        // This account has no my-bunches entry in its drawer.
        MainActivity main = logIn("anna@bunches.example", "secret1");
        waitForListed(main, R.id.ConvoItem_nameTxt, "Birthday");
        assertEquals(View.GONE, main.findViewById(R.id.nav_header_mybunches).getVisibility());
        // The home icon toggles the drawer: the first tap opens it and the second closes it.
        tap(main, R.id.TopBar_homeImg);
        assertTrue(drawerOpen(main));
        tap(main, R.id.TopBar_homeImg);
        assertFalse(drawerOpen(main));

        // Tips opens as an overlay; cancelling it hides the overlay frame and shows the list
        // again.
        menu(main, R.id.nav_header_tips);
        assertTrue(shown(main, R.id.Tips_pager));
        tap(main, R.id.Tips_cancelIcon);
        assertFalse(shown(main, R.id.MainAct_whileFrameLay));
        assertTrue(shown(main, R.id.Bunches_recyclerView));

        // About us opens the web screen at a fixed page; back from it finishes that screen.
        menu(main, R.id.nav_header_aboutus);
        WebActivity web = web(waitForStarted(main), "http://www.videobook.example");
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // Contact us wraps an email intent in a chooser; the first recipient and the subject are
        // checked.
        menu(main, R.id.nav_header_contactus);
        Intent chooser = waitForStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Bunches App Inquiry", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The negative answer to the logout alert cancels it and leaves the activity open.
        menu(main, R.id.nav_header_logout);
        assertEquals("Are you sure you want to logout.", alertMessage());
        answerAlert(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        menu(main, R.id.nav_header_logout);
        // The positive answer finishes the activity and starts the intro. The intro then starts
        // nothing further, which shows the session is gone.
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        LoginActivity intro = Robolectric.buildActivity(LoginActivity.class, waitForStarted(main)).setup().get();
        assertTrue(shown(intro, R.id.Login_initialLoginText));
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void seeExampleShowsThePageAndItsBackButtonClosesIt() {
        // See example works straight from the intro, without logging in.
        LoginActivity intro = startApp().get();
        tap(intro, R.id.Login_initialSeeExampleText);
        WebActivity web = web(waitForStarted(intro), "http://demo.example/#/app/conversation/204");
        // The page's own button finishes the web screen.
        tap(web, R.id.webView_buttonLay);
        assertTrue(web.isFinishing());
    }

    @Test
    public void learnMoreShowsThreeSlidesAndThePromoVideoThenCloses() {
        LoginActivity intro = startApp().get();
        tap(intro, R.id.Login_initialLearnMoreText);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.Tips_pager);
        // The pager holds four pages: three image slides and the promo-video page.
        assertEquals(4, pager.getAdapter().getCount());
        // With the pager's default of one page kept on each side, selecting page 1 lays out pages
        // 0 to 2, so three image children carrying bitmaps are expected.
        pager.setCurrentItem(1, false);
        idle();
        int slides = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            slides += page instanceof ImageView && ((ImageView) page).getDrawable() instanceof BitmapDrawable ? 1 : 0;
        }
        assertEquals(3, slides);
        // Jumping to page 3 puts one player view into the video container and hides the logo.
        pager.setCurrentItem(3, false);
        idle();
        ViewGroup video = (ViewGroup) intro.findViewById(R.id.dynamic_player_fragment);
        assertEquals(1, video.getChildCount());
        assertFalse(shown(intro, R.id.Tips_logoImg));

        // Cancel closes the slides and returns to the intro choices, with the content frame
        // hidden.
        tap(intro, R.id.Tips_cancelIcon);
        assertFalse(shown(intro, R.id.Tips_pager));
        assertFalse(shown(intro, R.id.Login_contentFrameLay));
        assertTrue(shown(intro, R.id.Login_initialLearnMoreText));
    }
}

/*
 * Runs the app's main screen: a right-side drawer menu, a top bar, a content frame holding one
 * main fragment, and an overlay frame (csWholeFrame) that shows either the tips page or a centered
 * video player. Startup goes onCreate → loadActivityResources, which reads the stored user JSON
 * and opens the bunches list, opens the convo screen for a stored "bid", or logs out. The fragment
 * fields double as flags for what is on screen. onBackPressed closes the drawer, tips, video and
 * manage screens in that order, then asks csDelegate, the current main fragment, whether the
 * activity should close.
 */
package com.norlarel.brandcreator.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarel.brandcreator.CustomView.CustomTextView;
import com.norlarel.brandcreator.CustomView.RoundImageView;
import com.norlarel.brandcreator.Fragments.BunchesFragment;
import com.norlarel.brandcreator.Fragments.ConvoFragment;
import com.norlarel.brandcreator.Fragments.ManageFragment;
import com.norlarel.brandcreator.Fragments.MyMediaPlayer;
import com.norlarel.brandcreator.Fragments.TipsFragment;
import com.norlarel.brandcreator.LazyLoader.ImageLoader;
import com.norlarel.brandcreator.R;
import com.norlarel.brandcreator.Singleton.Mprint;
import com.norlarel.brandcreator.Singleton.MySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements TipsFragment.TipsPageInterface {

    /**
     * Set from the user's "bid" before the convo screen is opened at startup.
     */
    public String csClickedBunch = null;
    public JSONObject csClickedConvo = null;
    public TextView csTopBarTitle = null;
    private ImageView csMenuBtn = null;

    private MySingleton csSingleton = null;
    public JSONArray csBunchesArray = null, csConvosArray = null;

    private TipsFragment csTipsFragment = null;
    private BunchesFragment csBunchesFragment = null;
    private ConvoFragment csConvosFragment = null;
    private ManageFragment csManageFragment = null;
    private MyMediaPlayer csMediaPlayerFragment = null;

    private FrameLayout csWholeFrame = null;
    private FrameLayout csFrameLayout = null;

    /**
     * Always the main fragment shown last (bunches, convo or manage); each add/remove method
     * reassigns it together with its transaction.
     */
    public MainActivityDelegate csDelegate = null;

    /**
     * Read from a resource boolean in onCreate.
     */
    public boolean bIsTablet = false;
    /**
     * True only for the content account matched by email in loadActivityResources;
     * addConvoFragment uses it to decide whether the "my bunches" menu entry stays visible.
     */
    private boolean bIsMyBunchesEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        bIsTablet = getResources().getBoolean(R.bool.isTablet);
        csSingleton = MySingleton.getSelf();

        // Fills the shared csPoint with the display size in pixels, which playVideoAtCenterView
        // later divides to pad the video overlay.
        getWindowManager().getDefaultDisplay().getSize(csSingleton.csPoint);

        loadActivityResources();

    }

    @Override
    public void onBackPressed() {

        // Starts false so the press is consumed unless a fallback below asks to close.
        boolean isCloseActivity = false;

        // Only one layer is closed per press: the drawer first, then tips, video, manage, and only
        // then the delegate.
        if (!closeDrawer()) {

            if (csTipsFragment != null) {

                tipsScreenClosed();

            } else if (csMediaPlayerFragment != null) {

                removeCenterVideoFrame();

            } else if (csManageFragment != null) {

                removeManageFragment();

            } else if (csDelegate != null) {

                Mprint.doPrint("on back clicked called inside delegate");

                // The delegate returns false when it has nothing of its own to go back from, so
                // the press falls through to the system and closes the activity.
                if (!csDelegate.onBackClicked()) {
                    isCloseActivity = true;
                }

            } else {

                Mprint.doPrint("on back clicked called outside delegate");
                isCloseActivity = true;
            }
        }

        if (isCloseActivity) {
            super.onBackPressed();
        }

    }


    /**
     * Returns true only if the drawer at the END edge was open and has just been closed, which
     * tells onBackPressed the press is used up.
     */
    public boolean closeDrawer() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        boolean isClosed = false;

        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
            isClosed = true;
        }

        return isClosed;
    }


    /**
     * Binds views and listeners, fills the drawer header from the stored user JSON, and picks the
     * first screen; any exception while parsing or reading a field lands in the catch and logs the
     * user out.
     */
    public void loadActivityResources() {

        csWholeFrame = (FrameLayout) findViewById(R.id.MainAct_whileFrameLay);
        csFrameLayout = (FrameLayout) findViewById(R.id.Main_contentFrameLay);

        // ---- menu buttons
        findViewById(R.id.nav_header_mybunches).setOnClickListener(menuClickListener);
        findViewById(R.id.nav_header_aboutus).setOnClickListener(menuClickListener);
        findViewById(R.id.nav_header_contactus).setOnClickListener(menuClickListener);
        findViewById(R.id.nav_header_logout).setOnClickListener(menuClickListener);
        findViewById(R.id.nav_header_tips).setOnClickListener(menuClickListener);


        csTopBarTitle = (TextView) findViewById(R.id.TopBar_titleText);
        csMenuBtn = (ImageView) findViewById(R.id.TopBar_homeImg);
        csMenuBtn.setPadding(2, 2, 2, 2);
        csMenuBtn.setVisibility(View.VISIBLE);
        csTopBarTitle.setText("bunches");

        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);

        RoundImageView avatar = (RoundImageView) navView.getHeaderView(0).findViewById(R.id.nav_header_imageView);
        avatar.setImageResource(R.drawable.icon);

        CustomTextView csUserNameTxt = (CustomTextView) navView.getHeaderView(0).findViewById(R.id.nav_header_user_name);
        csUserNameTxt.condensedBlackFont(this);

        csMenuBtn.setOnClickListener(csClickListener);

        String userData = csSingleton.getUserDetails(this);

        try {
            JSONObject obj = new JSONObject(userData);
            csUserNameTxt.setText(getUserName(obj));

            // The avatar URL is the "pic" value appended to a fixed host; the image loader fills
            // the round avatar view.
            if (obj.has("pic")) {
                ImageLoader csloader = new ImageLoader(this, null);
                csloader.DisplayImage("http://app.studio.example/" + obj.getString("pic"), avatar);
            }

            // Three-way start: the matching email (case-insensitive) gets the bunches list with
            // the menu entry kept, a user with "bid" goes straight to that bunch's convo screen,
            // and anyone else has no start screen, so the stored session is cleared.
            if (obj.has("email") && obj.getString("email").equalsIgnoreCase("content@studio.example")) {
                bIsMyBunchesEnabled = true;
                addBunchesFragment();
            } else if(obj.has("bid")) {
                bIsMyBunchesEnabled = false;
                csClickedBunch = obj.getString("bid");
                addConvoFragment();
            } else {

                logoutDone();

            }

        } catch (Exception e) {
            logoutDone();
        }

    }


    /**
     * Joins firstname and lastname, falling back to alias and then to "Bunches"; e.g. "Ann"+"Lee"
     * gives "Ann Lee", ""+"Lee" gives "Lee", and blank or whitespace-only names with alias "ann_l"
     * give "ann_l".
     */
    private String getUserName(JSONObject obj) throws Exception {

        String name = null;

        if(obj.has("firstname")) {
            name = obj.getString("firstname");
        }

        if(obj.has("lastname")) {

            String lastname = obj.getString("lastname");

            if(name != null && name.length() > 0)
                name = name + " " + lastname;
            else
                name = lastname;
        }

        if(name == null || name.length() == 0 || name.trim().length() == 0) {

            if(obj.has("alias")) {
                name = obj.getString("alias");
            }

        }

        if(name == null || name.length() == 0 || name.trim().length() == 0) {
            name = "Bunches";
        }

        return name;

    }


    /**
     * Hides or shows the drawer's "my bunches" entry.
     */
    public void menuViewHideMyBunches(boolean isHide) {

        TextView my_bunches = (TextView) findViewById(R.id.nav_header_mybunches);// menu button
        my_bunches.setVisibility(isHide ? View.GONE : View.VISIBLE);

    }

    /**
     * Closes the drawer before acting so the chosen screen or dialog is not left behind an open
     * menu.
     */
    public View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            closeDrawer();

            if (R.id.nav_header_logout == v.getId()) {

                showLogoutDialog();


            } else if (R.id.nav_header_mybunches == v.getId()) {
                
                addBunchesFragment();


            } else if (R.id.nav_header_tips == v.getId()) {

                addTipsFragment();


            } else if (R.id.nav_header_aboutus == v.getId()) {

                openWebViewActivity("http://www.videobook.example");


            } else if (R.id.nav_header_contactus == v.getId()) {

                // The "message/rfc822" type narrows the chooser to mail apps; if starting it
                // throws, an alert is shown instead.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@studio.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Bunches App Inquiry");
                intent.putExtra(Intent.EXTRA_TEXT, "Thank you for contacting Bunches videobooks, the platform for creating and sharing video memories. Please let us know how we can help.\n\nThe Bunches Team.");

                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (Exception ex) {
                    Mprint.showAlert("Oops! We are unable to send email now. Please check the email settings and try again.", MainActivity.this);
                }


            }

        }
    };


    /**
     * Only the positive answer logs out; the negative one does nothing.
     */
    private void showLogoutDialog() {

        Mprint.showResponseAlert("Are you sure you want to logout.", MainActivity.this, new Mprint.OnAlertResponseListener() {
            @Override
            public void positiveClicked() {
                logoutDone();
            }

            @Override
            public void negativeClicked() {

            }
        });

    }


    /**
     * Clears the stored user details before opening the login screen; finish() drops this activity
     * so back does not return to it.
     */
    public void logoutDone() {

        csSingleton.deleteUserDetails(MainActivity.this);

        Intent csIntent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(csIntent);

        finish();

    }

    /**
     * The top-bar button closes the manage screen while it is open (its icon is switched to a
     * cancel icon then); otherwise it toggles the drawer.
     */
    public View.OnClickListener csClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.TopBar_homeImg: {

                    if (csManageFragment != null) {

                        removeManageFragment();

                    } else {

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer.isDrawerOpen(GravityCompat.END)) {
                            drawer.closeDrawer(GravityCompat.END);
                        } else {
                            drawer.openDrawer(GravityCompat.END);
                        }

                    }

                }
                break;

            }

        }
    };


    /**
     * Called both by TipsFragment through TipsPageInterface and from onBackPressed; does nothing
     * when tips are not showing, and hides the overlay frame after removal.
     */
    @Override
    public void tipsScreenClosed() {

        if (csTipsFragment != null) {

            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trns = mng.beginTransaction();
            trns.remove(csTipsFragment);
            trns.commit();

            csTipsFragment = null;

            csWholeFrame.setVisibility(View.GONE);

        }

    }

    /**
     * The null check stops repeated taps from stacking several tips pages in the overlay.
     */
    public void addTipsFragment() {

        if (csTipsFragment == null) {

            csTipsFragment = TipsFragment.newInstance("", "");

            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trns = mng.beginTransaction();
            trns.add(csWholeFrame.getId(), csTipsFragment);
            trns.commit();

            csWholeFrame.setVisibility(View.VISIBLE);
        }

    }


    public void addBunchesFragment() {

        // Must run before removeConvoFragment, because removeManageFragment calls into
        // csConvosFragment and would fail once that field is null.
        if (csManageFragment != null) {
            removeManageFragment(); // the drawer's "my bunches" while a videobook is organized
        }
        removeConvoFragment();

        if (csBunchesFragment == null) {
            csBunchesFragment = BunchesFragment.newInstance("", "");
        }

        // Hidden because the user is already on the list that entry opens.
        menuViewHideMyBunches(true);//--------------- hiding My Bunches button in menu

        csDelegate = csBunchesFragment;

        FragmentManager mng = getSupportFragmentManager();
        FragmentTransaction trns = mng.beginTransaction();
        // replace swaps out whatever main fragment is in the content frame; the cached
        // csBunchesFragment is reused on later calls.
        trns.replace(csFrameLayout.getId(), csBunchesFragment);
        trns.commit();

    }


    /**
     * Also nulls the field, so the next addConvoFragment builds a fresh ConvoFragment.
     */
    private void removeConvoFragment() {

        if(csConvosFragment != null) {

            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trns = mng.beginTransaction();
            trns.remove(csConvosFragment);
            trns.commit();
            csConvosFragment = null;

        }

    }

    /**
     * Reuses the existing ConvoFragment if there is one and makes it the back-press delegate;
     * replace clears the bunches list from the frame while its field stays cached.
     */
    public void addConvoFragment() {

        menuViewHideMyBunches(!bIsMyBunchesEnabled); //--------------- hiding My Bunches button in menu unless enabled

        if(csConvosFragment == null) {
            csConvosFragment = ConvoFragment.newInstance("", "");
        }

        csDelegate = csConvosFragment;

        FragmentManager mng = getSupportFragmentManager();
        FragmentTransaction trns = mng.beginTransaction();
        trns.replace(csFrameLayout.getId(), csConvosFragment);
        trns.commit();

    }


    /**
     * Uses add rather than replace, so the manage screen is stacked over the convo fragment, which
     * stays in the frame; tag is handed over as the selected convo item.
     */
    public void addManageFragment(int tag) {

        if (csManageFragment == null) {
            csManageFragment = ManageFragment.newInstance();
        }

        csMenuBtn.setImageResource(R.drawable.cancel_purple);

        csDelegate = csManageFragment;
        csManageFragment.iSelectedConvoItem = tag;

        FragmentManager mng = getSupportFragmentManager();
        FragmentTransaction trns = mng.beginTransaction();
        trns.add(csFrameLayout.getId(), csManageFragment);
        trns.commit();

    }


    /**
     * Requires csConvosFragment to be set: the convo fragment refreshes the top-bar title and
     * becomes the delegate again, and the menu icon is restored.
     */
    public void removeManageFragment() {

        csMenuBtn.setImageResource(R.drawable.menu_purple);
        csConvosFragment.setTitle();

        csDelegate = csConvosFragment;

        FragmentManager mng = getSupportFragmentManager();
        FragmentTransaction trns = mng.beginTransaction();
        trns.remove(csManageFragment);
        trns.commit();

        csManageFragment = null;

    }


    /**
     * Any player already showing is removed first, so there is never more than one.
     */
    public void playVideoAtCenterView(String url) {

        removeCenterVideoFrame();

        if (url != null) {

            csWholeFrame.setBackgroundColor(Color.parseColor("#40000000"));
            csWholeFrame.setVisibility(View.VISIBLE);

            // One eighth of each side is padding: on a 1080x1920 display that is 135 px left and
            // right and 240 px top and bottom, leaving the player in the middle three quarters.
            int paddingX = csSingleton.csPoint.x / 8;
            int paddingY = csSingleton.csPoint.y / 8;

            csWholeFrame.setPadding(paddingX, paddingY, paddingX, paddingY);
            csMediaPlayerFragment = MyMediaPlayer.newInstance("", "");
            csMediaPlayerFragment.setUrl(url);

            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trns = mng.beginTransaction();
            trns.add(csWholeFrame.getId(), csMediaPlayerFragment);
            trns.commit();

            // Taps on the padded area around the player close it.
            csWholeFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    removeCenterVideoFrame();

                }
            });

        } else {

            // ------ the url is null
            Mprint.showAlert("Oops! We are unable to play the video now. Try later.", this);

        }

    }


    /**
     * The click listener is always cleared, but the frame is hidden and its padding reset only
     * when a player was present, so calling this while tips are shown leaves the tips overlay
     * visible.
     */
    public void removeCenterVideoFrame() {

        csWholeFrame.setOnClickListener(null);

        if (csMediaPlayerFragment != null) {
            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trns = mng.beginTransaction();
            trns.remove(csMediaPlayerFragment);
            trns.commit();

            csMediaPlayerFragment = null;

            csWholeFrame.setVisibility(View.GONE);
            csWholeFrame.setPadding(0, 0, 0, 0);
        }

    }


    /**
     * A null URL is ignored; WebActivity reads the address from the "url" extra.
     */
    public void openWebViewActivity(String url) {

        if (url != null) {

            Intent csIntent = new Intent(this, WebActivity.class);
            csIntent.putExtra("url", url);
            startActivity(csIntent);

        }

    }

    /**
     * Implemented by the fragments that csDelegate points to.
     */
    public static interface MainActivityDelegate {
        public boolean onBackClicked();// returns false when the activity should close
    }

}

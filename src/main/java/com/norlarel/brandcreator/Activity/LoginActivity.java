/*
 * Runs the app's entry screen, which loops an intro video and overlays the login, register, tips
 * or new-bunch forms in a content frame. On start it looks for stored user details plus a cookie.
 * If it finds both, it routes them through loginCompleted, which opens MainActivity, shows the
 * new-bunch form or falls back to the login form. Otherwise it plays the video. Facebook login
 * chains three Parser requests, each reply arriving in parserResponse tagged by its identifier:
 * facebook_url, then userInfo, then check_user. The fragment fields hold non-null only while their
 * fragment is added, and the content frame's visibility tells onResume whether the video screen is
 * showing.
 */
package com.norlarel.brandcreator.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlarel.brandcreator.ApiConnect.Parser;
import com.norlarel.brandcreator.Fragments.LoginFragment;
import com.norlarel.brandcreator.Fragments.MyMediaPlayer;
import com.norlarel.brandcreator.Fragments.NewBunchFragment;
import com.norlarel.brandcreator.Fragments.RegisterFragment;
import com.norlarel.brandcreator.Fragments.TipsFragment;
import com.norlarel.brandcreator.R;
import com.norlarel.brandcreator.Singleton.Mprint;
import com.norlarel.brandcreator.Singleton.MySingleton;

import org.json.JSONObject;

/**
 * Implements the tips, new-bunch and Parser callbacks so those fragments and network requests
 * report back to this activity.
 */
public class LoginActivity extends AppCompatActivity
        implements TipsFragment.TipsPageInterface,NewBunchFragment.NewBunchCreateInterface, Parser.parserCallback {

    /**
     * Shared singleton that receives the screen size and stores, reads and deletes the persisted
     * user details and cookie.
     */
    private MySingleton csSingleton = null;

    /**
     * Hosts whichever form fragment is showing; VISIBLE means a form covers the video, GONE means
     * the initial video screen is showing.
     */
    private FrameLayout csContentFrameLay = null;
    /**
     * Holds only the looping video player fragment.
     */
    private FrameLayout csContentFrameVideoLay = null;
    private TextView csSignupBtn = null;
    private TextView csLoginBtn = null;
    private TextView csSeeExampleBtn = null;
    private TextView csLearnMoreBtn = null;

    /**
     * Non-null only while a player fragment has been created and not yet removed; the resume and
     * pause calls depend on it.
     */
    private MyMediaPlayer csMediaPlayerFragment = null;
    /**
     * Non-null exactly while the tips screen is added, which is how onBackPressed knows to close
     * it.
     */
    private TipsFragment csTipsFragment = null;
    /**
     * Kept across openings so addNewBunchFragment can reuse the same instance.
     */
    private NewBunchFragment csNewBunchFragment = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        csSingleton = MySingleton.getSelf();
        // Writes the display size into the singleton's shared point for other screens to read.
        getWindowManager().getDefaultDisplay().getSize(csSingleton.csPoint);

        loadActivityResources();




    } // end of method OnCreate


    @Override
    protected void onResume() {
        super.onResume();

        // The video is resumed or restarted only when no form is showing; if a form is visible,
        // the video stays paused.
        if (csContentFrameLay.getVisibility() != View.VISIBLE) {

            if (csMediaPlayerFragment != null) {
                csMediaPlayerFragment.resumeVideo();
            } else {
                playVideo();
            }

        }

    } // end of method onResume


    @Override
    public void onBackPressed() {

        // Back first closes tips, then cancels the new-bunch form as a failure, and only otherwise
        // leaves the activity.
        if (csTipsFragment != null) {
            tipsScreenClosed();
        } else if (csNewBunchFragment != null) {
            newBunchCreateClosed(false);
        } else {
            super.onBackPressed();
        }

    } // end of method onBackPressed

    // ---------------------------------------------------------------------------------------


    public void loadActivityResources() {

        csContentFrameLay = (FrameLayout)findViewById(R.id.Login_contentFrameLay);
        csContentFrameVideoLay = (FrameLayout)findViewById(R.id.Login_contentFrameVideoLay);
        csSignupBtn = (TextView)findViewById(R.id.Login_initialSignupText);
        csLoginBtn = (TextView)findViewById(R.id.Login_initialLoginText);
        csSeeExampleBtn = (TextView)findViewById(R.id.Login_initialSeeExampleText);
        csLearnMoreBtn = (TextView)findViewById(R.id.Login_initialLearnMoreText);

        csSeeExampleBtn.setOnClickListener(clickListener);
        csLoginBtn.setOnClickListener(clickListener);
        csSignupBtn.setOnClickListener(clickListener);
        csLearnMoreBtn.setOnClickListener(clickListener);


        boolean isUserExisting = false;

        // A session counts only if both the details and the cookie exist; if either is missing,
        // the details are cleared so no partial session remains.
        String response = csSingleton.getUserDetails(this);
        String cookie = csSingleton.getStoredCookies(this);

        if (response != null && cookie != null) {
            isUserExisting = true;
        } else {
            csSingleton.deleteUserDetails(this);
        }



        if (isUserExisting) {
            // Can finish this activity at once, or swap in a form, depending on the stored JSON.
            loginCompleted(response);
        } else {

            try {
                playVideo();
            } catch (Exception e) {}

        }




    } // end of method loadActivityResources

    // ---------------------------------------------------------------------------------------


    private  void playVideo() {


        // Drops any earlier player so a second one is never stacked in the video frame.
        removeVideoFrame();

        try {

            csMediaPlayerFragment = MyMediaPlayer.newInstance("", "");
            csMediaPlayerFragment.setLooping(true);
            csMediaPlayerFragment.isDisableControls(true);
            // Opening the bundled asset can throw; the catch then shows an alert instead of
            // crashing.
            csMediaPlayerFragment.setVideoId(getAssets().openFd("Video/video.mp4"));

            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trns = mng.beginTransaction();
            trns.add(csContentFrameVideoLay.getId(),csMediaPlayerFragment);
            trns.commit();


            // Hiding the form frame uncovers the video and marks the initial screen as active for
            // onResume.
            csContentFrameLay.setVisibility(View.GONE);


        } catch (Exception e) {
            Mprint.showAlert("Oops! We are unable to play the video now. Try later.",LoginActivity.this);
        }


    } // end of method playVideo


    public void removeVideoFrame() {

        if (csMediaPlayerFragment != null) {
            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trns = mng.beginTransaction();
            trns.remove(csMediaPlayerFragment);
            trns.commit();
            // Clearing the field lets playVideo and makeVisibleInitialScreen create a fresh player
            // later.
            csMediaPlayerFragment = null;
        }


    } // end of method removeVideoFrame


    public void makeVisibleInitialScreen() {

        // Resumes a paused player instead of rebuilding it; only a removed player is recreated.
        if (csMediaPlayerFragment != null) {
            csMediaPlayerFragment.resumeVideo();
        } else {
            playVideo();
        }


        csContentFrameLay.setVisibility(View.GONE);


    } // end of method makeVisibleInitialScreen


    public void addLoginFragment() {

        // Clears any stored details before the form appears, so a later launch without a new login
        // takes the video path.
        csSingleton.deleteUserDetails(this);


        FragmentManager mng = getSupportFragmentManager();
        FragmentTransaction trns = mng.beginTransaction();
        // replace swaps out whatever form the content frame currently holds.
        trns.replace(csContentFrameLay.getId(),LoginFragment.newInstance("",""));
        trns.commit();

        if (csMediaPlayerFragment != null) {
            // The video is paused rather than removed so closing the form can resume it.
            csMediaPlayerFragment.pauseVideo();
        }


        csContentFrameLay.setVisibility(View.VISIBLE);


    } // end of method addLoginFragment


    public void addRegisterFragment() {

        // Same sequence as addLoginFragment, but with the registration form.
        csSingleton.deleteUserDetails(this);


        FragmentManager mng = getSupportFragmentManager();
        FragmentTransaction trns = mng.beginTransaction();
        trns.replace(csContentFrameLay.getId(),RegisterFragment.newInstance("",""));
        trns.commit();

        if (csMediaPlayerFragment != null) {
            csMediaPlayerFragment.pauseVideo();
        }


        csContentFrameLay.setVisibility(View.VISIBLE);


    } // end of method addRegisterFragment


    /**
     * Routes a user JSON. For example, {"uid":5,"alias":"a","bid":3,"email":"x@y"} saves the email
     * and opens MainActivity; a bid of 0 or no bid opens the new-bunch form; a missing uid or
     * alias, or unparsable text, shows the login form.
     */
    public void loginCompleted(String response) {

        try {

            JSONObject obj = new JSONObject(response);

            if (obj.has("uid") && obj.has("alias")) {

                // getInt throws when bid isn't numeric, which lands in the catch and shows the
                // login form.
                if (obj.has("bid") && obj.getInt("bid") > 0) {


                    if (obj.has("email") && obj.getString("email").length() > 0) {

                        // The email goes into its own private preferences file, separate from the
                        // singleton's storage.
                        SharedPreferences pref = getSharedPreferences("user_email", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("email",obj.getString("email"));
                        edit.commit();

                    }


                    Intent csIntent = new Intent(LoginActivity.this,MainActivity.class);
                    startActivity(csIntent);
                    // finish removes this screen so back from MainActivity doesn't return to it.
                    finish();


                } else {
                    addNewBunchFragment();
                }

            } else {
                addLoginFragment();
            }



        } catch (Exception e) {
            addLoginFragment();
            Mprint.doPrint("LoginActivity : Exception : "+e.toString());
        }


    }  // end method loginCompleted


    public void openFacebookLogin(String url) {

        // A null url is ignored silently.
        if (url != null) {

            Intent csIntent = new Intent(LoginActivity.this,WebActivity.class);
            csIntent.putExtra("isFacebook",true);
            csIntent.putExtra("url",url);
            startActivity(csIntent);


        }

    } // end method openFacebookLogin


    @Override
    public void tipsScreenClosed() {

        if (csTipsFragment != null) {

            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trns = mng.beginTransaction();
            trns.remove(csTipsFragment);
            trns.commit();
            csTipsFragment = null;

            // addTipsFragment removed the video, so closing tips must start a new player.
            playVideo();

        }

    } // end of method tipsScreenClosed


    public void addTipsFragment() {

        // Tips replace the video entirely rather than pausing it.
        removeVideoFrame();


        // Prevents adding a second tips fragment on repeated taps.
        if (csTipsFragment == null) {

            csTipsFragment = TipsFragment.newInstance("","");

            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trns = mng.beginTransaction();
            trns.add(csContentFrameLay.getId(),csTipsFragment);
            trns.commit();

            csTipsFragment.setPageInterface(this);


            csContentFrameLay.setVisibility(View.VISIBLE);


        }


    } // end of method addTipsFragment


    private void removeNewBunchFragment() {

        // Cancelling clears the stored details, since the user has no bid yet, and returns to the
        // video screen.
        csSingleton.deleteUserDetails(this);
        makeVisibleInitialScreen();
        if (csNewBunchFragment != null) {

            FragmentManager mng = getSupportFragmentManager();
            FragmentTransaction trs = mng.beginTransaction();
            trs.remove(csNewBunchFragment);
            trs.commit();
            csNewBunchFragment = null;

        }


    } // end of method removeNewBunchFragment


    private void addNewBunchFragment() {

        if (csMediaPlayerFragment != null) {
            csMediaPlayerFragment.pauseVideo();
        }

        // Made visible before the fragment is placed, so it covers the paused video.
        csContentFrameLay.setVisibility(View.VISIBLE);


        if (csNewBunchFragment == null) {
            csNewBunchFragment = NewBunchFragment.newInstance("","");
        }


        // The delegate is reassigned on every show so the close and progress callbacks reach this
        // activity.
        csNewBunchFragment.csDelegate = this;
        FragmentManager mng = getSupportFragmentManager();
        FragmentTransaction trs = mng.beginTransaction();
        trs.replace(csContentFrameLay.getId(),csNewBunchFragment);
        trs.commit();


    } // end of method addNewBunchFragment


    @Override
    public void newBunchCreateClosed(boolean isSuccess) {


        // Success goes to MainActivity; cancel falls back to the video screen through
        // removeNewBunchFragment.
        if (isSuccess) {
            // Success
            startActivity(new Intent(LoginActivity.this,MainActivity.class));
            finish();
        } else {
            // Cancelled
            removeNewBunchFragment();
        }

    } // end of method newBunchCreateClosed


    @Override
    public void newBunchCreateDoPrint(String msg) {

        Mprint.doPrint(msg);

    } // end of method newBunchCreateDoPrint


    @Override
    public void newBunchCreateShowAlert(String msg) {

        Mprint.showAlert(msg,this);

    } // end of method newBunchCreateShowAlert


    @Override
    public void newBunchCreateShowProgress(String msg, boolean isShow) {

        if (isShow) {
            Mprint.showProgressDialog(msg,this);
        } else {
            Mprint.dismissProgressDialog();
        }

    } // end of method newBunchCreateShowProgress


    public boolean isValidEmailAddress(String email) {

        // Null or empty input returns false before the pattern check runs.
        return email != null && !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();


    } // end isValidEmailAddress method


    public void parseFacebookLogin(String token) {

        // The progress dialog stays up across all three chained requests until parserResponse
        // dismisses it.
        Mprint.showProgressDialog("Please wait...", this);

        Parser csParser = new Parser(this, this);
        // The token is URL-encoded so characters such as & or = can't break the query string.
        csParser.parseDatas("https://app.example/responsive/fb-android.php?token="+Uri.encode(token), "facebook_url");


    } // end method parseFacebookLogin

    // ----------------------------------------------------------------------------

    private void userInfo() {

        Parser csParser = new Parser(this, this);
        // The second step of the Facebook chain; its reply is handled under "userInfo".
        csParser.parseDatas("https://app.example/" + "responsive/usrinfo.php?bctool=1", "userInfo");


    } // end of method userInfo


    private void checkUser() {
        Parser csParser = new Parser(this, this);
        // The third step; its reply arrives under "check_user" and supplies the bid.
        csParser.parseDatas("https://app.example/" + "responsive/chk_user.php?bctool=1", "check_user");

    } // end of method checkUser




    // ---------------------------------------------------------------------------------


    @Override
    public void parserResponse(String response, String identifier) {

        // Replies with a null body or identifier are dropped without further action.
        if (response != null && identifier != null) {

            if (identifier.equalsIgnoreCase("facebook_url")) {

                try {
                    Mprint.doPrint(""+response);
                    JSONObject obj = new JSONObject(response);
                    // The token is accepted only when code equals 1 and a param key is present.
                    if (obj.has("code") && obj.getInt("code") == 1 && obj.has("param")) {

                        userInfo();

                    } else {
                        Mprint.dismissProgressDialog();
                        Mprint.showAlert("Oops! We are unable to validate your facebook token. Please logout and try login again.",this);
                    }

                } catch (Exception e) {
                    Mprint.dismissProgressDialog();
                    Mprint.showAlert("Oops! We are unable to validate your facebook token. Please logout and try login again.",this);
                }

            } else if (identifier.equalsIgnoreCase("userInfo")) {

                try {

                    JSONObject respObj = new JSONObject(response);

                    if (respObj.has("uid") && respObj.has("profile")) {

                        // Copies the top-level uid into the profile, so
                        // {"uid":7,"profile":{"alias":"a"}} is stored as {"alias":"a","uid":7}.
                        Object uid = respObj.get("uid");
                        JSONObject profile = respObj.getJSONObject("profile");
                        profile.put("uid", uid);
                        response = profile.toString();

                        csSingleton.storeUserDetails(LoginActivity.this,response);
                        // The dialog is left open while the check_user request runs.
                        checkUser();

                    } else {
                        Mprint.dismissProgressDialog();
                        Mprint.showAlert("Oops! We are unable to login now. Please logout and try login again.",this);
                    }

                } catch (Exception e) {
                    Mprint.dismissProgressDialog();
                    Mprint.doPrint("login response : exception : "+e.toString());
                    Mprint.showAlert("Oops! We are unable to login now. Please logout and try login again.",this);
                }

            } else if (identifier.equalsIgnoreCase("check_user")) {

                Mprint.doPrint("fb login resp : "+response);

                boolean isSuccess = false;


                try {

                    JSONObject obj = new JSONObject(response);

                    if (obj.has("uid")) {

                        // Reads back the profile stored in the previous step and adds check_user's
                        // uid as "bid". For example, {"uid":12} gives the stored profile "bid":12,
                        // which loginCompleted later requires to be above 0.
                        JSONObject userObj = new JSONObject(csSingleton.getUserDetails(this));
                        userObj.put("bid",obj.get("uid"));
                        isSuccess = true;

                        response = userObj.toString();
                        csSingleton.storeUserDetails(LoginActivity.this,response);

                    }


                } catch (Exception e) {
                    Mprint.doPrint("fb login status error : "+e.toString());
                }

                // Dismissed on both outcomes, since this is the last step of the chain.
                Mprint.dismissProgressDialog();

                if (!isSuccess) {

                    Mprint.showAlert("Login failed. Please check your email/password and try again",LoginActivity.this);

                } else {
                    // Receives the merged profile with bid, not the raw check_user reply.
                    loginCompleted(response);
                }


            }

        }

    } // end of method parserResponse



    // -----------------------------------------------------------------------------

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // All four buttons share this listener, so the click is dispatched by view id.
            switch (v.getId()) {
                case R.id.Login_initialLearnMoreText:
                    addTipsFragment();
                    break;
                case R.id.Login_initialSeeExampleText:
                    // The video is dropped before opening the web page; on return, onResume
                    // replays it because the form frame is still hidden.
                    removeVideoFrame();
                    Intent csIntent = new Intent(LoginActivity.this,WebActivity.class);
                    csIntent.putExtra("url","http://demo.example/#/app/conversation/204");
                    startActivity(csIntent);
                    break;
                case R.id.Login_initialSignupText:
                    addRegisterFragment();
                    break;
                case R.id.Login_initialLoginText:
                    addLoginFragment();
                    break;
                default:
                    break;
            }

        }
    };




}

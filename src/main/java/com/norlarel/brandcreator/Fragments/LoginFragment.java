/*
 * Shows an email and password sign-in form that also works as a password-reset form, plus a
 * Facebook sign-in path, inside LoginActivity. onViewCreated binds the views, wires one click
 * listener and the Facebook callback, and prefills the email from the "user_email" preferences.
 * The sign-in button validates the fields and hands a JSON body to Parser. The request is tagged
 * "login" or "pwd_reset" depending on which mode the forgot-password button's label shows, and
 * Parser passes that tag back to parserResponse. Facebook results reach fbCallback only after
 * onActivityResult forwards them through callbackManager, and a received token is handed on to the
 * activity.
 */
package com.norlarel.brandcreator.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.norlarel.brandcreator.Activity.LoginActivity;
import com.norlarel.brandcreator.ApiConnect.Parser;
import com.norlarel.brandcreator.CustomView.CustomEditText;
import com.norlarel.brandcreator.R;
import com.norlarel.brandcreator.Singleton.Mprint;
import com.norlarel.brandcreator.Singleton.MySingleton;

import org.json.JSONObject;

/**
 * Acts as Parser's callback, so every network reply for this form comes back through
 * parserResponse with the identifier given to startLogin.
 */
public class LoginFragment extends Fragment implements Parser.parserCallback{

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, cast in getFragmentResources; it receives Facebook tokens, completed logins
     * and the back request.
     */
    private LoginActivity csActivity                         = null;
    private ImageView csFbLoginImg                                      = null;
    private LoginButton csFacebookLogin                                 = null;
    private TextView csTitle                                            = null;
    private Button csBackBtn                                            = null;
    private Button csSignInBtn                                          = null;
    private Button csForgotPasswordBtn                                  = null;
    private CustomEditText csEmail                                      = null;
    private CustomEditText csPassword                                   = null;
    /**
     * Created in getFragmentResources and must exist before onActivityResult runs, because that
     * method forwards every activity result into it.
     */
    public CallbackManager callbackManager;
    private MySingleton csSingleton                                 = null;


    public LoginFragment() {
        // Required empty public constructor
    }



    /**
     * Stores both strings in the argument bundle so they survive the framework re-creating the
     * fragment through the empty constructor.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getFragmentResources();
    }

    /**
     * Must run after inflation because every lookup goes through getView(); the casts assume the
     * view types declared in fragment_login.
     */
    private void getFragmentResources() {
        csActivity                               = (LoginActivity) getActivity();
        csSingleton                                         = MySingleton.getSelf();
        csFacebookLogin                                     = (LoginButton)getView().findViewById(R.id.Login_facebookLogin);
        csFbLoginImg                                   = (ImageView)getView().findViewById(R.id.Login_fbLoginImg);
        csBackBtn                                           = (Button)getView().findViewById(R.id.Login_back);
        csForgotPasswordBtn                                 = (Button)getView().findViewById(R.id.Login_forgotPassword);
        csSignInBtn                                         = (Button)getView().findViewById(R.id.Login_signIn);
        csTitle                                             = (TextView)getView().findViewById(R.id.Login_title);
        csEmail                                             = (CustomEditText) getView().findViewById(R.id.Login_email);
        csPassword                                          = (CustomEditText) getView().findViewById(R.id.Login_password);

        // The image gets the click listener rather than the LoginButton; the listener then drives
        // the LoginButton with performClick.
        csFbLoginImg                                   .setOnClickListener(csClickListener);
        csBackBtn                                           .setOnClickListener(csClickListener);
        csForgotPasswordBtn                                 .setOnClickListener(csClickListener);
        csSignInBtn                                         .setOnClickListener(csClickListener);

        callbackManager = CallbackManager.Factory.create();
        // Asks only for the user_friends read permission; setFragment makes the SDK start its
        // login from this fragment, so the result returns to this fragment's onActivityResult.
        csFacebookLogin.setReadPermissions("user_friends");
        csFacebookLogin.setFragment(this);
        csFacebookLogin.registerCallback(callbackManager, fbCallback);

        // Prefills the last used email when the key is present, leaving the field untouched
        // otherwise.
        SharedPreferences lastUseremail = csActivity.getSharedPreferences("user_email", Context.MODE_PRIVATE);
        if (lastUseremail.contains("email")) {

            csEmail.setText(lastUseremail.getString("email",""));
        }
    }

    /**
     * Fires only once callbackManager is fed in onActivityResult. On success the raw access-token
     * string goes to the activity; cancel does nothing and errors are only logged.
     */
    public FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {

            Mprint.doPrint("fb token received");
            csActivity.parseFacebookLogin(loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {

            Mprint.doPrint("facebook login errror : " + error.getMessage());
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Mprint.doPrint("fb token onactivity called : ");
        // Without this forwarding the Facebook callback never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * One listener serves all four clickable views and dispatches on the view id.
     */
    private View.OnClickListener csClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.Login_fbLoginImg:
                    // Logging out first drops any cached Facebook session, so the programmatic
                    // click on the LoginButton begins a new login.
                    LoginManager.getInstance().logOut();
                    csFacebookLogin.performClick();
                    break;

                case R.id.Login_forgotPassword:

                    // The button label is the mode flag. Text containing "Forgot" means login
                    // mode, which closeForgotPassword sets; any other text means reset mode.
                    if(csForgotPasswordBtn.getText().toString().contains("Forgot")){
                        openForgotPassword();
                    }
                    else {
                        closeForgotPassword();
                    }
                    break;

                case R.id.Login_back:

                    ((LoginActivity)getActivity()).makeVisibleInitialScreen();
                    break;

                case R.id.Login_signIn:

                    loginClicked();
                    break;

            }
        }
    };

    /**
     * Switches to reset mode. The new label is what the click listener and loginClicked later read
     * as the mode, and the password field is reused for the new password.
     */
    private void openForgotPassword(){
        csTitle                                             .setText("reset password");
        csForgotPasswordBtn                                 .setText("Return to login");
        csEmail                                             .setHint("Email");
        csPassword                                          .setHint("New password");
    }

    private void closeForgotPassword(){
        csTitle                                             .setText("log in");
        csForgotPasswordBtn                                 .setText("Forgot password?");
        csEmail                                             .setHint("Email");
        csPassword                                          .setHint("Password");
    }

    /**
     * Empty email is checked before password, so with both empty only the email message appears.
     * In login mode any non-empty password is sent. In reset mode the password must have at least
     * 6 characters, so "abc12" (5) shows an alert and sends nothing.
     */
    private void loginClicked(){

        String msg = null;

        if(csEmail.getText().length() > 0){
            if(csPassword.getText().length() > 0){

                JSONObject loginJSON = new JSONObject();

                if(csForgotPasswordBtn.getText().toString().contains("Forgot")){
                    try {

                        loginJSON.put("email", csEmail.getText());
                        loginJSON.put("password", csPassword.getText());
                        loginJSON.put("bctool", "1");
                    } catch (Exception e) {
                    }

                    // The progress dialog stays up until parserResponse dismisses it.
                    Mprint.showProgressDialog("Please wait...", csActivity);
                    Parser csParser = new Parser(LoginFragment.this, csActivity);
                    // The "login" tag is what parserResponse matches to pick the login handler.
                    csParser.startLogin("https://app.example/" + "login.php", "login", loginJSON);
                } else {
                    if(csPassword.getText().length() >= 6){

                        try {
                            loginJSON.put("email", csEmail.getText());
                            loginJSON.put("newpwd", csPassword.getText());
                            loginJSON.put("bctool", "1");
                        }
                        catch (Exception e){}

                        Mprint.showProgressDialog("Please wait...", csActivity);
                        Parser csParser = new Parser(LoginFragment.this, csActivity);
                        // In reset mode the password field holds the new password, sent as newpwd
                        // under the "pwd_reset" tag.
                        csParser.startLogin("https://app.example/" + "responsive/reset_pwd.php", "pwd_reset", loginJSON);
                    }
                    else {

                        Mprint.showAlert("Your password must contains at least 6 alphanumeric characters.", csActivity);
                        // Returning skips the shared msg alert below, because this branch has
                        // already shown its own alert.
                        return;
                    }
                }


            }
            else {
                msg = "The password field cannot be empty. Please enter a password.";
            }
        }
        else {
            msg = "The email field cannot be empty. Please enter a valid email address.";
        }

        // msg stays null whenever a request was sent, so only validation failures reach this
        // alert.
        if(msg != null && msg.length() > 0){

            Mprint.showAlert(msg, csActivity);
        }

    }

    /**
     * A null result or identifier is treated as a connection failure and handled in the final else
     * branch.
     */
    @Override
    public void parserResponse(String result, String identifier) {

        // Without a bound activity there is nowhere to show dialogs or to report the login.
        if(csActivity == null){
            return;
        }

        if (identifier != null && result != null) {

            Mprint.doPrint("---> response from server : " + result);
            Mprint.doLogd("---> response from server : " + result);

            if(identifier.equalsIgnoreCase("login")) {

                boolean isSuccess  = false;
                Mprint.dismissProgressDialog();

                try {

                    JSONObject respObj = new JSONObject(result);
                    // Only a status of exactly 1 counts as success. A missing status, any other
                    // value, or unparsable JSON leaves isSuccess false and shows the failure
                    // alert. On success the whole raw response is stored and passed to
                    // loginCompleted.
                    if(respObj.has("status") && respObj.getInt("status") == 1){
                        csSingleton.storeUserDetails(csActivity, result);

                        isSuccess = true;
                    }
                }
                catch (Exception e){
                    Mprint.doPrint("login response : exception : "+ e.toString());
                }

                if(!isSuccess){

                    Mprint.showAlert("Login failed. Please check your email/password and try again", csActivity);
                }
                else {

                    csActivity.loginCompleted(result);

                }
            }
            else if(identifier.equalsIgnoreCase("pwd_reset")) {

                String failureMsg  = "Unable to change your password. Your password must contains at least 6 alphanumeric characters.";

                Mprint.dismissProgressDialog();

                try {

                    JSONObject respObj = new JSONObject(result);
                    // Unlike login, any non-zero status counts here, so a status of 2 also
                    // succeeds. Success returns the form to login mode and replaces the failure
                    // text before the alert is shown.
                    if(respObj.has("status") && respObj.getInt("status") != 0){

                        failureMsg = "You have successfully updated your password.";
                        closeForgotPassword();
                    }
                }
                catch (Exception e){
                    Mprint.doPrint("login response : exception : "+ e.toString());
                }

                Mprint.showAlert(failureMsg, csActivity);
            }
        }
        else {

            // Reached for any reply with a null result or identifier, whatever the request type.
            Mprint.showAlert("Oops! Something went wrong. Please check your internet connection.", csActivity);

            Mprint.dismissProgressDialog();
        }
    }

}

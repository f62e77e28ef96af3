/*
 * Sign-up form shown inside a LoginActivity. Once the view exists, the fields and both buttons are
 * looked up and the buttons share one click listener. Sign up checks the fields and shows the
 * first problem as an alert. Otherwise it builds a JSON body, shows a progress dialog and starts a
 * Parser with this fragment as the callback. parserResponse dismisses the dialog, stores the reply
 * and hands it to the activity when its status is 1, and shows an alert for any other or missing
 * reply. Back asks the activity for its initial screen.
 */
package com.norlarel.brandcreator.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norlarel.brandcreator.Activity.LoginActivity;
import com.norlarel.brandcreator.ApiConnect.Parser;
import com.norlarel.brandcreator.CustomView.CustomEditText;
import com.norlarel.brandcreator.R;
import com.norlarel.brandcreator.Singleton.Mprint;
import com.norlarel.brandcreator.Singleton.MySingleton;

import org.json.JSONObject;

/**
 * Implements the parser callback so the request started in registerClicked reports back through
 * parserResponse.
 */
public class RegisterFragment extends Fragment implements Parser.parserCallback{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * These stay null until getFragmentResources runs from onViewCreated; the click listener and
     * parserResponse depend on them being set.
     */
    private LoginActivity csActivity                                    = null;
    private Button csBackBtn                                            = null;
    private Button csSignUpBtn                                          = null;
    private CustomEditText csScreenName                                 = null;
    private CustomEditText csEmail                                      = null;
    private CustomEditText csPassword                                   = null;
    private MySingleton csSingleton                                     = null;


    public RegisterFragment() {
        // Required empty public constructor
    }



    /**
     * The values go into the arguments bundle rather than fields, so they are read back in
     * onCreate even when the framework re-creates the fragment.
     */
    public static RegisterFragment newInstance(String param1, String param2) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor; the two
        // params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() returns the inflated layout only after onCreateView has returned, which is why
        // the lookups happen here and not in onCreate.
        getFragmentResources();
    }

    private void getFragmentResources() {
        // The cast requires the host to be a LoginActivity; any other host fails here.
        csActivity                                          = (LoginActivity) getActivity();
        csSingleton                                         = MySingleton.getSelf();
        csBackBtn                                           = (Button)getView().findViewById(R.id.Register_back);
        csSignUpBtn                                         = (Button)getView().findViewById(R.id.Register_signUp);
        csScreenName                                        = (CustomEditText) getView().findViewById(R.id.Register_screenName);
        csEmail                                             = (CustomEditText) getView().findViewById(R.id.Register_email);
        csPassword                                          = (CustomEditText) getView().findViewById(R.id.Register_password);

        csBackBtn                                           .setOnClickListener(csClickListener);
        csSignUpBtn                                         .setOnClickListener(csClickListener);
    }


    /**
     * One listener serves both buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener csClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids other than the two handled ones fall through and do nothing.
            switch (v.getId()){
                case R.id.Register_back:

                    csActivity.makeVisibleInitialScreen();
                    break;

                case R.id.Register_signUp:

                    registerClicked();
                    break;

            }
        }
    };

    /**
     * Validates the form, then sends the sign-up request; nothing is sent while any check fails.
     */
    private void registerClicked(){

        String msg = null;

        // The checks run in a fixed order and only the first failure is reported. For example, an
        // empty screen name together with an empty password shows only the screen-name message.
        if(csScreenName.getText().length() == 0){
            msg = "The screen name field cannot be empty. Please enter a screen name.";
        }
        else if(csEmail.getText().length() == 0){
            msg = "The email field cannot be empty. Please enter a valid email address.";
        }
        else if(!csActivity.isValidEmailAddress(csEmail.getText().toString())){
            msg = "Please enter a valid email address.";
        }
        else if(csPassword.getText().length() == 0){
            msg = "The password field cannot be empty. Please enter a password.";
        }

        // Returning here means no progress dialog is opened, so none is left to dismiss.
        if(msg != null){

            Mprint.showAlert(msg, csActivity);
            return;
        }

        // The text is sent exactly as typed, with no trimming, under the keys screenname, email
        // and password.
        JSONObject registerJSON = new JSONObject();
        try {
            registerJSON.put("screenname", csScreenName.getText().toString());
            registerJSON.put("email", csEmail.getText().toString());
            registerJSON.put("password", csPassword.getText().toString());
        } catch (Exception e) {
        }

        // This dialog stays up until parserResponse dismisses it.
        Mprint.showProgressDialog("Please wait...", csActivity);
        Parser csParser = new Parser(RegisterFragment.this, csActivity);
        // The identifier passed here comes back in parserResponse, which checks it only for null.
        csParser.startRegister("https://app.example/" + "register.php", "register", registerJSON, null);
    }

    @Override
    public void parserResponse(String result, String identifier) {

        // csActivity is set only in getFragmentResources. Without it there is no activity to alert
        // or hand the reply to, so the reply is dropped and the dialog is left as it is.
        if(csActivity == null){
            return;
        }

        Mprint.dismissProgressDialog();

        // A null result or identifier is treated as a connection failure, not as a rejected
        // sign-up.
        if (identifier != null && result != null) {

            Mprint.doPrint("---> response from server : " + result);

            boolean isSuccess  = false;

            try {

                JSONObject respObj = new JSONObject(result);
                // Success needs a numeric "status" equal to 1. For example, {"status":0} or a
                // reply with no status leads to the sign-up-failed alert, and a non-numeric status
                // throws into the catch.
                if(respObj.has("status") && respObj.getInt("status") == 1){
                    // The whole raw reply string is stored, not a parsed part of it.
                    csSingleton.storeUserDetails(csActivity, result);

                    isSuccess = true;
                }
            }
            catch (Exception e){
                // Malformed JSON, or a throw from storeUserDetails, leaves isSuccess false and so
                // leads to the failure alert.
                Mprint.doPrint("register response : exception : "+ e.toString());
            }

            if(!isSuccess){

                Mprint.showAlert("Sign up failed. This email may already be registered. Please check your details and try again.", csActivity);
            }
            else {

                // The raw reply is passed on unchanged to the activity to finish the sign-in.
                csActivity.loginCompleted(result);

            }
        }
        else {

            Mprint.showAlert("Oops! Something went wrong. Please check your internet connection.", csActivity);
        }
    }

}

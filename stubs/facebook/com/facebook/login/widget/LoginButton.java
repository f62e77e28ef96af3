// Stand-in for the Facebook SDK's LoginButton (sign-in is a service that is not rebuilt here):
// a click makes the fragment set on it start the sign-in screen for a result, which the
// fragment hands to the CallbackManager registered here.
package com.facebook.login.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    /** The action of the sign-in screen that the device would show. */
    public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";

    private Fragment fragment = null;
    private String[] readPermissions = new String[0];

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    Intent intent = new Intent(ACTION_SIGN_IN);
                    intent.putExtra("permissions", readPermissions);
                    fragment.startActivityForResult(intent, CallbackManager.REQUEST_CODE);
                }
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = permissions;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(callback);
    }
}

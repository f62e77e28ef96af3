// Stand-in for the Facebook SDK's CallbackManager (sign-in is a service that is not rebuilt here):
// turns the sign-in screen's activity result into the registered callback. RESULT_OK with a
// "token" extra is a success, RESULT_CANCELED a cancel, anything else an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public interface CallbackManager {

    /** The request code the sign-in screen is started with (lower 16 bits, as fragments need). */
    int REQUEST_CODE = 0x4242;

    /** The extra of the sign-in screen's result that carries the access token. */
    String EXTRA_TOKEN = "token";

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void registerCallback(FacebookCallback<LoginResult> callback);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {

                private FacebookCallback<LoginResult> callback = null;

                @Override
                public void registerCallback(FacebookCallback<LoginResult> callback) {
                    this.callback = callback;
                }

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != REQUEST_CODE || callback == null) {
                        return false;
                    }
                    String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
                    if (resultCode == Activity.RESULT_OK && token != null) {
                        callback.onSuccess(new LoginResult(new AccessToken(token)));
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else {
                        callback.onError(new FacebookException("Facebook sign-in failed"));
                    }
                    return true;
                }
            };
        }
    }
}

// Stand-in for the Facebook SDK's LoginManager (sign-in is a service that is not rebuilt here).
// The stand-in keeps no signed-in state between sign-ins, so logging out has nothing to forget.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}

// Stand-in for the Facebook SDK's AccessToken (sign-in is a service that is not rebuilt here):
// the token that a finished sign-in hands back.
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook Android SDK (com.facebook), used instead of the served facebook-login
 * 8.2.0, which needs a Facebook app id and, under Robolectric, reaches out to graph.facebook.com
 * once initialised: a successful login's result. The stand-in never signs in, so none is ever
 * made.
 */
public class LoginResult {

    private final AccessToken accessToken;

    private LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}

package com.facebook;

/**
 * Stand-in for the Facebook Android SDK (com.facebook), used instead of the served facebook-login
 * 8.2.0, which needs a Facebook app id and, under Robolectric, reaches out to graph.facebook.com
 * once initialised: the signed-in user's token. Nobody can sign in to Facebook here, so there is
 * never a current token.
 */
public final class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public static boolean isCurrentAccessTokenActive() {
        return getCurrentAccessToken() != null;
    }
}

package com.facebook;

/**
 * Stand-in for the Facebook Android SDK (com.facebook), used instead of the served facebook-login
 * 8.2.0, which needs a Facebook app id and, under Robolectric, reaches out to graph.facebook.com
 * once initialised: the result listener of a Facebook login.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

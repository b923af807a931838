package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Stand-in for the Facebook Android SDK (com.facebook), used instead of the served facebook-login
 * 8.2.0, which needs a Facebook app id and, under Robolectric, reaches out to graph.facebook.com
 * once initialised: starts a Facebook login. Facebook's login service is not reachable here, so a
 * login reports an error to the registered callback (on the main thread, after the call returns)
 * and never succeeds.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * callbackManager is ignored here, while the SDK registers the callback with it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> target = callback;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(() -> target.onError(new FacebookException("无法登录 Facebook")));
    }
}

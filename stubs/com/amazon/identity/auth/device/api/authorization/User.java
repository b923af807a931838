package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.Map;

/**
 * Stand-in for Login with Amazon (com.amazon.identity.auth.device), not served here: the signed-in
 * user's profile. Amazon's sign-in service is not reachable here and nobody is signed in, so fetch
 * always reports an error; no user is ever made up.
 */
public class User {

    private final Map<String, String> userInfo;

    private User(Map<String, String> userInfo) {
        this.userInfo = userInfo;
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        listener.onError(new AuthError("未登录亚马逊账号"));
    }

    public String getUserName() {
        return userInfo.get("name");
    }

    public String getUserEmail() {
        return userInfo.get("email");
    }

    public String getUserId() {
        return userInfo.get("user_id");
    }

    public String getUserPostalCode() {
        return userInfo.get("postal_code");
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }
}

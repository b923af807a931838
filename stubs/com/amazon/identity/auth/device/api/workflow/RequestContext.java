package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Login with Amazon (com.amazon.identity.auth.device), not served here: holds the
 * sign-in listeners of one screen. A sign-in result would be handed to them in onResume, when the
 * user comes back from Amazon's page; the stand-in starts no sign-in, so there is never a result
 * to hand over.
 */
public class RequestContext {

    private final List<AuthorizeListener> listeners = new ArrayList<>();

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        listeners.add(listener);
    }

    public void onResume() {
        // 没有进行中的亚马逊登录，无结果可交给监听者
    }
}

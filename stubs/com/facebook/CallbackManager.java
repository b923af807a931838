package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook Android SDK (com.facebook), used instead of the served facebook-login
 * 8.2.0, which needs a Facebook app id and, under Robolectric, reaches out to graph.facebook.com
 * once initialised: routes activity results to Facebook's listeners. The stand-in starts no
 * Facebook activity, so no result is ever its own.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

/*
 * Callbacks a player makes with the URI it plays when playback starts, stops or completes.
 */
package com.pridato.home.server;

import android.net.Uri;

public interface IAudioPlayListener {

    void onStart(Uri uri);

    void onStop(Uri uri);

    void onComplete(Uri uri);

}

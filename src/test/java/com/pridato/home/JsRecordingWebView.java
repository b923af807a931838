package com.pridato.home;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric's WebView runs no script: this shadow keeps every javascript: call the app makes
 * into the page, in order, so a test can read them all.
 */
@Implements(WebView.class)
public class JsRecordingWebView extends ShadowWebView {

    /**
     * Static and shared by every test, so AppTestCase clears it before each one. Readers copy it
     * under its lock.
     */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        CALLS.add(script);
        // Still calls the shadow's own handling so its behaviour is kept.
        super.evaluateJavascript(script, callback);
    }
}

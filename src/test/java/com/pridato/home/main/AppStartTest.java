/*
 * Checks what a launch of Main2Activity does depending on whether the privacy dialog has been
 * agreed. It checks that the main page and the Android, BLE and oneNet bridges load only after
 * agreement, that disagreeing finishes the activity, and that the app's local server on port 54321
 * answers with the token the app got from the API.
 */
package com.pridato.home.main;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.constants.Constants;
import com.pridato.home.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestCase {

    @Test
    public void firstLaunchAsksForPrivacyThenLoadsThePageWithTheBridges() {
        // Before agreement, the splash is visible and the WebView has loaded nothing.
        Main2Activity a = start(launcherIntent());
        WebView web = a.findViewById(R.id.main_web_view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_layout).getVisibility());

        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();

        // Confirming stores "1", the value later launches check in order to skip the dialog.
        assertEquals("1", PreferencesUtil.load("isShowPrivacy"));
        assertEquals(Constants.MAIN_URL, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
        assertNotNull(shadowOf(web).getJavascriptInterface("BLE"));
        assertNotNull(shadowOf(web).getJavascriptInterface("oneNet"));
        assertEquals(View.GONE, a.findViewById(R.id.splash_layout).getVisibility());
    }

    @Test
    public void disagreeFinishes() {
        Main2Activity a = start(launcherIntent());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Disagreeing saves nothing, so load returns "" and the next launch asks again.
        assertEquals("", PreferencesUtil.load("isShowPrivacy"));
    }

    @Test
    public void secondLaunchSkipsTheDialog() {
        // launch, unlike start, reaches the page with no dialog shown, as the assertions check.
        launch(launcherIntent());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Constants.MAIN_URL, shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void localServerAnswersTheTokenFromTheApi() throws Exception {
        startApp();
        String token = PreferencesUtil.load("userToken");
        // The token in preferences came from the app's POST to user/login on the API.
        assertTrue(api.requests().stream().anyMatch(r -> r.startsWith("POST user/login")));

        // The local server listens on loopback port 54321. The Origin header set to the app's own
        // domain makes the request look as if it came from the main page.
        Request request = new Request.Builder().url("http://127.0.0.1:54321/token")
                .header("Origin", Constants.MAIN_DOMAIN_NAME).build(); // the app's own page asks
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The body is exactly a one-field JSON object holding the stored token.
            assertEquals("{\"token\":\"" + token + "\"}", response.body().string());
        }
    }
}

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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestCase {

    @Test
    public void firstLaunchAsksForPrivacyThenLoadsThePageWithTheBridges() {
        Main2Activity a = start(launcherIntent());
        WebView web = a.findViewById(R.id.main_web_view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_layout).getVisibility());

        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();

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
        assertEquals("", PreferencesUtil.load("isShowPrivacy"));
    }

    @Test
    public void secondLaunchSkipsTheDialog() {
        launch(launcherIntent());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Constants.MAIN_URL, shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void localServerAnswersTheTokenFromTheApi() throws Exception {
        startApp();
        String token = PreferencesUtil.load("userToken");
        assertTrue(api.requests().stream().anyMatch(r -> r.startsWith("POST user/login")));

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:54321/token").openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals("{\"token\":\"" + token + "\"}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}

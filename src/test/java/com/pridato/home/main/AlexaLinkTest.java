/*
 * Follows the Alexa account link from the app's JavaScript bridge to the bind call. It covers both
 * the web login in BaseWebActivity and the Alexa app's consent link, whose redirect comes back as
 * a new intent to Main2Activity. A Robolectric shadow replaces HttpUtil.bindAlexaCode and records
 * each call as "code stage". It then answers success on the main looper, so the test must idle
 * before it checks the page calls and dialogs. CALLS is static and is cleared after each test.
 */
package com.pridato.home.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.pridato.home.AppTestCase;
import com.pridato.home.JsRecordingWebView;
import com.pridato.home.R;
import com.pridato.home.base.BaseWebActivity;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.pridato.home.main.SignInAndLinksTest.idleFor;
import static com.pridato.home.main.SignInAndLinksTest.nextStarted;
import static com.pridato.home.main.SignInAndLinksTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Alexa account link. HttpUtil.bindAlexaCode asks a fixed outside host, which no test may
 * call: here it records its call and answers as that host's reply would come back (raw text under
 * "code"), so the job is followed through to the page.
 */
@Config(shadows = {JsRecordingWebView.class, AlexaLinkTest.BindAlexaCalls.class})
public class AlexaLinkTest extends AppTestCase {

    // Robolectric uses this shadow in place of HttpUtil's static method for every test in this
    // class.
    @Implements(HttpUtil.class)
    public static class BindAlexaCalls {
        static final List<String> CALLS = new ArrayList<>();

        @Implementation
        protected static void bindAlexaCode(String code, String state, HttpUtil.SuccessCallBack s, HttpUtil.FailureCallBack f) throws JSONException {
            // Recorded as code, a space, then the second argument, which the assertions show to be
            // the skill stage ("development" or "live").
            CALLS.add(code + " " + state);
            JSONObject reply = new JSONObject().put("code", "ok");
            // Posting the reply to the main looper delivers success asynchronously, as a real
            // network callback would. It arrives only once the looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> s.success(null, reply));
        }
    }

    @After
    public void closeApp() {
        // CALLS is static and would carry over into the next test if it were not cleared.
        BindAlexaCalls.CALLS.clear();
        controller.pause().stop().destroy();
    }

    /**
     * Launches the app on the stand-in API. Its services are not run: this class has a sandbox of
     * its own, and its local server would hold port 54321 for the other classes.
     */
    private void open() {
        HttpUtil.updateBaseUrl(api.baseUrl());
        PreferencesUtil.save("isShowPrivacy", "1");
        // Saving isShowPrivacy as "1" before launch keeps the privacy dialog from blocking the
        // page load.
        controller = Robolectric.buildActivity(Main2Activity.class, launcherIntent()).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.main_web_view);
        // The bridge object the page reaches as "Android". The test calls its methods directly, as
        // page JavaScript would.
        android = (MainWebInterface) shadowOf(webView).getJavascriptInterface("Android");
        // Waits for the app's own login to store a token, which the bind step depends on.
        waitFor(() -> !PreferencesUtil.load("userToken").isEmpty());
    }

    @Test
    public void alexaRedirectsReachTheBindCallWithTheStage() {
        open();
        android.alexaAuthDev(""); // no Alexa app: Amazon's login page in BaseWebActivity
        Intent login = nextStarted();
        assertEquals(BaseWebActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getStringExtra("url").startsWith("https://www.amazon.com/ap/oa?"));
        // Opens the BaseWebActivity with the intent the app started, so its WebViewClient is the
        // one that handles Amazon's redirect.
        WebView web = Robolectric.buildActivity(BaseWebActivity.class, login).setup().get().findViewById(R.id.web_view);
        Uri redirect = Uri.parse("https://cdn.example/auth/amazon.html?code=C2&state=pridato");
        // A hand-built request for the redirect URL carrying code C2. Only getUrl carries data.
        // The other answers describe a main-frame redirect without a user gesture.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return redirect; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        idleFor(1500);
        // The web login path binds with stage "development".
        assertEquals(List.of("C2 development"), BindAlexaCalls.CALLS);
        assertTrue(jsCalls().contains("javascript:webjs.getSkillStatus('0')"));
        assertTrue(ShownDialogs.shows("绑定成功"));

        install("com.amazon.dee.app", 866607212); // an Alexa app that takes the link
        android.alexaAuth("");
        Intent consent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, consent.getAction());
        // The consent link asks for the live skill stage.
        assertTrue(consent.getDataString().endsWith("skill_stage=live"));
        // The redirect from the Alexa app comes back as a new intent to Main2Activity, carrying
        // code C1.
        controller.newIntent(view("https://portal.example/alexa?code=C1&state=pridato"));
        idleFor(100);
        // The second bind uses stage "live" and comes after the first.
        assertEquals(List.of("C2 development", "C1 live"), BindAlexaCalls.CALLS);
    }


    @Test
    public void linkMistakesShowAMessageAndSendNothing() {
        open();
        int sent = api.requests().size();
        // A share link with an empty code is refused with a parameter-error message.
        controller.newIntent(view("com.pridato.home://home?type=share&code="));
        assertTrue(ShownDialogs.shows("参数错误，请重试"));
        // An error parameter in the Alexa redirect shows a bind-failed message and calls nothing.
        controller.newIntent(view("https://portal.example/alexa?code=C1&error=access_denied"));
        assertTrue(ShownDialogs.shows("绑定失败"));
        idleFor(2000);
        assertTrue(BindAlexaCalls.CALLS.isEmpty());
        // No request reached the API in two seconds of idling after the bad links.
        assertEquals(sent, api.requests().size());
    }
}

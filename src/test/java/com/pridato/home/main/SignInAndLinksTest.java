/*
 * Drives sign-in and account-link flows end to end under Robolectric against the test API held in
 * api. Link tests build VIEW intents with no component and check which activity the manifest
 * resolves them to. Where AuthActivity relays a link onward, the test forwards the relayed intent
 * into the running main activity with controller.newIntent. Other tests play the part of an
 * outside party: the WeChat SDK send path, Google's SignInHubActivity, an enabled accessibility
 * service, or an App Flip caller. AppServer is started by goToApp, so it is stopped after every
 * test.
 */
package com.pridato.home.main;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.gson.JsonObject;
import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.server.AppServer;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.PreferencesUtil;
import com.pridato.home.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and account links: pridato:// links, the WeChat answer, the sign-in services, App Flip,
 * and goToApp with the accessibility auto-set. The Alexa links are in AlexaLinkTest.
 */
public class SignInAndLinksTest extends AppTestCase {

    /**
     * Set only by the auto-set test and left null elsewhere, so the after-test hook destroys the
     * service only when one was built.
     */
    private ServiceController<BindAccessibilityService> accessibility;

    /**
     * Runs after every test. AppServer is stopped even when a test never started it, because its
     * running flag and CODE are static and would otherwise carry into later tests.
     */
    @After
    public void stopServices() {
        if (accessibility != null) accessibility.destroy();
        AppServer.stop(RuntimeEnvironment.getApplication());
    }

    /**
     * The intent has no component or package, so resolving it goes through the manifest's intent
     * filters, just as a tapped link would.
     */
    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Pops the oldest activity start recorded on the application and returns null once none
     * remain, which the ticket test relies on.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Names the activity the package manager picks for the intent under MATCH_DEFAULT_ONLY,
     * without launching it. If nothing matches, resolveActivity returns null and the chained
     * activityInfo access throws.
     */
    private static String resolve(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
    }

    /**
     * Advances the main looper's clock by ms and runs every task posted to come due within that
     * span; the auto-set and ticket tests use it to get past delayed steps.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    /** goToApp started the code server (AppServer) with the page's code. */
    private static void assertCodeServerStarted(String code) {
        // Pops the oldest recorded service start, so the first service started since the last pop
        // must be AppServer.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppServer.class.getName(), started.getComponent().getClassName());
        assertTrue(AppServer.isRunning());
        assertEquals(code, AppServer.CODE);
    }

    @Test
    public void pridatoShareLinkBindsTheSharedDeviceInMain() {
        startApp();
        JsonObject device = new JsonObject();
        device.addProperty("did", "D1");
        api.addShareCode("S1", device);

        // The share link resolves to AuthActivity, which passes it on as a new browsable link
        // rather than an explicit component.
        Intent link = view("pridato://open?type=share&code=S1");
        assertEquals(AuthActivity.class.getName(), resolve(link));
        Activity auth = Robolectric.buildActivity(AuthActivity.class, link).setup().get();
        Intent relay = shadowOf(auth).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), resolve(relay));
        assertTrue(relay.hasCategory(Intent.CATEGORY_BROWSABLE)); // launched as a link: no component, no selector
        assertNull(relay.getComponent());
        // The relay is delivered to the already running main activity, not used to launch a second
        // instance.
        controller.newIntent(relay);

        // Once the page's list refresh has been evaluated, device D1 on the test API must carry
        // the saved user id as its uid.
        waitForJs("javascript:webjs.getList()");
        assertEquals(PreferencesUtil.load("userid"), api.device("D1").get("uid").getAsString());
    }

    @Test
    public void authorizationLinkWithoutASavedTokenAsksForOneFirst() {
        // No startApp here, so no token is saved yet; pointing HttpUtil at the test API makes
        // AuthActivity's token request land there.
        HttpUtil.updateBaseUrl(api.baseUrl());
        Activity auth = Robolectric.buildActivity(AuthActivity.class,
                view("pridato://open?type=authorization&client_id=c1")).setup().get();
        waitFor(() -> !PreferencesUtil.load("userToken").isEmpty()); // UserModel.requestToken on the stand-in
        WebView web = auth.findViewById(R.id.web_view);
        // The expected URL is the page address with the link's query kept unchanged and the
        // freshly saved token appended last.
        assertEquals("https://static.vendor.example/pridato/v2/oauth.html?type=authorization&client_id=c1&token="
                + PreferencesUtil.load("userToken"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void weChatAnswerBindsTheCodeThenRefreshesTheUser() {
        startApp();
        // The response is packed the way the WeChat SDK carries it: SendAuth.Resp is written into
        // a Bundle, and the Bundle's token key matches args.token.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args(); // how WeChat answers the app
        args.targetPkgName = activity.getPackageName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(activity, args));
        // The SDK's send is recorded as an activity start whose explicit component is
        // WXEntryActivity.
        Intent fromWeChat = nextStarted();
        assertEquals(WXEntryActivity.class.getName(), fromWeChat.getComponent().getClassName());

        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        // WXEntryActivity must finish during setup. The bind request then appears as a GET
        // carrying the code; the trailing space is part of how the test API records each request.
        assertTrue(entry.isFinishing());
        waitForJs("javascript:webjs.getUserInfo()");
        assertTrue(api.requests().contains("GET bind/wechat?code=wx-code-1 "));
    }

    @Test
    public void signInServicesWithoutAnAccountBindNothing() {
        startApp();
        // The request count taken before both attempts lets the final check show that neither
        // Facebook nor Google caused a server call.
        int sent = api.requests().size();
        android.bindFacebook(""); // the Facebook stand-in reports that it cannot sign in
        idle();
        assertTrue(ShownDialogs.shows("绑定失败"));

        // Clears the recorded dialogs so the emptiness check below sees only what the Google
        // attempt shows.
        ShadowDialog.reset();
        android.bindgoogle("");
        // bindgoogle starts the sign-in hub for a result. The test runs SignInHubActivity itself
        // and feeds its result code and intent back to the main activity as the answer to that
        // request.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hub).getResultCode()); // Google finds no account
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // the code reads Google's answer only on RESULT_OK
        assertEquals(sent, api.requests().size());
    }

    @Test
    public void goToAppOffersTheStoreForAMissingAppAndLaunchesAnInstalledOne() {
        startApp();
        // The argument is JSON with package, name and code. With the package not installed, a
        // dialog appears, and its confirm button opens the market details page for that package
        // id.
        android.goToApp("{\"package\":\"com.tuya.smartlife\",\"name\":\"智能生活\",\"code\":\"K1\"}");
        ShownDialogs.find("确定").performClick();
        Intent store = nextStarted();
        assertEquals("market://details?id=com.tuya.smartlife", store.getDataString());

        // After the package is installed, the same call launches the app's activity directly and
        // starts AppServer with code K1.
        ComponentName app = install("com.tuya.smartlife", 1);
        android.goToApp("{\"package\":\"com.tuya.smartlife\",\"name\":\"智能生活\",\"code\":\"K1\"}");
        assertEquals(app, nextStarted().getComponent());
        assertCodeServerStarted("K1");
    }

    @Test
    public void autoSetGoesThroughTheAccessibilityServiceThenLaunchesTheApp() {
        startApp();
        ComponentName app = install("com.tuya.smartlife", 1);
        // With isAuto set to "1", goToApp opens the accessibility settings first instead of
        // launching the app.
        android.goToApp("{\"package\":\"com.tuya.smartlife\",\"name\":\"智能生活\",\"code\":\"K2\",\"isAuto\":\"1\"}");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());

        // the user turns the service on in the settings, and the system connects it
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The secure setting lists the service by its flattened component name.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(activity, BindAccessibilityService.class).flattenToString());
        accessibility = Robolectric.buildService(BindAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
        idle();

        Intent back = nextStarted(); // the app was in the background: pridato://autoSet brings it back
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals(AuthActivity.class.getName(), resolve(back));
        // AuthActivity relays the link into the main activity. The 3000 ms idle must cover the
        // delay before the target app is launched.
        Activity auth = Robolectric.buildActivity(AuthActivity.class, back).setup().get();
        controller.newIntent(shadowOf(auth).getNextStartedActivity());
        idleFor(3000);

        assertEquals(app, nextStarted().getComponent());
        assertCodeServerStarted("K2");
    }

    @Test
    public void ticketLinkBackToAnAppThatIsNotInstalledStaysInTheApp() {
        // A set_ticket link whose back package is not installed on the device.
        launch(view("com.pridato.home://home?type=set_ticket&ticket=T1&back=com.example.notinstalled"));
        waitFor(() -> ShownDialogs.shows(activity.getString(R.string.load_fail_try_again))); // the fixed ticket host is not called here
        idleFor(2000);
        // Two seconds later, no activity start has been recorded, so the app neither opened the
        // back package nor left for anything else.
        assertNull(nextStarted());
    }

    @Test
    public void googleAccountWithoutANameBindsNothing() {
        startApp();
        int sent = api.requests().size();
        android.bindgoogle("");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A RESULT_OK answer carrying an account built from an Account; for this account the test
        // expects the same dialog text as the Facebook case and no new request.
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google"));
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        idle();
        assertTrue(ShownDialogs.shows("绑定失败"));
        assertEquals(sent, api.requests().size());
    }

    @Test
    public void appFlipFromAnUnverifiedAppEndsWithAnErrorAndNoCode() {
        // The calling activity is set before setup, so onCreate sees a caller from another
        // package.
        ActivityController<OAuth2Activity> flip = Robolectric.buildActivity(OAuth2Activity.class, new Intent().putExtra("CLIENT_ID", "c1"));
        shadowOf(flip.get()).setCallingActivity(new ComponentName("com.example.other", "com.example.other.Main"));
        flip.setup();
        assertTrue(flip.get().isFinishing());
        // The activity must finish at once with result code -2, ERROR_TYPE 3 and no
        // AUTHORIZATION_CODE extra.
        assertEquals(-2, shadowOf(flip.get()).getResultCode());
        Intent result = shadowOf(flip.get()).getResultIntent();
        assertEquals(3, result.getIntExtra("ERROR_TYPE", 0));
        assertNull(result.getStringExtra("AUTHORIZATION_CODE"));
    }

    @Test
    public void appFlipRefusalReturnsTheErrorResult() {
        // Built with no extras and no caller. The page's JavaScript interface registered as
        // "Android" is fetched from the WebView shadow, and finish("0") is called on it to play
        // the page's refusal.
        Activity flip = Robolectric.buildActivity(OAuth2Activity.class).setup().get();
        WebView web = flip.findViewById(R.id.web_view);
        ((OAuth2Activity.WebInterface) shadowOf(web).getJavascriptInterface("Android")).finish("0");
        assertTrue(flip.isFinishing());
        assertEquals(-2, shadowOf(flip).getResultCode());
        Intent result = shadowOf(flip).getResultIntent();
        // Unlike the unverified-caller case, this result carries ERROR_TYPE 2 and ERROR_CODE 13,
        // but still no authorization code.
        assertEquals(2, result.getIntExtra("ERROR_TYPE", 0));
        assertEquals(13, result.getIntExtra("ERROR_CODE", 0));
        assertNull(result.getStringExtra("AUTHORIZATION_CODE"));
    }
}

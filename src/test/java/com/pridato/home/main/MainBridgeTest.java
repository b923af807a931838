/*
 * Robolectric tests of the main activity's JavaScript bridge and the web hosting around it. Each
 * test launches the activity, then calls `android` bridge methods, drives the WebView and chrome
 * clients directly, or calls helper classes such as FileUtil, HttpUtil and UpdateParserUtil.
 * Results are read from started intents, dialogs, preferences, the shadow WebView and the page
 * calls recorded by jsCalls. Local NanoHTTPD servers answer fixed bodies, and each is kept in
 * servers and stopped after its test. Helpers advance the main looper clock for delayed work, fake
 * WebResourceRequest with a proxy, and search dialog view trees by text.
 */
package com.pridato.home.main;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.maning.mndialoglibrary.MProgressDialog;
import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.base.BaseWebActivity;
import com.pridato.home.ble.ScanDeviceUtils;
import com.pridato.home.constants.Constants;
import com.pridato.home.hilink.HilinkFragment;
import com.pridato.home.util.FileUtil;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.PreferencesUtil;
import com.pridato.home.util.UpdateParserUtil;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.entity.UpdateEntity;

import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's "Android" bridge: navigation, page hosting, info, account, photo, share and update. */
public class MainBridgeTest extends AppTestCase {

    /**
     * Every server started by serve during a test; stopServers stops them after it so no listener
     * outlives the test.
     */
    private final List<NanoHTTPD> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (NanoHTTPD s : servers) s.stop();
    }

    /** A server on 127.0.0.1 that answers every path with body; returns its base url. */
    private String serve(String mime, byte[] body, AtomicInteger hits) throws IOException {
        // Port 0 lets the system pick a free port; getListeningPort reports the real one after
        // start.
        NanoHTTPD s = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // Each request is counted, whatever its path, so tests can assert how many fetches
                // happened.
                hits.incrementAndGet();
                // A fresh stream over the same bytes for every request, so repeated fetches all
                // get the full body.
                return newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(body), body.length);
            }
        };
        s.start();
        servers.add(s);
        return "http://127.0.0.1:" + s.getListeningPort() + "/";
    }

    /** Moves the main looper's clock on until the condition holds (for postDelayed work). */
    private static void waitLater(BooleanSupplier condition) {
        // Each check first advances the main looper 50 ms, so tasks posted with a delay come due
        // while the condition is polled.
        waitFor(() -> {
            later(50);
            return condition.getAsBoolean();
        });
    }

    private static void later(long ms) {
        // Runs every main-looper task due within the next ms milliseconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static WebResourceRequest request(String url) {
        // getUrl answers the given url and isForMainFrame answers true; other boolean queries
        // answer false.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame"));
    }

    private static String texts(View v) {
        // Each TextView's text is followed by "|", and children are visited depth-first, so
        // contains checks can match any single label.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static View find(View v, String text) {
        // Returns the first TextView, depth-first, whose text equals the given text, or null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String latestDialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Answers "" when no dialog exists or the latest was dismissed, so contains checks fail
        // instead of throwing.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    private static ResolveInfo app(String pkg) {
        // A minimal ResolveInfo so the shadow package manager reports an activity "pkg.Main" in
        // that package for a registered intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    @Test
    public void changeUrlLoadsTheHostAndSavesIt() {
        launch(launcherIntent());
        android.changeUrl("http://127.0.0.1:9/app/index.html");
        // The load is checked after 100 ms of looper time, so a load posted to the main looper has
        // run.
        later(100);
        assertEquals("http://127.0.0.1:9/app/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:9/app/index.html", PreferencesUtil.load("rootUrl"));
    }

    @Test
    public void changeUrlIgnoresAHostThatIsNotHttp() {
        launch(launcherIntent());
        android.changeUrl("ftp://x");
        later(100);
        // A non-http host leaves the home page at Constants.MAIN_URL and saves nothing under
        // rootUrl.
        assertEquals(Constants.MAIN_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("", PreferencesUtil.load("rootUrl"));
    }

    @Test
    public void bridgeOpensPagesSettingsStoreAndVideo() {
        launch(launcherIntent());
        android.pushWebView("{\"url\":\"http://127.0.0.1:9/help.html\",\"title\":\"帮助\"}");
        Intent web = nextActivity();
        assertEquals(BaseWebActivity.class.getName(), web.getComponent().getClassName());
        // Building the activity from the started intent shows the url it loads and the title in
        // its navigation view.
        BaseWebActivity page = Robolectric.buildActivity(BaseWebActivity.class, web).setup().get();
        assertEquals("http://127.0.0.1:9/help.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(texts(page.findViewById(R.id.navigation_view)).contains("帮助"));

        android.openAccessibility("");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());

        // no store app: the store's web page; with the store app: market://
        String https = "https://play.google.com/store/apps/details?id=com.pridato.home";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(https)), app("com.android.browser"));
        // Only a browser resolves the https link, so checkUpdate opens the store's web page.
        android.checkUpdate("");
        assertEquals(https, nextActivity().getDataString());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pridato.home")).setPackage("com.android.vending");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, app("com.android.vending"));
        android.checkUpdate("");
        Intent store = nextActivity();
        assertEquals("market://details?id=com.pridato.home", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        android.playvideo("/sdcard/demo.mp4");
        Intent video = nextActivity();
        assertEquals(PlayerVideoActivity.class.getName(), video.getComponent().getClassName());
        PlayerVideoActivity player = Robolectric.buildActivity(PlayerVideoActivity.class, video).setup().get();
        // The VideoView is the first child of the player activity's andExoPlayerView container.
        VideoView videoView = (VideoView) ((ViewGroup) player.findViewById(R.id.andExoPlayerView)).getChildAt(0);
        assertEquals("/sdcard/demo.mp4", shadowOf(videoView).getVideoURIString());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }

    @Test
    public void refreshSwitchAndClearCache() {
        launch(launcherIntent());
        android.refreshEnabled(true);
        assertTrue(activity.refreshLayout.isEnabled());
        android.refreshEnabled(false);
        assertFalse(activity.refreshLayout.isEnabled());

        android.clearCache("");
        idle();
        // clearCache shows the progress dialog with cleaning_up, clears the WebView cache and
        // reloads exactly once. The dialog stays up until pageLoaded.
        assertTrue(MProgressDialog.isShowing());
        assertTrue(latestDialogTexts().contains(activity.getString(R.string.cleaning_up)));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        android.pageLoaded("");
        assertFalse(MProgressDialog.isShowing());
    }

    @Test
    public void pageLoadedHidesLoadingSetsDarkModeAndTokenThenScans() throws Exception {
        startApp();
        // the adapter ScanDeviceUtils took when its class loaded (Robolectric makes one per test)
        Field field = ScanDeviceUtils.class.getDeclaredField("adapter");
        field.setAccessible(true);
        // The static adapter is read by reflection because it is private to ScanDeviceUtils.
        BluetoothAdapter adapter = (BluetoothAdapter) field.get(null);
        shadowOf(adapter).setEnabled(true);
        int scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size(); // earlier tests' scans
        String token = PreferencesUtil.load("userToken");
        android.pageLoaded("");
        idle();
        assertEquals(View.GONE, activity.loadingIV.getVisibility());
        List<String> calls = jsCalls();
        int dark = calls.indexOf("javascript:webjs.setDarkMode('0')");
        assertTrue(dark >= 0);
        // getOpenId carries the stored user token and must come after setDarkMode('0').
        assertTrue(calls.toString(), calls.indexOf("javascript:webjs.getOpenId('" + token + "')") > dark);
        // pageLoaded starts exactly one more LE scan on that adapter.
        assertEquals(scans + 1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void lifecycleDarkModeAndPullToRefreshCallThePage() throws Exception {
        launch(launcherIntent());
        controller.pause().resume();
        List<String> calls = jsCalls();
        // The page hears interfaceOnPause before the last interfaceOnResume.
        assertTrue(calls.indexOf("javascript:interfaceOnPause()") < calls.lastIndexOf("javascript:interfaceOnResume()"));

        // "+night" switches the configuration to night mode, and configurationChange makes the
        // page receive setDarkMode('1').
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        assertTrue(jsCalls().contains("javascript:webjs.setDarkMode('1')"));

        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // fired as a pull-to-refresh would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.refreshLayout)).onRefresh();
        calls = jsCalls();
        // A pull sends getList then getUserInfo as the last two page calls.
        assertEquals(calls.size() - 2, calls.indexOf("javascript:webjs.getList()"));
        assertEquals("javascript:webjs.getUserInfo()", calls.get(calls.size() - 1));
    }

    @Test
    public void backHidesThePanelThenGoesBackThenHome() {
        launch(launcherIntent());
        shadowOf(webView).pushEntryToHistory(Constants.MAIN_URL);
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:9/a");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:9/b");
        // With three history entries the bridge's goBack steps the WebView back once.
        android.goBack("");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // newWebview opens a HilinkFragment panel for the given device over the page.
        android.newWebview("{\"did\":\"AA:BB:CC:DD:EE:01\",\"type\":\"light\"}");
        idle();
        HilinkFragment panel = activity.fragmentModelList.get(0).getFragment();
        assertTrue(panel.isVisible());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the panel is visible, back only hides it and the WebView history is untouched
        // (still one goBack).
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle();
        assertTrue(panel.isHidden());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // Next back goes back in history and starts nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertNull(nextActivity());

        // With the history now at its first entry, back starts the home screen intent instead.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void loadErrorOnTheHomePageShowsNoNetworkAndRefreshReloadsHome() {
        // A saved rootUrl makes that address the home page whose errors show the no-network view.
        PreferencesUtil.save("rootUrl", "http://127.0.0.1:9/app/index.html");
        launch(launcherIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View noNetwork = activity.findViewById(R.id.no_network_view);
        // An HTTP 404 for the home page, followed by onPageFinished, shows the no-network view.
        client.onReceivedHttpError(webView, request("http://127.0.0.1:9/app/index.html"),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        client.onPageFinished(webView, "http://127.0.0.1:9/app/index.html");
        assertEquals(View.VISIBLE, noNetwork.getVisibility());

        // The refresh button loads Constants.MAIN_URL, not the saved rootUrl, and a finish without
        // error hides the view again.
        noNetwork.findViewById(R.id.refresh_btn).performClick();
        assertEquals(Constants.MAIN_URL, shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, Constants.MAIN_URL);
        assertEquals(View.GONE, noNetwork.getVisibility());

        // A host lookup error shows the view at once, without onPageFinished.
        client.onReceivedError(webView, request("http://127.0.0.1:9/app/index.html"), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
    }

    @Test
    public void homePageIsCachedAndServedOffline() throws Exception {
        String html = "<html><body>首页</body></html>";
        String url = serve("text/html", html.getBytes(StandardCharsets.UTF_8), new AtomicInteger()) + "app/index.html";
        launch(launcherIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Online, the interceptor returns null so the WebView fetches the page itself, while a
        // copy is written under files/html in the background.
        assertNull(client.shouldInterceptRequest(webView, request(url)));
        File cached = FileUtil.cacheHtmlDataFile(url);
        assertEquals(new File(activity.getFilesDir(), "html"), cached.getParentFile());
        waitFor(() -> cached.length() > 0);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network left, the interceptor serves the cached file's bytes as the response.
        shadowOf(cm).clearAllNetworks();
        WebResourceResponse offline = client.shouldInterceptRequest(webView, request(url));
        assertEquals(html, new String(offline.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aMultiLinePageMatchesItsCacheAndIsNotRewritten() throws Exception {
        String html = "<html>\n<body>首页</body>\n</html>\n";
        String url = "http://127.0.0.1:9/app/index.html";
        // writeHtmlData answers false when it had to write the file. The second call answers true
        // because the stored copy already equals the stream, line breaks and trailing newline
        // included.
        assertFalse(FileUtil.writeHtmlData(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), url));
        assertTrue(FileUtil.writeHtmlData(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), url));
    }

    @Test
    public void homePageTheServerAnswersWithAnErrorIsNotCached() throws Exception {
        String url = "http://127.0.0.1:" + api.getListeningPort() + "/app/index.html"; // the stand-in answers 404
        launch(launcherIntent());
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url));
        Field client = HttpUtil.class.getDeclaredField("client");
        client.setAccessible(true);
        // HttpUtil's private static OkHttp client is read so the test can wait on its dispatcher.
        Dispatcher calls = ((OkHttpClient) client.get(null)).dispatcher();
        // OkHttp counts an async call as running until its callback returns, so at zero any cache
        // write for the 404 would already have happened.
        waitFor(() -> api.requests().contains("GET /app/index.html ") && calls.runningCallsCount() == 0);
        // An error reply leaves the cache file empty.
        assertEquals(0, FileUtil.cacheHtmlDataFile(url).length());
    }

    @Test
    public void infoGettersReturnAppAndDeviceValues() throws Exception {
        launch(launcherIntent());
        assertEquals("2.6.10", android.getAppVersion(""));
        String guid = android.getguid("");
        // 36 is the length of a UUID in its text form, and the same value comes back on a second
        // call.
        assertEquals(36, guid.length());
        assertEquals(guid, android.getguid(""));
        assertEquals("en-US", android.getSystemLanguage(""));
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TAIWAN);
            // A Taiwan locale still reports "zh-CN".
            assertEquals("zh-CN", android.getSystemLanguage(""));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("mainland", android.getVersionType(""));
        JSONObject info = new JSONObject(android.getSystemInfo(""));
        assertEquals("Android", info.getString("platform"));
        assertEquals("2.6.10", info.getString("AppVersion"));
        // AppCode is the version code paired with versionName 2.6.10.
        assertEquals(24, info.getInt("AppCode"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, info.getInt("screenWidth"));
        assertTrue(android.getBarHeight("") > 0);
        ShadowBuild.setManufacturer("Xiaomi");
        // getManufacturer reports Build.MANUFACTURER as the shadow sets it.
        assertEquals("Xiaomi", android.getManufacturer(""));
    }

    @Test
    public void updatetokenLogsInAndGivesThePageTheToken() {
        launch(launcherIntent());
        android.pageLoaded("");
        // Points HttpUtil at the test API before updatetoken so the login goes there.
        HttpUtil.updateBaseUrl(api.baseUrl()); // the stand-in API, without the login setApiBaseUrl also makes
        android.updatetoken("");
        waitFor(() -> !PreferencesUtil.load("userToken").isEmpty());
        waitForJs("javascript:webjs.getOpenId('" + PreferencesUtil.load("userToken") + "')");
        // updatetoken logs in exactly once, stores the token and hands it to the page through
        // getOpenId.
        assertEquals(1, api.requests().stream().filter(r -> r.startsWith("POST user/login")).count());
    }

    @Test
    public void albumPhotoIsCroppedAndUploadedAsAvatar() {
        startApp();
        // Type 0 opens a choice dialog offering take_pictures and select_photo.
        android.onSelectFile("{\"type\":0,\"callback\":\"onFile\"}");
        idle();
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(texts(choice.getWindow().getDecorView()).contains(activity.getString(R.string.take_pictures)));
        find(choice.getWindow().getDecorView(), activity.getString(R.string.select_photo)).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 320x480 JPEG is registered as the picked image's content, so cropping and upload have
        // real data.
        Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // After the upload the page gets getUserInfo and getList, and exactly one upload_avatar
        // POST reached the API.
        waitForJs("javascript:webjs.getUserInfo()");
        assertTrue(jsCalls().contains("javascript:webjs.getList()"));
        assertEquals(1, api.requests().stream().filter(r -> r.startsWith("POST user/upload_avatar")).count());
    }

    @Test
    public void avatarUploadTheApiRefusesIsAFailure() throws Exception {
        startApp();
        // An "expired" token makes the API refuse the upload; the empty temp file is enough to
        // send.
        PreferencesUtil.save("userToken", "expired");
        File jpeg = File.createTempFile("avatar", ".jpg");
        List<String> got = new ArrayList<>();
        HttpUtil.uploadImage(jpeg, (call, o) -> got.add("success"), (call, e) -> got.add("failure"));
        waitFor(() -> !got.isEmpty());
        assertEquals(List.of("failure"), got);
        // The refusal reaches the failure callback and a dialog shows the API's message.
        assertTrue(latestDialogTexts().contains("未登录"));
    }

    @Test
    public void avatarUploadEndingAfterTheScreenClosedIsLeftAlone() throws IOException {
        startApp();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        File cropped = new File(activity.getCacheDir(), "cropped.jpg");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // takeSuccess with a cropped file starts the avatar upload directly.
        fragment.takeSuccess(new TResult(new TImage(cropped.getPath()))); // as TakePhoto hands back the crop
        controller.pause().stop().destroy(); // the user leaves before the upload ends
        // The upload is already sent to the server when the activity is destroyed.
        waitFor(() -> api.requests().stream().anyMatch(r -> r.startsWith("POST user/upload_avatar")));
        long end = System.currentTimeMillis() + 2000;
        // Waits two seconds of wall time so the late reply is handled after destroy. The test
        // makes no assertion beyond getting here.
        waitFor(() -> System.currentTimeMillis() > end); // its reply comes back
    }

    @Test
    public void fileInputGetsThePickedFile() {
        launch(launcherIntent());
        Uri[][] got = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, v -> got[0] = v, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser is started with request code 199, which the activity matches when the result
        // comes back.
        assertEquals(199, chooser.requestCode);
        Uri doc = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(doc));
        // A picked document reaches the page's callback as a one-element array.
        assertArrayEquals(new Uri[]{doc}, got[0]);
    }

    @Test
    public void fileInputCancelledWithoutACameraAnswersThePageWithNothing() {
        launch(launcherIntent());
        List<Uri[]> got = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, got::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // A cancel with no camera answers the callback with null once.
        assertEquals(1, got.size()); // the page's file input is free again
        assertNull(got.get(0));
    }

    @Test
    public void fileInputGetsThePhotoTakenWithTheCamera() throws IOException {
        launch(launcherIntent());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering a camera activity for IMAGE_CAPTURE makes the chooser include a take-picture
        // intent among its initial intents.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Uri[][] got = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, v -> got[0] = v, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent takePicture = (Intent) inner.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // EXTRA_OUTPUT is the file the camera is expected to write; the test writes three bytes
        // there itself.
        Uri photo = takePicture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null); // the camera answers without data
        // With no result data, the page gets the file: uri of that output file.
        assertArrayEquals(new Uri[]{Uri.parse("file:" + photo.getPath())}, got[0]);
    }

    @Test
    public void linkToAnotherSiteOpensInTheBrowserAndTheAppsOwnPagesStay() {
        launch(launcherIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link to another site returns true, starts an ACTION_VIEW intent for it and leaves the
        // WebView's url unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/news.html"));
        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/news.html", browser.getDataString());
        assertEquals(Constants.MAIN_URL, shadowOf(webView).getLastLoadedUrl());

        // A link under Constants.MAIN_DOMAIN_NAME loads in the WebView and starts no activity.
        client.shouldOverrideUrlLoading(webView, Constants.MAIN_DOMAIN_NAME + "/app/v2/user.html");
        assertEquals(Constants.MAIN_DOMAIN_NAME + "/app/v2/user.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(nextActivity());
    }

    @Test
    public void recreatedActivityStillFeedsTheSoundBars() {
        launch(launcherIntent());
        controller.recreate(); // the float window outlives the first instance
        // The controller hands out the new instance; the old reference would point at the
        // destroyed one.
        activity = controller.get();
        List<String> ffts = new ArrayList<>();
        activity.startAudioRecordService(ffts::add); // not granted: it asks, and keeps the listener
        short[] tone = new short[1024];
        // 1024 samples of a cosine with a 32-sample period (32 full cycles) and amplitude 8000.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.cos(2 * Math.PI * i / 32));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.pridato.home.audio_raw_data").putExtra("data", tone));
        idle();
        // The broadcast raw data yields exactly one FFT result for the listener.
        assertEquals(1, ffts.size());
    }

    @Test
    public void sharewxLoadsTheImageAndSendsToWechat() throws Exception {
        launch(launcherIntent());
        AtomicInteger hits = new AtomicInteger();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x40 PNG served locally, so the image fetch can be counted.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String img = serve("image/png", png.toByteArray(), hits) + "share.png";
        android.sharewx("{\"imgUrl\":\"" + img + "\",\"link\":\"http://127.0.0.1:9/s\",\"title\":\"我的家\",\"show\":\"来看看\"}");
        idle();
        assertTrue(latestDialogTexts().contains("正在分享..."));
        // WeChat is not installed here: the request is refused and the dialog closes after a second
        waitLater(() -> hits.get() == 1 && !MProgressDialog.isShowing());
        assertFalse(latestDialogTexts().contains("分享失败"));

        // Without a link the same call ends in the failure message.
        android.sharewx("{\"imgUrl\":\"" + img + "\",\"title\":\"我的家\"}");
        waitLater(() -> latestDialogTexts().contains("分享失败"));
    }

    @Test
    public void demoResultsAreBroadcastAndSuccessRefreshesTheList() {
        launch(launcherIntent());
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Constants.ADD_DEMO_DEVICE_SUCCESS_ACTION);
        filter.addAction(Constants.ADD_DEMO_DEVICE_FAILURE_ACTION);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter);
        android.addDemoSuccess("");
        // addDemoSuccess refreshes the page list at once.
        assertTrue(jsCalls().contains("javascript:webjs.getList()"));
        android.addDemoError("");
        // LocalBroadcastManager delivers through the main looper, so idle runs the receiver.
        idle();
        assertEquals(List.of(Constants.ADD_DEMO_DEVICE_SUCCESS_ACTION, Constants.ADD_DEMO_DEVICE_FAILURE_ACTION), got);
        // The error broadcast adds no second getList.
        assertEquals(1, jsCalls().stream().filter("javascript:webjs.getList()"::equals).count());
    }

    @Test
    public void updateJsonPromptsOnlyForANewerVersion() throws Exception {
        launch(launcherIntent());
        String json = "{\"versionName\":\"%s\",\"versionCode\":\"25\",\"size\":\"12.5MB\",\"remark\":\"修复问题\","
                + "\"remark_en\":\"Fixes\",\"downloadUrl\":\"http://127.0.0.1:9/app.apk\"}";
        UpdateParserUtil parser = new UpdateParserUtil();
        UpdateEntity newer = parser.parseJson(String.format(json, "2.6.11"));
        assertTrue(newer.isHasUpdate());
        // "12.5MB" parses to 12800, that is 12.5 times 1024.
        assertEquals(12800, newer.getSize());
        assertEquals("Fixes", newer.getUpdateContent());
        // 2.10.0 counts as newer than 2.6.10, so versions are compared part by part as numbers,
        // not as text.
        assertTrue(parser.parseJson(String.format(json, "2.10.0")).isHasUpdate());
        // Equal and older versions report no update.
        assertFalse(parser.parseJson(String.format(json, "2.6.10")).isHasUpdate());
        assertFalse(parser.parseJson(String.format(json, "2.6.9")).isHasUpdate());

        // the update JSON's host is fixed (checkAppUpdate): the same XUpdate chain on a local copy
        String url = serve("application/json", String.format(json, "2.6.11").getBytes(StandardCharsets.UTF_8), new AtomicInteger());
        XUpdate.newBuild(activity).updateUrl(url).updateParser(new UpdateParserUtil())
                .promptTopResId(R.mipmap.top_3).promptWidthRatio(0.7f).update();
        // The XUpdate prompt shows the new version, and its size line reads back 12800 as 12.5M.
        waitFor(() -> latestDialogTexts().contains("是否升级到2.6.11版本？"));
        assertNotEquals(-1, latestDialogTexts().indexOf("新版本大小：12.5M"));
    }
}

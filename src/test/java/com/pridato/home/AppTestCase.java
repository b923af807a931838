package com.pridato.home;

import android.app.Service;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.webkit.WebView;

import com.pridato.home.main.BLEWebInterface;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.main.MainWebInterface;
import com.pridato.home.main.UserModel;
import com.pridato.home.mqtt.OneNetWebInterface;
import com.pridato.home.server.BackgroundSoundService;
import com.pridato.home.util.DialogUtil;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import com.squareup.picasso.PicassoProvider;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vendorapi.VendorApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in vendor API and the app the way the host does, and plays the web page:
 * it calls the bridges' methods and reads the javascript: calls the app makes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsRecordingWebView.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

    protected VendorApiServer api;
    protected ActivityController<Main2Activity> controller;
    protected Main2Activity activity;
    protected WebView webView;
    protected MainWebInterface android;
    protected BLEWebInterface ble;
    protected OneNetWebInterface oneNet;

    @Before
    public void startApi() throws IOException {
        // CALLS is static, so it is cleared to let each test see only its own calls.
        JsRecordingWebView.CALLS.clear();
        api = newApi();
        api.start();
        // hosts the code names outside HOST (Bugly, update JSON, scan rules, log upload) go to the
        // stand-in API as their proxy, which keeps the request and answers 404: nothing leaves
        // the machine (127.* is never proxied)
        for (String p : new String[]{"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", String.valueOf(api.getListeningPort()));
        }
    }

    /**
     * Subclasses override this to choose the port.
     */
    protected VendorApiServer newApi() {
        return new VendorApiServer();
    }

    @After
    public void stopApi() throws Exception {
        api.stop();
        for (String p : new String[]{"http", "https"}) {
            System.clearProperty(p + ".proxyHost");
            System.clearProperty(p + ".proxyPort");
        }
        // the activity's local receivers and the app's dialogs are statics that outlive a test
        if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        DialogUtil.dismissProgress();
        for (ServiceController<? extends Service> service : services) {
            if (service.get() instanceof BackgroundSoundService) {
                // its local server on 54321 must be free for a later test (destroy stops it too)
                Field field = BackgroundSoundService.class.getDeclaredField("myServer");
                field.setAccessible(true);
                NanoHTTPD server = (NanoHTTPD) field.get(service.get());
                if (server != null) server.stop();
            }
            service.destroy();
        }
        // A test can change HOST, so the value captured at class load is put back.
        HttpUtil.HOST = DEFAULT_HOST;
        UserModel.loginInfo = null;
    }

    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /**
     * This is read once when the class loads, before any test runs.
     */
    private static final String DEFAULT_HOST = HttpUtil.HOST;

    /** Creates the services the app started, as Android would (Robolectric only records them). */
    protected static void runStartedServices() {
        Intent intent;
        // Keeps taking from the queue, so services started while another is being created are also
        // run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Passes flags 0 and start id 1, like a first start.
                services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                // An unknown service class means the test setup is wrong, so it fails loudly.
                throw new RuntimeException(e);
            }
        }
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Launches Main2Activity with the given intent, the privacy terms already agreed. */
    protected Main2Activity launch(Intent intent) {
        // This saved preference stops the privacy dialog from appearing.
        PreferencesUtil.save("isShowPrivacy", "1");
        return start(intent);
    }

    /** Starts the app as Android does: its manifest provider, the activity, the services it starts. */
    protected Main2Activity start(Intent intent) {
        // Registered before the activity is built, as Android creates manifest providers before
        // any activity.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pridato.home.com.squareup.picasso");
        controller = Robolectric.buildActivity(Main2Activity.class, intent).setup();
        activity = controller.get();
        runStartedServices();
        // Lets work posted during creation and service start run before the bridges are read.
        idle();
        webView = activity.findViewById(R.id.main_web_view);
        // Each of these is null if the activity did not add that bridge.
        android = (MainWebInterface) shadowOf(webView).getJavascriptInterface("Android");
        ble = (BLEWebInterface) shadowOf(webView).getJavascriptInterface("BLE");
        oneNet = (OneNetWebInterface) shadowOf(webView).getJavascriptInterface("oneNet");
        return activity;
    }

    /** Launches the app and points it at the stand-in API, as the page does, then waits for the login. */
    protected Main2Activity startApp() {
        launch(launcherIntent());
        android.setApiBaseUrl(api.baseUrl());
        // Login is done once a user token is saved. waitFor fails after ten seconds.
        waitFor(() -> !PreferencesUtil.load("userToken").isEmpty());
        return activity;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; the app's HTTP replies come on okhttp's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Fails after ten seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the condition holds, so work posted alongside it also runs.
        idle();
    }

    /** The javascript: calls the app made into the page so far. */
    protected static List<String> jsCalls() {
        synchronized (JsRecordingWebView.CALLS) {
            // Iterating a synchronized list needs its lock, so a copy is taken under it.
            return new ArrayList<>(JsRecordingWebView.CALLS);
        }
    }

    protected static void waitForJs(String call) {
        waitFor(() -> jsCalls().contains(call));
    }

    /** Installs an app with a launcher activity, as the phone would have it. */
    protected static ComponentName install(String pkg, int versionCode) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        // The launcher activity is always named after the package plus ".MainActivity".
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        return main;
    }
}

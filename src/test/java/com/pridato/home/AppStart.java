/*
 * Runs the app in Robolectric against the local vendor API server on port 18080, reports what the
 * screen shows, and can replay JavaScript bridge calls from a file. start() sets the MQTT server
 * override, launches the app and accepts the privacy dialog if it is showing. It then prints the
 * activity, texts, loaded URL and bridges, saves a screenshot, and feeds each non-blank line not
 * starting with # to call(). call() finds an annotated bridge method by reflection, converts the
 * words of the line to its parameter types and invokes it. After letting the clocks run, it prints
 * the return value and only the javascript: calls recorded since the invocation.
 */
package com.pridato.home;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.pritania.onenet.studio.mqtt.MqttClient;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in vendor API on 127.0.0.1:18080 and the app as
 * the launcher does, agrees to the privacy terms when asked, and prints what the screen shows.
 * With -Dcalls=FILE it then plays the web page: each line "bridge.method argument" is called
 * on that JavaScript bridge, and the return value and the javascript: calls that come back
 * are printed. -Dmqtt=tcp://127.0.0.1:1883 points the oneNet bridge at a local broker
 * (MqttClient.serverUri). Not a *Test, so `mvn test` leaves it out:
 *
 *     mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=calls.txt
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Override
    protected vendorapi.VendorApiServer newApi() {
        // Binds port 18080, so the base URL printed below is the same on every run.
        return new vendorapi.VendorApiServer(18080);
    }

    @Test
    public void start() throws Exception {
        // Set before the app starts, because MqttClient reads serverUri in connect(); the static
        // then stays set for the rest of the JVM.
        if (System.getProperty("mqtt") != null) MqttClient.serverUri = System.getProperty("mqtt");
        start(launcherIntent());
        Dialog privacy = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that is already dismissed, hence the isShowing
        // check.
        if (privacy != null && privacy.isShowing()) {
            System.out.println("privacy dialog: " + texts(privacy.getWindow().getDecorView()));
            privacy.findViewById(R.id.tv_confirm).performClick();
            System.out.println("agreed");
            // Idles the main looper so the work queued by the confirm click runs before the screen
            // is read.
            idle();
        }
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("texts: " + texts(activity.getWindow().getDecorView()));
        System.out.println("loaded url: " + shadowOf(webView).getLastLoadedUrl());
        StringBuilder bridges = new StringBuilder();
        // Only these three bridge names are probed; a name with no bridge is left out of the
        // printed line.
        for (String name : new String[]{"Android", "BLE", "oneNet"}) {
            Object bridge = shadowOf(webView).getJavascriptInterface(name);
            if (bridge != null) bridges.append(name).append('=').append(bridge.getClass().getSimpleName()).append(' ');
        }
        System.out.println("bridges: " + bridges.toString().trim());
        System.out.println("stand-in API: " + api.baseUrl());
        runFor(1000); // Glide decodes the loading GIF on its own threads
        screenshot("target/screen.png");

        String callsFile = System.getProperty("calls");
        if (callsFile == null) return;
        // Lines are trimmed first, so indented comment lines and whitespace-only lines are skipped
        // too.
        for (String line : Files.readAllLines(Paths.get(callsFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            call(line);
        }
    }

    private void call(String line) throws Exception {
        // For "bridge.method 7 a b" the target is "bridge.method" and the argument is "7 a b"; a
        // line with no space gets a null argument.
        String target = line.split("\\s+", 2)[0];
        String argument = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : null;
        // The bridge name is the text before the first dot; a target with no dot makes indexOf
        // return -1, and substring then throws.
        String bridgeName = target.substring(0, target.indexOf('.'));
        String methodName = target.substring(target.indexOf('.') + 1);
        Object bridge = shadowOf(webView).getJavascriptInterface(bridgeName);
        System.out.println("> " + line);
        if (bridge == null) {
            System.out.println("  no bridge " + bridgeName);
            return;
        }
        Method method = null;
        // If several annotated overloads share the name, the last one getMethods returns is used,
        // and that order is not specified.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(JavascriptInterface.class)) method = m;
        }
        if (method == null) {
            System.out.println("  no method " + methodName);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        // With more than one parameter, the argument is split into at most that many words, so the
        // last parameter keeps the rest. For (int, String) and "7 a b", the parts are "7" and "a
        // b". A single parameter gets the whole argument, spaces included.
        String[] parts = argument == null ? new String[0] : types.length > 1 ? argument.split("\\s+", types.length) : new String[]{argument};
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Missing words become null: a String parameter gets null, a boolean gets false, and
            // an int makes parseInt throw NumberFormatException.
            String part = i < parts.length ? parts[i] : null;
            args[i] = types[i] == int.class ? Integer.parseInt(part) : types[i] == boolean.class ? Boolean.parseBoolean(part) : part;
        }
        // Counts the recorded calls first, so only the ones this invocation produces are printed.
        int before = jsCalls().size();
        // An exception thrown by the bridge arrives wrapped in InvocationTargetException and ends
        // the run.
        Object result = method.invoke(bridge, args);
        runFor(1500); // the app's HTTP and Bluetooth replies, and its delayed posts
        if (method.getReturnType() != void.class) System.out.println("  returned: " + result);
        List<String> calls = jsCalls();
        for (String js : calls.subList(before, calls.size())) System.out.println("  " + js);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
    }

    /** Lets real time and the main looper's clock run together. */
    private static void runFor(long millis) throws InterruptedException {
        // Works in 20 ms steps: 1000 ms is 50 rounds, each advancing the looper clock by 20 ms and
        // then sleeping 20 ms.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('[').append(((TextView) view).getText()).append("] ");
        }
        // A WebView is a ViewGroup, but its children are not visited, so page content never
        // appears in the text.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    private void screenshot(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a view not yet laid out still gets a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}

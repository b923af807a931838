/*
 * End-to-end tests of the Wi-Fi provisioning flows under Robolectric, using scripted Bluetooth
 * devices (PlayedDevice) and the api stub and page bridge inherited from AppTestCase. The page or
 * a screen starts a run, the test lets the device accept the connection and answer, then watches
 * three outputs: the frames or text commands the device received, the JavaScript the app sent to
 * the page (folded into status lists by states()), and the requests the api saw. Two device kinds
 * are played: BluFi devices answering binary frames under service ffff, and mesh devices answering
 * text commands on two services. Time moves either through runUntil, which keeps real HTTP replies
 * inside the app's timeouts, or through idleFor jumps that make connect and configure timeouts
 * fire.
 */
package com.pridato.home.ble;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.util.HttpUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigWifiTest extends AppTestCase {

    /**
     * Only screens built through next() are in the list.
     */
    @After
    public void closeScreens() {
        // a screen's BluFi client reads the RSSI on a thread until it is closed
        screens.forEach(ActivityController::destroy);
    }

    /**
     * Runs the main looper until the condition holds, its clock at most 5 times as fast as real
     * time, so that HTTP replies come back well within the app's timeouts.
     */
    private static void runUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time: 30 s allow at most 6000 passes of 25 ms looper time
        // plus a 5 ms sleep, so the looper moves at most 150 s before the test fails with "timed
        // out".
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before any idling, so one that already holds returns without
        // moving the clock.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                // The real sleep lets replies produced off the main looper, such as HTTP
                // responses, arrive between looper steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds a frame as a device sends it: type in byte 0, 4 in byte 1, byte 2 left 0, data length
     * in byte 3 and the data from byte 4; the length fits its byte only while the data stays under
     * 256 bytes.
     */
    private static byte[] frame(int type, byte[] data) {
        byte[] f = new byte[4 + data.length];
        f[0] = (byte) type;
        f[1] = 4;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        return f;
    }

    /**
     * Narrows each int to a byte, so -40 becomes 0xd8 and 'h' becomes 0x68; values above 255 keep
     * only their low 8 bits.
     */
    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /** A BluFi device: answers the status request (station, not connected) and the Wi-Fi list request. */
    private PlayedDevice blufiDevice(String mac) {
        PlayedDevice d = new PlayedDevice(mac, "PRD-PLUG-01").service("ffff", "ff01", "ff02");
        // Only the first byte of each write is checked, so a status request (0x14) or list request
        // (0x24) is answered whatever its sequence, and every other frame goes unanswered.
        d.script = (ch, v) -> {
            if (v[0] == 0x14) d.notify("ff02", frame(0x3d, bytes(1, 1, 0)));
            // Two entries, each led by its length 5 (an RSSI byte plus a four-letter name);
            // configureOnScreen later finds the first as the row "  home".
            if (v[0] == 0x24) d.notify("ff02", frame(0x45, bytes(5, -40, 'h', 'o', 'm', 'e', 5, -70, 'c', 'a', 'f', 'e')));
        };
        return d;
    }

    /** How many BluFi frames of the type, holding the text, the app wrote. */
    private static long wrote(PlayedDevice d, int type, String text) {
        // Read under the lock of d.writes; the type is masked with 0xff so types of 0x80 and above
        // compare as unsigned, and an empty text matches every frame of the type.
        synchronized (d.writes) {
            return d.writes.stream().filter(w -> (w[0] & 0xff) == type
                    && new String(w, StandardCharsets.UTF_8).contains(text)).count();
        }
    }

    /** The device's advertisement: its name, then more AD structures. */
    private static ScanResult advert(PlayedDevice d, int... more) {
        byte[] n = d.device.getName().getBytes(StandardCharsets.UTF_8);
        // One Complete Local Name structure (AD type 0x09) whose length byte counts the type byte
        // plus the name, for PRD-PLUG-01 11 + 1 = 12; the array is padded to make room for the
        // extra bytes copied in after it.
        byte[] record = Arrays.copyOf(bytes(n.length + 1, 0x09), n.length + 2 + more.length);
        System.arraycopy(n, 0, record, 2, n.length);
        System.arraycopy(bytes(more), 0, record, n.length + 2, more.length);
        // RSSI -50 and timestamp 0; ScanRecord.parseFromBytes splits the record into the name and
        // any further structures.
        return new ScanResult(d.device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    private static TextView row(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first, returning the first TextView whose whole text equals the string; matching is
     * exact, so "  home" needs its two leading spaces.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Controllers of the screens next() built, in order, for closeScreens to destroy.
     */
    private final List<ActivityController<Activity>> screens = new ArrayList<>();

    /** Creates the screen the app started last. */
    @SuppressWarnings("unchecked")
    private Activity next(Activity from) {
        // Takes and removes the most recent start intent of the activity, so each started screen
        // is built once; the class is loaded by its name and setup() runs it up to the resumed
        // state.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            screens.add(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
            return screens.get(screens.size() - 1).get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The states the app reported to the page's callback for a device, repeats folded. */
    private static List<String> states(String mac) {
        List<String> out = new ArrayList<>();
        for (String js : jsCalls()) {
            if (!js.startsWith("javascript:cfgCb(") || !js.contains(mac)) continue;
            // substring(18, length - 2) drops the 17-character prefix plus the character after it
            // and the last two characters, leaving the JSON object.
            String s = JsonParser.parseString(js.substring(18, js.length() - 2)).getAsJsonObject().get("status").getAsString();
            // Only a status equal to the one just added is skipped, so a, a, b, a folds to a, b,
            // a; that is how sendWiFiInfo can appear twice in an expected list.
            if (out.isEmpty() || !out.get(out.size() - 1).equals(s)) out.add(s);
        }
        return out;
    }

    private static boolean jsStarts(String prefix) {
        return jsCalls().stream().anyMatch(js -> js.startsWith(prefix));
    }

    private boolean apiGot(String request) {
        // Requests are matched by prefix, as the tests pass a method, a path and the start of a
        // body.
        return api.requests().stream().anyMatch(r -> r.startsWith(request));
    }

    /** Opens the BluFi screen for a scanned device as the page does, then picks "home" and configures. */
    private ConfigWifiActivity configureOnScreen(PlayedDevice d) {
        startApp();
        // The device first reaches the app as a scan result, then the page bridge names it by its
        // mac.
        activity.filterScanResult(advert(d));
        android.confirmAddDevice("{\"deviceId\":\"" + d.mac + "\"}");
        // The cast fails the test if the confirmation opened a different screen.
        ConfigWifiActivity screen = (ConfigWifiActivity) next(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The device accepts only once the app has asked to connect; the list dialog then appears
        // after the device's list reply.
        runUntil(d::asked);
        d.accept();
        runUntil(() -> row(ShadowDialog.getLatestDialog(), "  home") != null);
        row(ShadowDialog.getLatestDialog(), "  home").performClick();
        ((TextView) screen.findViewById(R.id.edit_password)).setText("secret");
        screen.findViewById(R.id.config_btn).performClick();
        // Waits for the first type-0x0c frame after the config click; the progress layout must be
        // showing by then.
        runUntil(() -> wrote(d, 0x0c, "") > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.config_progress_layout).getVisibility());
        // The device reports its did as custom data, and the app must answer with custom data
        // holding the user id 1000 that the api later stores for D1.
        d.notify("ff02", frame(0x4d, "{\"did\":\"D1\"}".getBytes()));
        runUntil(() -> wrote(d, 0x4d, "{\"openid\":\"1000\"}") > 0);
        return screen;
    }

    @Test
    public void blufiScreenRunsToSuccess() {
        PlayedDevice d = blufiDevice("24:0A:C4:00:00:01");
        ConfigWifiActivity screen = configureOnScreen(d);
        // Wi-Fi connected, then the device's closing custom data
        d.notify("ff02", frame(0x3d, bytes(1, 0, 0)));
        d.notify("ff02", frame(0x4d, "ok".getBytes()));
        // After the closing custom data the app checks D1 with the api; marking it online there
        // lets the run end in success.
        runUntil(() -> apiGot("POST device/check {\"did\":\"D1\""));
        api.deviceOnline("D1", d.mac);
        runUntil(() -> jsCalls().contains("javascript:deviceConfigureWifiSuccess('')"));
        // Success also refreshes the page's list, binds D1 to user 1000 and keeps the password in
        // the wifi preferences.
        assertTrue(jsCalls().contains("javascript:webjs.getList()"));
        assertEquals("1000", api.device("D1").get("uid").getAsString());
        assertEquals("secret", screen.getSharedPreferences("wifi", 0).getString("password", ""));
    }

    @Test
    public void blufiScreenTimesOutToFailure() {
        PlayedDevice d = blufiDevice("24:0A:C4:00:00:02");
        ConfigWifiActivity screen = configureOnScreen(d);
        // 36 s of looper time pass with the device silent after the did exchange; the latest
        // dialog must then be the failure dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        Dialog failure = ShadowDialog.getLatestDialog();
        assertNotNull(row(failure, screen.getString(R.string.config_net_failure)));
        // The failure is reported to the api with the same uid and did before the log upload.
        runUntil(() -> apiGot("POST device/network_failed {\"uid\":\"1000\",\"did\":\"D1\""));
        // Main2Activity uploads the log file it was handed (kept local here)
        runUntil(() -> apiGot("CONNECT dev.upload-host.example"));
        // Confirming the failure dialog finishes the screen.
        row(failure, "确定").performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void severalDevicesOnTheScreenEndOnTheResultList() {
        startApp();
        PlayedDevice a = blufiDevice("24:0A:C4:00:00:0A");
        PlayedDevice b = blufiDevice("24:0A:C4:00:00:0B");
        activity.filterScanResult(advert(a));
        activity.filterScanResult(advert(b));
        android.confirmAddDeviceList("[{\"deviceId\":\"" + a.mac + "\"},{\"deviceId\":\"" + b.mac + "\"}]");
        // next() builds the screen that confirmAddDeviceList started.
        Activity screen = next(activity);
        // neither device answers: each connect times out after 10 s, then the next one is tried
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // At 15 s a's 10 s connect time has passed and b is being tried.
        assertTrue(b.asked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // At 30 s b's connect time has passed too, and the screen has started the result list, one
        // row per device.
        ListView list = next(screen).findViewById(R.id.result_list_view);
        assertEquals(2, list.getCount());
        assertEquals("设备未连接成功，请检查设备是否开启", ((Map<?, ?>) list.getItemAtPosition(1)).get("info"));
    }

    @Test
    public void blufiFromThePageReportsEveryState() {
        startApp();
        PlayedDevice d = blufiDevice("24:0A:C4:00:00:03");
        android.startScanDevice("");
        activity.filterScanResult(advert(d));
        // An empty ssid and password leave the network open: the app first sends the page its
        // Wi-Fi list, and setConfigWifi then supplies home and secret.
        android.startConfigDeviceWiFi("{\"maclist\":[{\"mac\":\"" + d.mac + "\",\"type\":\"wifi\",\"ff\":\"\"}],"
                + "\"ssid\":\"\",\"password\":\"\",\"callback\":\"cfgCb\"}");
        runUntil(d::asked);
        d.accept();
        runUntil(() -> jsStarts("javascript:wifilistCallback("));
        android.setConfigWifi("{\"ssid\":\"home\",\"password\":\"secret\"}");
        // Waits for the first type-0x0c frame, which comes once the page has set the network.
        runUntil(() -> wrote(d, 0x0c, "") > 0);
        d.notify("ff02", frame(0x4d, "{\"did\":\"D3\"}".getBytes()));
        // posting the uid during the run sends the Wi-Fi settings again
        runUntil(() -> wrote(d, 0x0c, "") == 2);
        // A connected status followed by the closing custom data lead to the api check.
        d.notify("ff02", frame(0x3d, bytes(1, 0, 0)));
        d.notify("ff02", frame(0x4d, "ok".getBytes()));
        runUntil(() -> apiGot("POST device/check"));
        api.deviceOnline("D3", d.mac);
        runUntil(() -> states(d.mac).contains("success"));
        // Consecutive repeats are folded, so the two sendWiFiInfo entries mark the two separate
        // settings sends around getDid.
        assertEquals(Arrays.asList("startConnect", "bleConnected", "getWifi", "sendWiFiInfo", "getDid",
                "sendWiFiInfo", "wifiConnected", "success"), states(d.mac));
    }

    @Test
    public void blufiDevicesFromThePageTakeTurns() {
        startApp();
        PlayedDevice a = blufiDevice("24:0A:C4:00:00:08");
        PlayedDevice b = blufiDevice("24:0A:C4:00:00:09");
        android.startScanDevice("");
        activity.filterScanResult(advert(a));
        activity.filterScanResult(advert(b));
        android.startConfigDeviceWiFi("{\"maclist\":[{\"mac\":\"" + a.mac + "\",\"type\":\"wifi\"},{\"mac\":\"" + b.mac
                + "\",\"type\":\"wifi\"}],\"callback\":\"cfgCb\"}");
        // Devices of one maclist are tried one at a time: only a is asked to connect at first.
        assertTrue(a.asked());
        assertFalse(b.asked());
        // neither answers: after 20 s a has failed and b gets its turn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // a reaches failure with no bleConnected or later state, since it never accepted.
        assertEquals(Arrays.asList("startConnect", "failure"), states(a.mac));
        assertTrue(b.asked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(Arrays.asList("startConnect", "failure"), states(b.mac));
    }

    @Test
    public void leavingTheScreenBeforeAConnectErrorIsConfirmedClosesIt() {
        startApp();
        // the device offers no BluFi service: the app reports a connect error
        PlayedDevice d = new PlayedDevice("24:0A:C4:00:00:0C", "PRD-PLUG-01");
        activity.filterScanResult(advert(d));
        android.confirmAddDevice("{\"deviceId\":\"" + d.mac + "\"}");
        ConfigWifiActivity screen = (ConfigWifiActivity) next(activity);
        runUntil(d::asked);
        d.accept();
        // Waits for the connect-error dialog, found by the screen's own string.
        runUntil(() -> row(ShadowDialog.getLatestDialog(), screen.getString(R.string.connect_error)) != null);
        // the user leaves while the error is still showing
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The 确定 button is clicked only after the back key; the screen must still finish within 2
        // s.
        row(ShadowDialog.getLatestDialog(), "确定").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBlufiDeviceFailingBeforeItConnectsLeavesTheNextItsWholeConnectTime() {
        startApp();
        PlayedDevice a = new PlayedDevice("24:0A:C4:00:00:0D", "PRD-PLUG-01");
        PlayedDevice b = blufiDevice("24:0A:C4:00:00:0E");
        android.startScanDevice("");
        activity.filterScanResult(advert(a));
        activity.filterScanResult(advert(b));
        android.startConfigDeviceWiFi("{\"maclist\":[{\"mac\":\"" + a.mac + "\",\"type\":\"wifi\"},{\"mac\":\"" + b.mac
                + "\",\"type\":\"wifi\"}],\"callback\":\"cfgCb\"}");
        // a is left unanswered for 15 s before it accepts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // a answers late and without the BluFi service: it fails and b gets its turn
        a.accept();
        runUntil(() -> states(a.mac).contains("failure"));
        assertTrue(b.asked());
        // b waits 10 s and must still be only at startConnect, so no timer left by a's run cut b's
        // connect short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("startConnect"), states(b.mac));
        assertTrue(b.asked());
        // Stops the run so b's pending connect does not outlive the test.
        android.stopConfigDeviceWiFi("{}");
    }

    @Test
    public void stoppingAllClosesTheBlufiDevice() {
        startApp();
        PlayedDevice a = blufiDevice("24:0A:C4:00:00:0F");
        PlayedDevice b = blufiDevice("24:0A:C4:00:00:10");
        android.startScanDevice("");
        activity.filterScanResult(advert(a));
        activity.filterScanResult(advert(b));
        android.startConfigDeviceWiFi("{\"maclist\":[{\"mac\":\"" + a.mac + "\",\"type\":\"wifi\"}],\"callback\":\"cfgCb\"}");
        // a is left mid-connect for 10 s before the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        android.stopConfigDeviceWiFi("{}");
        idle();
        // After the stop a no longer counts as asked: its connection attempt was closed.
        assertFalse(a.asked());
        // the next device starts at once, and the stopped one's connect timeout does not cut it short
        android.startConfigDeviceWiFi("{\"maclist\":[{\"mac\":\"" + b.mac + "\",\"type\":\"wifi\"}],\"callback\":\"cfgCb\"}");
        assertTrue(b.asked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Arrays.asList("startConnect"), states(b.mac));
        android.stopConfigDeviceWiFi("{}");
    }

    /** A "mesh_" device on the Wi-Fi channel (ffaa/ff01), answering the text commands. */
    private PlayedDevice meshDevice(String mac, String did) {
        // ff02 under ffbb is the second channel, the one bleFallbackBindsThroughDeviceAdd keeps
        // answering on its own.
        PlayedDevice d = new PlayedDevice(mac, "pridato_lighting").service("ffaa", "ff01").service("ffbb", "ff02");
        d.script = (ch, v) -> {
            String cmd = new String(v, StandardCharsets.UTF_8);
            // Replies go back on the characteristic written to: ff01, or ff02 for any other.
            String c = ch.equals(PlayedDevice.uuid("ff01")) ? "ff01" : "ff02";
            // did: gives did: plus the did, wifi scan gives two networks and get wifilist an empty
            // list, ssid:, pwd: and bond, commands are echoed, wifi_state: reports 1, and anything
            // else, such as openid: or req:, gets no reply.
            String reply = cmd.equals("did:") ? "did:" + did
                    : cmd.equals("wifi scan") ? "w list:home,-40;cafe,-70"
                    : cmd.equals("get wifilist") ? "w list:"
                    : cmd.startsWith("ssid:") || cmd.startsWith("pwd:") || cmd.startsWith("bond,") ? cmd
                    : cmd.equals("wifi_state:") ? "wifi_state:1" : null;
            if (reply != null) d.notify(c, reply.getBytes(StandardCharsets.UTF_8));
        };
        return d;
    }

    private void startMesh(PlayedDevice d, String type, String ff) {
        // Configures one device with the given type and ff under config mesh_light, with an empty
        // ssid and password, reporting to cfgCb.
        android.startConfigDeviceWiFi("{\"maclist\":[{\"mac\":\"" + d.mac + "\",\"type\":\"" + type + "\",\"ff\":\"" + ff
                + "\",\"config\":\"mesh_light\"}],\"ssid\":\"\",\"password\":\"\",\"callback\":\"cfgCb\"}");
    }

    @Test
    public void meshFromThePageRunsToSuccess() {
        startApp();
        PlayedDevice d = meshDevice("24:0A:C4:00:00:04", "D4");
        android.startScanDevice("");
        startMesh(d, "wifi", "");
        runUntil(d::asked);
        d.accept();
        runUntil(() -> jsStarts("javascript:wifilistCallback("));
        // The page's list comes from the wifi scan reply, each network given an empty password.
        String list = jsCalls().stream().filter(js -> js.startsWith("javascript:wifilistCallback(")).findFirst().get();
        assertTrue(list, list.contains("{\"ssid\":\"cafe\",\"rssi\":-70,\"password\":\"\"}"));
        android.setConfigWifi("{\"ssid\":\"home\",\"password\":\"secret\"}");
        runUntil(() -> d.texts().contains("req:1"));
        api.deviceOnline("D4", d.mac);
        runUntil(() -> states(d.mac).contains("success"));
        // Unlike the BluFi run, getDid comes before getWifi.
        assertEquals(Arrays.asList("startConnect", "bleConnected", "getDid", "getWifi", "sendWiFiInfo",
                "wifiConnected", "success"), states(d.mac));
        // LinkedHashSet keeps each text command once, at the place it was first sent, so repeated
        // commands do not change the list.
        List<String> sent = new ArrayList<>(new LinkedHashSet<>(d.texts()));
        assertEquals(Arrays.asList("did:", "wifi scan", "get wifilist", "ssid:home", "pwd:secret", "wifi_state:",
                "openid:1000", "req:1"), sent);
        assertEquals("1000", api.device("D4").get("uid").getAsString());
    }

    @Test
    public void meshCheckThatCannotReachTheApiAsksAgain() {
        startApp();
        PlayedDevice d = meshDevice("24:0A:C4:00:00:0E", "DE");
        android.startScanDevice("");
        startMesh(d, "wifi", "");
        runUntil(d::asked);
        d.accept();
        runUntil(() -> jsStarts("javascript:wifilistCallback("));
        // Kept so the real base URL can be restored once the failed check has been seen.
        String apiUrl = HttpUtil.HOST;
        HttpUtil.updateBaseUrl("http://127.0.0.1:9/v1/"); // nothing listens there
        android.setConfigWifi("{\"ssid\":\"home\",\"password\":\"secret\"}");
        // the failed check asks the device to report again
        runUntil(() -> d.texts().contains("req:1"));
        HttpUtil.updateBaseUrl(apiUrl);
        // With the api reachable again and DE online, the repeated report leads to success.
        api.deviceOnline("DE", d.mac);
        runUntil(() -> states(d.mac).contains("success"));
    }

    @Test
    public void meshScreenRunsToTheSuccessScreen() {
        startApp();
        PlayedDevice d = meshDevice("24:0A:C4:00:00:06", "D6");
        // Adds a 3-byte AD structure of type 0xff (manufacturer-specific data) holding fe 01 after
        // the name; with it the confirmation opens ConfigWiFiV2Activity, which the cast below
        // requires.
        activity.filterScanResult(advert(d, 3, 0xff, 0xfe, 0x01));
        android.confirmAddDevice("{\"deviceId\":\"" + d.mac + "\"}");
        ConfigWiFiV2Activity screen = (ConfigWiFiV2Activity) next(activity);
        ((TextView) screen.findViewById(R.id.edit_ssid)).setText("home");
        ((TextView) screen.findViewById(R.id.edit_password)).setText("secret");
        // The screen takes ssid and password from its own fields before the device is even
        // connected.
        screen.findViewById(R.id.config_btn).performClick();
        runUntil(d::asked);
        d.accept();
        runUntil(() -> d.texts().contains("req:1"));
        api.deviceOnline("D6", d.mac);
        // Waits for the screen to start its next activity, which must be ConfigSuccessActivity,
        // with the page told of success as well.
        runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ConfigSuccessActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(jsCalls().contains("javascript:deviceConfigureWifiSuccess('')"));
    }

    @Test
    public void bleFallbackBindsThroughDeviceAdd() {
        startApp();
        PlayedDevice d = meshDevice("24:0A:C4:00:00:05", "D5");
        // The original script is kept and called only for writes to ff02, so writes to ff01 go
        // unanswered.
        BiConsumer<UUID, byte[]> bleOnly = d.script;
        // the device answers only on its BLE channel
        d.script = (ch, v) -> {
            if (ch.equals(PlayedDevice.uuid("ff02"))) bleOnly.accept(ch, v);
        };
        android.startScanDevice("");
        startMesh(d, "wifi", "a1b2c3");
        runUntil(d::asked);
        d.accept();
        runUntil(() -> states(d.mac).contains("bleConnected"));
        // 50 s with no answers on ff01 take the Wi-Fi run to failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals("failure", states(d.mac).get(states(d.mac).size() - 1));
        // the page falls back to BLE on the same link
        startMesh(d, "ble", "a1b2c3");
        runUntil(() -> states(d.mac).contains("bleSuccess"));
        // The BLE run sends bond with the user id 1000 and then binds D5 through device/add.
        assertTrue(d.texts().contains("bond,1000"));
        assertTrue(apiGot("POST device/add {\"did\":\"D5\""));
        assertEquals("1000", api.device("D5").get("uid").getAsString());
        // One GATT for the device: the BLE run did not open a second connection.
        assertEquals(1, shadowOf(d.device).getBluetoothGatts().size());
    }

    @Test
    public void aQueuedBlufiDeviceWaitsWhileAnotherIsConfiguring() {
        startApp();
        PlayedDevice m = meshDevice("24:0A:C4:00:00:11", "D11");
        // a connects but stays silent; b waits its turn
        PlayedDevice a = new PlayedDevice("24:0A:C4:00:00:12", "PRD-PLUG-01").service("ffff", "ff01", "ff02");
        PlayedDevice b = blufiDevice("24:0A:C4:00:00:13");
        android.startScanDevice("");
        activity.filterScanResult(advert(a));
        activity.filterScanResult(advert(b));
        // Three devices in one maclist: the mesh device m first, then a and b.
        android.startConfigDeviceWiFi("{\"maclist\":[{\"mac\":\"" + m.mac + "\",\"type\":\"wifi\",\"ff\":\"\",\"config\":\"mesh_light\"},"
                + "{\"mac\":\"" + a.mac + "\",\"type\":\"wifi\"},{\"mac\":\"" + b.mac + "\",\"type\":\"wifi\"}],\"callback\":\"cfgCb\"}");
        // a is accepted before m has answered, and reaches bleConnected.
        a.accept();
        runUntil(() -> states(a.mac).contains("bleConnected"));
        // m never answers and times out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(Arrays.asList("startConnect", "failure"), states(m.mac));
        // After m fails, a is still connected and b has not been asked: the queue waits for a's
        // configuration.
        assertTrue(a.asked());
        assertFalse(b.asked());
        android.stopConfigDeviceWiFi("{}");
    }

    /** A "mesh_" device that can fall back to BLE and answers nothing, after its Wi-Fi configuration failed. */
    private PlayedDevice failedOverWifi(String mac) {
        startApp();
        // Both services are offered but no script is set here, so every write goes unanswered.
        PlayedDevice d = new PlayedDevice(mac, "pridato_lighting").service("ffaa", "ff01").service("ffbb", "ff02");
        android.startScanDevice("");
        startMesh(d, "wifi", "a1b2c3");
        runUntil(d::asked);
        d.accept();
        runUntil(() -> states(d.mac).contains("bleConnected"));
        // 50 s of silence end the Wi-Fi run in failure, with the device still connected for a
        // later BLE start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals("failure", states(d.mac).get(states(d.mac).size() - 1));
        return d;
    }

    @Test
    public void stoppingADeviceAfterItSwitchedToBleReportsNoBleFailure() {
        PlayedDevice d = failedOverWifi("24:0A:C4:00:00:14");
        startMesh(d, "ble", "a1b2c3");
        // idle() lets the BLE start get under way before the stop names this mac.
        idle();
        android.stopConfigDeviceWiFi("{\"macList\":[\"" + d.mac + "\"]}");
        // 11 s of looper time follow the stop before the states are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(states(d.mac).contains("bleFail"));
    }

    @Test
    public void stoppingAllDisconnectsADeviceKeptForBle() {
        PlayedDevice d = failedOverWifi("24:0A:C4:00:00:15");
        // The failed Wi-Fi run leaves the device connected; stopping all with an empty object must
        // drop it.
        assertTrue(d.asked());
        android.stopConfigDeviceWiFi("{}");
        idle();
        assertFalse(d.asked());
    }

    @Test
    public void bleBindThatCannotReachTheApiFailsAtOnce() {
        startApp();
        PlayedDevice d = meshDevice("24:0A:C4:00:00:0F", "DF");
        android.startScanDevice("");
        HttpUtil.updateBaseUrl("http://127.0.0.1:9/v1/"); // nothing listens there
        startMesh(d, "ble", "a1b2c3");
        runUntil(d::asked);
        d.accept();
        // bond,1000 shows the BLE bind reached the device before the api call that cannot connect.
        runUntil(() -> d.texts().contains("bond,1000"));
        waitFor(() -> states(d.mac).contains("bleFail")); // the clock stands: no timeout runs
    }

    @Test
    public void newDeviceListsUnconfiguredDevicesAndOpensTheirScreen() {
        startApp();
        // An empty request opens the scan screen, which next() builds from its intent.
        android.newDevice("{}");
        ScanBleActivity scan = (ScanBleActivity) next(activity);
        // This advert is the only scan result, so the list must hold exactly one row.
        scan.filterScanResult(advert(blufiDevice("24:0A:C4:00:00:07")));
        idle();
        ListView list = scan.findViewById(R.id.device_list_view);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(ConfigWifiActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getWifiInfoSendsThePhonesTwoPointFourGigahertzNetworks() {
        startApp();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Four networks: office at 2412 MHz, office-5G at 5180 MHz, an empty SSID at 2437 MHz and
        // lab at 2462 MHz; only office and lab are 2.4 GHz networks with a name.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("office", "00:11:22:33:44:01", "", -30, 2412),
                ShadowScanResult.newInstance("office-5G", "00:11:22:33:44:02", "", -20, 5180),
                ShadowScanResult.newInstance("", "00:11:22:33:44:03", "", -10, 2437),
                ShadowScanResult.newInstance("lab", "00:11:22:33:44:04", "", -80, 2462)));
        android.getWifiInfo("{\"callback\":\"wifiCb\"}");
        runUntil(() -> jsStarts("javascript:wifiCb("));
        String js = jsCalls().stream().filter(c -> c.startsWith("javascript:wifiCb(")).findFirst().get();
        // The prefix javascript:wifiCb( is 18 characters; substring(19, length - 2) drops one more
        // character at the front and two at the end, leaving the JSON.
        JsonObject info = JsonParser.parseString(js.substring(19, js.length() - 2)).getAsJsonObject();
        assertEquals(1, info.get("type").getAsInt());
        // nearby is office, the stronger of the two networks kept (-30 against -80), even though
        // the nameless network at -10 is stronger still.
        assertEquals("office", info.get("nearby").getAsString());
        String list = info.get("scanList").toString();
        assertTrue(list, list.contains("{\"ssid\":\"office\",\"rssi\":-30,\"password\":\"\"}"));
        assertTrue(list, list.contains("\"lab\""));
        // The 5 GHz network and the nameless one must both be left out of the list.
        assertFalse(list, list.contains("5G"));
        assertFalse(list, list.contains("\"ssid\":\"\""));
    }
}

/*
 * Robolectric tests of Bluetooth LE device discovery on the main activity. Each test launches the
 * activity with BLE reported enabled and drives the page bridge `android`. Synthetic
 * advertisements are then fed straight into the scan callback the activity registered, and the
 * test checks which device calls reach the page. Permissions must be granted first, either all at
 * once or by answering each request the activity makes, because the callback can only be pulled
 * out once a scan is running. Later helpers rely on that callback, on the shared default adapter
 * and on idling the main looper after each delivery.
 */
package com.pridato.home.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.ble.ScanDeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discovery: the scan the page starts, the rules of assets/device_filter.json, the cache and the stored devices. */
public class BleDiscoveryTest extends AppTestCase {

    /**
     * The runtime permissions grantAll hands the application in one step, so tests that use it
     * never see a permission request.
     */
    private static final String[] PERMS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};

    @Before
    public void start() {
        // Set before launch so the flag is already in effect when the activity starts.
        ScanDeviceUtils.Companion.setBleEnable(true);
        launch(launcherIntent());
    }

    private static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
    }

    /** The scan callback the app registered with the LE scanner (ScanDeviceUtils keeps the first default adapter). */
    private ScanCallback scanning() {
        // Reads the private scanUtils field of the activity, then its mScanCallback. The assertion
        // makes a test fail here unless a scan with that same callback is registered on the static
        // adapter's LE scanner.
        ScanCallback cb = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "scanUtils"), "mScanCallback");
        BluetoothAdapter adapter = ReflectionHelpers.getStaticField(ScanDeviceUtils.class, "adapter");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().contains(cb));
        return cb;
    }

    /** An advertisement with the complete local name, then the given AD structures. */
    private static ScanResult adv(String mac, String name, int... more) {
        // The first AD structure's length byte counts the type byte plus the name bytes. For
        // "PRD-PLUG01" (10 bytes) it is 11, and the array is 12 bytes plus the extra values.
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[2 + n.length + more.length];
        b[0] = (byte) (n.length + 1);
        b[1] = 0x09;
        System.arraycopy(n, 0, b, 2, n.length);
        // Extra values are appended byte by byte after the name, so callers pass whole AD
        // structures (length, type, data) as ints.
        for (int i = 0; i < more.length; i++) b[2 + n.length + i] = (byte) more[i];
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The shadow name makes BluetoothDevice.getName agree with the advertised name.
        shadowOf(device).setName(name);
        // Every result carries RSSI -50 and timestamp 0.
        return new ScanResult(device, ScanRecord.parseFromBytes(b), -50, 0);
    }

    private static void found(ScanCallback scan, ScanResult r) {
        // Delivers the result as a plain match, then idles the main looper so any work the
        // callback posted has run before jsCalls is read.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        idle();
    }

    private static List<String> deviceCalls() {
        // Keeps only device announcements: calls containing "NewDevice(" (addNewDevice,
        // findNewDevice) and findAllDevice. Dark mode, token and other page calls are dropped.
        return jsCalls().stream().filter(s -> s.contains("NewDevice(") || s.startsWith("javascript:findAllDevice("))
                .collect(Collectors.toList());
    }

    private void grantRequested() {
        // Answers the most recent request: grants it in the shadow application, then reports a
        // zeroed result array (PERMISSION_GRANTED is 0) so the activity continues as if the user
        // accepted.
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
        idle();
    }

    @Test
    public void matchedDeviceGoesToAddNewDeviceInTheAddViewAndToFindNewDeviceOutside() {
        // The activity asks for location first and BLUETOOTH_SCAN only after that answer, so each
        // request is granted before the next is checked.
        android.startScanDevice("{}");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantRequested();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantRequested();
        ScanCallback scan = scanning();

        ScanResult plug = adv("D0:00:00:00:00:01", "PRD-PLUG01");
        found(scan, plug);
        found(scan, plug);                                        // cached: not sent again
        found(scan, adv("D0:00:00:00:00:02", "Headset"));        // no rule matches
        // The name "Smart Plug" and product id "PRD-PLUG" differ from the advertised "PRD-PLUG01",
        // so they come from the matched filter rule.
        String json = "('{\"deviceId\":\"D0:00:00:00:00:01\",\"name\":\"Smart Plug\",\"type\":\"ble\",\"product_id\":\"PRD-PLUG\","
                + "\"icon_url\":\"\",\"connect_url\":\"\",\"ff\":\"\"}')";
        assertEquals(List.of("javascript:addNewDevice" + json), deviceCalls());

        // After stopScanDevice the callback is still called directly. The already-reported plug is
        // sent once more, now as findNewDevice, and its repeat is again dropped.
        android.stopScanDevice("{}");
        found(scan, plug);
        found(scan, plug);
        assertEquals(List.of("javascript:addNewDevice" + json, "javascript:findNewDevice" + json), deviceCalls());
    }

    @Test
    public void provisionedMeshDeviceIsStoredAndGetNetDeviceReturnsIt() {
        grantAll();
        // With every permission granted, pageLoaded starts the scan without any request step.
        android.pageLoaded("{}");
        ScanCallback scan = scanning();
        // The extra bytes form one AD structure of length 4 and type 0xff with three data bytes;
        // the second advertisement changes only the last one.
        found(scan, adv("D1:00:00:00:00:01", "pridato_lighting_01", 4, 0xff, 0xfe, 0x0a, 0x01));
        found(scan, adv("D1:00:00:00:00:01", "pridato_lighting_01", 4, 0xff, 0xfe, 0x0a, 0x02)); // updated, not added
        // Mesh devices are stored silently, with no page call during the scan.
        assertEquals(List.of(), deviceCalls());

        android.getNetDevice("{\"condition\":\"productid = 'pridato_lighting'\"}");
        idle();
        String call = deviceCalls().get(0);
        // The list is the JSON between the first and last single quote of the findAllDevice call.
        JsonArray list = JsonParser.parseString(call.substring(call.indexOf('\'') + 1, call.lastIndexOf('\''))).getAsJsonArray();
        assertEquals(1, list.size());
        assertEquals("D1:00:00:00:00:01", list.get(0).getAsJsonObject().get("mac").getAsString());
        assertEquals("mesh_light", list.get(0).getAsJsonObject().get("type").getAsString());
        // "FE0A02" matches the second advertisement's data, so the stored entry was overwritten
        // rather than duplicated.
        assertEquals("FE0A02", list.get(0).getAsJsonObject().get("ff").getAsString());
    }

    private static View withText(View v, String text) {
        // Depth-first search for the first TextView whose text equals the given text; returns null
        // when none matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void locationOffAsksToOpenTheLocationSettings() {
        grantAll();
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is restored in finally so later tests in the same process see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30); // location is checked on Android 6 to 12
        try {
            android.startScanDevice("{}");
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(withText(popup, activity.getString(R.string.turn_gps_tip_content)) != null);
        // Clicks the dialog's confirm button, found by its label.
        withText(popup, "确定").performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void boundDeviceBondsAgainWithOpOneAndRemovesTheBondOtherwise() {
        grantAll();
        BluetoothDevice a = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D2:00:00:00:00:01");
        BluetoothDevice b = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D2:00:00:00:00:02");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(a, b));
        for (BluetoothDevice d : new BluetoothDevice[]{a, b}) {
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(d).setCreatedBond(true);
        }

        android.boundDevice("{\"mac\":\"D2:00:00:00:00:01\",\"op\":\"1\"}");
        assertEquals(BluetoothDevice.BOND_NONE, a.getBondState());
        // Lets the shadow's next createBond succeed, standing for the device accepting.
        shadowOf(a).setCreatedBond(true);                       // the device accepts the new pairing
        // Runs main-looper work due within the next second, which is when the bond is made again
        // after op 1 removed it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BluetoothDevice.BOND_BONDED, a.getBondState());
        // Re-bonding with op 1 sends no deviceBoundResult('0'); only the plain removal with op 0
        // does.
        assertFalse(jsCalls().contains("javascript:deviceBoundResult('0')"));

        android.boundDevice("{\"mac\":\"D2:00:00:00:00:02\",\"op\":\"0\"}");
        assertEquals(BluetoothDevice.BOND_NONE, b.getBondState());
        assertTrue(jsCalls().contains("javascript:deviceBoundResult('0')"));
    }
}

/*
 * Tests device panels on Main2Activity and the connect page. Panels are HilinkFragments opened by
 * Android.newWebview and removed by Android.closeBLE; they are looked up through the activity's
 * fragment manager by device id, and their WebView is checked through its shadow.
 * Android.confirmAddDevice starts HilinkActivity for a device that the test has placed in
 * pushDeviceMap, as a BLE scan would, and that page opens a GATT connection to it. The later tests
 * drive BleClientImpl directly: reconnecting after close, doing nothing for a characteristic the
 * device lacks, and advertising.
 */
package com.pridato.home.hilink;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.ble.ScanDeviceModel;
import com.pridato.home.main.DiscoverDeviceModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device panels: Android.newWebview / closeBLE on Main2Activity, and HilinkActivity from confirmAddDevice. */
public class HilinkFragmentTest extends AppTestCase {

    /**
     * Appends a single digit, so i must stay between 0 and 9; a larger i gives an address that
     * getRemoteDevice rejects.
     */
    private static String did(int i) {
        return "AA:BB:CC:DD:EE:0" + i;
    }

    /** The panel page's address: the shadowed WebView records it and fetches nothing. */
    private String url(int i) {
        return api.baseUrl() + "panel/" + i;
    }

    /**
     * The JSON that newWebview receives; code is what the panel's bridge later hands back through
     * getScanCode.
     */
    private String panelJson(int i) {
        JsonObject o = new JsonObject();
        o.addProperty("did", did(i));
        o.addProperty("type", "lamp");
        o.addProperty("title", "台灯");
        o.addProperty("url", url(i));
        o.addProperty("code", "C-" + i);
        return o.toString();
    }

    private List<HilinkFragment> panels() {
        List<HilinkFragment> list = new ArrayList<>();
        // Only HilinkFragments are kept, in the fragment manager's order.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HilinkFragment) list.add((HilinkFragment) f);
        }
        return list;
    }

    /**
     * Matches on the device id the fragment holds; returns null once that panel is gone.
     */
    private HilinkFragment panel(int i) {
        for (HilinkFragment f : panels()) {
            if (did(i).equals(f.getExpandInfo().getDeviceId())) return f;
        }
        return null;
    }

    private static WebView web(Fragment f) {
        // Expects the WebView to be the first child of the fragment's root view; requireView
        // throws once the view is gone, so callers take the WebView while the panel is still
        // added.
        return (WebView) ((ViewGroup) f.requireView()).getChildAt(0);
    }

    private static void back(Activity a) {
        // Only ACTION_DOWN is dispatched; idle() lets the resulting fragment transactions run
        // before the test checks state.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void newWebviewShowsThePanelWithItsCodeAndBackHidesIt() {
        launch(launcherIntent());
        android.newWebview(panelJson(1));
        idle();
        HilinkFragment f = panel(1);
        assertTrue(f.isVisible());
        // The panel's view must sit directly in main_content_layout.
        assertEquals(R.id.main_content_layout, ((View) f.requireView().getParent()).getId());
        assertEquals(url(1), shadowOf(web(f)).getLastLoadedUrl());
        // the panel page asks its bridge for the device's code
        AlexaWebInterface bridge = (AlexaWebInterface) shadowOf(web(f)).getJavascriptInterface("alexa");
        assertEquals("C-1", bridge.getScanCode(null));

        // Back hides the panel but keeps it added and leaves the activity running, so a second
        // newWebview for the same device shows the same instance again instead of adding another.
        back(activity);
        assertTrue(f.isHidden());
        assertFalse(activity.isFinishing());

        android.newWebview(panelJson(1));
        idle();
        assertSame(f, panel(1));
        assertTrue(f.isVisible());
        assertEquals(1, panels().size());
    }

    @Test
    public void closeBLEClosesThePanelAndAFifthPanelClosesTheSecond() {
        launch(launcherIntent());
        // Four panels are opened first, so the fifth triggers a removal.
        for (int i = 1; i <= 4; i++) android.newWebview(panelJson(i));
        idle();
        HilinkFragment second = panel(2);
        // Taken now, because after removal the fragment no longer has a view to reach it through.
        WebView secondWeb = web(second);
        // The fifth panel removes panel 2, not panel 1, destroys its WebView and keeps the count
        // at four.
        android.newWebview(panelJson(5));
        idle();
        assertFalse(second.isAdded());
        assertTrue(shadowOf(secondWeb).wasDestroyCalled());
        assertEquals(4, panels().size());

        HilinkFragment first = panel(1);
        WebView firstWeb = web(first);
        // closeBLE takes the device id as JSON; the panel is removed, its WebView destroyed and
        // its "alexa" bridge detached.
        android.closeBLE("{\"did\":\"" + did(1) + "\"}");
        idle();
        assertFalse(first.isAdded());
        assertTrue(shadowOf(firstWeb).wasDestroyCalled());
        assertNull(shadowOf(firstWeb).getJavascriptInterface("alexa"));
        assertEquals(3, panels().size());
        android.newWebview(panelJson(1));
        idle();
        // Reopening a closed device builds a new fragment rather than reviving the old one.
        assertNotSame(first, panel(1));
    }

    @Test
    public void confirmAddDeviceOpensTheConnectPageThatBothBacksClose() {
        launch(launcherIntent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(did(7));
        ScanBleInfo info = new ScanBleInfo();
        info.setType("lamp");
        info.setConnectUrl(url(7));
        // what the BLE scan keeps for a device it found
        activity.pushDeviceMap.put(did(7), new DiscoverDeviceModel(new ScanResult(device, null, -40, 0), info, new ScanDeviceModel()));
        android.confirmAddDevice("{\"deviceId\":\"" + did(7) + "\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HilinkActivity.class.getName(), intent.getComponent().getClassName());

        HilinkActivity page = Robolectric.buildActivity(HilinkActivity.class, intent).setup().get();
        HilinkFragment f = (HilinkFragment) page.getSupportFragmentManager().findFragmentById(R.id.hilink_content_layout);
        WebView web = web(f);
        assertEquals(url(7), shadowOf(web).getLastLoadedUrl());
        // it connects to the scanned device; the device answers
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);

        // Back finishes the page, closes that GATT and destroys the WebView.
        back(page);
        assertTrue(page.isFinishing());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(web).wasDestroyCalled());

        // Built from the same intent; clicking the first child of the navigation view must finish
        // the page and destroy its WebView as well.
        HilinkActivity again = Robolectric.buildActivity(HilinkActivity.class, intent).setup().get();
        WebView againWeb = web(again.getSupportFragmentManager().findFragmentById(R.id.hilink_content_layout));
        ((ViewGroup) again.findViewById(R.id.navigation_view)).getChildAt(0).performClick();
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(againWeb).wasDestroyCalled());
    }

    /** Opens the connect page of a scanned device, as confirmAddDevice does; the page connects to it. */
    private HilinkActivity connectPage(int i) {
        // Repeats the setup of the confirmAddDevice test, using the default adapter, and returns
        // the page built from the intent it started.
        launch(launcherIntent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(did(i));
        ScanBleInfo info = new ScanBleInfo();
        info.setType("lamp");
        info.setConnectUrl(url(i));
        activity.pushDeviceMap.put(did(i), new DiscoverDeviceModel(new ScanResult(device, null, -40, 0), info, new ScanDeviceModel()));
        android.confirmAddDevice("{\"deviceId\":\"" + did(i) + "\"}");
        return Robolectric.buildActivity(HilinkActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static BluetoothGatt gatt(int i) {
        // The device's newest GATT; this throws if nothing ever connected to it.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(did(i))).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void backClosesTheConnectionOfADeviceThatNeverAnswered() {
        // No connection state is ever reported for this device, yet back must still close its
        // GATT.
        HilinkActivity page = connectPage(8);
        BluetoothGatt gatt = gatt(8);
        back(page);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void writeAndReadOfACharacteristicTheDeviceLacksDoNothing() {
        HilinkActivity page = connectPage(8);
        HilinkFragment f = (HilinkFragment) page.getSupportFragmentManager().findFragmentById(R.id.hilink_content_layout);
        // The device was never served services, so neither call finds the characteristic, and no
        // bytes reach the GATT.
        String service = "0000ffff-0000-1000-8000-00805f9b34fb";
        String characteristic = "0000ff01-0000-1000-8000-00805f9b34fb";
        f.getBleClient().writeValue(did(8), service, characteristic, "a1b2");
        f.getBleClient().readCharacteristicValue(did(8), service, characteristic);
        assertNull(shadowOf(gatt(8)).getLatestWrittenBytes());
    }

    @Test
    public void aClientThatClosedADeviceHearsItsNextConnection() {
        // The callback records every newState it receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        List<Integer> states = new ArrayList<>();
        BleClientImpl client = new BleClientImpl(RuntimeEnvironment.getApplication(), new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                states.add(newState);
            }
        });
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        client.connect(did(9));
        // The manager is told the first connection is up before close(..) drops it.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(did(9)));
        client.close(did(9));
        client.connect(did(9));
        // The connection is reported on the newest GATT, the one from the second connect.
        shadowOf(gatt(9)).notifyConnection(did(9));
        // Exactly one CONNECTED state must reach the callback across close and the second connect.
        assertEquals(List.of(BluetoothProfile.STATE_CONNECTED), states);
    }

    @Test
    public void advertisingWithoutARequestKeepsThePhonesBluetoothName() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is enabled and the phone's name set before advertising, so any rename would
        // show in getName.
        adapter.enable();
        adapter.setName("Phone");
        new BleClientImpl(RuntimeEnvironment.getApplication(), new BluetoothGattCallback() { })
                .startAdvertising(new JsonObject(), new AdvertiseCallback() { });
        assertEquals("Phone", adapter.getName());
    }

    @Test
    public void confirmAddDeviceWithANullIdOpensNothing() {
        launch(launcherIntent());
        // A null deviceId must start no activity at all.
        android.confirmAddDevice("{\"deviceId\":null}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

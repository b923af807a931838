/*
 * Drives the page's "BLE" bridge, held in ble, with JSON strings as the page would send them.
 * GattPeer plays the device side: it accepts or fails a connection, records the last bytes written
 * and sends notifications. Results come back as javascript: calls on the WebView, which jsCalls
 * records and the tests match by exact text or by prefix. Connection state is read from the
 * BleManager singleton. That singleton outlives a test, so each test uses MACs with its own first
 * octet.
 */
package com.pridato.home.main;

import android.Manifest;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.pridato.home.AppTestCase;
import com.pridato.home.ble.GattPeer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's bridge "BLE" over the FastBle stand-in; BleManager outlives a test, so each test has its own MACs. */
public class BLEWebInterfaceTest extends AppTestCase {

    /**
     * The service id used in every request. W is the characteristic written to, and N is the one
     * notified on.
     */
    private static final String SVC = "0000fee7-0000-1000-8000-00805f9b34fb";
    private static final String W = "0000fec7-0000-1000-8000-00805f9b34fb";
    private static final String N = "0000fec8-0000-1000-8000-00805f9b34fb";

    @Before
    public void start() {
        // BLUETOOTH_CONNECT is granted before launch, so the bridge's connect calls are not
        // refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        launch(launcherIntent());
    }

    private static GattPeer peer(String mac) {
        return new GattPeer(mac, SVC, W, N);
    }

    /**
     * Asks the bridge to connect, then has the device accept. The returned peer is already
     * connected.
     */
    private GattPeer connected(String mac) {
        ble.connectBLE("{\"mac\":\"" + mac + "\",\"callbackName\":\"onConnect\"}");
        return peer(mac).accept();
    }

    private static String req(String mac, String more) {
        return "{\"mac\":\"" + mac + "\",\"serviceId\":\"" + SVC + "\"," + more + "}";
    }

    private static boolean called(String prefix) {
        return jsCalls().stream().anyMatch(s -> s.startsWith(prefix));
    }

    /**
     * Looks the MAC up among the devices BleManager reports as connected, which is state shared
     * across tests.
     */
    private static boolean connected(GattPeer p) {
        return BleManager.getInstance().getAllConnectedDevice().stream().map(BleDevice::getMac).anyMatch(p.mac::equals);
    }

    @Test
    public void connectBLECallsBackConnectedFailedAndDisconnected() {
        GattPeer p = connected("C0:00:00:00:00:01");
        // Code 0 with isConnected true after the peer accepts.
        assertTrue(called("javascript:onConnect('{\"code\":0,\"desc\":\"连接成功: 0\",\"isConnected\":true,\"mac\":\"C0:00:00:00:00:01\""));

        p.shadow.notifyDisconnection(p.mac);
        idle();
        // A disconnect started by the device reports code -2 through the same callback name.
        assertTrue(called("javascript:onConnect('{\"code\":-2,"));
        assertFalse(connected(p));

        ble.connectBLE("{\"mac\":\"C0:00:00:00:00:02\",\"callbackName\":\"onConnect\"}");
        // A connection failure, here with GATT status 133, reports code -1.
        peer("C0:00:00:00:00:02").fail(133);
        assertTrue(called("javascript:onConnect('{\"code\":-1,"));
    }

    @Test
    public void disconnectBLEClosesTheConnectionWithoutCallback() {
        GattPeer p = connected("C1:00:00:00:00:01");
        ble.disconnectBLE("{\"mac\":\"C1:00:00:00:00:01\"}");
        idle();
        assertTrue(p.shadow.isClosed());
        assertFalse(connected(p));
        // A disconnect asked for through the bridge closes the GATT but sends no -2 callback to
        // the page.
        assertFalse(called("javascript:onConnect('{\"code\":-2,"));
    }

    @Test
    public void startNotifyPassesEachChangeAsUpperCaseHex() {
        GattPeer p = connected("C2:00:00:00:00:01");
        ble.startNotify(req(p.mac, "\"characteristicId\":\"" + N + "\",\"valueChangeCallback\":\"onValue\""));
        idle();
        // "0100" written to the descriptor is the Bluetooth value that enables notifications.
        assertEquals("0100", p.lastWritten()); // notifications enabled on the device
        p.send(0x0a, 0xbc, 0x00);
        // The notified bytes 0x0a 0xbc 0x00 reach the page as uppercase hex "0ABC00", together
        // with the mac, service and characteristic.
        assertTrue(jsCalls().contains("javascript:onValue('{\"data\":\"0ABC00\",\"mac\":\"C2:00:00:00:00:01\",\"serviceId\":\""
                + SVC + "\",\"characteristicId\":\"" + N + "\"}')"));
    }

    @Test
    public void stopNotifyDisablesNotificationsOnTheDevice() {
        GattPeer p = connected("C3:00:00:00:00:01");
        ble.startNotify(req(p.mac, "\"characteristicId\":\"" + N + "\",\"valueChangeCallback\":\"onValue\""));
        idle();
        ble.stopNotify(req(p.mac, "\"characteristicId\":\"" + N + "\""));
        // "0000" is the descriptor value that turns notifications off.
        assertEquals("0000", p.lastWritten());
    }

    @Test
    public void writeValueWritesTheHexBytes() {
        GattPeer p = connected("C4:00:00:00:00:01");
        ble.writeValue(req(p.mac, "\"characteristicId\":\"" + W + "\",\"data\":\"a1b2ff00\""));
        idle();
        // The hex string is written to the W characteristic as the four bytes a1 b2 ff 00.
        assertEquals("a1b2ff00", p.lastWritten());
    }

    @Test
    public void setMtuCallsBackTheNewMtu() {
        GattPeer p = connected("C5:00:00:00:00:01");
        ble.setMtu("{\"mac\":\"C5:00:00:00:00:01\",\"mtu\":185,\"callback\":\"onMtu\"}");
        idle();
        // The callback reports code 0 and the MTU that was asked for, 185.
        assertTrue(jsCalls().contains("javascript:onMtu('{\"code\":0,\"mac\":\"C5:00:00:00:00:01\",\"mtu\":185}')"));
    }

    @Test
    public void sendCommandV1ConnectsNotifiesWritesAndKeepsThreeConnections() {
        GattPeer[] peers = new GattPeer[4];
        for (int i = 0; i < 4; i++) {
            peers[i] = peer("C6:00:00:00:00:0" + i);
            ble.sendCommandV1(req(peers[i].mac, "\"writeId\":\"" + W + "\",\"notifyId\":\"" + N + "\",\"data\":\"0" + i + "\""));
            peers[i].accept();
            assertEquals("0" + i, peers[i].lastWritten());
            // Advancing the clock 10 ms between connections gives each one a distinct age, so the
            // oldest is well defined.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); // later connections are younger
        }
        // With a fourth connection made, the first and oldest is dropped and closed, leaving
        // three.
        assertFalse(connected(peers[0])); // the oldest was dropped for the fourth
        assertTrue(peers[0].shadow.isClosed());
        assertTrue(connected(peers[1]) && connected(peers[2]) && connected(peers[3]));

        ble.sendCommandV1(req(peers[3].mac, "\"writeId\":\"" + W + "\",\"notifyId\":\"" + N + "\",\"data\":\"ff\""));
        idle();
        assertEquals("ff", peers[3].lastWritten()); // already connected: written on the same connection
        // A single BluetoothGatt for this device shows that no second connection was opened.
        assertEquals(1, shadowOf(peers[3].device).getBluetoothGatts().size());
    }
}

/*
 * Drives BlufiManager against a scripted GATT peer that plays an Espressif BluFi device, checking
 * the frames the manager writes and the steps it reports to its Callback. Each test connects, lets
 * the peer accept, then feeds device frames and reads back the last written frame as hex. The
 * helpers manager() and esp() build a manager whose callback records steps and a peer with the
 * BluFi service ids. The later tests check that close() and a failed write each end a run fully,
 * so a second configWifi on the same manager is not disturbed by the first run's RSSI thread or
 * its timers.
 */
package com.pridato.home.ble;

import com.pridato.home.AppTestCase;

import android.bluetooth.BluetoothStatusCodes;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import blufi.espressif.response.BlufiScanResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlufiManagerTest extends AppTestCase {

    @Test
    public void connectAsksStatusThenWifiListAndReportsTheList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        List<Integer> steps = new ArrayList<>();
        List<String> wifi = new ArrayList<>();
        BlufiManager manager = new BlufiManager(RuntimeEnvironment.getApplication(), new BlufiManager.Callback() {
            public void configWifiStatus(BlufiManager m, int status) { steps.add(status); }
            public void failureLog(File file) { }
            public void receiveWifiInfo(List<? extends BlufiScanResult> results) {
                for (BlufiScanResult r : results) wifi.add(r.getSsid() + "/" + r.getRssi());
            }
        });
        // The 16-bit ids ffff, ff01 and ff02 set in the Bluetooth base UUID: one service and its
        // two characteristics.
        GattPeer esp = new GattPeer("24:0A:C4:00:00:01", "0000ffff-0000-1000-8000-00805f9b34fb",
                "0000ff01-0000-1000-8000-00805f9b34fb", "0000ff02-0000-1000-8000-00805f9b34fb");

        manager.connect(esp.device);
        esp.accept();
        assertTrue(manager.getConnected());
        assertEquals("14000000", esp.lastWritten()); // control frame: get Wi-Fi status, seq 0

        // Byte 2 is the device's sequence 0 and byte 3 counts the three data bytes that follow;
        // this reply leads the manager to ask for the Wi-Fi list next.
        esp.send(0x3d, 0x04, 0x00, 0x03, 0x01, 0x01, 0x00); // status report: STA, not connected
        assertEquals("24000100", esp.lastWritten()); // control frame: get Wi-Fi list, seq 1

        // Data length 0x0c covers two 6-byte entries, each a length byte 5 (one RSSI byte plus
        // four SSID bytes), a signed RSSI byte and the name: 0xd8 reads as -40 and 0xba as -70,
        // giving home/-40 and cafe/-70.
        esp.send(0x45, 0x04, 0x01, 0x0c, 0x05, 0xd8, 'h', 'o', 'm', 'e', 0x05, 0xba, 'c', 'a', 'f', 'e');
        assertEquals(List.of("home/-40", "cafe/-70"), wifi);
        assertEquals(List.of(BlufiManager.STEP_START_CONNECT, BlufiManager.STEP_CONNECTED), steps);
        manager.close();
    }

    private static BlufiManager manager(List<Integer> steps) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        return new BlufiManager(RuntimeEnvironment.getApplication(), new BlufiManager.Callback() {
            public void configWifiStatus(BlufiManager m, int status) { steps.add(status); }
            public void failureLog(File file) { }
            public void receiveWifiInfo(List<? extends BlufiScanResult> results) { }
        });
    }

    private static GattPeer esp() {
        return new GattPeer("24:0A:C4:00:00:01", "0000ffff-0000-1000-8000-00805f9b34fb",
                "0000ff01-0000-1000-8000-00805f9b34fb", "0000ff02-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void closeDuringARunEndsItSoTheReconnectedDeviceConfiguresAgain() throws InterruptedException {
        List<Integer> steps = new ArrayList<>();
        BlufiManager manager = manager(steps);
        GattPeer esp = esp();
        manager.connect(esp.device);
        esp.accept();
        // The private readThread is taken before close() so the test can still join it afterwards.
        Thread rssi = ReflectionHelpers.getField(manager, "readThread");
        manager.configWifi("home", "secret");
        manager.close();
        rssi.join(3000);
        assertFalse(rssi.isAlive()); // the RSSI reads end with the connection

        // Same manager and peer: the second connect and configWifi must start a fresh run instead
        // of being held up by the closed one.
        manager.connect(esp.device);
        esp.accept();
        steps.clear();
        manager.configWifi("home", "secret");
        assertTrue(steps.contains(BlufiManager.STEP_SEND_WIFI_INFO));
        manager.close();
    }

    @Test
    public void aFailedPostEndsTheRunWithItsTimeoutsSoARetryIsNotFailedByThem() {
        List<Integer> steps = new ArrayList<>();
        BlufiManager manager = manager(steps);
        GattPeer esp = esp();
        manager.connect(esp.device);
        esp.accept();
        manager.configWifi("home", "secret");
        byte[] did = "{\"did\":\"D1\"}".getBytes();
        // The custom-data frame carries the 12 bytes of {"did":"D1"}, so it is 16 ints with byte 2
        // left at 0 and byte 3 set to 12.
        int[] frame = new int[4 + did.length];
        frame[0] = 0x4d; // custom data from the device
        frame[1] = 0x04;
        frame[3] = did.length;
        for (int i = 0; i < did.length; i++) frame[4 + i] = did[i];
        esp.send(frame);
        // Set after the did frame, so the manager's reply to it is the first write to fail.
        esp.shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN); // the user id does not get through
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BlufiManager.STEP_FAILURE, (int) steps.get(steps.size() - 1));

        esp.shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Writes succeed again; steps.clear() comes after these 20 s, so only the retry's own
        // steps are judged.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        steps.clear();
        manager.configWifi("home", "secret");
        // 20 s more with the peer silent: a timeout left over from the failed run would show here
        // as STEP_FAILURE or STEP_WIFI_CONN_TIME_OUT.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(steps.toString(), steps.contains(BlufiManager.STEP_FAILURE) || steps.contains(BlufiManager.STEP_WIFI_CONN_TIME_OUT));
        manager.close();
    }
}

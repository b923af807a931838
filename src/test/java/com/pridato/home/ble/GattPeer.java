package com.pridato.home.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a BLE peripheral over Robolectric's Bluetooth shadows: one service with a write and a
 * notify characteristic (with its 0x2902 descriptor). The app connects; the test accepts.
 */
public class GattPeer {

    /**
     * The address the device was made from; accept() reports the connection with it.
     */
    public final String mac;
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic write;
    public final BluetoothGattCharacteristic notify;
    private final BluetoothGattService service;
    public BluetoothGatt gatt;
    public ShadowBluetoothGatt shadow;

    public GattPeer(String mac, String service, String write, String notify) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        this.service = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        this.write = new BluetoothGattCharacteristic(UUID.fromString(write),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        this.notify = new BluetoothGattCharacteristic(UUID.fromString(notify),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which the app
        // writes to turn notifications on.
        this.notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        this.service.addCharacteristic(this.write);
        this.service.addCharacteristic(this.notify);
    }

    /** Takes the app's latest GATT connection to this device, offers the service and reports connected. */
    public GattPeer accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connectGatt call adds one entry, so the last one is the app's current attempt. This
        // throws if the app has not connected yet.
        gatt = gatts.get(gatts.size() - 1);
        shadow = shadowOf(gatt);
        // Services are offered before the connection is reported, so a discovery started from the
        // app's connection callback finds them.
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.notifyConnection(mac);
        // Runs what the app posted to the main looper, so its reaction is done before the test
        // goes on.
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** The connection attempt fails with a GATT error. */
    public void fail(int status) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // A non-zero status together with STATE_DISCONNECTED is how a failed connect reaches the
        // app.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
    }

    /** The device notifies a value on its notify characteristic. */
    public void send(int... bytes) {
        byte[] value = new byte[bytes.length];
        // The cast keeps the low 8 bits, so 0xff becomes -1 and 256 becomes 0.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        notify.setValue(value);
        // Needs accept() first, because shadow is null until then.
        shadow.getGattCallback().onCharacteristicChanged(gatt, notify);
        ShadowLooper.idleMainLooper();
    }

    /** Hex of the last characteristic or descriptor value the app wrote. */
    public String lastWritten() {
        StringBuilder sb = new StringBuilder();
        // %02x prints a negative byte as two digits, for example -1 as "ff". This throws when
        // nothing has been written yet, because the latest bytes are then null.
        for (byte b : shadow.getLatestWrittenBytes()) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

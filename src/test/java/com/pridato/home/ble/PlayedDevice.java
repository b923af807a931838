/*
 * Acts as a BLE device for tests through Robolectric's Bluetooth shadows. Services are declared
 * first with service(..), and each of their characteristics takes writes and notifications.
 * accept() then registers them on the app's newest GATT connection, wraps the app's callback and
 * reports the connection. The wrapper records every value the app writes in writes and posts it to
 * script on the main looper, so a script can answer through notify(..). Both notify(..) and the
 * wrapper depend on accept() having run first, since accept() sets the gatt they use.
 */
package com.pridato.home.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A BLE device played over Robolectric's Bluetooth shadows: it serves GATT services whose
 * characteristics take writes and notify, keeps every value the app writes, hands each write to
 * a script (characteristic, value) that answers with notify(..).
 */
final class PlayedDevice {

    /**
     * The tail shared by every UUID that uuid(..) builds; only the short id in front of it varies.
     */
    static final String BASE = "-0000-1000-8000-00805f9b34fb";

    final String mac;
    final BluetoothDevice device;
    /**
     * A synchronized list: single adds are locked, but iterating over it must hold the list's own
     * lock, as texts() does.
     */
    final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The default script ignores every write; tests replace it with one that answers through
     * notify(..).
     */
    BiConsumer<UUID, byte[]> script = (ch, value) -> { };
    private BluetoothGatt gatt;

    PlayedDevice(String mac, String name) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    /**
     * Pads a short id into a full UUID: "ff01" becomes "0000ff01" followed by BASE. An id that is
     * not hex makes UUID.fromString throw.
     */
    static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + BASE);
    }

    /** A service (e.g. "ffff") with characteristics that take writes and notify. */
    PlayedDevice service(String id, String... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets its own 2902 descriptor, with write permission, beside its
            // write and notify properties.
            ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(ch);
        }
        services.add(s);
        return this;
    }

    /** Whether the app has opened a GATT connection to this device. */
    boolean asked() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Returns false when the app never connected. Otherwise only the newest GATT is checked,
        // so it counts as asked only while that one is open.
        return !gatts.isEmpty() && !shadowOf(gatts.get(gatts.size() - 1)).isClosed();
    }

    /** Accepts the app's latest connection: serves the services, then reports connected. */
    void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        // Services and notification permission are registered before the connection is reported,
        // so a discovery started after connecting finds them.
        for (BluetoothGattService s : services) {
            sg.addDiscoverableService(s);
            for (BluetoothGattCharacteristic ch : s.getCharacteristics()) sg.allowCharacteristicNotification(ch);
        }
        // The app's callback is captured before it is replaced, and the wrapper forwards to it.
        // Any callback not overridden below falls to BluetoothGattCallback's empty default and
        // never reaches the app.
        BluetoothGattCallback app = sg.getGattCallback();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                // Cloned because the characteristic holds only its latest value, which a later
                // write replaces; each entry in writes keeps what this one write carried.
                byte[] value = ch.getValue().clone();
                writes.add(value);
                app.onCharacteristicWrite(g, ch, status);
                // Posted rather than called, so the app finishes this write callback before the
                // script's reply arrives; the reply runs when the test idles the main looper.
                main.post(() -> script.accept(ch.getUuid(), value));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                app.onCharacteristicChanged(g, ch);
            }
        });
        // Reported last, after the callback swap, so the connection event already passes through
        // the wrapper.
        sg.notifyConnection(mac);
    }

    /** What the app wrote, each value as text. */
    List<String> texts() {
        // Decodes each write as UTF-8 while holding the list's lock; bytes that are not valid
        // UTF-8 come out as replacement characters.
        List<String> out = new ArrayList<>();
        synchronized (writes) {
            for (byte[] w : writes) out.add(new String(w, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The device notifies value on its characteristic (e.g. "ff02"). */
    void notify(String characteristic, byte[] value) {
        // Uses the first service that holds the characteristic, and an unknown id does nothing.
        // The app's callback runs at once on the calling thread, unlike the script, which is
        // posted.
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic ch = s.getCharacteristic(uuid(characteristic));
            if (ch != null) {
                ch.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
                return;
            }
        }
    }
}

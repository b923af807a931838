package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for FastBle (com.clj.fastble), not served here: connects to a MAC with
 * BluetoothDevice.connectGatt, discovers services, keeps the connected devices, and does
 * notify (CCCD 0x2902), stopNotify, write, setMtu and disconnect on BluetoothGatt.
 * GATT events are handled on the main looper, and every callback to the app is posted there.
 */
public class BleManager {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // split = true 时每包的字节数(默认 MTU 23 可写 20 字节)
    private static final int SPLIT_SIZE = 20;

    private static final BleManager INSTANCE = new BleManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    // 按 mac 保存的连接(连接中、已连接、正在主动断开)
    private final Map<String, Conn> conns = new LinkedHashMap<>();
    private Context context;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public synchronized List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Conn c : conns.values()) {
            if (c.usable()) {
                list.add(c.device);
            }
        }
        return list;
    }

    public synchronized BluetoothGatt connect(String mac, BleGattCallback callback) {
        // 同一地址的旧连接直接关闭, 不再回调
        Conn old = conns.remove(mac);
        if (old != null) {
            old.close();
        }
        BluetoothAdapter adapter = null;
        if (context != null) {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bm == null ? null : bm.getAdapter();
        }
        BluetoothDevice device = adapter != null && BluetoothAdapter.checkBluetoothAddress(mac)
                ? adapter.getRemoteDevice(mac) : null;
        Conn c = new Conn(new BleDevice(device, mac), callback);
        post(() -> {
            if (c.gattCallback != null) c.gattCallback.onStartConnect();
        });
        try {
            c.gatt = device == null ? null : device.connectGatt(context, false, c, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            c.gatt = null;
        }
        if (c.gatt == null) {
            String reason = context == null ? "BleManager 未初始化"
                    : device == null ? "蓝牙不可用或地址无效: " + mac : "连接失败";
            post(() -> {
                if (c.gattCallback != null) c.gattCallback.onConnectFail(c.device, new BleException(reason));
            });
            return null;
        }
        conns.put(mac, c);
        return c.gatt;
    }

    public synchronized void disconnect(BleDevice device) {
        Conn c = device == null ? null : conns.get(device.getMac());
        if (c != null && !c.closed) {
            // 断开完成后在 onConnectionStateChange 里关闭并回调 onDisConnected(true, ...)
            c.active = true;
            c.gatt.disconnect();
        }
    }

    public synchronized void notify(BleDevice device, String service, String characteristic, BleNotifyCallback callback) {
        Conn c = usable(device);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(service, characteristic);
        if (ch == null) {
            notifyFailure(callback, c == null ? "设备未连接" : "未找到特征: " + characteristic);
            return;
        }
        String key = ch.getUuid().toString();
        c.notifyCallbacks.put(key, callback);
        if (!c.gatt.setCharacteristicNotification(ch, true)) {
            c.notifyCallbacks.remove(key);
            notifyFailure(callback, "开启通知失败");
            return;
        }
        BluetoothGattDescriptor d = ch.getDescriptor(CCCD);
        if (d == null) {
            post(() -> {
                if (callback != null) callback.onNotifySuccess();
            });
            return;
        }
        int props = ch.getProperties();
        boolean indicate = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        d.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // 结果在 onDescriptorWrite 里回调
        c.pendingNotify.put(key, callback);
        if (!c.gatt.writeDescriptor(d)) {
            c.pendingNotify.remove(key);
            c.notifyCallbacks.remove(key);
            notifyFailure(callback, "写入通知描述符失败");
        }
    }

    public synchronized boolean stopNotify(BleDevice device, String service, String characteristic) {
        Conn c = usable(device);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(service, characteristic);
        if (ch == null) {
            return false;
        }
        boolean ok = c.gatt.setCharacteristicNotification(ch, false);
        BluetoothGattDescriptor d = ch.getDescriptor(CCCD);
        if (ok && d != null) {
            d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            ok = c.gatt.writeDescriptor(d);
        }
        return ok;
    }

    public synchronized void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        Conn c = usable(device);
        if (c != null) {
            c.mtuCallback = callback;
        }
        if (c == null || !c.gatt.requestMtu(mtu)) {
            String reason = c == null ? "设备未连接" : "设置MTU失败";
            post(() -> {
                if (callback != null) callback.onSetMTUFailure(new BleException(reason));
            });
        }
    }

    /**
     * 写入 data。split 为 true 时按 20 字节分包。每包在上一包的 onCharacteristicWrite 之后发出,
     * 间隔 intervalBetweenTwoPackage 毫秒; sendNextWhenLastSuccess 为 true 时上一包失败就不再发后面的包。
     * 同一连接的多次写入排队依次进行。
     */
    public synchronized void write(BleDevice device, String service, String characteristic, byte[] data,
                                   boolean split, boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage,
                                   BleWriteCallback callback) {
        Conn c = usable(device);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(service, characteristic);
        if (ch == null || data == null || data.length == 0) {
            String reason = c == null ? "设备未连接" : ch == null ? "未找到特征: " + characteristic : "数据为空";
            post(() -> {
                if (callback != null) callback.onWriteFailure(new BleException(reason));
            });
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        // Packets are always 20 bytes in this stub, while FastBle lets the app change the packet
        // size with setSplitWriteNum.
        int size = split ? SPLIT_SIZE : data.length;
        for (int i = 0; i < data.length; i += size) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        c.writes.add(new WriteJob(ch, packets, sendNextWhenLastSuccess, intervalBetweenTwoPackage, callback));
        if (c.writes.size() == 1) {
            c.sendNext();
        }
    }

    public synchronized void removeConnectGattCallback(BleDevice device) {
        Conn c = device == null ? null : conns.get(device.getMac());
        if (c != null) c.gattCallback = null;
    }

    public synchronized void removeMtuChangedCallback(BleDevice device) {
        Conn c = device == null ? null : conns.get(device.getMac());
        if (c != null) c.mtuCallback = null;
    }

    public synchronized void removeNotifyCallback(BleDevice device, String characteristic) {
        Conn c = device == null ? null : conns.get(device.getMac());
        if (c != null && characteristic != null) {
            c.notifyCallbacks.remove(characteristic.toLowerCase(Locale.ROOT));
            c.pendingNotify.remove(characteristic.toLowerCase(Locale.ROOT));
        }
    }

    public synchronized void removeWriteCallback(BleDevice device, String characteristic) {
        Conn c = device == null ? null : conns.get(device.getMac());
        if (c == null || characteristic == null) return;
        for (WriteJob j : c.writes) {
            if (j.ch.getUuid().toString().equalsIgnoreCase(characteristic)) j.callback = null;
        }
    }

    private Conn usable(BleDevice device) {
        Conn c = device == null ? null : conns.get(device.getMac());
        return c != null && c.usable() ? c : null;
    }

    private void notifyFailure(BleNotifyCallback callback, String reason) {
        post(() -> {
            if (callback != null) callback.onNotifyFailure(new BleException(reason));
        });
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private static final class WriteJob {
        final BluetoothGattCharacteristic ch;
        final List<byte[]> packets;
        final boolean stopOnFailure;
        final long interval;
        BleWriteCallback callback;
        int index;

        WriteJob(BluetoothGattCharacteristic ch, List<byte[]> packets, boolean stopOnFailure, long interval,
                 BleWriteCallback callback) {
            this.ch = ch;
            this.packets = packets;
            this.stopOnFailure = stopOnFailure;
            this.interval = interval;
            this.callback = callback;
        }
    }

    /** 一个 GATT 连接, 也是它的 BluetoothGattCallback。事件都转到主线程处理。 */
    private final class Conn extends BluetoothGattCallback {
        final BleDevice device;
        final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<String, BleNotifyCallback> pendingNotify = new HashMap<>();
        final ArrayDeque<WriteJob> writes = new ArrayDeque<>();
        BleGattCallback gattCallback;
        BleMtuChangedCallback mtuCallback;
        BluetoothGatt gatt;
        boolean ready;   // 已连接且服务已发现
        boolean active;  // 调用了 disconnect
        boolean closed;

        Conn(BleDevice device, BleGattCallback gattCallback) {
            this.device = device;
            this.gattCallback = gattCallback;
        }

        boolean usable() {
            return ready && !active && !closed;
        }

        BluetoothGattCharacteristic find(String service, String characteristic) {
            try {
                BluetoothGattService s = gatt.getService(UUID.fromString(service));
                return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
            } catch (RuntimeException e) {
                return null;
            }
        }

        void close() {
            closed = true;
            writes.clear();
            gatt.close();
            if (conns.get(device.getMac()) == this) {
                conns.remove(device.getMac());
            }
        }

        /** 连接断开或连接失败 */
        void lost(int status) {
            boolean wasReady = ready;
            close();
            post(() -> {
                BleGattCallback cb = gattCallback;
                if (cb == null) return;
                if (wasReady) {
                    cb.onDisConnected(active, device, gatt, status);
                } else {
                    cb.onConnectFail(device, new BleException("连接失败, status: " + status));
                }
            });
        }

        void sendNext() {
            WriteJob j = writes.peek();
            if (j == null || closed) return;
            int props = j.ch.getProperties();
            j.ch.setWriteType((props & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                    && (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            j.ch.setValue(j.packets.get(j.index));
            if (!gatt.writeCharacteristic(j.ch)) {
                written(j, BluetoothGatt.GATT_FAILURE);
            }
        }

        /** 当前包写完(成功或失败), 回调后发下一包或下一个写入 */
        void written(WriteJob j, int status) {
            byte[] packet = j.packets.get(j.index);
            int current = ++j.index;
            int total = j.packets.size();
            post(() -> {
                BleWriteCallback cb = j.callback;
                if (cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onWriteSuccess(current, total, packet);
                } else {
                    cb.onWriteFailure(new BleException("写入失败, status: " + status));
                }
            });
            boolean more = current < total && (status == BluetoothGatt.GATT_SUCCESS || !j.stopOnFailure);
            if (!more) {
                writes.poll();
            }
            if (more && j.interval > 0) {
                main.postDelayed(() -> {
                    synchronized (BleManager.this) {
                        if (writes.peek() == j) sendNext();
                    }
                }, j.interval);
            } else {
                sendNext();
            }
        }

        private void event(Runnable r) {
            main.post(() -> {
                synchronized (BleManager.this) {
                    if (!closed) r.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            event(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!ready && !g.discoverServices()) lost(status);
                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    lost(status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            event(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    lost(status);
                    return;
                }
                if (ready) return;
                ready = true;
                post(() -> {
                    BleGattCallback cb = gattCallback;
                    if (cb != null) cb.onConnectSuccess(device, gatt, status);
                });
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            event(() -> {
                BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
                String key = ch == null ? "" : ch.getUuid().toString();
                if (!CCCD.equals(descriptor.getUuid()) || !pendingNotify.containsKey(key)) return;
                BleNotifyCallback cb = pendingNotify.remove(key);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    notifyCallbacks.remove(key);
                    notifyFailure(cb, "开启通知失败, status: " + status);
                } else {
                    post(() -> {
                        if (cb != null) cb.onNotifySuccess();
                    });
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            event(() -> {
                WriteJob j = writes.peek();
                if (j != null && j.ch.getUuid().equals(uuid)) written(j, status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            changed(characteristic.getUuid(), value == null ? new byte[0] : value.clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic.getUuid(), value.clone());
        }

        private void changed(UUID uuid, byte[] value) {
            event(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(uuid.toString());
                if (cb != null) post(() -> cb.onCharacteristicChanged(value));
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            event(() -> post(() -> {
                BleMtuChangedCallback cb = mtuCallback;
                if (cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onMtuChanged(mtu);
                } else {
                    cb.onSetMTUFailure(new BleException("设置MTU失败, status: " + status));
                }
            }));
        }
    }
}

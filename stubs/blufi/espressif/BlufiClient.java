/*
 * Sends BluFi frames over GATT one write at a time and rebuilds the device's notified frames into
 * BlufiCallback results on the main looper. Unlike the Espressif library, which can decrypt frames
 * once security has been negotiated, it treats every encrypted incoming frame as an error.
 */
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Stand-in for the Espressif BluFi client library (blufi.espressif), not served here:
 * speaks BluFi (frame format of the ESP-IDF BluFi guide) over GATT service 0xffff,
 * writing frames to 0xff01 and reading the device's frames from notifications on 0xff02.
 * No security negotiation: frames go out without checksum or encryption.
 * GATT events are handled on the main looper and forwarded to the user's gatt callback there;
 * BlufiCallback results are posted to the main looper.
 */
public class BlufiClient {

    private static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // 类型字节: 低 2 位是帧类型, 高 6 位是子类型
    private static final int TYPE_CTRL = 0;
    private static final int TYPE_DATA = 1;
    private static final int CTRL_OPMODE = 0x02;
    private static final int CTRL_CONNECT_WIFI = 0x03;
    private static final int CTRL_GET_WIFI_STATUS = 0x05;
    private static final int CTRL_CLOSE_CONNECTION = 0x08;
    private static final int CTRL_GET_WIFI_LIST = 0x09;
    private static final int DATA_STA_SSID = 0x02;
    private static final int DATA_STA_PASSWORD = 0x03;
    private static final int DATA_WIFI_STATUS = 0x0f;
    private static final int DATA_WIFI_LIST = 0x11;
    private static final int DATA_ERROR = 0x12;
    private static final int DATA_CUSTOM = 0x13;
    // 帧控制位
    private static final int FC_ENCRYPTED = 0x01;
    private static final int FC_CHECKSUM = 0x02;
    private static final int FC_FRAG = 0x10;
    // 帧头: 类型, 帧控制, 序号, 数据长度
    private static final int HEADER = 4;
    // 写入失败, 或收到的帧无法解析
    private static final int CODE_FAILED = -1;

    private final Context context;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Packet> queue = new ArrayDeque<>();
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private BluetoothGattCallback userGattCallback;
    private BlufiCallback blufiCallback;
    private volatile BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic notifyChar;
    // 每次写入的最大字节数(整帧), MTU 变化后为 mtu - 3
    private int packageLengthLimit = 20;
    private int sendSequence;
    private boolean writing;
    private boolean descriptorPending;
    private volatile boolean closed;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        userGattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        blufiCallback = callback;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public synchronized void setPostPackageLengthLimit(int limit) {
        packageLengthLimit = limit;
    }

    public synchronized void connect() {
        if (device != null && !closed && gatt == null) {
            gatt = device.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
        }
    }

    public synchronized void close() {
        closed = true;
        queue.clear();
        if (gatt != null) {
            gatt.close();
        }
    }

    public void requestDeviceStatus() {
        send(TYPE_CTRL, CTRL_GET_WIFI_STATUS, new byte[0], status -> {
            if (status != BlufiCallback.STATUS_SUCCESS) {
                result(cb -> cb.onDeviceStatusResponse(this, status, null));
            }
        });
    }

    public void requestDeviceWifiScan() {
        send(TYPE_CTRL, CTRL_GET_WIFI_LIST, new byte[0], status -> {
            if (status != BlufiCallback.STATUS_SUCCESS) {
                result(cb -> cb.onDeviceScanResult(this, status, new ArrayList<>()));
            }
        });
    }

    public void requestCloseConnection() {
        send(TYPE_CTRL, CTRL_CLOSE_CONNECTION, new byte[0], null);
    }

    /** opmode 控制帧; STA 模式时再发 SSID、密码数据帧和连接 Wi-Fi 控制帧。全部写完后回调 onConfigureResult。 */
    public synchronized void configure(BlufiConfigureParams params) {
        int opMode = params.getOpMode();
        boolean sta = (opMode & 0x01) != 0;
        IntConsumer done = status -> result(cb -> cb.onConfigureResult(this, status));
        send(TYPE_CTRL, CTRL_OPMODE, new byte[]{(byte) opMode}, sta ? null : done);
        if (sta) {
            byte[] ssid = params.getStaSSIDBytes();
            String password = params.getStaPassword();
            send(TYPE_DATA, DATA_STA_SSID, ssid == null ? new byte[0] : ssid, null);
            send(TYPE_DATA, DATA_STA_PASSWORD,
                    password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8), null);
            send(TYPE_CTRL, CTRL_CONNECT_WIFI, new byte[0], done);
        }
    }

    public void postCustomData(byte[] data) {
        send(TYPE_DATA, DATA_CUSTOM, data == null ? new byte[0] : data,
                status -> result(cb -> cb.onPostCustomDataResult(this, status, data)));
    }

    /**
     * 把一条消息编成帧排队发送。数据超过一帧能装的长度时分片: 分片帧带 FC_FRAG,
     * 数据区前 2 字节(小端)是本片及后面所有片的内容总长度; 最后一片不带 FC_FRAG 也没有这 2 字节。
     * done 在最后一帧写完时收到结果。
     */
    private synchronized void send(int type, int subtype, byte[] data, IntConsumer done) {
        if (closed || gatt == null || writeChar == null) {
            if (done != null) done.accept(CODE_FAILED);
            return;
        }
        int maxData = Math.max(3, Math.min(255, packageLengthLimit - HEADER));
        int offset = 0;
        do {
            int remain = data.length - offset;
            boolean frag = remain > maxData;
            int n = frag ? maxData - 2 : remain;
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write((subtype << 2) | type);
            f.write(frag ? FC_FRAG : 0);
            f.write(0); // 序号在发出时填入
            f.write(frag ? n + 2 : n);
            if (frag) {
                f.write(remain & 0xff);
                f.write((remain >> 8) & 0xff);
            }
            f.write(data, offset, n);
            offset += n;
            queue.add(new Packet(f.toByteArray(), offset >= data.length ? done : null));
        } while (offset < data.length);
        sendNext();
    }

    /** 一次只写一帧, 下一帧在 onCharacteristicWrite 之后发出 */
    private void sendNext() {
        Packet p = queue.peek();
        if (writing || p == null || closed || writeChar == null) return;
        p.bytes[2] = (byte) sendSequence++;
        writing = true;
        writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        writeChar.setValue(p.bytes);
        if (!gatt.writeCharacteristic(writeChar)) {
            writing = false;
            failQueue();
        }
    }

    private void written(int status) {
        if (!writing) return;
        writing = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failQueue();
            return;
        }
        Packet p = queue.poll();
        if (p != null && p.done != null) p.done.accept(BlufiCallback.STATUS_SUCCESS);
        sendNext();
    }

    private void failQueue() {
        List<Packet> failed = new ArrayList<>(queue);
        queue.clear();
        for (Packet p : failed) {
            if (p.done != null) p.done.accept(CODE_FAILED);
        }
    }

    /** 解析设备通知的一帧; 分片先拼起来, 拼完整后按子类型处理 */
    private void receive(byte[] v) {
        int fc = v.length < HEADER ? 0 : v[1] & 0xff;
        int len = v.length < HEADER ? 0 : v[3] & 0xff;
        boolean check = (fc & FC_CHECKSUM) != 0;
        // An encrypted frame goes to onError with -1 here, where the Espressif library would
        // decrypt it with the negotiated key.
        if (v.length < HEADER + len + (check ? 2 : 0) || (fc & FC_ENCRYPTED) != 0
                || (check && crc16(v, 2, len + 2) != ((v[HEADER + len] & 0xff) | (v[HEADER + len + 1] & 0xff) << 8))
                || ((fc & FC_FRAG) != 0 && len < 2)) {
            fragments.reset();
            result(cb -> cb.onError(this, CODE_FAILED));
            return;
        }
        if ((fc & FC_FRAG) != 0) {
            fragments.write(v, HEADER + 2, len - 2);
            return;
        }
        fragments.write(v, HEADER, len);
        byte[] data = fragments.toByteArray();
        fragments.reset();
        // 控制帧(设备只会回 ACK)不需要处理
        if ((v[0] & 0x03) != TYPE_DATA) return;
        switch ((v[0] & 0xff) >> 2) {
            case DATA_WIFI_STATUS:
                BlufiStatusResponse response = BlufiStatusResponse.parse(data);
                int status = response == null ? CODE_FAILED : BlufiCallback.STATUS_SUCCESS;
                result(cb -> cb.onDeviceStatusResponse(this, status, response));
                break;
            case DATA_WIFI_LIST:
                List<BlufiScanResult> list = parseWifiList(data);
                result(cb -> cb.onDeviceScanResult(this,
                        list == null ? CODE_FAILED : BlufiCallback.STATUS_SUCCESS,
                        list == null ? new ArrayList<>() : list));
                break;
            case DATA_ERROR:
                int code = data.length > 0 ? data[0] & 0xff : CODE_FAILED;
                result(cb -> cb.onError(this, code));
                break;
            case DATA_CUSTOM:
                result(cb -> cb.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS, data));
                break;
            default:
                break;
        }
    }

    /** 每项: 长度(RSSI + SSID 的字节数), RSSI(有符号), SSID */
    private static List<BlufiScanResult> parseWifiList(byte[] data) {
        List<BlufiScanResult> list = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            int n = data[i] & 0xff;
            if (n < 1 || i + 1 + n > data.length) return null;
            list.add(new BlufiScanResult(new String(data, i + 2, n - 1, StandardCharsets.UTF_8), data[i + 1]));
            i += 1 + n;
        }
        return list;
    }

    /** 校验和: 对 序号 + 数据长度 + 数据 做 CRC16(多项式 0x1021, 初值和结果都取反), 小端放在帧尾 */
    private static int crc16(byte[] b, int off, int len) {
        int crc = 0xffff;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return ~crc & 0xffff;
    }

    private void prepared(BluetoothGatt g) {
        BluetoothGattService s = service;
        BluetoothGattCharacteristic w = writeChar;
        BluetoothGattCharacteristic n = notifyChar;
        result(cb -> cb.onGattPrepared(this, g, s, w, n));
    }

    private void result(Consumer<BlufiCallback> call) {
        main.post(() -> {
            BlufiCallback cb = blufiCallback;
            if (cb != null && !closed) call.accept(cb);
        });
    }

    private void event(Runnable r) {
        main.post(() -> {
            synchronized (BlufiClient.this) {
                if (!closed) r.run();
            }
        });
    }

    private static final class Packet {
        final byte[] bytes;
        final IntConsumer done;

        Packet(byte[] bytes, IntConsumer done) {
            this.bytes = bytes;
            this.done = done;
        }
    }

    private final class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            event(() -> {
                boolean up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
                // 每次连接序号从 0 开始
                sendSequence = 0;
                fragments.reset();
                if (!up) {
                    service = null;
                    writeChar = null;
                    notifyChar = null;
                    queue.clear();
                    writing = false;
                }
                BluetoothGattCallback user = userGattCallback;
                if (user != null) user.onConnectionStateChange(g, status, newState);
                if (up && !closed && !g.discoverServices()) prepared(g);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            event(() -> {
                service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE) : null;
                writeChar = service == null ? null : service.getCharacteristic(WRITE);
                notifyChar = service == null ? null : service.getCharacteristic(NOTIFY);
                BluetoothGattCallback user = userGattCallback;
                if (user != null) user.onServicesDiscovered(g, status);
                if (closed) return;
                if (notifyChar != null) {
                    g.setCharacteristicNotification(notifyChar, true);
                    BluetoothGattDescriptor d = notifyChar.getDescriptor(CCCD);
                    if (d != null) {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // 描述符写完(onDescriptorWrite)再报告 onGattPrepared
                        descriptorPending = true;
                        if (g.writeDescriptor(d)) return;
                        descriptorPending = false;
                    }
                }
                prepared(g);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            event(() -> {
                BluetoothGattCallback user = userGattCallback;
                if (user != null) user.onDescriptorWrite(g, descriptor, status);
                if (descriptorPending && CCCD.equals(descriptor.getUuid())) {
                    descriptorPending = false;
                    prepared(g);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            event(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) packageLengthLimit = mtu - 3;
                BluetoothGattCallback user = userGattCallback;
                if (user != null) user.onMtuChanged(g, mtu, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            event(() -> {
                BluetoothGattCallback user = userGattCallback;
                if (user != null) user.onCharacteristicWrite(g, characteristic, status);
                if (WRITE.equals(characteristic.getUuid())) written(status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            changed(g, characteristic, value == null ? new byte[0] : value.clone(), false);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(g, characteristic, value.clone(), true);
        }

        private void changed(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, boolean withValue) {
            event(() -> {
                if (NOTIFY.equals(characteristic.getUuid())) receive(value);
                BluetoothGattCallback user = userGattCallback;
                if (user == null) return;
                if (withValue) {
                    user.onCharacteristicChanged(g, characteristic, value);
                } else {
                    user.onCharacteristicChanged(g, characteristic);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            event(() -> {
                BluetoothGattCallback user = userGattCallback;
                if (user != null) user.onReadRemoteRssi(g, rssi, status);
            });
        }
    }
}

/*
 * Exposes Bluetooth LE operations to a page's JavaScript. Each bridge method takes a JSON string,
 * returns early when the string is null, does not parse, or lacks required fields, and then drives
 * the shared BleManager singleton. The connectInfo map, keyed by MAC, records devices connected
 * through connectBLE or sendCommandV1. disconnectBLE and connectBLE's failure and disconnect
 * callbacks remove entries, while startNotify, stopNotify, writeValue, setMtu and disconnectBLE do
 * nothing for a MAC that has no entry. So a page must connect before using the other calls.
 * Results go back to the page by passing a callback function name and a JSON string to the
 * activity's evaluateJavascript.
 */
package com.pridato.home.main;

import android.bluetooth.BluetoothGatt;
import android.webkit.JavascriptInterface;

import com.pridato.home.hilink.JsonExtensionKt;
import com.pridato.home.util.ExtensionKt;
import com.pridato.home.util.LogUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * web js 中方法调用蓝牙连接
 */
public class BLEWebInterface {

    /**
     * Used only to run JavaScript callbacks in the page.
     */
    private final Main2Activity activity;

    private static class Info {
        BleDevice device;
        BluetoothGatt gatt;
        /**
         * Zero until onConnectSuccess stamps it; the eviction in sendCommandV1 picks the entry
         * with the smallest value.
         */
        long firstConnectTime = 0;
        Info(BleDevice device, BluetoothGatt gatt) {
            this.device = device;
            this.gatt = gatt;
        }
    }

    // 页面的 JS 线程和蓝牙回调的主线程都会读写
    private final Map<String, Info> connectInfo = new ConcurrentHashMap<>();

    public BLEWebInterface(Main2Activity activity) {
        this.activity = activity;
    }

    /**
     * 发送命令
     * @param param {"mac":"", "serviceId":"", "writeId":"", "notifyId":"", "data":""}
     */
    @JavascriptInterface
    public void sendCommandV1(String param) {
        // One-shot send that connects on demand: reuse a connected device if there is one,
        // otherwise evict if needed, connect, enable notify, raise the MTU, then write.
        LogUtil.d("----发送命令 开始连接："+param);
        if (param == null) {
            return;
        }
        JsonObject json = JsonExtensionKt.toJsonObject(param);
        if (json == null) {
            return;
        }
        String mac = JsonExtensionKt.getAsString(json,"mac");
        // An empty MAC stops here, but serviceId, writeId, notifyId and data are not checked
        // before use.
        if (mac.isEmpty()) {
            return;
        }
        String serviceId = JsonExtensionKt.getAsString(json,"serviceId");
        String writeId = JsonExtensionKt.getAsString(json,"writeId");
        String notifyId = JsonExtensionKt.getAsString(json,"notifyId");
        String data = JsonExtensionKt.getAsString(json,"data");
        final BleManager bleManager = BleManager.getInstance();
        BleDevice connectedDevice = null;
        // 先检查已连接的设备
        List<BleDevice> allConnectedDevice = bleManager.getAllConnectedDevice();
        // The search uses the library's list of connected devices, not connectInfo, so a device
        // the library reports as connected is written to directly.
        if (allConnectedDevice != null) {
            for (BleDevice bleDevice : allConnectedDevice) {
                if (mac.equals(bleDevice.getMac())) {
                    connectedDevice = bleDevice;
                    break;
                }
            }
        }
        // The write has a null callback, so its outcome is not reported, and connectInfo is left
        // unchanged on this path.
        if (connectedDevice != null) {
            // 已经连接, 写入data
            bleManager.write(connectedDevice, serviceId, writeId, ExtensionKt.hexToByteArray(data), false, false,0 ,null);
            return;
        }

        // 如果连接数超过3个, 断开第一个连接
        int connectedNum = connectInfo.size();
        // Example: with entries stamped 1000, 2000 and 3000, the 1000 entry is removed and
        // disconnected, leaving two entries before the new connection adds a third. Entries
        // created by connectBLE count toward the limit too.
        if (connectedNum >= 3) {
            Info oldestInfo = null;
            String oldestMac = "";
            for (Map.Entry<String, Info> entry : connectInfo.entrySet()) {
                Info info = entry.getValue();
                if (oldestInfo == null || info.firstConnectTime < oldestInfo.firstConnectTime) {
                    oldestInfo = info;
                    oldestMac = entry.getKey();
                }
            }
            if (oldestInfo != null) {
                // The entry is removed from the map before the device is disconnected.
                connectInfo.remove(oldestMac);
                BleDevice bleDevice = oldestInfo.device;
                bleManager.stopNotify(bleDevice, serviceId, notifyId);
                bleManager.removeConnectGattCallback(bleDevice);
                bleManager.disconnect(bleDevice);
            }
        }
        // The steps are chained through callbacks: connect, then notify on notifyId, then an MTU
        // request of 500, and only then the write.
        bleManager.connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {}

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {}

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                // 连接成功
                Info info = new Info(device, gatt);
                // The time is stamped on success, so the eviction order follows when connections
                // completed rather than when they were requested.
                info.firstConnectTime = System.currentTimeMillis();
                connectInfo.put(device.getMac(), info);
                // 检查Notify
                bleManager.notify(device, serviceId, notifyId, new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // 开启成功, 设置MTU
                        bleManager.setMtu(device, 500, new BleMtuChangedCallback() {
                            @Override
                            public void onSetMTUFailure(BleException e) {

                            }

                            // The data is written only from here; the MTU failure handler and the
                            // notify failure handler are empty, so on either failure nothing is
                            // written.
                            @Override
                            public void onMtuChanged(int mtu) {
                                // 写入数据
                                bleManager.write(device, serviceId, writeId, ExtensionKt.hexToByteArray(data), false, false, 0 ,null);
                            }
                        });
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {}

                    @Override
                    public void onCharacteristicChanged(byte[] data) {

                    }
                });

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

            }
        });
    }


    /**
     * 主动连接蓝牙
     *
     * @param param {"mac":"", "callbackName":"", }
     */
    @JavascriptInterface
    public void connectBLE(String param) {
        // Connects to the MAC and reports connect success, failure and disconnect to the page's
        // named callback.
        LogUtil.d("----开始连接："+param);
        if (param == null) {
            return;
        }
        JsonObject json = JsonExtensionKt.toJsonObject(param);
        if (json == null) {
            return;
        }
        String mac = JsonExtensionKt.getAsString(json,"mac");
        if (mac.isEmpty()) {
            return;
        }
        // An empty callbackName still connects, but no state change reaches the page.
        String callback = JsonExtensionKt.getAsString(json,"callbackName");
        // 开始连接
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                // Reports code -1, then drops any entry so later calls for this MAC do nothing.
                callbackJsResult(exception.getDescription(), "连接失败", -1, false, device);
                connectInfo.remove(device.getMac());
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                // Reports code 0 with the GATT status in desc, then records the device for the
                // other bridge methods.
                callbackJsResult("连接成功: " + status, "", 0, true, device);
                Info info = new Info(device, gatt);
                info.firstConnectTime = System.currentTimeMillis();
                connectInfo.put(device.getMac(), info);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // Reports code -2; this fires on every disconnect, because the callback is
                // registered for the life of the connection.
                callbackJsResult("status: "+status+", isActiveDisConnected: "+isActiveDisConnected, "连接断开", -2, false, device);
                connectInfo.remove(device.getMac());
            }

            // Builds a payload such as {"code":0,"desc":"连接成功:
            // 0","isConnected":true,"mac":"…","exception":""} and passes it with the callback name
            // to the activity.
            private void callbackJsResult(String msg, String err, int result, boolean isConnect, BleDevice device) {
                if (!callback.isEmpty()) {
                    JsonObject callbackObj = new JsonObject();
                    callbackObj.addProperty("code", result); // 加入Code
                    callbackObj.addProperty("desc", msg); // 加入描述
                    callbackObj.addProperty("isConnected", isConnect); // 是否连接
                    callbackObj.addProperty("mac", device.getMac()); // 连接的mac
                    callbackObj.addProperty("exception", err); // 连接断开描述
                    String js = callbackObj.toString();
                    activity.evaluateJavascript(callback, js);
                    LogUtil.d("连接状态改变："+js);
                }
            }
        });
    }

    /**
     * js 断开连接
     *
     * @param param {"mac":""}
     */
    @JavascriptInterface
    public void disconnectBLE(String param) {
        // Only disconnects devices recorded in connectInfo; an unknown MAC does nothing.
        LogUtil.d("----断开连接："+param);
        if (param == null) {
            return;
        }
        JsonObject json = JsonExtensionKt.toJsonObject(param);
        if (json == null) {
            return;
        }
        String mac = JsonExtensionKt.getAsString(json,"mac");
        if (mac.isEmpty()) {
            return;
        }
        Info info = connectInfo.get(mac);
        if (info == null) {
            return;
        }
        BleManager bleManager = BleManager.getInstance();
        // The connect and MTU callbacks are detached before disconnecting, and the map entry is
        // removed here directly.
        bleManager.removeConnectGattCallback(info.device);
        bleManager.removeMtuChangedCallback(info.device);
        bleManager.disconnect(info.device);
        connectInfo.remove(mac);
    }

    /**
     * js 开启监听
     *
     * @param param {"mac":"", "serviceId":"", "characteristicId":"", "valueChangeCallback":""}
     */
    @JavascriptInterface
    public void startNotify(String param) {
        // The MAC is not checked for emptiness, but the connectInfo lookup below fails for any MAC
        // that was not recorded.
        LogUtil.d("----开启监听："+param);

        if (param == null) {
            return;
        }
        JsonObject json = JsonExtensionKt.toJsonObject(param);
        if (json == null) {
            return;
        }
        String mac = JsonExtensionKt.getAsString(json,"mac");
        String serviceId = JsonExtensionKt.getAsString(json,"serviceId");
        String characteristicId = JsonExtensionKt.getAsString(json,"characteristicId");
        String valueChangeCallback = JsonExtensionKt.getAsString(json,"valueChangeCallback");

        Info info = connectInfo.get(mac);
        // Both UUIDs must be non-empty; otherwise the request is silently dropped.
        if (info == null || serviceId.isEmpty() || characteristicId.isEmpty()) {
            return;
        }
        BleManager.getInstance().notify(info.device, serviceId, characteristicId, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                LogUtil.d("----开启监听成功：");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                LogUtil.d("----开启监听失败："+exception);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Each change is converted with toHexString and logged even when no page callback
                // is set.
                String hexString = ExtensionKt.toHexString(data); // 值
                LogUtil.d("----监听值改变："+hexString);
                if (valueChangeCallback.isEmpty()) {
                    return;
                }
                // Echoes the MAC and both UUIDs with the data so one page callback can serve
                // several devices or characteristics.
                JsonObject valueObj = new JsonObject();
                valueObj.addProperty("data", hexString); // 数据
                valueObj.addProperty("mac", mac);
                valueObj.addProperty("serviceId", serviceId);
                valueObj.addProperty("characteristicId", characteristicId);
                activity.evaluateJavascript(valueChangeCallback, valueObj.toString());
            }
        });
    }


    /**
     * js 停止监听
     *
     * @param param {"mac":"", "serviceId":"", "characteristicId":""}
     */
    @JavascriptInterface
    public void stopNotify(String param) {
        // Same guards as startNotify: it needs a recorded MAC and both UUIDs.
        LogUtil.d("----停止监听值改变："+param);
        if (param == null) {
            return;
        }
        JsonObject json = JsonExtensionKt.toJsonObject(param);
        if (json == null) {
            return;
        }
        String mac = JsonExtensionKt.getAsString(json,"mac");
        String serviceId = JsonExtensionKt.getAsString(json,"serviceId");
        String characteristicId = JsonExtensionKt.getAsString(json,"characteristicId");
        Info info = connectInfo.get(mac);
        if (info == null || serviceId.isEmpty() || characteristicId.isEmpty()) {
            return;
        }
        BleManager.getInstance().stopNotify(info.device, serviceId, characteristicId);
    }

    /**
     * js 写入值 {"mac":"", "serviceId":"", "characteristicId":"", "data":""}
     */
    @JavascriptInterface
    public void writeValue(String param) {
        // Writes data converted by hexToByteArray; success and failure are only logged, never
        // reported back to the page.
        LogUtil.d("----向设备写入值："+param);
        if (param == null) {
            return;
        }
        JsonObject json = JsonExtensionKt.toJsonObject(param);
        if (json == null) {
            return;
        }
        String mac = JsonExtensionKt.getAsString(json,"mac");
        String serviceId = JsonExtensionKt.getAsString(json,"serviceId");
        String characteristicId = JsonExtensionKt.getAsString(json,"characteristicId");
        String data = JsonExtensionKt.getAsString(json,"data");
        Info info = connectInfo.get(mac);
        if (info == null || serviceId.isEmpty() || characteristicId.isEmpty()) {
            return;
        }
        BleManager.getInstance().write(info.device, serviceId, characteristicId, ExtensionKt.hexToByteArray(data), false, false,0 , new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                LogUtil.d("----向设备写入值成功, current:"+current+", total: "+total+", justWrite: "+ExtensionKt.toHexString(justWrite));
            }

            @Override
            public void onWriteFailure(BleException exception) {
                LogUtil.d("----向设备写入值失败, exception:"+exception);
            }
        });
    }

    /**
     * Requests an MTU from the JSON "mtu" field for a recorded device and reports the result to an
     * optional named callback.
     */
    @JavascriptInterface
    public void setMtu(String param) {
        LogUtil.d("----设置mtu："+param);
        if (param == null) {
            return;
        }
        JsonObject json = JsonExtensionKt.toJsonObject(param);
        if (json == null) {
            return;
        }
        String mac = JsonExtensionKt.getAsString(json,"mac");

        // The value is passed through unchecked; the library reports the MTU that was actually
        // granted in onMtuChanged.
        int mtu = JsonExtensionKt.getAsInt(json,"mtu");
        String callback = JsonExtensionKt.getAsString(json,"callback");
        Info info = connectInfo.get(mac);
        if (info == null) {
            return;
        }
        BleManager.getInstance().setMtu(info.device, mtu,
                new BleMtuChangedCallback() {
                    @Override
                    public void onSetMTUFailure(BleException e) {
                        // Failure payload: code -1, the MAC and the exception description.
                        if (callback.isEmpty())return;
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty("code", -1);
                        jsonObj.addProperty("mac",mac);
                        jsonObj.addProperty("exception", e.getDescription());
                        activity.evaluateJavascript(callback,jsonObj.toString());
                    }
                    @Override
                    public void onMtuChanged(int newMtu) {
                        // Success payload: code 0, the MAC and the granted MTU.
                        if (callback.isEmpty())return;
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty("code", 0);
                        jsonObj.addProperty("mac",mac);
                        jsonObj.addProperty("mtu", newMtu);
                        activity.evaluateJavascript(callback,jsonObj.toString());
                    }
                });
    }
}

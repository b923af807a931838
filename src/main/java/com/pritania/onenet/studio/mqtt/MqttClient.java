/*
 * Connects one device to the OneNET Studio MQTT service through Paho and exchanges JSON messages
 * with it. Builder collects the settings, and connect() must run first, because it creates the
 * Paho client that publish, disconnect and isConnected all read from the client field. connect()
 * signs a login token with the device key, blocks until the broker accepts it, then subscribes to
 * topics.all(). Incoming messages go to every registered MqttClientCallback on Paho's callback
 * thread. The report and reply methods wrap their arguments in an id/version/params or id/code/msg
 * map, serialize it with Gson and publish it at QoS 1 without waiting.
 */
package com.pritania.onenet.studio.mqtt;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OneNET Studio 设备的 MQTT 客户端，基于 Eclipse Paho。
 * 按平台的要求登录：clientId 为设备名称，username 为产品ID，password 为用设备密钥签出的 token。
 * 连接后订阅设备的全部 Topic，收到的消息交给注册的回调。
 */
public class MqttClient {

    private static final String TAG = "MqttClient";
    private static final String HOST = "studio-mqtt.heclouds.com";

    /**
     * 服务器地址，如 tcp://127.0.0.1:1883。为空时连接平台：ssl 用 8883 端口，否则用 1883 端口
     */
    public static String serverUri;

    /**
     * Topic names are derived from the product ID and device name in the constructor; connect
     * subscribes to topics.all(), and each publish method picks its topic from here.
     */
    public final Topics topics;

    private final String productId;
    private final String accessKey;
    private final String deviceName;
    private final boolean ssl;
    private final int expireTime;
    private final boolean autoReconnect;
    private final int connectionTimeout;
    private final int keepAliveInterval;
    private final boolean showDebugLog;

    /**
     * Copy-on-write, so callbacks can be added or removed from any thread while messageArrived
     * iterates; each delivery walks the list as it was when the loop started, and a callback added
     * twice is called twice.
     */
    private final List<MqttClientCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    /**
     * Null until connect() and again after disconnect(); publish and isConnected both check for
     * null.
     */
    private MqttAsyncClient client;

    private MqttClient(Builder builder) {
        productId = builder.productId;
        accessKey = builder.accessKey;
        deviceName = builder.deviceName;
        ssl = builder.ssl;
        expireTime = builder.expireTime;
        autoReconnect = builder.autoReconnect;
        connectionTimeout = builder.connectionTimeout;
        keepAliveInterval = builder.keepAliveInterval;
        showDebugLog = builder.showDebugLog;
        topics = new Topics(productId, deviceName);
    }

    /**
     * 连接平台并订阅设备的全部 Topic，完成后返回
     */
    public void connect() throws Exception {
        String uri = serverUri != null ? serverUri : (ssl ? "ssl://" + HOST + ":8883" : "tcp://" + HOST + ":1883");
        // The device name is the MQTT client ID; with in-memory persistence, QoS 1 messages still
        // awaiting acknowledgement are lost if the process ends.
        client = new MqttAsyncClient(uri, deviceName, new MemoryPersistence());
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                debug("连接成功 " + serverURI + (reconnect ? " (重连)" : ""));
                if (reconnect) { // 重连后会话已清空，重新订阅
                    try {
                        // This subscribe is not awaited and a failure is only logged, so after a
                        // reconnect the device can be connected without its subscriptions.
                        client.subscribe(topics.all(), 1);
                    } catch (MqttException e) {
                        Log.e(TAG, "重新订阅失败", e);
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                debug("连接断开 " + cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                debug("收到消息 " + topic + " " + message);
                // Callbacks are called in registration order, each with the raw payload bytes;
                // decoding is left to each callback.
                for (MqttClientCallback callback : callbacks) {
                    callback.onReceiveMessage(topic, message.getPayload());
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(productId);
        // The token is computed once here, so its et is fixed at connect time from the current
        // clock plus expireTime.
        options.setPassword(token().toCharArray());
        options.setAutomaticReconnect(autoReconnect);
        options.setConnectionTimeout(connectionTimeout);
        options.setKeepAliveInterval(keepAliveInterval);
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        debug("开始连接 " + uri);
        // Blocks until the broker accepts or rejects the login; on failure waitForCompletion
        // throws MqttException, and the subscribe below is never reached.
        client.connect(options).waitForCompletion();
        // connect() returns only after the broker acknowledges the QoS 1 subscription.
        client.subscribe(topics.all(), 1).waitForCompletion();
    }

    /**
     * 平台的鉴权 token：version=2018-10-31&res=products/{产品ID}/devices/{设备名称}&et=过期时间&method=sha1&sign=签名
     */
    private String token() throws Exception {
        String version = "2018-10-31";
        String res = "products/" + productId + "/devices/" + deviceName;
        // et is an absolute Unix time in seconds. With the clock at 1,000 s and expireTime 3600 it
        // is "4600"; with the Builder default of 0 it is the current second.
        String et = String.valueOf(System.currentTimeMillis() / 1000 + expireTime);
        String method = "sha1";
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the Base64-decoded access key, not its text; an accessKey that is not valid
        // Base64 makes decode throw IllegalArgumentException.
        mac.init(new SecretKeySpec(Base64.decode(accessKey, Base64.DEFAULT), "HmacSHA1"));
        // The signed string is et, method, res and version joined by newlines in exactly that
        // order; any other order gives a different signature.
        byte[] signBytes = mac.doFinal((et + "\n" + method + "\n" + res + "\n" + version).getBytes(StandardCharsets.UTF_8));
        String sign = Base64.encodeToString(signBytes, Base64.NO_WRAP);
        // res and sign are URL-encoded because res contains slashes and Base64 output can contain
        // +, / and =; et, method and version need no encoding.
        return "version=" + version + "&res=" + URLEncoder.encode(res, "UTF-8") + "&et=" + et
                + "&method=" + method + "&sign=" + URLEncoder.encode(sign, "UTF-8");
    }

    /**
     * 断开连接。未连接时什么也不做
     */
    public void disconnect() {
        if (client == null) {
            return;
        }
        try {
            // Only a connected client is sent DISCONNECT; close() runs either way to release the
            // Paho client.
            if (client.isConnected()) {
                client.disconnect().waitForCompletion();
            }
            client.close();
        } catch (MqttException e) {
            Log.e(TAG, "断开连接失败", e);
        }
        // Cleared even when disconnect or close threw, so a later connect() starts over with a new
        // client.
        client = null;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void addCallback(MqttClientCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(MqttClientCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * 上报属性
     *
     * @param params 属性标识符 -> {"value": 值, "time": 时间}
     */
    public void postProperties(String msgId, Map params) {
        publish(topics.propertyPost(), request(msgId, params));
    }

    /**
     * 上报事件
     *
     * @param params 事件标识符 -> {"value": {输出参数}, "time": 时间}
     */
    public void postEvents(String msgId, Map params) {
        publish(topics.eventPost(), request(msgId, params));
    }

    /**
     * 应答平台的属性设置
     */
    public void replyPropertiesSet(String msgId, int code, String msg) {
        publish(topics.propertySetReply(), reply(msgId, code, msg));
    }

    /**
     * 应答平台的拓扑关系变化通知
     */
    public void replySubDeviceChange(String msgId, int code, String msg) {
        publish(topics.subTopoChangeReply(), reply(msgId, code, msg));
    }

    /**
     * 获取属性的期望值，平台在 propertyDesiredGetReply 中应答
     */
    public void getDesiredProperties(String msgId, String... identifiers) {
        // The identifiers become a JSON array under params; with none given, it is an empty array.
        publish(topics.propertyDesiredGet(), request(msgId, Arrays.asList(identifiers)));
    }

    private Map<String, Object> request(String msgId, Object params) {
        // LinkedHashMap keeps insertion order, so Gson writes the keys as id, version, params.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", msgId);
        map.put("version", "1.0");
        map.put("params", params);
        return map;
    }

    private Map<String, Object> reply(String msgId, int code, String msg) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", msgId);
        // With Gson's default settings, a null msg is left out of the JSON instead of being
        // written as null.
        map.put("code", code);
        map.put("msg", msg);
        return map;
    }

    private void publish(String topic, Map<String, Object> message) {
        // The JSON is built and logged before the null check, so the debug log shows messages even
        // when nothing is sent.
        String json = gson.toJson(message);
        debug("发送消息 " + topic + " " + json);
        if (client == null) {
            Log.e(TAG, "未连接，不能发送 " + topic);
            return;
        }
        try {
            // QoS 1, not retained. The call queues the message and returns without waiting for the
            // acknowledgement, so returning normally does not mean the message was delivered.
            client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            // Errors are only logged, so callers of the report and reply methods get no sign of
            // failure.
            Log.e(TAG, "发送消息失败 " + topic, e);
        }
    }

    private void debug(String msg) {
        if (showDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Every setting defaults to null, false or 0, and build() checks none of them. Values are
     * copied into the client, so changing the Builder afterwards does not affect a client already
     * built.
     */
    public static class Builder {
        private String productId;
        private String accessKey;
        private String deviceName;
        private boolean ssl;
        private int expireTime;
        private boolean autoReconnect;
        private int connectionTimeout;
        private int keepAliveInterval;
        private boolean showDebugLog;

        public Builder productId(String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * @param accessKey 设备密钥（base64）
         */
        public Builder accessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder deviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder ssl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        /**
         * @param expireTime token 的有效时长，秒
         */
        public Builder expireTime(int expireTime) {
            this.expireTime = expireTime;
            return this;
        }

        public Builder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        /**
         * @param connectionTimeout 连接超时，秒
         */
        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        /**
         * @param keepAliveInterval 心跳间隔，秒
         */
        public Builder keepAliveInterval(int keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
            return this;
        }

        public Builder showDebugLog(boolean showDebugLog) {
            this.showDebugLog = showDebugLog;
            return this;
        }

        public MqttClient build() {
            return new MqttClient(this);
        }
    }
}

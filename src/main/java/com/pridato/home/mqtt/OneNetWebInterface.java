/*
 * Bridges a web page's JavaScript to an OneNetClient MQTT connection. The page calls connect,
 * close, isConnected and postProperties through the JavaScript interface. Each incoming message
 * goes first to the native MqttClientCallback. It is then passed to the page as a JSON object
 * holding the topic and the UTF-8 payload, through Main2Activity.evaluateJavascript with
 * MESSAGE_CALLBACK.
 */
package com.pridato.home.mqtt;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pridato.home.main.Main2Activity;
import com.pridato.home.util.LogUtil;
import com.pritania.onenet.studio.mqtt.MqttClientCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * web js 中方法调用 OneNET MQTT（页面中的 oneNet）
 * 收到的消息交给 Main2Activity 的回调，并以 javascript:oneNetMessageCallback('{"topic":"","payload":""}') 通知页面
 */
public class OneNetWebInterface {

    /** 页面接收 MQTT 消息的方法 */
    public static final String MESSAGE_CALLBACK = "oneNetMessageCallback";

    // 整数保持为整数，不转成 80.0 这样的小数
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final OneNetClient oneNetClient;

    /**
     * @param webView 页面所在的 WebView，通知经 activity.evaluateJavascript 送到这里
     */
    public OneNetWebInterface(MqttClientCallback callback, WebView webView, Main2Activity activity) {
        // There is one client per interface instance, and this listener runs for every received
        // message.
        oneNetClient = new OneNetClient((topic, payload) -> {
            callback.onReceiveMessage(topic, payload);
            JsonObject message = new JsonObject();
            message.addProperty("topic", topic);
            // The payload is added as a string, so JSON payload text arrives escaped inside the
            // message rather than as a nested object.
            message.addProperty("payload", new String(payload, StandardCharsets.UTF_8));
            activity.evaluateJavascript(MESSAGE_CALLBACK, message.toString());
        });
    }

    /**
     * 连接
     * @param param {"productId":"", "accessKey":"", "deviceName":"", "autoReconnect":true, "connectionTimeout":30, "keepAliveInterval":60}
     */
    @JavascriptInterface
    public void connect(String param) {
        LogUtil.d("----MQTT连接：" + param);
        ConnectOption option = gson.fromJson(param, ConnectOption.class);
        // Gson returns null for an empty param string, and in that case no connection is
        // attempted.
        if (option == null) {
            return;
        }
        oneNetClient.connect(option);
    }

    @JavascriptInterface
    public void close() {
        oneNetClient.close();
    }

    @JavascriptInterface
    public boolean isConnected() {
        return oneNetClient.isConnected();
    }

    /**
     * 上报属性
     * @param params {"属性标识符": {"value": 值, "time": 毫秒时间}}
     */
    @JavascriptInterface
    public void postProperties(String msgId, String params) {
        // Because of LONG_OR_DOUBLE, whole numbers in params become Long: {"p":{"value":80}}
        // yields 80L rather than 80.0.
        oneNetClient.postProperties(msgId, gson.fromJson(params, Map.class));
    }
}

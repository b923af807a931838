/*
 * Wraps one library MqttClient for one device, built from a ConnectOption. connect builds the
 * client, connects it, then registers the caller's callback and a helper's message handler. If any
 * step fails, the client is dropped, so isConnected reports false and postProperties and
 * removeCallback do nothing. close disconnects and clears both references, so connect must be
 * called again before the client is usable.
 */
package com.pridato.home.mqtt

import com.pridato.home.util.LogUtil
import com.pritania.onenet.studio.mqtt.MqttClient
import com.pritania.onenet.studio.mqtt.MqttClientCallback
import com.pritania.onenet.studio.mqtt.MqttClientHelper

class OneNetClient(callback: MqttClientCallback) {

    private var mqttClient: MqttClient? = null
    var clientHelper: MqttClientHelper? = null

    val mqttCallback: MqttClientCallback = callback

    fun connect(option: ConnectOption) {
        // Every connection uses SSL, debug logging off and an expire time of 3600 * 24 * 100 =
        // 8,640,000.
        mqttClient = MqttClient.Builder()
            .productId(option.productId)
            .accessKey(option.accessKey)
            .deviceName(option.deviceName)
            .ssl(true)
            .expireTime(3600 * 24 * 100)
            .autoReconnect(option.autoReconnect)
            .connectionTimeout(option.connectionTimeout)
            .keepAliveInterval(option.keepAliveInterval)
            .showDebugLog(false)
            .build()
        try {
            mqttClient?.connect()
            //注册回调消息
            mqttClient?.addCallback(mqttCallback)
            LogUtil.d("MQTT开始连接....")
            clientHelper = MqttClientHelper.bind(mqttClient) //获取MQTT控制台及设备侧的通信控制类对象
            // Both the caller's callback and the helper receive incoming messages; if bind returns
            // null, the !! throws and the catch below tears the client down.
            mqttClient?.addCallback(clientHelper!!::onReceiveMessage)
        } catch (e: Exception) {
            e.printStackTrace()
            // Clearing the reference makes isConnected return false and later calls do nothing;
            // clientHelper keeps whatever value it already had.
            mqttClient?.disconnect()
            mqttClient = null
        }
    }

    fun close() {
        mqttClient?.disconnect()
        // Only the constructor's callback is removed here; callbacks added through other paths are
        // not.
        mqttClient?.removeCallback(mqttCallback)
        mqttClient = null
        clientHelper = null
    }

    fun isConnected() = mqttClient?.isConnected ?: false

    fun postProperties(msgId: String?, params: Map<*,*>?) {
        // A null id or null map skips the post silently, as does a client that never connected.
        if (msgId != null && params != null) {
            mqttClient?.postProperties(msgId, params)
        }
    }

    fun removeCallback(callback: MqttClientCallback) {
        mqttClient?.removeCallback(callback)
    }
}

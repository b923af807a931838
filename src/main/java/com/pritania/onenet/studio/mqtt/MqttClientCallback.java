package com.pritania.onenet.studio.mqtt;

/**
 * 接收平台下发的消息
 */
public interface MqttClientCallback {

    /**
     * @param topic   消息的Topic
     * @param payload 消息内容
     */
    void onReceiveMessage(String topic, byte[] payload);
}

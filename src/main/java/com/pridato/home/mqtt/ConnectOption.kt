/*
 * Settings for one device connection, read by OneNetClient.connect to build its client.
 */
package com.pridato.home.mqtt

data class ConnectOption(
    var productId: String,
    var accessKey: String,
    var deviceName: String,
    var autoReconnect: Boolean,
    var connectionTimeout: Int,
    var keepAliveInterval: Int
)

package com.pridato.home.ble

import java.io.Serializable

/**
 * 单个设备的配网结果，随列表传给 MultipleDevConfigActivity
 */
data class DevConfigResultModel(
    var mac: String = "",
    var name: String? = null,
    var image: String? = null,
    var success: Boolean = false,
    var failInfo: String? = null
) : Serializable

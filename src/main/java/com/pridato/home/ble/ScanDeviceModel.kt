/*
 * Mutable holder with every field starting as an empty string, filled through its setters and then
 * turned into a Gson JsonObject by toJson.
 */
package com.pridato.home.ble

import com.google.gson.JsonObject

/**
 * 扫描结果 model
 */
class  ScanDeviceModel {
    var deviceId = ""
    var name = ""
    var type = ""
    var productId = ""
    var iconUrl = ""
    var connectUrl = ""
    var ffData = ""
    fun toJson(): JsonObject {
        val jsonObj = JsonObject()
        // deviceId keeps its camelCase key, while product_id, icon_url and connect_url use
        // snake_case.
        jsonObj.addProperty("deviceId", deviceId)
        jsonObj.addProperty("name", name)
        jsonObj.addProperty("type", type)
        jsonObj.addProperty("product_id", productId)
        jsonObj.addProperty("icon_url", iconUrl)
        jsonObj.addProperty("connect_url", connectUrl)
        jsonObj.addProperty("ff", ffData)
        return jsonObj
    }

}

/*
 * Holds one device record that LitePal can store through its LitePalSupport base, and turns it
 * into a Gson JsonObject.
 */
package com.pridato.home.ble

import com.google.gson.JsonObject
import org.litepal.crud.LitePalSupport

data class ScanDeviceInfo(
    var mac:String,
    var name:String,
    var type:String,
    var productId:String,
    var iconUrl:String,
    var ffData:String,
    var lastTime:Long
):LitePalSupport(){
    fun toJson(): JsonObject {
        val jsonObj = JsonObject()
        jsonObj.addProperty("mac", mac)
        jsonObj.addProperty("type", type)
        jsonObj.addProperty("product_id", productId)
        jsonObj.addProperty("icon_url", iconUrl)
        jsonObj.addProperty("name", name)
        jsonObj.addProperty("ff", ffData)
        // Keys differ from field names: productId becomes product_id, iconUrl becomes icon_url and
        // ffData becomes ff; lastTime is added as a number.
        jsonObj.addProperty("last_time", lastTime)
        return jsonObj
    }
}

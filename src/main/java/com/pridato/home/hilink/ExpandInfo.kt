/*
 * Gson-parsed device description; keys absent from the JSON keep these defaults.
 */
package com.pridato.home.hilink

import com.google.gson.annotations.SerializedName

class ExpandInfo {
    var title = ""
    var url = ""
    /**
     * Read from the key did, or deviceId as a fallback.
     */
    @SerializedName(value = "did", alternate = ["deviceId"])
    var deviceId = ""
    var deviceName = ""
    var productId = ""
    var type = ""
    var isConnect: Boolean = false
    var code = ""
}

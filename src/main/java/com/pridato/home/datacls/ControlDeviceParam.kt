/*
 * Only did defines equality; power and direction start null and stay outside it.
 */
package com.pridato.home.datacls

data class ControlDeviceParam(var did:String){
    var power:Int? = null
    var direction:Int? =null
}

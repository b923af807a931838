/*
 * Holds did, mac and a nullable devType; name and clientType stay outside equality and copy().
 */
package com.pridato.home.datacls

data class BleAddInfo(var did:String, var mac: String, var devType :String?){
    var name:String? = null
    var clientType:String? = null
}

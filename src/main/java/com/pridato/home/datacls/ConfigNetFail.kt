/*
 * Mutable holder of non-null uid, did and content strings, all compared by equals.
 */
package com.pridato.home.datacls

data class ConfigNetFail(var uid: String, var did: String, var content: String)

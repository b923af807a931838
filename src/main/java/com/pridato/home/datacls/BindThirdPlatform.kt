/*
 * Mutable holder of five non-null strings, all of which decide equality and hashCode.
 */
package com.pridato.home.datacls

data class BindThirdPlatform(var uid: String,var email:String,var name: String,var avatar: String,var tid: String)

/*
 * Mutable holder of phone, code, passwrod and nickname strings.
 */
package com.pridato.home.datacls

data class Register(var phone:String, var code:String, var passwrod:String, var nickname:String)

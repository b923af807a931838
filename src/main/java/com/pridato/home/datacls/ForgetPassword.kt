/*
 * Mutable holder of a phone number, a code and passwrod.
 */
package com.pridato.home.datacls

data class ForgetPassword(var phone:String, var code:String, var passwrod:String)

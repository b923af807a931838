/*
 * Mutable value pair of a phone number and a code.
 */
package com.pridato.home.datacls

data class CheckCode(var phone:String, var code:String)

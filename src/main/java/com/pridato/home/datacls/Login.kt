/*
 * Mutable pair of a phone number and passwrod, with data-class equality.
 */
package com.pridato.home.datacls

data class Login(var phone:String, var passwrod:String)

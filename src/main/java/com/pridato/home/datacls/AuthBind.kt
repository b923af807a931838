/*
 * Mutable holder of ticket and uid; changing either also changes its hashCode.
 */
package com.pridato.home.datacls

data class AuthBind(var ticket: String, var uid: String)

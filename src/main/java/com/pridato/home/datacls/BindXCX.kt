/*
 * Pairs an xcxId with a uid; both fields define equality and copy().
 */
package com.pridato.home.datacls

data class BindXCX(var xcxId: String, var uid: String)

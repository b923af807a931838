/*
 * Wraps a single deviceId string; equality and hashCode depend only on it.
 */
package com.pridato.home.datacls

data class IdLogin(var deviceId: String)

/*
 * Pairs a mac with a did; both decide equality and hashCode.
 */
package com.pridato.home.datacls

data class ConfigNetStatus(var mac: String, var did: String)

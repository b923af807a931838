/*
 * Holds a nullable mac and did, an Int flag and two Long times.
 */
package com.pridato.home.datacls

data class ConfigFlag(var mac: String?, var flag: Int, var time1: Long, var time2: Long,var did:String?)

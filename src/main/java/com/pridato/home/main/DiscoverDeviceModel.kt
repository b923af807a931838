/*
 * Holds one BLE ScanResult together with its ScanBleInfo and ScanDeviceModel. toString prints each
 * of the three on its own labelled line.
 */
package com.pridato.home.main

import android.bluetooth.le.ScanResult

import com.pridato.home.ble.ScanDeviceModel
import com.pridato.home.hilink.ScanBleInfo

data class DiscoverDeviceModel(var scanResult: ScanResult, var info: ScanBleInfo, var scanDeviceModel: ScanDeviceModel) {
    override fun toString(): String {
        return ("ScanResult: { $scanResult }\n" + "info: { $info }\n" + "scanDeviceModel: { $scanDeviceModel }")
    }
}

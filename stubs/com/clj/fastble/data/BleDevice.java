package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** Stand-in for FastBle (com.clj.fastble), not served here: a device that BleManager connects to. */
public class BleDevice {

    private final BluetoothDevice device;
    private final String mac;

    /** device 为 null 时(地址无效或没有蓝牙)仍保留调用方给的 mac */
    public BleDevice(BluetoothDevice device, String mac) {
        this.device = device;
        this.mac = device != null ? device.getAddress() : mac;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return mac;
    }

    /** 按 MAC 直连、没有扫描记录时为 0 */
    public int getRssi() {
        return 0;
    }
}

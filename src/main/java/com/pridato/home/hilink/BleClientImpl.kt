/*
 * Keeps one BLE GATT client connection per device MAC address and also runs LE advertising from a
 * JSON request. The companion maps are shared by every instance in the process: BLE_GATT_MAP holds
 * the GATT object per address and CALLBACK_MAP the caller's callback per address. A single
 * BLEGattCallBack is passed to every connectGatt and forwards each event to the callback
 * registered for the event's device address. The usual order is connect, then discoverServices
 * once the callback reports the link is up, then reads, writes and notification changes, which
 * find characteristics through the discovered services. Advertising is separate: startAdvertising
 * turns the JSON into settings, advertise data and scan response data.
 */
package com.pridato.home.hilink

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import com.pridato.home.util.LogUtil
import com.pridato.home.util.hexToByteArray
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale
import java.util.UUID
import kotlin.jvm.JvmStatic

/**
 * Permission lint checks are off for the whole class, so nothing here checks that Bluetooth
 * permissions are granted before the adapter, advertiser and GATT calls.
 */
@SuppressLint("MissingPermission")
class BleClientImpl(context: Context, gattCallback: BluetoothGattCallback) {
    /**
     * State kept here outlives any one instance. A later instance that connects to the same
     * address replaces the earlier instance's GATT and callback.
     */
    companion object {
        @JvmStatic
        fun checkBluetoothAddress(address: String) : Boolean {
            return BluetoothAdapter.checkBluetoothAddress(address)
        }

        // Client Characteristic Configuration descriptor
        private val DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * This one dispatcher is handed to every connectGatt, so events must be routed by device
         * address through CALLBACK_MAP.
         */
        private val BLE_GATT_CALLBACK: BluetoothGattCallback = BLEGattCallBack()
        /**
         * Maps a MAC address to the caller's callback. An address with no entry has its GATT
         * events logged and then dropped.
         */
        private val CALLBACK_MAP = HashMap<String , BluetoothGattCallback>()
        /**
         * Maps a MAC address to its current GATT. connect adds entries, and the same address
         * always overwrites the earlier one.
         */
        private val BLE_GATT_MAP = HashMap<String , BluetoothGatt>()
    }
    private val mContext: Context = context
    /**
     * Each connect made through this instance registers this callback for the address it connects
     * to.
     */
    private var mGattCallback : BluetoothGattCallback? = gattCallback
    private var mBluetoothManager: BluetoothManager? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null

    /**
     * If no adapter is found, connect and disconnect return early, and calls that use
     * mBluetoothAdapter through ?. do nothing or return null.
     */
    init {
        if (mBluetoothManager == null) {
            mBluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            if (mBluetoothManager == null) {
                LogUtil.e("Unable to initialize BluetoothManager.")
            }
        }
        mBluetoothAdapter = mBluetoothManager?.adapter
        if (mBluetoothAdapter == null) {
            LogUtil.e("Unable to obtain a BluetoothAdapter.")
        }
    }

    /**
     * The link is not up when this returns. Success or failure arrives later through
     * onConnectionStateChange, sent to the callback registered just after connectGatt.
     */
    fun connect(address: String?): Boolean {
        LogUtil.d("调用 connect $address")
        if (mBluetoothAdapter == null || address == null) {
            LogUtil.w("BluetoothAdapter not initialized or unspecified address.")
            return false
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, so callers can
        // check with checkBluetoothAddress first.
        val device = mBluetoothAdapter?.getRemoteDevice(address)
        if (device == null) {
            LogUtil.d("Device not found.  Unable to connect.")
            return false
        }
        val bluetoothGatt = getBluetoothGatt(address)
        if (bluetoothGatt != null) {
            // Closing the old GATT before replacing it frees its client interface. Without this,
            // repeated connects would leave closed-over GATTs that are never released.
            bluetoothGatt.close()
            setBluetoothGatt(address, null)
        }
        // With autoConnect false this is a single direct attempt. TRANSPORT_LE forces LE even for
        // dual-mode devices.
        setBluetoothGatt(address, device.connectGatt(mContext, false, BLE_GATT_CALLBACK, BluetoothDevice.TRANSPORT_LE))
        setGattCallback(address, mGattCallback)
        LogUtil.d("Trying to create a new connection. mac $address")
        return false
    }

    /**
     * createBond only starts pairing in the background. The returned device may still report
     * BOND_NONE or BOND_BONDING, and createBond's own result is not checked.
     */
    fun createBoundDevice(address: String?): BluetoothDevice? {
        val device = mBluetoothAdapter?.getRemoteDevice(address)
        if (device == null) {
            LogUtil.d("Device not found.  Unable to connect.")
            return null
        }
        LogUtil.d("Device found. name: ${device.name}, mac: ${device.address}, bound status: ${device.bondState}")
        device.createBond()

        return device
    }

    /**
     * Nothing happens unless the address is in the system's list of connected GATT devices. The
     * GATT stays in BLE_GATT_MAP so a later connect or close can release it.
     */
    fun disconnect(address: String?) {
        LogUtil.d("调用 disconnect $address")
        if (mBluetoothAdapter == null) {
            LogUtil.w("BluetoothAdapter not initialized")
            return
        }
        val devices = connectDevices()
        for (device in devices) {
            if (address == device.address) {
                val bluetoothGatt = getBluetoothGatt(address)
                bluetoothGatt?.disconnect()
                // The callback is removed right after disconnect() is requested, so the later
                // disconnected-state event reaches BLEGattCallBack but is not forwarded.
                setGattCallback(address, null)
                break
            }
        }
    }

    /**
     * Disconnects only if the device is listed as connected. The close and callback removal below
     * run in every case.
     */
    fun close(address: String?) {
        val devices = connectDevices()
        for (device in devices) {
            LogUtil.d("遍历已连接设备的 mac: ${device.address}")
            if (address == device.address) {
                val bluetoothGatt = getBluetoothGatt(address)
                bluetoothGatt?.disconnect()
                break
            }
        }
        // A link that is still connecting or already dropped is not in the connected list; its
        // GATT is closed all the same. The GATT is closed but its BLE_GATT_MAP entry is kept; the
        // next connect for this address closes it again before replacing it.
        getBluetoothGatt(address)?.close()
        setGattCallback(address, null)
    }

    /**
     * Returns false when the address has no GATT. true only means the request was sent; the agreed
     * MTU comes later in onMtuChanged.
     */
    fun requestMtu(address: String?, mtu: Int) : Boolean {
        return getBluetoothGatt(address)?.requestMtu(mtu)?:false
    }

    /**
     * Returns quietly when any argument is empty. The write uses the characteristic's current
     * write type, and its result comes in onCharacteristicWrite.
     */
    fun writeValue(address: String, serviceId: String, characteristicId: String, data: String) {
        if (data.isEmpty() || address.isEmpty() || serviceId.isEmpty() || characteristicId.isEmpty()) {
            return
        }

        // If the characteristic is missing, nothing is written. The data string is hex text decoded
        // to bytes.
        val target = getCharacteristic(address, serviceId, characteristicId) ?: return
        target.value = data.hexToByteArray()
        val bluetoothGatt = getBluetoothGatt(address)
        val isWrite = bluetoothGatt?.writeCharacteristic(target)
        LogUtil.d("$characteristicId write value: $data, isWrite: $isWrite")
    }

    /**
     * Needs a connected GATT. Until onServicesDiscovered reports success, getCharacteristic finds
     * no services, so reads, writes and notification calls do nothing.
     */
    fun discoverServices(address: String?) : Boolean {
        return if (!address.isNullOrEmpty()) {
            getBluetoothGatt(address)?.discoverServices()?:false
        } else false
    }

    /**
     * The returned value is only the result of setCharacteristicNotification. The descriptor
     * writes below finish later in onDescriptorWrite, and their own return values are not checked.
     */
    fun characteristicValueChange(address: String, serviceId: String, characteristicId: String, state: Boolean): Boolean {
        val bluetoothGatt: BluetoothGatt? = getBluetoothGatt(address)
        if (bluetoothGatt != null) {
            val cha = getCharacteristic(address, serviceId, characteristicId) ?: return false
            val isEnable = bluetoothGatt.setCharacteristicNotification(cha, state)
            if (isEnable) {
                // DESCRIPTOR_UUID is looked up first. If it is missing, the enable value goes to
                // every descriptor of the characteristic that accepts setValue.
                val descriptor = cha.getDescriptor(DESCRIPTOR_UUID)
                if (descriptor != null) {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    bluetoothGatt.writeDescriptor(descriptor)
                } else {
                    val descriptorList = cha.descriptors
                    if (descriptorList != null) {
                        for (item in descriptorList) {
                            if (item.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                bluetoothGatt.writeDescriptor(item)
                            }
                        }
                    }
                }
            }
            return isEnable
        }
        return false
    }

    /**
     * Does nothing if the characteristic cannot be found. The value arrives in
     * onCharacteristicRead.
     */
    fun readCharacteristicValue(address: String, serviceId: String, characteristicId: String) {
        val cha = getCharacteristic(address, serviceId, characteristicId) ?: return
        val bluetoothGatt: BluetoothGatt? = getBluetoothGatt(address)
        bluetoothGatt?.readCharacteristic(cha)
    }

    /**
     * Returns null when there is no GATT, when the service has not been discovered, or when the
     * characteristic is missing. UUID.fromString throws IllegalArgumentException on a malformed id
     * such as "fff0", and that exception reaches the caller.
     */
    private fun getCharacteristic(address: String, serviceId: String, characteristicId: String): BluetoothGattCharacteristic? {
        val bluetoothGatt: BluetoothGatt? = getBluetoothGatt(address)
        if (bluetoothGatt != null) {
            // Example: "0000FFF0-0000-1000-8000-00805F9B34FB" becomes
            // "0000fff0-0000-1000-8000-00805f9b34fb" before it is parsed.
            val sId = UUID.fromString(serviceId.lowercase(Locale.ROOT))
            val cId = UUID.fromString(characteristicId.lowercase(Locale.ROOT))
            val service = bluetoothGatt.getService(sId)
            return service?.getCharacteristic(cId)
        }
        return null
    }

    /**
     * Lists devices with a GATT profile connection, as reported by the BluetoothManager. Returns
     * an empty list when the manager is null.
     */
    private fun connectDevices(): List<BluetoothDevice> {
        return mBluetoothManager?.getConnectedDevices(BluetoothProfile.GATT)?: emptyList()
    }

    /**
     * Returns null when there is no adapter, not an empty set.
     */
    fun getBoundDevices(): Set<BluetoothDevice>? {
        return mBluetoothAdapter?.bondedDevices
    }

    /**
     * A null address maps to no GATT, so every caller that looks up a GATT turns a null address
     * into a no-op.
     */
    private fun getBluetoothGatt(address: String?): BluetoothGatt? {
        address ?: return null

        return BLE_GATT_MAP[address]
    }

    /**
     * Passing null removes the entry. A null address is ignored.
     */
    private fun setBluetoothGatt(address: String?, gatt: BluetoothGatt?) {
        if (address != null) {
            if (gatt == null) {
                BLE_GATT_MAP.remove(address)
            } else {
                BLE_GATT_MAP[address] = gatt
            }
        }
    }

    /**
     * This is public so callers can swap or clear the callback for an address. null removes it,
     * and events for that address are then dropped.
     */
    fun setGattCallback(address: String?, callback: BluetoothGattCallback?) {
        if (address != null) {
            if (callback == null) {
                CALLBACK_MAP.remove(address)
            } else {
                CALLBACK_MAP[address] = callback
            }
        }
    }

    /**
     * Does nothing when the adapter or advertiser is unavailable. Success or failure of the start
     * is reported only through callback.
     */
    fun startAdvertising(json: JsonObject, callback: AdvertiseCallback) {
        LogUtil.d("json: $json")
        val advertiser: BluetoothLeAdvertiser ?= mBluetoothAdapter?.bluetoothLeAdvertiser
        if (advertiser != null) {
            val advRequest = json.getAsJsonObject("advertiseRequest")
            // With no advertiseRequest object, advertising is non-connectable with timeout 0,
            // which means no timeout, and the adapter keeps its name.
            val connectable = if (advRequest != null) advRequest.getAsBoolean("connectable") else false
            val timeoutMillis = if (advRequest != null) advRequest.getAsInt("timeoutMillis") else 0
            // "low" and "medium" map to their levels. Any other value, including "high" or a
            // missing key, gives high power.
            val powerLevel = when(json.getAsString("powerLevel")) {
                "low" -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                "medium" -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                else -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
            }

            // The platform rejects a timeout below 0 or above 180000 ms by throwing
            // IllegalArgumentException from setTimeout.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(powerLevel)
                .setConnectable(connectable)
                .setTimeout(timeoutMillis).build()
            val deviceName = if (advRequest != null) advRequest.getAsString("deviceName") else ""
            val serviceUuids = advRequest?.getAsJsonArray("serviceUuids")
            val manufacturerData = json.getAsJsonArray("manufacturerData")
            val scanResponse = json.getAsJsonArray("scanResponse")

            // The main packet carries the manufacturerData entries plus the device name. If the
            // total is over the legacy 31-byte limit, callback gets onStartFailure with
            // ADVERTISE_FAILED_DATA_TOO_LARGE.
            val advBuilder = AdvertiseData.Builder()
            parseManufacturerData(manufacturerData, advBuilder)
            advBuilder.setIncludeDeviceName(true)

            // The scan response carries the serviceUuids and the scanResponse manufacturer
            // entries. Each UUID string must be in full 128-bit form, or ParcelUuid.fromString
            // throws.
            val scanBuilder = AdvertiseData.Builder()
            serviceUuids?.forEach {
                scanBuilder.addServiceUuid(ParcelUuid.fromString(it.asString))
            }
            parseManufacturerData(scanResponse, scanBuilder)

            // This renames the local adapter system-wide, not just the advertisement, and the new
            // name stays after advertising stops. An empty name leaves the adapter's name alone.
            if (deviceName.isNotEmpty()) mBluetoothAdapter?.name = deviceName
            advertiser.startAdvertising(settings, advBuilder.build(), scanBuilder.build(), callback)
        }
    }

    /**
     * Each element must be an object with a decimal manufacturerId and manufacturerSpecificData as
     * comma-separated signed bytes. For example "1,2,-1" gives [1, 2, -1], while "255" or " 2"
     * throws NumberFormatException, which stops startAdvertising.
     */
    private fun parseManufacturerData(dataArr: JsonArray?, advBuilder: AdvertiseData.Builder) {
        dataArr?.forEach {
            val obj = it.asJsonObject
            val manufacturerId = obj.getAsString("manufacturerId").toInt()
            var dataStr = ""
            val dataList = obj.getAsString("manufacturerSpecificData").split(",")
            val manufacturerSpecificData = ByteArray(dataList.size) { index ->
                val value = dataList[index].toByte()
                dataStr = "${value.toInt()}, $dataStr"
                value
            }
            LogUtil.d("id: $manufacturerId, data: $dataStr")
            advBuilder.addManufacturerData(manufacturerId, manufacturerSpecificData)
        }
    }

    /**
     * Only the advertising set started with this same callback instance is stopped.
     */
    fun stopAdvertising(callback: AdvertiseCallback) {
        mBluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(callback)
    }

    /**
     * Forwards each GATT event to the callback registered in CALLBACK_MAP for the device's
     * address. Events with a null gatt, a null address or no registered callback are dropped.
     */
    private class BLEGattCallBack: BluetoothGattCallback() {
        private fun getCallback(gatt: BluetoothGatt?): BluetoothGattCallback? {
            if (gatt != null) {
                val address = gatt.device?.address
                if (address != null) {
                    return CALLBACK_MAP[address]
                }
            }
            return null
        }

        override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onPhyUpdate(gatt, txPhy, rxPhy, status)
            }
        }

        override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onPhyRead(gatt, txPhy, rxPhy, status)
            }
        }

        /**
         * Map entries are not cleared here on disconnect. Releasing the GATT still needs close or
         * a new connect for the address.
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            LogUtil.d("HILINK onConnectionStateChange address = ${gatt.device.address}, status = $status, newState = $newState")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onConnectionStateChange(gatt, status, newState)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            LogUtil.d("HILINK onServicesDiscovered = ${gatt.device.address}")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onServicesDiscovered(gatt, status)
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            LogUtil.d("HILINK onCharacteristicRead = ${gatt?.device?.address}")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onCharacteristicRead(gatt, characteristic, status)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            LogUtil.d("HILINK onCharacteristicWrite = ${gatt?.device?.address}")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onCharacteristicWrite(gatt, characteristic, status)
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            LogUtil.d("HILINK onCharacteristicChanged = ${gatt?.device?.address}")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onCharacteristicChanged(gatt, characteristic)
            }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            LogUtil.d("HILINK onDescriptorRead = ${gatt?.device?.address}")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onDescriptorRead(gatt, descriptor, status)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            LogUtil.d("HILINK onDescriptorWrite = ${gatt?.device?.address}")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onDescriptorWrite(gatt, descriptor, status)
            }
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
            LogUtil.d("HILINK onReliableWriteCompleted = ${gatt?.device?.address}")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onReliableWriteCompleted(gatt, status)
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            LogUtil.d("HILINK onReadRemoteRssi = ${gatt?.device?.address}")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onReadRemoteRssi(gatt, rssi, status)
            }
        }

        /**
         * mtu is the agreed ATT MTU. Each write carries at most mtu minus 3 bytes, so an MTU of
         * 247 allows 244 bytes per write.
         */
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            LogUtil.d("HILINK onMtuChanged = ${gatt?.device?.address}, mtu: $mtu, status: $status")
            val callback = getCallback(gatt)
            if (callback != null) {
                callback.onMtuChanged(gatt, mtu, status)
            }
        }
    }
}

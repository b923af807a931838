/*
 * Provisions Wi-Fi credentials into nearby devices over Bluetooth Low Energy, choosing a path per
 * address: devices whose devType starts with "mesh_" use text commands over one GATT
 * characteristic, and every other device goes through BlufiManager, one at a time. Each
 * command-path device gets a ConfigInfo in connectMap, with at most four connected at once;
 * devices that cannot start yet wait in pendingDeviceMap until configNextDevice runs after an
 * attempt succeeds, fails or times out. On the command path, connect leads to bleGattCallback,
 * which subscribes notifications; ConfigInfoBleNotifyCallback then answers each device reply with
 * the next command, and finalConfirmation polls the server until it reports the device online.
 * Progress goes to the single registered Callback as State(address, step) built from the STEP_
 * constants, and each device's trace is appended to a file named after its address. Delayed sends,
 * retries and timeouts are all posted to one Handler on the main looper.
 */
package com.pridato.home.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper
import blufi.espressif.response.BlufiScanResult
import com.pridato.home.base.MainApplication
import com.pridato.home.datacls.BleAddInfo
import com.pridato.home.datacls.ConfigNetFail
import com.pridato.home.datacls.ConfigNetStatus
import com.pridato.home.main.UserModel
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.LogUtil
import com.pridato.home.util.toHexString
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.google.gson.JsonObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject

/**
 * Only one instance exists, returned by getInstance(). ConfigInfo and the callback classes reach
 * shared state through it, such as mHandler, callback, password and scanWifiMap.
 */
class ConfigWifiManager private constructor() {

    companion object {

        private val instance = ConfigWifiManager()

        fun getInstance(): ConfigWifiManager {
            return instance
        }

        private const val CONNECT_TIMEOUT = 30000L
        /**
         * Time before configTimeout fires for a command-path device, counted from the first
         * connect of an attempt. Reconnects inside the same attempt do not restart it, because
         * connect posts it only while startTime is 0.
         */
        private const val CONFIG_TIMEOUT = 50000L

        /**
         * Command strings are written as UTF-8 bytes. ConfigInfoBleNotifyCallback matches each
         * device reply by the same prefixes with startsWith, so a reply starting with "ssid:" is
         * taken as the answer to the ssid command.
         */
        private const val CMD_SSID = "ssid:"
        private const val CMD_PWD = "pwd:"
        private const val CMD_OPENID = "openid:"
        private const val CMD_DID = "did:"
        private const val CMD_WIFI_STATE = "wifi_state:"
        private const val CMD_REQ_STATE = "req:1"
        private const val CMD_WIFI_SCAN = "wifi scan"
        private const val CMD_WIFI_LIST = "get wifilist"
        private const val WIFI_LIST_PREFIX = "w list:"
        /**
         * Step values carried in State. -11 to -14 track the Bluetooth binding channel, STEP_INIT
         * marks an idle or closed entry, and STEP_DISCONNECT a dropped link. State.toJson names
         * only some of them; the rest, including STEP_BLE_BIND and STEP_INIT, become "other".
         */
        const val STEP_REVICED_STATUS = 6
        const val STEP_FAILURE = -1
        const val STEP_SUCCESS = 7
        const val STEP_START_CONNECT = 0
        const val STEP_CONNECTED = 1

        const val STEP_GET_DID = 3
        const val STEP_GET_WIFI_LIST = 4
        const val STEP_SEND_WIFI_INFO = 5

        const val STEP_BLE_BIND = -11
        const val STEP_BLE_RECEIVE_BIND = -12
        const val STEP_BLE_FAIL = -13
        const val STEP_BLE_SUCCESS = -14

        const val STEP_INIT = -998
        const val STEP_DISCONNECT = -21
    }

    interface Callback {

        /**
         * Called with a new State on each reported step. For a BluFi device the address is the one
         * in connectBlufiAddress, because BluFi devices have no ConfigInfo.
         */
        fun configWifiStatus(manager: ConfigWifiManager, status: State)

        /**
         * Receives the log file just appended for a device, together with its did. The did is null
         * when the device failed before answering did:.
         */
        fun actionLog(log: File, did: String?)
    }

    /**
     * Only one listener is held; setCallback replaces it, and passing null silences every report
     * without stopping any attempt.
     */
    private var callback: Callback? = null
    /**
     * Read only in startSendWifi: when the Wi-Fi list step is complete and this is true with a
     * known ssid, configuration starts right away instead of reporting the list step.
     */
    var isShowWifi = false
    var webCallbackValue: String? = null

    /**
     * Shared by all devices. startConfigWifi overwrites both fields, and the notify callback later
     * reads password when a device acknowledges its ssid, so configuring two devices with
     * different networks at once sends each of them the latest password.
     */
    var ssid: String = ""
    var password: String = ""
    /**
     * Keyed by ssid, so a network seen again overwrites the older entry with its latest rssi. Both
     * BluFi scan results and command-path "w list:" replies go into it, and it is never cleared in
     * this class.
     */
    var scanWifiMap = HashMap<String, WifiInfo>()

    /**
     * Keyed by address. Its size caps command-path connections at four, and the BluFi path also
     * waits while four are open.
     */
    private val connectMap = HashMap<String, ConfigInfo>()
    private val mHandler = Handler(Looper.getMainLooper())

    enum class Type {
        WIFI, BLE
    }

    /**
     * Address of the one BluFi device being configured; null means the BluFi slot is free. This
     * address is never put into connectMap, so each public method checks it first.
     */
    private var connectBlufiAddress: String? = null
    /**
     * Created on the first addConfigDevice call and then reused. userId is copied only at
     * creation, so a later change of user is not picked up here.
     */
    private var blufiManager: BlufiManager? = null

    enum class ConfigMode {
        BLUFI, PRIDATO
    }

    /**
     * setValue changes this object in place and returns it for chaining. callbackConfigWifiStatus
     * always builds a new State instead.
     */
    data class State(var address: String, var status: Int) {
        fun setValue(address: String, status: Int): State {
            this.address = address
            this.status = status
            return this
        }

        fun toJson(): String {
            val statusStr = when (status) {
                STEP_START_CONNECT -> "startConnect"
                STEP_CONNECTED -> "bleConnected"
                STEP_GET_DID -> "getDid"
                STEP_GET_WIFI_LIST -> "getWifi"
                STEP_SEND_WIFI_INFO -> "sendWiFiInfo"
                STEP_REVICED_STATUS -> "wifiConnected"
                STEP_SUCCESS -> "success"
                STEP_FAILURE -> "failure"
                STEP_BLE_FAIL -> "bleFail"
                STEP_BLE_SUCCESS -> "bleSuccess"
                else -> "other"
            }
            // The JSON is built by hand. For example, status 7 gives "success" and status -11
            // gives "other" in the status field.
            return "{\"mac\":\"$address\",\"status\":\"$statusStr\"}"
        }
    }

    /**
     * Holds what is needed to start a device later. device is set only for BluFi entries, because
     * BlufiManager.connect takes the BluetoothDevice, while connect for the command path needs
     * only the address.
     */
    private data class PendingInfo(
        val address: String,
        var type: Type,
        val productId: String,
        val ffData: String,
    ) {
        var device: BluetoothDevice? = null
    }


    /**
     * Per-address state for one command-path attempt. It survives automatic reconnects inside the
     * attempt, and only closeConfigWifi or closeAllConfigWifi remove it from connectMap.
     */
    internal class ConfigInfo(
        var address: String,
        var reconnectBle: Boolean,
        var type: Type,
        val productId: String
    ) {
        /**
         * While true, requestBleWifiState keeps polling. A "wifi_state:1" reply clears it, and so
         * do onDeviceLost and closeConfigWifi.
         */
        var isRequestWifiState: Boolean = false
        var connectDevice: BleDevice? = null
        var deviceId: String? = null
        var gatt: BluetoothGatt? = null
        /**
         * Every loop here (getDid, bindUserId, finalConfirmation) checks step again before it
         * reposts itself, so changing step is how a loop gets stopped.
         */
        @Volatile
        var step: Int = STEP_INIT
        /**
         * Set when the ssid is sent. It blocks a second startConfigWifi and gates the handling of
         * "ssid:" and "pwd:" replies. pauseConfigureNetwork, onDeviceLost and timeoutAction clear
         * it.
         */
        var isStartConfig: Boolean = false
        var wifiConnected: Boolean = false
        /**
         * 0 means no attempt timer is running. connect posts configTimeout and stamps the time
         * only when it finds 0, and timeoutAction and closeConfigWifi reset it.
         */
        var startTime: Long = 0L
        var configLogInfo: StringBuilder? = null
        var ffData: String = ""

        /**
         * True only for exactly six characters, for example "a1b2c3". In that case a Wi-Fi timeout
         * keeps the link so the device can switch to the Bluetooth channel; an empty ffData gives
         * false, and the device is given up.
         */
        fun isSupportBle(): Boolean {
            return ffData.length == 6
        }

        /**
         * The WIFI type and the BLE type use separate service/characteristic pairs. When
         * addConfigDevice switches type, it subscribes on the other pair over the same link.
         */
        fun serviceId(): String {
            return if (type == Type.WIFI) {
                "0000ffaa-0000-1000-8000-00805f9b34fb"
            } else {
                "0000ffbb-0000-1000-8000-00805f9b34fb"
            }
        }

        fun characteristicId(): String {
            return if (type == Type.WIFI) {
                "0000ff01-0000-1000-8000-00805f9b34fb"
            } else {
                "0000ff02-0000-1000-8000-00805f9b34fb"
            }
        }

        /**
         * Writes did: 300 ms after each call and calls itself again every 600 ms. It stops once
         * the notify callback stores a deviceId or step leaves STEP_CONNECTED, for example after
         * closeConfigWifi sets STEP_INIT.
         */
        internal fun getDid() {
            if (deviceId == null && step == STEP_CONNECTED) {
                getInstance().sendCommand(this, CMD_DID, 300)
                getInstance().mHandler.postDelayed({ getDid() }, 600)
            }
        }

        /**
         * Writes "bond,<uid>" and repeats every 600 ms while step is STEP_BLE_BIND. A "bond" reply
         * moves step to STEP_BLE_RECEIVE_BIND, which ends the loop.
         */
        internal fun bindUserId() {
            if (step != STEP_BLE_BIND) {
                return
            }
            val command = "bond," + UserModel.getUserInfo()?.uid
            getInstance().sendCommand(this, command, 300)
            LogUtil.d("发送命令: $command")
            getInstance().mHandler.postDelayed({ bindUserId() }, 600)
        }

        /**
         * Kept as one Runnable object so the same instance can be posted by connect or
         * continueConfigureNetwork and removed by removeCallbacks.
         */
        val configTimeout = ConfigInfoConfigTimeout(this)

        /**
         * Each pass queues a wifi_state: write 1000 ms later and reschedules itself 1000 ms later,
         * so a request goes out about once a second until isRequestWifiState is cleared.
         */
        internal fun requestBleWifiState() {
            if (!isRequestWifiState) {
                return
            }
            getInstance().sendCommand(this, CMD_WIFI_STATE, 1000)
            LogUtil.d("--------$CMD_WIFI_STATE")
            getInstance().mHandler.postDelayed({ requestBleWifiState() }, 1000)
        }

        /**
         * Called when configTimeout fires. It records the failure, sets a failure step that
         * depends on type, appends the log file, and reports to the server when a did is known.
         * Then it either keeps the link for a Bluetooth fallback (isSupportBle) or stops
         * reconnecting and frees the slot for the next pending device.
         */
        internal fun timeoutAction() {

            val info = JsonObject()
            info.addProperty("mac", address)
            info.addProperty("did", deviceId)
            info.addProperty("startTime", startTime)
            info.addProperty("time", System.currentTimeMillis())
            info.addProperty("ffData", ffData)
            info.addProperty("wifiConnected", wifiConnected)
            getInstance().record(LogUtil.Action.WIFI_CONFIG, LogUtil.Result.FAILURE, info.toString())

            // STEP_FAILURE together with isSupportBle makes closeConfigWifi leave the entry in
            // place, so the same link can be reused when the device is added again as BLE.
            step = if (type == Type.WIFI) STEP_FAILURE else STEP_BLE_FAIL
            // Reset so that, if the kept link drops and onDeviceLost reconnects, connect starts a
            // fresh CONFIG_TIMEOUT attempt and reports STEP_START_CONNECT again.
            startTime = 0L
            isStartConfig = false
            val log = configLogInfo.toString()
            val logFile = getInstance().writeLogInfo(address, log)
            getInstance().callback?.actionLog(logFile, this.deviceId)

            if (this.deviceId != null) {
                HttpUtil.configNetFail(ConfigNetFail(UserModel.getUserId(), this.deviceId!!, log))
            }

            // Appended after the log file was written, so this line only reaches disk with the
            // next write for this address.
            appendConfigWifiLog("address: $address, did: $deviceId, wifi connected: $wifiConnected, isRequestWifiState: $isRequestWifiState 配网失败<<<<<<<<<<<")

            getInstance().callbackConfigWifiStatus(address, step)

            // When the link is kept, reconnectBle stays true, so a later drop reconnects instead
            // of reporting STEP_DISCONNECT.
            if (isSupportBle()) {
                reconnectBle = true
            } else {
                reconnectBle = false
                getInstance().configNextDevice()
            }
        }

        /**
         * Posted 10 s after addConfigDevice switches an open link to another type, and run
         * directly by AddDeviceFailureCallBack. It ends the Bluetooth attempt for good and moves
         * on to the next pending device.
         */
        val bleConfigTimeout = object : Runnable {
            override fun run() {
                step = STEP_BLE_FAIL
                val logFile = getInstance().writeLogInfo(address, configLogInfo.toString())
                getInstance().callback?.actionLog(logFile, deviceId)
                getInstance().callbackConfigWifiStatus(address, step)

                reconnectBle = false
                getInstance().configNextDevice()

                val info = JsonObject()
                info.addProperty("mac", address)
                info.addProperty("did", deviceId)
                info.addProperty("startTime", startTime)
                info.addProperty("time", System.currentTimeMillis())
                info.addProperty("ffData", ffData)
                getInstance().record(
                    LogUtil.Action.BLE_CONFIG,
                    LogUtil.Result.FAILURE,
                    info.toString()
                )
            }
        }


        /**
         * Logs the outcome of every write. A write starting with "pwd:" is logged as the hex of
         * the prefix followed by asterisks. closeConfigWifi sets this to null, which makes later
         * sendCommand calls for the entry do nothing.
         */
        var writeCallback: BleWriteCallback? = object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                val written = justWrite?.let {
                    if (String(it, Charsets.UTF_8).startsWith(CMD_PWD)) {
                        CMD_PWD.toByteArray(Charsets.UTF_8).toHexString() + " ******"
                    } else {
                        it.toHexString()
                    }
                }
                val info = "onWriteSuccess address: ${connectDevice?.mac}, justWrite: $written"
                appendConfigWifiLog(info)
                LogUtil.d(info)
            }

            override fun onWriteFailure(exception: BleException?) {
                val info = "onWriteFailure address: ${connectDevice?.mac}, justWrite: $exception"
                appendConfigWifiLog(info)
                LogUtil.d(info)
            }
        }

        var bleNotifyCallback: BleNotifyCallback? = ConfigInfoBleNotifyCallback(this)

        /**
         * 为link的读写 跟踪日志
         * @param log String
         */
        fun appendConfigWifiLog(log: String) {
            if (configLogInfo == null) {
                configLogInfo = StringBuilder()
            }
            val sdf = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss.SSS")
            val dateStr = sdf.format(Date())
            configLogInfo?.append("$dateStr -> $log\n")
        }

        /**
         * Reports to the server only in STEP_BLE_RECEIVE_BIND and only with a did. The result goes
         * to AddDeviceSuccessCallBack or AddDeviceFailureCallBack.
         */
        internal fun addDevice() {
            val info = "蓝牙绑定设备成功，将设备添加到服务器 step: $step， deviceId: $deviceId, productId: $productId"
            LogUtil.d(info)
            appendConfigWifiLog(info)

            if (step == STEP_BLE_RECEIVE_BIND) {
                deviceId?.let {
                    HttpUtil.bleDeviceAdd(
                        BleAddInfo(
                            it, address, productId
                        ), AddDeviceSuccessCallBack(this),
                        AddDeviceFailureCallBack(this)
                    )
                }
            }
        }

        /**
         * Asks the server whether the device is online. handler is given true on success and false
         * otherwise; when it is absent or returns false, delaySend retries. Called only after the
         * device reported wifi_state 1, and the step check makes later retries stop once step
         * changes.
         */
        internal fun finalConfirmation(handler: ((Boolean) -> Boolean)? = null) {
            LogUtil.d("与蓝牙设备配网完成，同步服务器的设备状态 step: $step")

            if (step != STEP_REVICED_STATUS) {
                handler?.invoke(false)
                return
            }

            // Without a did the request is sent with an empty string.
            HttpUtil.checkConfigNetStatus(ConfigNetStatus(address, this.deviceId ?: ""), { _, json ->

                if (step == STEP_SUCCESS || step == STEP_FAILURE) {
                    // A response arriving after the attempt already ended, for example a second
                    // overlapping retry, is dropped here.
                    return@checkConfigNetStatus
                }

                val info = "final 请求服务器获取设备状态: $json"
                appendConfigWifiLog(info)
                LogUtil.d(info)

                try {
                    val data = json.getJSONObject("data")
                    when (data.getString("network")) {
                        "connection" -> {
                            // The handler's return value is ignored on success.
                            if (handler != null) handler(true)

                            // The timeout is removed before step changes to STEP_SUCCESS, so
                            // timeoutAction cannot overwrite the success.
                            getInstance().mHandler.removeCallbacks(configTimeout)
                            step = STEP_SUCCESS
                            // 配网成功, 断开后不再重连
                            reconnectBle = false
                            val log = configLogInfo.toString()
                            val logFile = getInstance().writeLogInfo(address, log)
                            getInstance().callback?.actionLog(logFile, deviceId)
                            getInstance().callbackConfigWifiStatus(address, step)
                            // Cleared after writing, so a later attempt on this address starts a
                            // fresh trace instead of repeating this one.
                            configLogInfo = null

                            // 连接下一个设备
                            getInstance().configNextDevice()

                            val info = JsonObject()
                            info.addProperty("mac", address)
                            info.addProperty("did", deviceId)
                            info.addProperty("startTime", startTime)
                            info.addProperty("time", System.currentTimeMillis())
                            info.addProperty("ffData", ffData)
                            getInstance().record(
                                LogUtil.Action.WIFI_CONFIG,
                                LogUtil.Result.SUCCESS,
                                info.toString()
                            )
                        }
                        else -> {
                            // 发送命令
                            val success = handler?.invoke(false) ?: false
                            if (!success) {
                                delaySend()
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A malformed response is treated the same as "not connected yet".
                    val success = handler?.invoke(false) ?: false
                    if (!success) {
                        delaySend()
                    }
                }
            }, { _, _ ->
                val success = handler?.invoke(false) ?: false
                if (!success) {
                    delaySend()
                }
            })
        }

        /**
         * Schedules the next finalConfirmation in 1500 ms without a handler, then writes
         * openid:<uid> at 100 ms and req:1 at 600 ms. The loop ends only when step leaves
         * STEP_REVICED_STATUS, through success, timeout or close.
         */
        private fun delaySend() {

            getInstance().mHandler.postDelayed({ finalConfirmation() }, 1500)

            getInstance().sendCommand(this, CMD_OPENID + (UserModel.getUserInfo()?.uid ?: ""), 100)
            getInstance().sendCommand(this, CMD_REQ_STATE, 600)
            appendConfigWifiLog("重复发送uid,以及通知设备上报服务器----")
        }

        /**
         * Only logs when the garbage collector reclaims the entry.
         */
        protected fun finalize() {
            LogUtil.d("-------释放 address: $address")
        }
    }


    /**
     * 添加配网设备, 根据 type 使用不同的通讯服务
     */
    fun addConfigDevice(
        address: String,
        type: Type,
        pid: String,
        ffData: String,
        devType: String,
        device: BluetoothDevice?
    ) {
        // The log line shows both maps before any change.
        LogUtil.d("开始配置设备, pending: ${pendingDeviceMap.keys}, connect: ${connectMap.keys}，address: $address, devType: $devType")

        // An empty address is ignored before any map is touched.
        if (address.isEmpty()) {
            return
        }

        // 根据 devType 区分配网方式
        val configMode = if (devType.startsWith("mesh_")) ConfigMode.PRIDATO else ConfigMode.BLUFI
        // Written before the pending check, so adding an address that is already pending updates
        // its mode while keeping its first PendingInfo.
        configTypeMap[address] = configMode
        if (pendingDeviceMap.containsKey(address)) {
            return
        }

        if (blufiManager == null) {
            blufiManager = BlufiManager(MainApplication.getContext(), mBlufiCallback)
            blufiManager?.userId = UserModel.getUserInfo()?.uid
        }

        if (configMode == ConfigMode.BLUFI) {
            // A BluFi device starts only when no other BluFi device is active and fewer than four
            // command-path links are open; otherwise it waits with its BluetoothDevice.
            if (connectBlufiAddress == null && connectMap.size < 4) {
                connectBlufiAddress = address
                callbackConfigWifiStatus(address, STEP_START_CONNECT)
                blufiManager?.connect(device)
                // Cancelled by the BluFi STEP_CONNECTED status or by any final status. If it fires
                // first, blufiConnectTimeout reports failure and moves on.
                mHandler.postDelayed(blufiConnectTimeout, 20_000)
            } else {
                pendingDeviceMap[address] = PendingInfo(address, type, pid, ffData).apply {
                    this.device = device
                }
            }
            return
        }

        // An existing entry for this address means an earlier attempt was not closed, either still
        // running or kept after a Wi-Fi failure.
        val info = connectMap[address]
        if (info != null) {
            if (type != info.type) {
                // 通讯切换了
                info.type = type

                // 使用同一个蓝牙通讯
                BleManager.getInstance()
                    .allConnectedDevice
                    .firstOrNull { it.mac == info.connectDevice?.mac }
                    ?.let {
                        // The library's open link is reused: only the notify subscription moves to
                        // the new type's characteristic, and onNotifySuccess then skips the did
                        // loop because deviceId is already set.
                        val text = "查找到连接的设备: ${info.connectDevice}， type: $type"
                        LogUtil.d(text)
                        info.appendConfigWifiLog(text)

                        // 替换Notify
                        BleManager.getInstance().notify(
                            info.connectDevice!!,
                            info.serviceId(),
                            info.characteristicId(),
                            info.bleNotifyCallback
                        )

                        // 重新倒计时
                        mHandler.postDelayed(info.bleConfigTimeout, 10_000)
                        return
                    }

                // 蓝牙已经断开了, 需要重新连
                connect(address, type, pid, ffData)
                // No open link was found, so a new connection is made with the updated type while
                // keeping the entry's did and startTime.
                return
            } else {
                // 切换了不同设备配网, 重连
                closeConfigWifi(address)
            }
        }

        // Same-type entries were closed just above. When the entry is in Wi-Fi failure with BLE
        // support, closeConfigWifi keeps it, and connect reuses it.
        if (connectMap.size < 4) {
            connect(address, type, pid, ffData)
        } else {
            pendingDeviceMap[address] = PendingInfo(address, type, pid, ffData)
        }
    }

    /**
     * 开始输入设备的 ssid,password
     */
    fun startConfigWifi(
        address: String,
        ssid: String = this.ssid,
        password: String = this.password
    ) {

        // The BluFi device takes the credentials directly after 200 ms; ssid and password are not
        // stored in that case.
        if (address == connectBlufiAddress) {
            mHandler.postDelayed({ blufiManager?.configWifi(ssid, password) }, 200)
            return
        }

        // Unknown addresses are ignored, including pending devices that have not been connected
        // yet.
        val info = connectMap[address] ?: return

        // The password is written to the log only as asterisks, or as nothing when it is empty.
        info.appendConfigWifiLog("开始设置账号密码\n" + "ssid: $ssid, password: ${if (password.isEmpty()) "" else "******"}")
        if (info.isStartConfig) {
            val msg = if (info.isStartConfig) "已经" else "未在"
            LogUtil.d("${msg}在配置网络")
            info.appendConfigWifiLog("${msg}在配置网络")
            return
        }

        // Requires a did first. Before that, for example in STEP_CONNECTED, the credentials would
        // go to a device that has not identified itself.
        if (info.step != STEP_GET_DID && info.step != STEP_GET_WIFI_LIST) {
            LogUtil.d("当前步骤不是 STEP_GET_DID 或 STEP_GET_WIFI_LIST")
            info.appendConfigWifiLog("当前步骤不是 STEP_GET_DID 或 STEP_GET_WIFI_LIST")
            return
        }

        info.let {
            it.isStartConfig = true

            // Stored in the shared fields, because the notify callback sends password only after
            // the device acknowledges the ssid.
            this.ssid = ssid
            this.password = password

            // 发送ssid
            val ssidCommand = CMD_SSID + ssid
            // Only the ssid is written now; the "ssid:" reply triggers the password write, and the
            // "pwd:" reply starts the wifi_state polling.
            sendCommand(info, ssidCommand)
        }
    }

    /**
     * 关闭配置设备
     */
    fun closeConfigWifi(address: String) {
        LogUtil.d("-------keys-----2222")

        // For the BluFi device only the slot is cleared and the link is closed; pendingDeviceMap
        // is not touched.
        if (address == connectBlufiAddress) {
            connectBlufiAddress = null
            blufiManager?.close()
            return
        }

        val info = connectMap[address]
        if (info != null) {

            // A Wi-Fi failure that can still fall back to Bluetooth is kept open, so a single
            // close does not break the switch. closeAllConfigWifi resets step first to get past
            // this check.
            if (info.step == STEP_FAILURE && info.isSupportBle()) {
                // 处理 wifi 配网失败 切换蓝牙配网
                return
            }

            // 不需要自动重连
            info.reconnectBle = false
            // 不需要自动发送wifi命令
            info.isRequestWifiState = false
            // 不在配网中
            info.isStartConfig = false

            // 置空
            info.gatt = null
            // 置空
            info.configLogInfo = null

            // Setting STEP_INIT together with the cleared flags stops getDid, bindUserId,
            // requestBleWifiState and finalConfirmation at their next pass.
            info.step = STEP_INIT

            // 置空
            info.bleNotifyCallback = null
            info.writeCallback = null

            // 断开连接
            val device = info.connectDevice
            if (device != null) {
                LogUtil.d("-------keys-----33333")

                val characteristicId = info.characteristicId()
                val bleManager = BleManager.getInstance()
                // reconnectBle is already false, so the disconnect callback that follows cannot
                // start a reconnect.
                bleManager.disconnect(device)
                bleManager.removeMtuChangedCallback(device)
                bleManager.stopNotify(device, info.serviceId(), characteristicId)
                bleManager.removeNotifyCallback(device, characteristicId)
                bleManager.removeWriteCallback(device, characteristicId)
            }
            info.connectDevice = null

            // Removed from the map, so later gatt callbacks for this address find no entry, and
            // onConnectSuccess drops such a link.
            connectMap.remove(address)

            info.startTime = 0

            // 清理超时定时器
            mHandler.removeCallbacks(info.configTimeout)
            mHandler.removeCallbacks(info.bleConfigTimeout)

            LogUtil.d("-------keys-----444444, connect: ${connectMap.keys}")
        }
    }

    /**
     * Closes every command-path entry, the BluFi device and every pending device, without
     * reporting any step for them.
     */
    fun closeAllConfigWifi() {
        LogUtil.d("0-------关闭--- ${pendingDeviceMap.keys}")
        // closeConfigWifi 会从 connectMap 中移除, 先复制一份
        connectMap.keys.toList().forEach {
            LogUtil.d("-------keys-----11")
            // 全部关闭时, wifi 配网失败、等待切换蓝牙配网的设备也断开
            connectMap[it]?.step = STEP_INIT
            closeConfigWifi(it)
        }
        // BluFi 设备不在 connectMap 中, 单独关闭并取消它的连接超时
        connectBlufiAddress?.let { closeConfigWifi(it) }
        // closeConfigWifi does not remove this timer for the BluFi device, so it is removed here.
        mHandler.removeCallbacks(blufiConnectTimeout)
        // configTypeMap is not cleared, so a mode recorded earlier stays until the address is
        // added again.
        connectMap.clear()
        pendingDeviceMap.clear()
        LogUtil.d("关闭设备, pending: ${pendingDeviceMap.keys}")
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun hasSSID(): Boolean {
        return ssid.isNotEmpty()
    }

    /**
     * 继续配置网络
     */
    fun continueConfigureNetwork(ssid: String, password: String) {
        // The active BluFi device gets the new credentials at once, without any step check.
        if (connectBlufiAddress != null) {
            blufiManager?.configWifi(ssid, password)
        }

        connectMap.values.forEach {
            // Each resume posts another 30 s timeout for a device still configuring (reconnectBle
            // is cleared once it has succeeded or failed). pauseConfigureNetwork removes it again,
            // so pause and resume must be called in pairs.
            if (!it.reconnectBle) return@forEach
            mHandler.postDelayed(it.configTimeout, 30_000)
            // This proceeds only for entries whose isStartConfig was cleared by
            // pauseConfigureNetwork and whose step is STEP_GET_DID or STEP_GET_WIFI_LIST.
            startConfigWifi(it.address, ssid, password)
        }
    }

    /**
     * 暂停配置网络
     */
    fun pauseConfigureNetwork() {
        // Only the attempt timers and the started flag are cleared. A wifi_state poll already
        // running keeps going, and BluFi devices are not paused.
        connectMap.values.forEach {
            mHandler.removeCallbacks(it.configTimeout)
            it.isStartConfig = false
        }
    }

    // ============= 具体实现部分

    private val pendingDeviceMap = HashMap<String, PendingInfo>()
    /**
     * Address to mode, filled by addConfigDevice and read by configNextDevice. Entries are never
     * removed in this class.
     */
    private val configTypeMap = HashMap<String, ConfigMode>()

    /**
     * 连接设备
     */
    @SuppressLint("MissingPermission")
    private fun connect(address: String, type: Type, pid: String, ffData: String) {

        // The entry is created with reconnectBle = true, so an unexpected disconnect reconnects
        // automatically until the attempt is closed, fails or succeeds.
        val info = connectMap[address] ?: run {
            // On first use the entry is stored before anything else, so gatt callbacks for this
            // address can find it.
            val info = ConfigInfo(address, true, type, pid)
            connectMap[address] = info
            info
        }
        // ffData is refreshed on every connect, so a reconnect keeps the value given with the last
        // request.
        info.ffData = ffData
        // A reconnect inside a running attempt skips this block, so STEP_START_CONNECT is reported
        // once per attempt and only one configTimeout is posted.
        if (info.startTime == 0L) {
            info.reconnectBle = true
            info.step = STEP_START_CONNECT
            callbackConfigWifiStatus(address, info.step)

            mHandler.postDelayed(info.configTimeout, CONFIG_TIMEOUT)
            info.startTime = System.currentTimeMillis()
            LogUtil.d("-------info.startTime: ${info.startTime}")
        }

        val text = "开始连接设备: address = $address, 配网类型: $type, pid: $pid, ffData: $ffData"
        connectMap[address]?.appendConfigWifiLog(text)
        LogUtil.d(text)

        val bleManager = BleManager.getInstance()

        // Any link the library still holds for this address is dropped before the new connect.
        bleManager.allConnectedDevice.forEach { device ->
            if (address == device.mac) {
                BleManager.getInstance().disconnect(device)
            }
        }

        // One shared callback handles every command-path connection and finds the entry by mac.
        BleManager.getInstance().connect(address, bleGattCallback)
    }

    fun setWifiInfo(ssid: String, password: String) {
        this.ssid = ssid
        this.password = password
    }
    /**
     * 发送Wifi列表命令
     */
    fun sendGetWifiListCommand(address: String) {

        // For the BluFi device, the list is requested only when no ssid is known yet, and then
        // after a 1500 ms delay.
        if (address == connectBlufiAddress) {

            LogUtil.d("----判断一下是否有ssid -> ${hasSSID()}")
            if (hasSSID()) {
                return
            }
            mHandler.postDelayed({
                blufiManager?.requestWifiList()
            }, 1500)
            return
        }

        val info = connectMap[address]
        if (info != null) {
            // The wifi scan write goes out after 300 ms; the device's "w list:" replies then fill
            // scanWifiMap.
            sendCommand(info, CMD_WIFI_SCAN, 300)
            // After 5 s the list step is reported if the device is still in STEP_GET_DID, so the
            // step moves on even if no empty "w list:" reply arrived.
            mHandler.postDelayed({
                if (info.step == STEP_GET_DID) {
                    info.step = STEP_GET_WIFI_LIST
                    callbackConfigWifiStatus(address, info.step)
                }
            }, 5000)
        }
    }
    /**
     * 开始发送wifi列表
     */
    fun startSendWifi(address: String) {
        val info = connectMap[address]
        if (info != null){
            // 发送命令时修改配网状态
            fun sendWifiList() {
                wifiCmdStatus = CmdStatus.SENDING
                sendGetWifiListCommand(address)
            }
            when (wifiCmdStatus) {
                CmdStatus.NOT_SENT -> {
                    sendWifiList()
                }
                CmdStatus.SENDING -> {
                }
                // Within this file wifiCmdStatus is only set to SENDING; COMPLETED is reached only
                // through the public property.
                CmdStatus.COMPLETED -> {
                    if (isShowWifi && ssid.isNotEmpty()) {
                        startConfigWifi(address, ssid, password)
                    } else {
                        info.step = STEP_GET_WIFI_LIST
                        callbackConfigWifiStatus(address, info.step)
                    }
                }
            }
        }

    }

    enum class CmdStatus {
        NOT_SENT,
        SENDING,
        COMPLETED
    }

    var wifiCmdStatus = CmdStatus.NOT_SENT

    /**
     * 发送命令
     */
    private fun sendCommand(info: ConfigInfo, cmd: String, delay: Long = 0) {
        val connDevice = info.connectDevice
        val writeCallback = info.writeCallback

        if (writeCallback != null) {
            val serviceId = info.serviceId()
            val characteristicId = info.characteristicId()

            if (delay > 0) {
                val runnable = SendCommandRunnable(
                    connDevice,
                    serviceId,
                    characteristicId,
                    cmd,
                    writeCallback
                )
                // Queued on the main Handler and not tracked, so these writes are not removed by
                // removeCallbacks for the entry's timers.
                mHandler.postDelayed(runnable, delay)
            } else {
                BleManager.getInstance()
                    .write(
                        connDevice,
                        serviceId,
                        characteristicId,
                        cmd.toByteArray(Charsets.UTF_8),
                        false,
                        false,
                        0,
                        writeCallback
                    )
            }
        }
    }
    /**
     * Starts at most one waiting device per call; every path that ends an attempt calls this once.
     * Example: pending holds A (BluFi) and B (command) while BluFi is busy, so A is skipped and B
     * is connected.
     */
    private fun configNextDevice() {
        if (pendingDeviceMap.size > 0) {
            // Pending devices are started in HashMap key order, which is not the order in which
            // they were added. A BluFi device waits while another BluFi device is configuring.
            val address = pendingDeviceMap.keys.firstOrNull {
                connectBlufiAddress == null || configTypeMap[it] != ConfigMode.BLUFI
            } ?: return
            pendingDeviceMap[address]?.apply {
                // Same start as in addConfigDevice: take the BluFi slot, report
                // STEP_START_CONNECT, connect and arm the 20 s timeout.
                if (configTypeMap[address] == ConfigMode.BLUFI) {
                    connectBlufiAddress = address
                    callbackConfigWifiStatus(address, STEP_START_CONNECT)
                    blufiManager?.connect(this.device)
                    mHandler.postDelayed(blufiConnectTimeout, 20_000)
                } else {
                    connect(this.address, this.type, this.productId, this.ffData)
                }
            }
            // Removed after starting, whichever path was taken.
            pendingDeviceMap.remove(address)
        }
    }

    // 连接超时处理
    private val blufiConnectTimeout = Runnable {
        // Runs 20 s after a BluFi connect unless BluFi reported connected or finished first. It
        // reports failure for the address, closes the link, frees the slot and starts the next
        // waiting device.
        connectBlufiAddress?.let {
            callbackConfigWifiStatus(it, STEP_FAILURE)
        }
        blufiManager?.close()
        connectBlufiAddress = null
        configNextDevice()
    }

    /**
     * Turns BlufiManager status codes into this class's STEP_ values, always for
     * connectBlufiAddress. Statuses not listed here are ignored.
     */
    private val mBlufiCallback = object : BlufiManager.Callback {
        override fun configWifiStatus(manager: BlufiManager, status: Int) {

            when (status) {
                // 7 is treated as success and -1, -2 and -22 as failure. All four cancel the connect
                // timeout, close the BluFi link and start the next pending device.
                BlufiManager.STEP_SUCCESS, BlufiManager.STEP_FAILURE, BlufiManager.STEP_WIFI_CONN_TIME_OUT, BlufiManager.STEP_NOT_FOUND -> {
                    // Only STEP_SUCCESS counts as success; the three other final codes all report
                    // STEP_FAILURE.
                    val success = status == BlufiManager.STEP_SUCCESS
                    LogUtil.d("配网 ${if (success) "成功" else "失败"} ----------")
                    mHandler.removeCallbacks(blufiConnectTimeout)
                    blufiManager?.close()
                    connectBlufiAddress?.let {
                        callbackConfigWifiStatus(it, if (success) STEP_SUCCESS else STEP_FAILURE)
                    }
                    connectBlufiAddress = null
                    configNextDevice()
                }
                BlufiManager.STEP_ERR_CODE -> {
                    // A check error during configuration sends the shared ssid and password again;
                    // before configuration it is only logged.
                    if (manager.isStartConfig) {
                        LogUtil.d("blufi校验出错，开始重新配网")
                        manager.configWifi(ssid, password)
                    } else {
                        LogUtil.d("blufi校验出错，断开重新连接")
                    }
                }
                BlufiManager.STEP_REVICED_JSON_DID -> {
                    connectBlufiAddress?.let {
                        callbackConfigWifiStatus(it, STEP_GET_DID)
                    }
                }
                BlufiManager.STEP_CONNECTED -> {
                    // Once connected, no timer in this class guards the BluFi attempt; only a
                    // final status frees the slot.
                    mHandler.removeCallbacks(blufiConnectTimeout)
                    connectBlufiAddress?.let {
                        callbackConfigWifiStatus(it, STEP_CONNECTED)
                    }
                }
                BlufiManager.STEP_SEND_WIFI_INFO -> {
                    connectBlufiAddress?.let {
                        callbackConfigWifiStatus(it, STEP_SEND_WIFI_INFO)
                    }
                }
                BlufiManager.STEP_REVICED_STATUS -> {
                    connectBlufiAddress?.let {
                        callbackConfigWifiStatus(it, STEP_REVICED_STATUS)
                    }
                }
            }
        }

        override fun receiveWifiInfo(results: List<BlufiScanResult>) {
            // An empty result keeps the old map and reports nothing.
            if (!results.isNullOrEmpty()) {
                for (result in results) {
                    scanWifiMap[result.ssid] = WifiInfo(result.ssid, result.rssi)
                }

                // 更新列表
                connectBlufiAddress?.let {
                    callbackConfigWifiStatus(it, STEP_GET_WIFI_LIST)
                }
            }
        }

        // Logs from BlufiManager go straight to the Callback with that manager's deviceId.
        override fun failureLog(file: File) {
            callback?.actionLog(
                file,
                blufiManager?.deviceId
            )
        }
    }

    /**
     * A new State is built for each report, so a receiver may keep the object.
     */
    private fun callbackConfigWifiStatus(address: String, step: Int) {
        callback?.configWifiStatus(this, State(address, step))
    }

    /**
     * BleGattCallback
     */
    private val bleGattCallback = object : BleGattCallback() {
        // Connection start needs no action; progress is reported once the link is up.
        override fun onStartConnect() {
        }

        @SuppressLint("MissingPermission")
        override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
            bleDevice?.let { connectMap[bleDevice.mac] }?.appendConfigWifiLog("onConnectFail address: ${bleDevice?.mac}, rssi: ${bleDevice?.rssi}, exception: $exception")

            // A failed connect is handled the same as a drop, so with reconnectBle still set it
            // retries at once.
            onDeviceLost(1, bleDevice)
        }

        override fun onConnectSuccess(
            bleDevice: BleDevice?,
            gatt: BluetoothGatt?,
            status: Int
        ) {
            // With no device the lookup uses an empty key and finds nothing.
            connectMap[bleDevice?.mac ?: ""]?.appendConfigWifiLog("连接成功 address: ${bleDevice?.mac}, rssi: ${bleDevice?.rssi}")

            bleDevice?.let {
                val info = connectMap[it.mac]
                // No entry means the attempt was closed while connecting, so the new link is
                // dropped.
                if (info == null) {
                    BleManager.getInstance().disconnect(it)
                    return
                }
                info.connectDevice = it
                info.gatt = gatt
                // STEP_CONNECTED is reported before the subscription.
                // ConfigInfoBleNotifyCallback.onNotifySuccess then starts the did loop.
                info.step = STEP_CONNECTED
                callbackConfigWifiStatus(it.mac, info.step)
                // 订阅
                BleManager.getInstance().notify(
                    it,
                    info.serviceId(),
                    info.characteristicId(),
                    info.bleNotifyCallback
                )
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDisConnected(
            isActiveDisConnected: Boolean,
            device: BleDevice?,
            gatt: BluetoothGatt?,
            status: Int
        ) {
            connectMap[device?.mac ?: ""]?.appendConfigWifiLog("onDisConnected address: ${device?.mac}, rssi: ${device?.rssi}, isActiveDisConnected: $isActiveDisConnected, status: $status")

            onDeviceLost(2, device)
        }

        // An entry still configuring reconnects right away. Otherwise step becomes
        // STEP_DISCONNECT, and the drop is reported only when the attempt had not already ended in
        // success or failure.
        private fun onDeviceLost(status: Int, bleDevice: BleDevice?) {

            bleDevice?.mac?.let { connectMap[it] }?.let {
                it.isRequestWifiState = false
                // After timeoutAction with a six-character ffData, reconnectBle is still true, so
                // a drop reconnects and, because startTime is 0, starts a new 50 s attempt.
                if (it.reconnectBle) {
                    // 断开了自动重连
                    it.isStartConfig = false
                    it.isRequestWifiState = false
                    connect(it.address, it.type, it.productId, it.ffData)
                } else {
                    // 成功和失败,暂停重连
                    if (it.step == STEP_SUCCESS || it.step == STEP_FAILURE || it.step == STEP_BLE_FAIL || it.step == STEP_BLE_SUCCESS) {
                        it.step = STEP_DISCONNECT
                        return
                    }

                    it.step = STEP_DISCONNECT
                    callbackConfigWifiStatus(it.address, it.step)
                }
            }
        }
    }

    /**
     * One file per address in the external cache directory. Every write appends to it, so repeated
     * attempts build up in the same file, and the File is returned even when the write failed.
     */
    private fun writeLogInfo(address: String, content: String): File {
        val context = MainApplication.getContext()
        val externalFilesDir = context.externalCacheDir

        val file = File(externalFilesDir, "$address.txt")
        LogUtil.d("file path ${file.absolutePath}")

        addContentToFileBuffered(file, content)

        return file
    }

    private fun uploadLog(address: String, info: String) {
        var format = generateDefaultLog(address)
        format += info
        LogUtil.upload("BLE", "Configure Network", format)
    }

    /**
     * Returns "-" when the address has no entry.
     */
    private fun generateDefaultLog(address: String): String {
        connectMap[address]?.let {
            return "mac: ${it.address}, device: ${it.connectDevice}, step = ${it.step} | "
        }
        return "-"
    }

    /**
     * Opens the file in append mode and writes a line break before the content. Failures are
     * printed and swallowed, and the writer uses the platform default charset.
     */
    private fun addContentToFileBuffered(file: File, content: String) {
        var bw: BufferedWriter? = null
        try {
            // 创建或获取 FileWriter 实例
            // 通过设置为 true,避免覆盖已有内容
            bw = BufferedWriter(OutputStreamWriter(FileOutputStream(file, true)))
            bw.newLine()
            // 写入内容
            bw.write(content)
        } catch (e: Exception) {
            // 添加异常 e 打印信息
            e.printStackTrace()
        } finally {
            try {
                bw?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every record here is tagged with the BLE module.
     */
    private fun record(
        action: LogUtil.Action,
        result: LogUtil.Result,
        msg: String
    ) {
        val info = LogUtil.Info(LogUtil.Module.BLE, action, result, msg)
        LogUtil.record(info)
    }

    /**
     * 配网超时
     */
    internal class ConfigInfoConfigTimeout(private val info: ConfigInfo) : Runnable {
        /**
         * Kept as a named class so each ConfigInfo holds one fixed instance that the Handler can
         * remove.
         */
        override fun run() {
            info.timeoutAction()
        }
    }

    /**
     * "mesh_" 设备的通知回调，处理设备的每条回复:
     * - "did:<did>"                回复 did:，记下设备 id
     * - "w list:<ssid>,<rssi>;..." Wi-Fi 列表的一段，收到后用 get wifilist 要下一段；空的 "w list:" 表示列表结束
     * - "ssid:..."                 ssid 已收到，接着发送密码
     * - "pwd:..."                  密码已收到，开始轮询 wifi_state:
     * - "wifi_state:<n>"           1 表示设备已连上 Wi-Fi，之后向服务器确认
     * - "bond..."                  回复 bond,<uid>，蓝牙绑定已收到，添加设备到服务器
     */
    internal class ConfigInfoBleNotifyCallback(private val info: ConfigInfo) : BleNotifyCallback() {

        /**
         * On the first subscription the did loop starts. After a type switch the did is already
         * known, so the flow goes straight on to the next stage.
         */
        override fun onNotifySuccess() {
            val text = "订阅成功 address: ${info.address}, type: ${info.type}, did: ${info.deviceId}"
            info.appendConfigWifiLog(text)
            LogUtil.d(text)
            if (info.deviceId == null) {
                info.step = STEP_CONNECTED
                info.getDid()
            } else {
                receivedDid()
            }
        }

        override fun onNotifyFailure(exception: BleException?) {
            val text = "订阅失败 address: ${info.address}, exception: $exception"
            info.appendConfigWifiLog(text)
            LogUtil.d(text)
        }

        override fun onCharacteristicChanged(data: ByteArray?) {
            // Null data is ignored. Surrounding whitespace is trimmed before any prefix is
            // matched.
            val reply = data?.let { String(it, Charsets.UTF_8).trim() } ?: return
            // 与写入日志一样，不记录密码
            val text = "设备回复 address: ${info.address}, step: ${info.step}, data: ${if (reply.startsWith(CMD_PWD)) "$CMD_PWD ******" else reply}"
            info.appendConfigWifiLog(text)
            LogUtil.d(text)

            val manager = getInstance()
            when {
                reply.startsWith(CMD_DID) -> {
                    val did = reply.substring(CMD_DID.length).trim()
                    // did: 每 600ms 重发一次，只处理第一条回复
                    if (did.isEmpty() || info.step != STEP_CONNECTED) return
                    info.deviceId = did
                    receivedDid()
                }
                reply.startsWith(WIFI_LIST_PREFIX) -> {
                    // Example: "w list:Home,-40;Lab,-62" stores Home with -40 and Lab with -62. A
                    // part without a comma, such as "Guest", keeps the whole text as ssid and gets
                    // rssi 0, because the number cannot be parsed.
                    val list = reply.substring(WIFI_LIST_PREFIX.length).trim()
                    if (list.isNotEmpty()) {
                        list.split(";").forEach {
                            val ssid = it.substringBeforeLast(",").trim()
                            if (ssid.isNotEmpty()) {
                                manager.scanWifiMap[ssid] = WifiInfo(ssid, it.substringAfterLast(",").trim().toIntOrNull() ?: 0)
                            }
                        }
                        // Each non-empty chunk asks for the next one, so the exchange ends only
                        // when the device sends an empty "w list:".
                        manager.sendCommand(info, CMD_WIFI_LIST)
                    } else if (info.step == STEP_GET_DID || info.step == STEP_GET_WIFI_LIST) {
                        info.step = STEP_GET_WIFI_LIST
                        manager.callbackConfigWifiStatus(info.address, info.step)
                    }
                }
                reply.startsWith(CMD_SSID) -> {
                    // Only a started configuration answers with the password; a stray "ssid:"
                    // reply sends nothing.
                    if (info.isStartConfig) {
                        manager.sendCommand(info, CMD_PWD + manager.password)
                    }
                }
                reply.startsWith(CMD_PWD) -> {
                    // Handled once per configuration: after the first "pwd:" reply
                    // isRequestWifiState is true, so repeats neither restart polling nor report
                    // again.
                    if (info.isStartConfig && !info.isRequestWifiState) {
                        info.step = STEP_SEND_WIFI_INFO
                        manager.callbackConfigWifiStatus(info.address, info.step)
                        info.isRequestWifiState = true
                        info.requestBleWifiState()
                    }
                }
                reply.startsWith(CMD_WIFI_STATE) -> {
                    // Any value other than "1" leaves polling running until the device connects or
                    // configTimeout fires.
                    if (info.isRequestWifiState && reply.substring(CMD_WIFI_STATE.length).trim() == "1") {
                        info.isRequestWifiState = false
                        info.wifiConnected = true
                        info.step = STEP_REVICED_STATUS
                        manager.callbackConfigWifiStatus(info.address, info.step)
                        info.finalConfirmation()
                    }
                }
                reply.startsWith("bond") -> {
                    // Repeated "bond" replies during the 600 ms resend loop are ignored once step
                    // has moved on.
                    if (info.step == STEP_BLE_BIND) {
                        info.step = STEP_BLE_RECEIVE_BIND
                        info.addDevice()
                    }
                }
            }
        }

        /**
         * 有了 did: Wi-Fi 通道等待发送 Wi-Fi 信息，蓝牙通道开始绑定用户
         */
        private fun receivedDid() {
            // A Wi-Fi entry now waits for startConfigWifi, while a Bluetooth entry starts its bond
            // loop at once.
            if (info.type == Type.WIFI) {
                info.step = STEP_GET_DID
                getInstance().callbackConfigWifiStatus(info.address, info.step)
            } else {
                info.step = STEP_BLE_BIND
                info.bindUserId()
            }
        }
    }

    /**
     * 添加设备的返回: errno/code 为 "0" 时蓝牙配网成功 (-14)，否则按失败处理 (-13)
     */
    internal class AddDeviceSuccessCallBack(private val info: ConfigInfo) : HttpUtil.SuccessCallBack {
        /**
         * Reads the errno key first and falls back to "code". Example: {"code":"0"} passes when
         * HttpUtil.SUCCESS_NO is "0", while a missing code gives an empty string and is treated as
         * failure.
         */
        override fun success(call: Call?, json: JSONObject?) {
            val code = json?.optString(HttpUtil.ERR_NO_KEY, null) ?: json?.optString("code")
            if (code != HttpUtil.SUCCESS_NO) {
                AddDeviceFailureCallBack(info).failure(call, Exception("$json"))
                return
            }
            // A reply that arrives after the entry left STEP_BLE_RECEIVE_BIND, for example after a
            // close or a timeout, changes nothing.
            if (info.step != STEP_BLE_RECEIVE_BIND) {
                return
            }
            val manager = getInstance()
            manager.mHandler.removeCallbacks(info.configTimeout)
            manager.mHandler.removeCallbacks(info.bleConfigTimeout)
            info.step = STEP_BLE_SUCCESS
            info.reconnectBle = false
            info.appendConfigWifiLog("添加设备成功: $json")
            val logFile = manager.writeLogInfo(info.address, info.configLogInfo.toString())
            manager.callback?.actionLog(logFile, info.deviceId)
            info.configLogInfo = null

            val record = JsonObject()
            record.addProperty("mac", info.address)
            record.addProperty("did", info.deviceId)
            record.addProperty("startTime", info.startTime)
            record.addProperty("time", System.currentTimeMillis())
            record.addProperty("ffData", info.ffData)
            manager.record(LogUtil.Action.BLE_CONFIG, LogUtil.Result.SUCCESS, record.toString())

            manager.callbackConfigWifiStatus(info.address, info.step)
            // 连接下一个设备
            manager.configNextDevice()
        }
    }

    /**
     * 添加设备失败，蓝牙配网失败 (-13)。bleDeviceAdd 可能在网络线程回调失败（返回内容无法解析时），这里回到主线程。
     */
    internal class AddDeviceFailureCallBack(private val info: ConfigInfo) : HttpUtil.FailureCallBack {
        override fun failure(call: Call?, e: Exception?) {
            // Posted to the main Handler so step checks and timers run on the main looper, as all
            // the other changes do.
            getInstance().mHandler.post {
                if (info.step != STEP_BLE_RECEIVE_BIND) {
                    return@post
                }
                info.appendConfigWifiLog("添加设备失败: $e")
                getInstance().mHandler.removeCallbacks(info.configTimeout)
                getInstance().mHandler.removeCallbacks(info.bleConfigTimeout)
                // The posted copy is removed first, so the failure path runs exactly once, right
                // now.
                info.bleConfigTimeout.run()
            }
        }
    }

    /**
     * 延时发送的命令，设备和回调在 post 时已确定
     */
    private class SendCommandRunnable(
        private val device: BleDevice?,
        private val serviceId: String,
        private val characteristicId: String,
        private val cmd: String,
        private val writeCallback: BleWriteCallback
    ) : Runnable {
        /**
         * Writes the command captured at post time, even if the entry was closed in the meantime.
         */
        override fun run() {
            BleManager.getInstance().write(
                device,
                serviceId,
                characteristicId,
                cmd.toByteArray(Charsets.UTF_8),
                false,
                false,
                0,
                writeCallback
            )
        }
    }

    /**
     * Value stored in scanWifiMap for each network; rssi is 0 when a command-path reply had no
     * readable number.
     */
    data class WifiInfo(var ssid: String, var rssi: Int)
}

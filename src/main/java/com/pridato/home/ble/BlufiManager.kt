/*
 * Runs one BluFi Wi-Fi provisioning session over Bluetooth LE through a BlufiClient, with its two
 * inner callback classes moving the session forward. After connect(), GATT setup asks for a larger
 * MTU, then for the device status. That status response starts a Wi-Fi scan request that repeats
 * every 3 s until a list arrives. When the device sends JSON with "did", the manager replies with
 * the user id. configWifi() then sends station parameters and arms a 35 s and a 50 s timeout.
 * Success needs a Wi-Fi-connected status, then a non-JSON reply from the device, then a server
 * poll that reports "connection".
 */
package com.pridato.home.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper

import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import blufi.espressif.params.BlufiConfigureParams
import blufi.espressif.response.BlufiScanResult
import blufi.espressif.response.BlufiStatusResponse

import com.pridato.home.datacls.ConfigFlag
import com.pridato.home.datacls.ConfigNetFail
import com.pridato.home.datacls.ConfigNetStatus
import com.pridato.home.main.UserModel
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.LogUtil

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Bluetooth distribution network process management tool class
 */
class BlufiManager(private val context: Context, private val callback: Callback) {

    /**
     * Replaced on every connect() and set to null by close(); requestWifiList,
     * requestBleDeviceStatus and the RSSI loop all stop acting once it is null.
     */
    private var mBlufiClient: BlufiClient? = null

    /**
     * Runs every delayed retry and both timeouts on the main thread; close() can only cancel the
     * two timeout Runnables, because those are the only ones kept by reference.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Kept so that automatic reconnects call connect(mDevice) on the same device; its address also
     * goes into the server check and every log line.
     */
    private var mDevice:BluetoothDevice ?= null
    // <editor-fold desc="一些状态标志位">
    //当前配置设备的id
    var deviceId:String ?= null
    /**
     * Set only when the device sends custom JSON containing "did"; failure reports are sent only
     * if it is non-null, and finalConfirmation sends an empty string in its place.
     */
    private set
    //断开后是否自动重连；connect时置为true，未找到服务、特征时置为false
    private var reconnectBle = true
    //判断手机是否与蓝牙设备连接的标志位
    @Volatile
    var connected = false
    /**
     * The RSSI polling thread started by readRSSI; interrupting it ends its loop.
     */
    private var readThread: Thread? = null
    /**
     * -1 means no reading; reset to -1 on every disconnect and overwritten by each
     * onReadRemoteRssi, then reported in generateDefaultLog.
     */
    private var bleRssi = -1


    //isSendDeviceStatus：请求设备状态后是否需要请求Wi-Fi列表
    //isStartConfig：是否正在配网；isRequestStatus：是否向服务器查询设备联网状态
    private var isSendDeviceStatus = false
    /**
     * True only between a successful configWifi() call and the end of that run (timeout, success,
     * failed custom post or close()); it blocks a second configWifi() while set.
     */
    var isStartConfig = false
    private var isRequestStatus = false
    // 判断是否需要重新请求Wi-Fi列表的标志，每3s重复请求，直到收到列表
    @Volatile
    var isRepeatRequestWifi = false
    // 配网过程，是否设备已经连接上Wi-Fi， true已经连接上
    var wifiConnected = false
    /**
     * Only ever assigned true, from a status response that reports the station connected, and
     * reset to false at the start of each configWifi(); connectWifiTimeout does nothing when it is
     * true.
     */
    private set

    // 设备上报的Wi-Fi连接失败原因
    var wifiReason = -1
        /**
         * -1 means the device reported no reason; reset by each configWifi() and replaced whenever
         * custom JSON carries "reason".
         */
        private set
    // 当前配网步骤
    @Volatile
    var step = 0
    // 用户id，配网时发送给设备
    var userId: String ?= null
    // 配网过程日志
    private var configLogInfo:StringBuilder ?= null
    // 记录Wi-Fi名称和密码，用于重新发送配网参数
    private var ssid: String = ""
    /**
     * Stored so onPostCustomDataResult can send the same configure parameters again during a run
     * without the caller passing them.
     */
    private var password: String = ""
    // 配网开始时间（秒）
    private var currentConfigTime: Long = 0
    // </editor-fold>

    // <editor-fold desc="运行过程中产生的判断状态">
    private var netStatus: Int = 0
    // </editor-fold>

    private fun sendConfigFlag(configFlag: ConfigFlag) {
    }

    private fun requestDeviceNetStatus() {
    }

    private fun requestDeviceNetStatusImpl() {
        val device = mDevice ?: return
        val id = deviceId
        if (id != null && isRequestStatus) {
            HttpUtil.confirmDeviceNetwork(id, device.address, { _, jsonObject ->
                appendConfigWifiLog("请求服务器获取设备状态: $jsonObject")
                postDelayed({ requestDeviceNetStatusImpl() }, 5000)
            }, { _, _ ->
                postDelayed({ requestDeviceNetStatusImpl() }, 5000)
            })
        }
    }

    /**
     * 释放蓝牙连接
     */
    fun close() {
        // STEP_INIT matches no step the code checks for, so a pending finalConfirmation poll
        // returns at its STEP_SUCCESS check instead of polling the server again.
        step = STEP_INIT
        // The connection is released before the timeouts are cleared. Pending postDelayed lambdas,
        // such as the Wi-Fi list retry or finalConfirmation, are not removed here; they check
        // their own flags or a null client instead. A closed client reports no disconnect, so the
        // run, the connection flag and the RSSI reads end here.
        mBlufiClient?.requestCloseConnection()
        mBlufiClient?.close()
        mBlufiClient = null
        mHandler.removeCallbacks(configTimeout)
        mHandler.removeCallbacks(connectWifiTimeout)
        isStartConfig = false
        connected = false
        isReadRssi = false
        // Interrupting wakes the RSSI thread from its sleep so it exits now rather than after up
        // to one more second; readRSSI clears the reference when it starts a new thread.
        readThread?.interrupt()
    }

    /**
     * 与设备连接
     */
    fun connect(device: BluetoothDevice?) {
        // The previous client is closed first so callbacks from an old connection cannot drive the
        // new session.
        mBlufiClient?.let {
            it.requestCloseConnection()
            it.close()
            mBlufiClient = null
        }
        // Turns auto-reconnect back on, which onGattPrepared turned off when the service or
        // characteristics were missing.
        reconnectBle = true
        mDevice = device
        appendConfigWifiLog("开始连接设备: name = ${device?.name}, address = ${device?.address}")
        step = STEP_START_CONNECT
        callback.configWifiStatus(this, step)
        // A new client is built for each connection; both callbacks are attached before connect()
        // so the first connection events reach this manager.
        mBlufiClient = BlufiClient(context, device)
        mBlufiClient?.setGattCallback(GattCallback())
        mBlufiClient?.setBlufiCallback(BlufiCallbackMain())
        mBlufiClient?.connect()
    }


    /**
     * Reports a status without changing step. After onGattPrepared, for example, STEP_CONNECTED is
     * reported while step stays STEP_START_CONNECT.
     */
    private fun callbackConfigWifiStatus(status: Int) {
        callback.configWifiStatus(this, status)
    }

    /**
     * Reschedules itself every 3000 ms while isRepeatRequestWifi is true and a client exists. If
     * no list has come back, a second scan goes out at 3 s and a third at 6 s. The loop stops at
     * the first tick after onDeviceScanResult, configWifi or configTimeout clears the flag.
     */
    fun requestWifiList() {
        if (isRepeatRequestWifi && mBlufiClient != null) {
            mBlufiClient?.requestDeviceWifiScan()
            postDelayed({
                LogUtil.d("重新请求Wi-Fi列表")
                requestWifiList()
            }, 3000)
        }
    }

    /**
     * 向蓝牙硬件发送 openId 数据
     */
    private fun sendJsonOpenId(client: BlufiClient) {
        // The post runs 500 ms after the "did" message, on the main handler; if building or
        // posting throws, the error is only printed and step is not moved to STEP_SEND_UID.
        postDelayed({
            try {
                val jsonObject = JSONObject()
                // When userId is null, a fixed literal is sent; setConfigSuccess uses the same
                // fallback.
                jsonObject.put("openid", userId ?: "sQCVyYfC")
                val openIdJson = jsonObject.toString()
                LogUtil.d("--------即将发送用户id \t$openIdJson")
                client.postCustomData(openIdJson.toByteArray())
                step = STEP_SEND_UID
                callback.configWifiStatus(this, step)
                appendConfigWifiLog("${getDeviceInfo(client.bluetoothGatt)}, send id data -> $openIdJson")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, 500)
    }

    /**
     * 发送 ssid 和 password
     * 开始进入配网状态，在35s后检查是否连接上Wi-Fi
     */
    fun configWifi(ssid: String, pswd: String) {
        // Precondition: connected is set only after onGattPrepared found the service and both
        // characteristics. Otherwise, or while a run is active, the call logs and returns with no
        // status callback.
        if (isStartConfig
            || !connected) {
            LogUtil.d("${if (isStartConfig) "已经" else "未在"}在配置网络，设备${if (connected) "已连接" else "未连接"}")
            return
        }
        this.ssid = ssid
        this.password = pswd
        // Seconds since the epoch; only used in the final server check log line.
        currentConfigTime = System.currentTimeMillis() / 1000
        wifiReason = -1
        sendConfigFlag(ConfigFlag(mDevice?.address, 0, 50000, 35000, deviceId))
        appendConfigWifiLog("开始配网 ssid:$ssid,passwrod=***")
        // 如果连接上设备发送配网操作参数
        val params = BlufiConfigureParams()
        // station 模式
        params.setOpMode(1)
        params.setStaSSIDBytes(ssid.toByteArray())
        params.setStaBSSID(ssid)
        params.setStaPassword(pswd)
        mBlufiClient?.configure(params)
        // The flags below are reset only after configure() has been issued. Two timeouts then
        // follow: connectWifiTimeout at 35 s fails the run unless a Wi-Fi-connected status has
        // arrived. configTimeout at 50 s fails it unless something removes it first.
        isStartConfig = true
        step = STEP_SEND_WIFI_INFO
        callback.configWifiStatus(this, step)
        updateProgress(5, 0)
        updateProgress(20, 1000)
        // Ends the Wi-Fi list retry loop: its next scheduled tick sees false and does not
        // reschedule.
        isRepeatRequestWifi = false
        isRequestStatus = true
        netStatus = 0
        wifiConnected = false
        requestDeviceNetStatus()
        LogUtil.d("开始配网 ssid:${params.staBSSID}, password:***")
        // 设置配网超时
        mHandler.postDelayed(configTimeout, 50000)
        // 设置Wi-Fi连接超时
        mHandler.postDelayed(connectWifiTimeout, 35000)
    }

    /**
     * Wraps the lambda in a new Runnable each time, so these posts cannot be cancelled later with
     * removeCallbacks.
     */
    private fun postDelayed(task: () -> Unit, millis: Long) {
        mHandler.postDelayed(Runnable(task), millis)
    }

    /**
     * Fires 50 s after configWifi(). It is removed when the server reports "connection", when
     * connectWifiTimeout fails the run, when configure or a custom post fails, and in close(). If
     * it is still pending after setConfigSuccess, it sets STEP_FAILURE, and the next
     * finalConfirmation poll then stops.
     */
    private val configTimeout: Runnable = Runnable {
        isRepeatRequestWifi = false
        isRequestStatus = false
        isStartConfig = false
        appendConfigWifiLog("配网失败<<<<<<<<<<<")
        step = STEP_FAILURE
        callback.configWifiStatus(this, step)
        // The snapshot is taken after the failure line is appended; the server report is sent only
        // when a device id was received.
        val info = "$configLogInfo"
        deviceId?.let {
            HttpUtil.configNetFail(ConfigNetFail(UserModel.getUserId(), it, info))
        }
        // Appends the text to the cache log file and uploads it; the returned file is handed to
        // the UI through failureLog.
        val file = writeLogInfo(info)
        callback.failureLog(file)
        sendConfigFlag(ConfigFlag(mDevice?.address, -1, -1, -1, deviceId))
    }

    /**
     * Wi-Fi连接超时：配网中设备仍未连上Wi-Fi时按失败处理
     */
    private val connectWifiTimeout = Runnable {
        // Fires 35 s after configWifi(); outside a run, or once the device has reported Wi-Fi, it
        // changes nothing.
        LogUtil.d("配网超时回调 wifiConnected = $wifiConnected, isStartConfig = $isStartConfig")
        if (isStartConfig) {
            if (wifiConnected) {
                return@Runnable
            }
            updateProgress(-1, 0)
            // Without this, configTimeout would also fire at 50 s and report a second failure and
            // a second failureLog for the same run.
            mHandler.removeCallbacks(configTimeout)
            step = STEP_WIFI_CONN_TIME_OUT
            isStartConfig = false
            isRequestStatus = false
            callback.configWifiStatus(this, step)
            val info = "$configLogInfo"
            deviceId?.let {
                HttpUtil.configNetFail(ConfigNetFail(UserModel.getUserId(), it, info))
            }
            val file = writeLogInfo(info)
            callback.failureLog(file)
            sendConfigFlag(ConfigFlag(mDevice?.address, -1, -1, -1, deviceId))
        }

    }

    /**
     * Reached only from onReceiveCustomData, when a payload fails JSON parsing during a run with
     * step at STEP_REVICED_STATUS. The user id is posted again as raw bytes, not as JSON.
     * isStartConfig is cleared, so this post's result does not trigger a configure resend.
     */
    private fun setConfigSuccess() {
        // 最后发送确认配网数据
        val openIdJson = userId?:"sQCVyYfC"
        mBlufiClient?.postCustomData(openIdJson.toByteArray())
        // step must be STEP_SUCCESS before finalConfirmation runs, because that is what it checks.
        // The UI gets STEP_SUCCESS only once the server confirms.
        step = STEP_SUCCESS
        isStartConfig = false
        isRequestStatus = false
        updateProgress(100, 200)
        sendConfigFlag(ConfigFlag(mDevice?.address, 1, -1, -1, deviceId))

        finalConfirmation()
    }

    /**
     * Polls the server every 1500 ms until data.network is "connection". Any other value, a JSON
     * error or a failed request schedules another poll. Polling stops once step leaves
     * STEP_SUCCESS, for example through close() or configTimeout. If two answers say otherwise and
     * the third says "connection", success is reported about 3 s after the first answer, plus
     * request time.
     */
    private fun finalConfirmation() {
        LogUtil.d("与蓝牙设备配网完成，同步服务器的设备状态 step: $step")
        if (step != STEP_SUCCESS) {
            return
        }
        HttpUtil.checkConfigNetStatus(
            ConfigNetStatus(mDevice?.address?:"", deviceId?:""),
            { _, jsonObject ->
                val s = "final 请求服务器获取设备状态: $jsonObject, currentConfigTime = $currentConfigTime"
                appendConfigWifiLog(s)
                LogUtil.d(s)
                try {
                    val data = jsonObject.getJSONObject("data")
                    when (data.getString("network")) {
                        "connection" -> {
                            // Cancels the 50 s failure timeout and drops the log, so the next run
                            // starts with an empty log.
                            mHandler.removeCallbacks(configTimeout)
                            callbackConfigWifiStatus(STEP_SUCCESS)
                            configLogInfo = null
                            // Returning here skips the reschedule below; this is the only exit
                            // that ends a poll chain with success.
                            return@checkConfigNetStatus
                        }
                        else -> {
                        }
                    }
                    postDelayed({finalConfirmation()}, 1500)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    postDelayed({finalConfirmation()}, 1500)
                }
            },
            { _, _ ->
                postDelayed({finalConfirmation()}, 1500)
            }
            )
    }

    private fun updateProgress(to: Int, duration: Int) {

    }

    /**
     * Creates the builder on first use. Entries pile up across runs and connections until a
     * server-confirmed success clears them, each entry timestamped to the millisecond.
     */
    private fun appendConfigWifiLog(log: String) {
        if (configLogInfo == null) {
            configLogInfo = StringBuilder()
        }
        val simpleDateFormat = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss.SSS")
        configLogInfo?.append("${simpleDateFormat.format(Date())} -> $log\n")
    }

    /**
     * Returns an empty string when there is no GATT or device, so callers can always prefix log
     * lines with it.
     */
    private fun getDeviceInfo(gatt: BluetoothGatt?): String {
        if (gatt == null || gatt.device == null) {
            return ""
        }
        return "device address: ${gatt.device?.address}, name = ${gatt.device?.name}"
    }

    /**
     * The file name is fixed, so each failure appends to the same file in the external cache
     * directory; the same text is also uploaded with a state prefix.
     */
    private fun writeLogInfo(content:String):File{
        val externalCacheDir = context.externalCacheDir
        val file = File(externalCacheDir, "config_log.txt")
        LogUtil.d("file path ${file.absolutePath}")
        addContentToFileBuffered(file, content)
        uploadLog(content)
        return file
    }

    private fun uploadLog(info: String) {
       // The prefix records user id, MAC, device name, connection flag, last RSSI and step at the
       // time of upload.
       val state=  generateDefaultLog() + info
        LogUtil.upload("BLE", "Configure Network", state)
    }

    private fun generateDefaultLog(): String {
        return "userId: $userId, " +
                "mac: ${mDevice?.address}, " +
                "device name: ${mDevice?.name}, " +
                "isConnected = $connected, " +
                "rssi = $bleRssi, " +
                "step = $step | "
    }


    /**
     * Opens in append mode and writes a newline before each entry. Write errors are printed, close
     * is still attempted, and nothing is thrown to the caller.
     */
    private fun addContentToFileBuffered(file: File, content: String) {
        try {
            val bufferedWriter =
                BufferedWriter(OutputStreamWriter(FileOutputStream(file, true)))
            try {
                bufferedWriter.newLine()
                bufferedWriter.write(content)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                bufferedWriter.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createFile(fileName: String):File {
        val filePath = context.filesDir.absolutePath + File.separator + "data"
        val dir = File(filePath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir.absolutePath, fileName)
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    /**
     * Loop condition for the RSSI thread; it is cleared by close() and by every disconnect path in
     * GattCallback.
     */
    private var isReadRssi = false
    /**
     * Only one RSSI reader thread runs at a time. The old one is interrupted, which makes its
     * sleep throw, and the loop then breaks. The new thread reads about once per second until
     * isReadRssi is cleared on disconnect or close().
     */
    private fun readRSSI() {
        if (readThread != null){
            readThread?.interrupt()
            readThread = null
        }
        isReadRssi = true
        readThread = Thread {
            while (isReadRssi) {
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    break
                }
                // The reading arrives later in onReadRemoteRssi; safe calls make a tick with no
                // client or GATT do nothing.
                mBlufiClient?.bluetoothGatt?.readRemoteRssi()
            }
        }
        readThread?.start()
    }

    /**
     * configWifiStatus receives the STEP_ constants below; failureLog receives the log file after
     * either timeout; receiveWifiInfo receives a successful scan list.
     */
    interface Callback {
        fun configWifiStatus(blufiManager: BlufiManager, status: Int)
        fun failureLog(file: File)
        fun receiveWifiInfo(results: List<BlufiScanResult>)
    }

    /**
     * bluetooth connection callback
     */
    private inner class GattCallback : BluetoothGattCallback() {
        /**
         * For a disconnect with a success status: closes the GATT and resets RSSI and connection
         * state. It then stops if provisioning already succeeded, reports STEP_DISCONNECT during a
         * run, or otherwise reconnects if allowed. For any non-success status, it reconnects
         * unless step is STEP_SUCCESS or reconnect is disabled, and it sends no UI callback.
         */
        override fun onConnectionStateChange(
            gatt: BluetoothGatt, status: Int,
            newState: Int
        ) {
            val s = "onConnectionStateChange ${getDeviceInfo(gatt)}," +
                    " status = $status, " +
                    "newState = $newState"
            appendConfigWifiLog(s)
            LogUtil.d(s)
            var isReconnect = false
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        gatt.close()
                        bleRssi = -1
                        isReadRssi = false
                        connected = false
                        // After success, a disconnect neither reconnects nor uploads a log, and
                        // finalConfirmation keeps polling the server.
                        if (step == STEP_SUCCESS) {
                            appendConfigWifiLog("配网成功设备断开: name = ${mDevice?.name}, address = ${mDevice?.address}, step_success")
                            return
                        }
                        if (isStartConfig) {
                            // 回调页面改变状态
                            appendConfigWifiLog("配网过程设备断开: name = ${mDevice?.name}, address = ${mDevice?.address}")
                            callbackConfigWifiStatus(STEP_DISCONNECT)
                        } else if (reconnectBle) {
                            appendConfigWifiLog("设备断开尝试重新连接: name = ${mDevice?.name}, address = ${mDevice?.address}")
                            // connect() builds a fresh client and sets reconnectBle back to true.
                            connect(mDevice)
                            isReconnect = true
                        }
                        uploadLog("onConnectionStateChange status = $status, newState = $newState, 是否执行重连 = $isReconnect")

                    }
                    BluetoothProfile.STATE_CONNECTED -> {
                        // connected is not set here; it becomes true only once onGattPrepared
                        // finds the BluFi service and characteristics.
                        readRSSI()
                        appendConfigWifiLog("设备连接成功: name = ${mDevice?.name}, address = ${mDevice?.address}")
                    }
                    else -> {
                    }
                }
            } else {
                gatt.close()
                bleRssi = -1
                isReadRssi = false
                connected = false
                // For example, with step at STEP_SEND_WIFI_INFO and reconnectBle true, this branch
                // reconnects even during a run, whereas the success-status branch above reports
                // STEP_DISCONNECT instead.
                isReconnect = step != STEP_SUCCESS && reconnectBle
                uploadLog("onConnectionStateChange status = $status, newState = $newState, 是否执行重连 = $isReconnect")
                if (isReconnect) {
                    connect(mDevice)
                }
            }


        }

        /**
         * A successful MTU change moves the flow on to the device status request; on failure,
         * packets are limited to 20 bytes.
         */
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            appendConfigWifiLog(
                String.format(
                    Locale.ENGLISH,
                    "onMtuChanged status=%d, mtu=%d",
                    status,
                    mtu
                )
            )
            if (status == BluetoothGatt.GATT_SUCCESS) {
                requestBleDeviceStatus()
            } else {
                mBlufiClient?.setPostPackageLengthLimit(20)
            }
        }

        /**
         * Runs about once a second while the RSSI thread lives; each reading is both stored and
         * appended to the provisioning log.
         */
        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            val s =  "设备 ${gatt?.device?.address} 的rssi = $rssi, status = $status"
            LogUtil.d(s)
            bleRssi = rssi
            appendConfigWifiLog(s)
        }
    }

    /**
     * isSendDeviceStatus marks that the next status response should start the Wi-Fi list loop.
     */
    private fun requestBleDeviceStatus() {
        if (mBlufiClient == null) {
            return
        }
        isSendDeviceStatus = true
        mBlufiClient?.requestDeviceStatus()
    }

    private inner class BlufiCallbackMain : BlufiCallback() {

        /**
         * Missing service or characteristic: the link is dropped, and reconnectBle is cleared
         * beforehand so the resulting disconnect does not reconnect. The discovered services and
         * characteristics are dumped into the log, and STEP_NOT_FOUND is reported.
         */
        override fun onGattPrepared(
            client: BlufiClient?, gatt: BluetoothGatt,
            service: BluetoothGattService?, writeChar: BluetoothGattCharacteristic?,
            notifyChar: BluetoothGattCharacteristic?
        ) {
            if (service == null
                || writeChar == null
                || notifyChar == null) {
                LogUtil.w(if (service == null) "Discover service failed" else "")

                LogUtil.w(if (writeChar == null) "Get write characteristic failed" else "")

                LogUtil.w(if (notifyChar == null) "Get notification characteristic failed" else "")

                gatt.disconnect()
                connected = false
                reconnectBle = false
                var s = ""
                gatt.services.forEach {
                    s = s + "service = ${it.uuid}\n"
                    it.characteristics.forEach {
                        s = s + "characteristic: ${it.uuid}\n"
                    }
                }
                appendConfigWifiLog("${getDeviceInfo(gatt)} 连接失败，未找到服务、特征信息\n$s")
                callbackConfigWifiStatus(STEP_NOT_FOUND)

                uploadLog("连接失败，未找到服务、特征信息\n$s")
                return
            }
            connected = true
            appendConfigWifiLog("${getDeviceInfo(gatt)} 设备服务、特征已找到, 即将获取Wi-Fi列表")
            // This only arms the Wi-Fi list loop; requestWifiList is first called from
            // onDeviceStatusResponse.
            isRepeatRequestWifi = true
            callbackConfigWifiStatus(STEP_CONNECTED)
            // If the MTU request cannot even be issued, the status is requested here directly;
            // otherwise onMtuChanged does it once the MTU answer arrives.
            val requestMtu = 512
            if (!gatt.requestMtu(requestMtu)) {
                appendConfigWifiLog(
                    String.format(
                        java.util.Locale.ENGLISH,
                        "Request mtu %d failed",
                        requestMtu
                    )
                )
                requestBleDeviceStatus()
            }
        }

        /**
         * Handles results both from configWifi() and from the resend in onPostCustomDataResult. On
         * success it reports STEP_SEND_WIFI_INFO again but leaves step unchanged.
         */
        override fun onConfigureResult(client: BlufiClient, status: Int) {
            if (status == STATUS_SUCCESS) {
                LogUtil.d("Post configure params complete")
                callbackConfigWifiStatus(STEP_SEND_WIFI_INFO)
                if (step == STEP_SEND_WIFI_INFO) {
                    updateProgress(60, 6000)
                }

            } else {
                step = STEP_FAILURE
                callbackConfigWifiStatus(STEP_FAILURE)
                LogUtil.d("Post configure params failed, code=$status")
                if (isStartConfig) {
                    mHandler.removeCallbacks(configTimeout)
                }
            }
            val s = "${getDeviceInfo(client.bluetoothGatt)}, onConfigureResult Post configure params status = $status"
            appendConfigWifiLog(s)
        }

        override fun onPostCustomDataResult(
            client: BlufiClient, status: Int,
            data: ByteArray?
        ) {
            // A null payload is ignored: nothing is logged and no state changes.
            if(data == null) return
            val dataStr = String(data)
            val format = "Post data %s %s"
            val s = "${getDeviceInfo(client.bluetoothGatt)} onPostCustomDataResult post '$dataStr', status $status"
            appendConfigWifiLog(s)
            if (status == STATUS_SUCCESS) {
                val result = String.format(
                    format, dataStr,
                    "success"
                )
                LogUtil.d(result)
                // During a run, every successful custom post causes the stored SSID and password
                // to be sent again 100 ms later.
                if(isStartConfig){
                    postDelayed({
                        val msg ="自动重连后开始配网 ssid:$ssid, password=***"
                        appendConfigWifiLog(msg)
                        LogUtil.d(msg)
                        val params = BlufiConfigureParams()
                        // station 模式
                        params.setOpMode(1)
                        params.setStaSSIDBytes(ssid.toByteArray())
                        params.setStaBSSID(ssid)
                        params.setStaPassword(password)
                        mBlufiClient?.configure(params)
                    }, 100)

                }
            } else {
                // A failed post changes state only during a run; outside one it is just logged
                // above.
                if(isStartConfig){
                    step = STEP_FAILURE
                    callbackConfigWifiStatus(step)
                    isStartConfig = false
                    // The run ends here, so its timeouts must not fire into a later run.
                    mHandler.removeCallbacks(configTimeout)
                    mHandler.removeCallbacks(connectWifiTimeout)
                    val result = String.format(
                        format,
                        dataStr,
                        "failed"
                    )
                    LogUtil.d(result)
                }
            }
        }

        /**
         * A connected-station response during a run moves step to STEP_REVICED_STATUS, which
         * onReceiveCustomData needs before it can reach success. The first response after the MTU
         * step starts the Wi-Fi list loop; clearing isSendDeviceStatus keeps later responses from
         * restarting it.
         */
        override fun onDeviceStatusResponse(
            client: BlufiClient,
            status: Int, response: BlufiStatusResponse?
        ) {
            LogUtil.d("设备连接Wi-Fi返回状态 -> ${response?.generateValidInfo()}")
            if (response != null && response.isStaConnectWifi) {
                wifiConnected = response.isStaConnectWifi
                if (isStartConfig && wifiConnected) {
                    step = STEP_REVICED_STATUS
                    // 设备已连接上Wi-Fi
                    updateProgress(75, 2000)
                    callbackConfigWifiStatus(step)
                }
            } else {
                LogUtil.d("Device status response error, status=$status ")
            }
            if (isSendDeviceStatus) {
                requestWifiList()
                isSendDeviceStatus = false
            }
            val s = "${getDeviceInfo(client.bluetoothGatt)}, onDeviceStatusResponse status = $status" +
                    "\n${response?.generateValidInfo()}"
            appendConfigWifiLog("$s, isStaConnectWifi = ${response?.isStaConnectWifi}")
        }

        override fun onDeviceScanResult(
            client: BlufiClient, status: Int,
            results: MutableList<BlufiScanResult>
        ) {
            val s = " 获取到Wi-Fi列表 status = $status, count = ${results.size}"
            appendConfigWifiLog("${getDeviceInfo(client.bluetoothGatt)}$s")
            LogUtil.d(s)
            // Any scan result, even an error status, ends the retry loop; on error no list is
            // passed to the UI.
            isRepeatRequestWifi = false
            if (status == STATUS_SUCCESS) {
                var info = ""
                for (i in results){
                    info += "\nssid: ${i.ssid}, rssi: ${i.rssi}"
                }
                uploadLog(info)
                appendConfigWifiLog(info)
                callback.receiveWifiInfo(results)
            } else {
                LogUtil.d("Device scan result error, code=$status")
            }
        }

        /**
         * JSON with "reason" stores the Wi-Fi failure reason. JSON with "did" stores the device id
         * and replies with the user id. JSON with neither key is ignored. A payload that fails
         * parsing is treated as the completion signal.
         */
        override fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray?) {
            if (data == null) {
                return
            }
            val customData = String(data)
            if (status == STATUS_SUCCESS) {
                LogUtil.d("deviceId:$customData")
                if (customData.isEmpty()) {
                    return
                }
                try {
                    val jsonObject = JSONObject(customData)
                    when {
                        jsonObject.has("reason") -> {
                            wifiReason = jsonObject.getInt("reason")
                            val s ="Wi-Fi reason = $wifiReason"
                            appendConfigWifiLog(s)
                            LogUtil.d(s)
                        }
                        jsonObject.has("did") -> {
                            deviceId = jsonObject.getString("did")
                            LogUtil.d(String.format("Receive custom data:\n%s", customData))
                            sendJsonOpenId(client)
                            sendConfigFlag(ConfigFlag(mDevice?.address, -2, -1, -1, deviceId))
                            // step becomes STEP_REVICED_JSON_DID now and then STEP_SEND_UID when
                            // the delayed user-id post runs 500 ms later.
                            step = STEP_REVICED_JSON_DID
                            callbackConfigWifiStatus(STEP_REVICED_JSON_DID)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    LogUtil.d("isStartConfig = $isStartConfig, step = $step, ${step != STEP_REVICED_STATUS}")
                    // Success is reached only through this catch: during a run, with step at
                    // STEP_REVICED_STATUS, a payload that does not parse as JSON leads to
                    // setConfigSuccess.
                    if (!isStartConfig || step != STEP_REVICED_STATUS) {
                        return
                    }
                    // 设备已连上Wi-Fi，发送最终确认配网完成
                    setConfigSuccess()
                }

            } else {
                // A non-success receive status reports STEP_FAILURE; the uploaded log includes the
                // raw payload text.
                step = STEP_FAILURE
                uploadLog("Receive custom data error, code = $status, data = $customData")
                callbackConfigWifiStatus(step)
                LogUtil.d("Receive custom data error, code = $status")
            }
            appendConfigWifiLog("${getDeviceInfo(client.bluetoothGatt)}, onReceiveCustomData -> $customData, status = $status")
        }

        /**
         * Writes only this single error line to the log file, not the collected log, and reports
         * STEP_ERR_CODE without changing step.
         */
        override fun onError(client: BlufiClient, errCode: Int) {
            LogUtil.w("Receive error code $errCode")
            val s = "${getDeviceInfo(client.bluetoothGatt)}, onError() Receive errCode = $errCode"
            appendConfigWifiLog(s)
            uploadLog("Receive error code $errCode")
            writeLogInfo(s)
            callbackConfigWifiStatus(STEP_ERR_CODE)
        }
    }

    /**
     * step is compared with these values only by equality, so their numeric order means nothing. A
     * run moves 0, 2, 10, 3, 4, 5, 7, and the negative values mark failure, disconnect, error or
     * reset.
     */
    companion object{
        const val STEP_START_CONNECT = 0
        const val STEP_CONNECTED = 2
        const val STEP_SEND_UID = 3
        const val STEP_SEND_WIFI_INFO = 4
        const val STEP_REVICED_STATUS = 5
        const val STEP_REVICED_JSON_DID = 10
        const val STEP_SUCCESS = 7
        const val STEP_FAILURE = -1
        const val STEP_WIFI_CONN_TIME_OUT = -2
        const val STEP_DISCONNECT = -21
        const val STEP_NOT_FOUND = -22
        const val STEP_ERR_CODE = -31
        const val STEP_INIT = -998

    }

}

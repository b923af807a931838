/*
 * Configures Wi-Fi on one or more Bluetooth devices through ConfigWifiManager and shows each
 * device's progress. Callers pass devices, names and image URLs as parallel arrays matched by
 * index. startConfig registers this activity as the callback and queues every device.
 * configWifiStatus then receives each step, sends the entered Wi-Fi once a device is ready and
 * hands finished devices to deviceFinished. When every device has a result, the page moves on to a
 * result screen and detaches from the manager.
 */
package com.pridato.home.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.LogUtil

import java.io.File

/**
 * "mesh_" 产品的配网页面，由 ConfigWifiManager 完成配网
 */
class ConfigWiFiV2Activity : BaseActivity(), ConfigWifiManager.Callback {
    companion object {
        private const val DEVICES_KEY = "key_ble_device"
        private const val DEV_NAME_KEY = "devNameKey"
        private const val IMAGE_URL_KEY = "imgUrlKey"

        @JvmStatic
        fun start(context: Context, devNames: Array<String?>, devImgUrls: Array<String?>, devices: ArrayList<BluetoothDevice>) {
            val intent = Intent(context, ConfigWiFiV2Activity::class.java)
            intent.putParcelableArrayListExtra(DEVICES_KEY, devices)
            intent.putExtra(IMAGE_URL_KEY, devImgUrls)
            intent.putExtra(DEV_NAME_KEY, devNames)
            context.startActivity(intent)
        }
    }

    private val manager = ConfigWifiManager.getInstance()
    private var devices: List<BluetoothDevice> = listOf()
    private var devNames: List<String?> = listOf()
    private var imgUrls: List<String?> = listOf()
    /**
     * One entry per finished device, keyed by MAC without colons; its size compared with
     * devices.size decides when configuration is over.
     */
    private val results = ArrayList<DevConfigResultModel>()
    // 每个设备当前的状态文字, key 为 MAC
    private val states = LinkedHashMap<String, String>()

    private lateinit var ssidEditText: EditText
    private lateinit var pswdEditText: EditText
    private lateinit var configButton: Button
    private lateinit var statusView: TextView

    override fun getNavigationViewId(): Int = R.id.navigation_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_wifi_v2)
        devices = intent.getParcelableArrayListExtra<BluetoothDevice>(DEVICES_KEY) ?: listOf()
        devNames = intent.getStringArrayExtra(DEV_NAME_KEY)?.toList() ?: listOf()
        imgUrls = intent.getStringArrayExtra(IMAGE_URL_KEY)?.toList() ?: listOf()

        findViewById<TextView>(R.id.config_dev_name_view).text =
            devNames.joinToString("、") { it ?: getString(R.string.smart_dev) }
        ssidEditText = findViewById(R.id.edit_ssid)
        pswdEditText = findViewById(R.id.edit_password)
        statusView = findViewById(R.id.config_status_view)
        configButton = findViewById(R.id.config_btn)
        configButton.setOnClickListener { startConfig() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 按钮可用说明还没有开始配网
        if (configButton.isEnabled) {
            return
        }
        // Once configuration has started, the callback is removed before closing so no further
        // status reaches this destroyed activity.
        manager.setCallback(null)
        manager.closeAllConfigWifi()
    }

    private fun startConfig() {
        val ssid = ssidEditText.text.toString()
        // Only the SSID is required; an empty password is passed on as it is.
        if (ssid.isEmpty()) {
            DialogUtil.showStatusDialog(R.string.enter_wifi_account, DialogUtil.StatusType.failed)
            return
        }
        hiddenKeyboard()
        // The disabled button blocks a second run and also tells onDestroy that cleanup is needed.
        configButton.isEnabled = false
        results.clear()
        states.clear()
        // Set before devices are queued, since later steps read the Wi-Fi back from manager.ssid
        // and manager.password.
        manager.setCallback(this)
        manager.setWifiInfo(ssid, pswdEditText.text.toString())
        // 超过 4 个的设备由 manager 排队, 逐个配置
        devices.forEach {
            manager.addConfigDevice(it.address, ConfigWifiManager.Type.WIFI, "", "", "mesh_", it)
        }
    }

    override fun configWifiStatus(manager: ConfigWifiManager, status: ConfigWifiManager.State) {
        // The status fields are read on the calling thread; all handling, including calls back
        // into the manager, runs on the UI thread.
        val address = status.address
        val step = status.status
        runOnUiThread {
            LogUtil.d("configWifiStatus -> ${status.toJson()}")
            showState(address, step)
            when (step) {
                // 已拿到设备 id, 发送已输入的 Wi-Fi
                ConfigWifiManager.STEP_GET_DID, ConfigWifiManager.STEP_GET_WIFI_LIST ->
                    manager.startConfigWifi(address, manager.ssid, manager.password)
                // Either success step or either failure step ends a device, and deviceFinished
                // drops the second one of a pair; other steps only update the text.
                ConfigWifiManager.STEP_SUCCESS, ConfigWifiManager.STEP_BLE_SUCCESS -> deviceFinished(address, true)
                ConfigWifiManager.STEP_FAILURE, ConfigWifiManager.STEP_BLE_FAIL -> deviceFinished(address, false)
            }
        }
    }

    override fun actionLog(log: File, did: String?) {
        LogUtil.d("配网日志 did: $did, path: ${log.absolutePath}")
    }

    private fun showState(address: String, step: Int) {
        // Steps not listed here return early and leave the display unchanged.
        val textId = when (step) {
            ConfigWifiManager.STEP_START_CONNECT -> R.string.connecting
            ConfigWifiManager.STEP_CONNECTED -> R.string.config_v2_connected
            ConfigWifiManager.STEP_GET_DID, ConfigWifiManager.STEP_GET_WIFI_LIST -> R.string.sending_config_info
            ConfigWifiManager.STEP_SEND_WIFI_INFO -> R.string.waiting_dev_conn_net
            ConfigWifiManager.STEP_REVICED_STATUS -> R.string.dev_connected_init
            ConfigWifiManager.STEP_SUCCESS, ConfigWifiManager.STEP_BLE_SUCCESS -> R.string.config_net_success
            ConfigWifiManager.STEP_FAILURE, ConfigWifiManager.STEP_BLE_FAIL -> R.string.config_net_failure
            else -> return
        }
        // An unknown address gives index -1, getOrNull gives null, and the line falls back to the
        // MAC.
        val name = devNames.getOrNull(devices.indexOfFirst { it.address == address })
        states[address] = "${name ?: address}: ${getString(textId)}"
        // The LinkedHashMap keeps each device on the line where its first status appeared and
        // updates it in place, one line per device.
        statusView.text = states.values.joinToString("\n")
    }

    /**
     * 记录一个设备的结果; 全部设备结束后: 多个设备去结果列表, 单个设备去成功或失败页面
     */
    private fun deviceFinished(address: String, success: Boolean) {
        val index = devices.indexOfFirst { it.address == address }
        // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
        val mac = address.replace(":", "")
        // Addresses not in the list and devices already recorded are ignored, so each device
        // counts once toward completion.
        if (index < 0 || results.any { it.mac == mac }) {
            return
        }
        manager.closeConfigWifi(address)
        val failInfo = if (success) "" else getString(R.string.config_net_failure)
        results.add(DevConfigResultModel(mac, devNames.getOrNull(index), imgUrls.getOrNull(index), success, failInfo))
        if (success) {
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("com.pridato.home.constants.DEVICE_BIND_SUCCESS_ACTION"))
        }
        // With three devices, the first two results return here and the third goes on to
        // navigation.
        if (results.size < devices.size) {
            return
        }
        manager.setCallback(null)
        when {
            // The success branch below is reached only with a single device, so it reflects that
            // device's result.
            devices.size > 1 -> MultipleDevConfigActivity.start(this, results)
            success -> ConfigSuccessActivity.start(this, ConfigSuccessActivity.CONFIG_WIFI)
            // 失败页面返回时关闭两个页面, 回到本页面之前的页面
            else -> startActivity(Intent(this, ConfigFailureActivity::class.java))
        }
    }
}

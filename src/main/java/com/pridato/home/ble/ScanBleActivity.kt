/*
 * Scans for nearby Bluetooth devices, lists those that parse as a known product not yet
 * network-configured, and opens the matching setup flow on tap. Scanning runs only while the page
 * is resumed. Each scan result goes through ScanRule.parseV2, and new devices are added on the UI
 * thread to foundMap and the adapter together, so a list position is also the map's insertion
 * index.
 */
package com.pridato.home.ble

import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.hilink.ExpandInfo
import com.pridato.home.hilink.HilinkActivity
import com.pridato.home.hilink.ScanBleInfo
import com.pridato.home.hilink.ScanRule
import com.google.gson.Gson

/**
 * 添加设备: 扫描附近未配网的设备，点击后进入配网
 */
class ScanBleActivity : BaseActivity(), ScanDeviceUtils.Callback {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, ScanBleActivity::class.java))
        }
    }

    private val scanUtils = ScanDeviceUtils(this, this)
    // 发现的设备, key 为 MAC, 顺序与列表一致
    private val foundMap = LinkedHashMap<String, Pair<ScanResult, ScanBleInfo>>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var tipsView: TextView

    override fun getNavigationViewId(): Int = R.id.navigation_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_ble)
        tipsView = findViewById(R.id.scan_tips_view)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        val listView = findViewById<ListView>(R.id.device_list_view)
        listView.adapter = adapter
        // The position lines up with foundMap's values only because entries are never removed and
        // each one is added with its adapter row.
        listView.setOnItemClickListener { _, _, position, _ ->
            val (result, info) = foundMap.values.elementAt(position)
            addDevice(result, info)
        }
        // 扫描规则一般已由首页加载
        ScanRule.getAll { }
    }

    override fun onResume() {
        super.onResume()
        tipsView.setText(R.string.scan_ble_tips)
        // A scan already running is left alone; if scan() returns false the tip changes to the
        // unavailable text.
        if (!scanUtils.isScaning && !scanUtils.scan()) {
            tipsView.setText(R.string.scan_ble_unavailable)
        }
    }

    override fun onPause() {
        super.onPause()
        // Together with onResume, this keeps scanning limited to the time the page is in front.
        if (scanUtils.isScaning) scanUtils.stopScan()
    }

    override fun filterScanResult(result: ScanResult): Boolean {
        // A result without a device address is skipped; false is returned on every path, and
        // devices are listed only through the parseV2 callback.
        val address = result.device?.address ?: return false
        ScanRule.parseV2(result) { info, _, _, adObj ->
            // 只列出未配网的设备
            if (info != null && !adObj.netConfigured) {
                runOnUiThread {
                    // The same MAC appears many times during a scan; only its first parsed result
                    // is kept and listed.
                    if (!foundMap.containsKey(address)) {
                        foundMap[address] = result to info
                        adapter.add("${info.devName.ifEmpty { getString(R.string.smart_dev) }}  $address")
                    }
                }
            }
        }
        return false
    }

    override fun onStopScanResults(results: List<ScanResult>) {
        runOnUiThread {
            // The empty-result tip appears only if nothing was listed.
            if (foundMap.isEmpty()) tipsView.setText(R.string.scan_ble_none)
        }
    }

    /**
     * 与页面的 Android.confirmAddDevice 相同: 有 connect url 的设备打开配网网页, mesh 产品用 V2 配网
     */
    private fun addDevice(result: ScanResult, info: ScanBleInfo) {
        if (scanUtils.isScaning) scanUtils.stopScan()
        // A product with a connect URL goes to the web setup page, which receives the expand info
        // as JSON plus the raw scan result.
        if (info.connectUrl.isNotEmpty()) {
            val expandInfo = ExpandInfo()
            expandInfo.isConnect = true
            expandInfo.deviceId = result.device.address
            expandInfo.deviceName = info.devName
            expandInfo.productId = info.productId
            expandInfo.title = getString(R.string.conn_dev)
            expandInfo.type = info.type
            expandInfo.url = info.getSkipUrl()
            HilinkActivity.start(this, Gson().toJson(expandInfo), result)
            return
        }
        // The setup pages take parallel arrays, so the single device is passed as one-element
        // arrays.
        val names = arrayOf<String?>(info.devName)
        val imageUrls = arrayOf<String?>(info.iconUrl)
        val devices = arrayListOf(result.device)
        if (info.isMeshProduct()) {
            ConfigWiFiV2Activity.start(this, names, imageUrls, devices)
        } else {
            ConfigWifiActivity.start(this, names, imageUrls, devices)
        }
    }
}

/*
 * Shows a device page in a WebView and optionally opens a BLE connection to that device. The
 * arguments carry a JSON string, parsed lazily into expandInfo, and an optional scan result.
 * onCreateView builds the WebView and registers the JavaScript bridge; onViewCreated then loads
 * the url and, when isConnect is true, checks location permission before connecting. The MAC comes
 * from the scan result first, then from deviceId. close must be called by the host to disconnect
 * and destroy the WebView; later calls find nothing left to release except the Bluetooth close.
 */
package com.pridato.home.hilink

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.pridato.home.base.MainApplication
import com.pridato.home.util.LogUtil
import kotlin.jvm.JvmStatic

/**
 * @Description 华为 hilink 配网相关页面
 */
private const val ARG_JSON_KEY = "argJsonKey"
private const val ARG_DEVICE_KEY = "device"
/**
 * Request code matched in onRequestPermissionsResult to tell this permission request apart.
 */
private const val CHECK_LOCALETION = 224

/**
 * Js 接口名
 */
private const val JS_INTERFACE_NAME = "alexa"

/**
 * 用 WebView 打开设备页面（ExpandInfo 的 url），并持有该设备的蓝牙连接
 */
class HilinkFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(json: String, device: ScanResult?): HilinkFragment {
            val fragment = HilinkFragment()
            val args = Bundle()
            args.putString(ARG_JSON_KEY, json)
            args.putParcelable(ARG_DEVICE_KEY, device)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * 页面传入的设备信息，解析失败时为 null
     */
    val expandInfo: ExpandInfo? by lazy {
        // Arguments are read on first access, so this must not be touched before arguments are set
        // in newInstance.
        val json = arguments?.getString(ARG_JSON_KEY) ?: ""
        try {
            // Empty or blank JSON yields null here too, not only a syntax error.
            Gson().fromJson(json, ExpandInfo::class.java)
        } catch (e: JsonSyntaxException) {
            LogUtil.e("设备信息解析失败: $json")
            null
        }
    }

    private val device: ScanResult? by lazy { arguments?.getParcelable<ScanResult>(ARG_DEVICE_KEY) }

    /**
     * Created on first use; the callback only logs connection state changes.
     */
    val bleClient: BleClientImpl by lazy {
        BleClientImpl(MainApplication.getContext(), object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                super.onConnectionStateChange(gatt, status, newState)
                LogUtil.d("连接的mac: ${gatt.device.address}, status = $status, newState = $newState")
            }
        })
    }

    private var webView: WebView? = null
    private var alexaWebInterface: AlexaWebInterface? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = FrameLayout(inflater.context)
        val web = WebView(inflater.context)
        // DOM storage is enabled together with JavaScript for the loaded page.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = WebViewClient()
        val jsInterface = AlexaWebInterface(web, this)
        // Pages reach getScanCode through the global object named by JS_INTERFACE_NAME.
        web.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME)
        root.addView(web, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Kept so close can detach and destroy them later.
        webView = web
        alexaWebInterface = jsInterface
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val info = expandInfo
        val url = info?.url ?: ""
        LogUtil.d("hilink 页面 url: $url")
        // An empty url leaves the WebView blank but still allows the connect step below.
        if (url.isNotEmpty()) {
            webView?.loadUrl(url)
        }
        // Only an explicit true triggers a connection; a null expandInfo skips it.
        if (info?.isConnect == true) {
            checkLocationAndConnect()
        }
    }

    /**
     * 蓝牙连接需要定位权限
     */
    private fun checkLocationAndConnect() {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            connectDevice()
        } else {
            requestPermissions(arrayOf(permission), CHECK_LOCALETION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CHECK_LOCALETION) {
            // An empty result array, as when the request is cancelled, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectDevice()
            } else {
                LogUtil.w("未获得定位权限，无法连接设备")
            }
        }
    }

    private fun connectDevice() {
        val address = deviceAddress()
        // Example: a did of "abc" fails the address check and only logs a warning.
        if (address.isNullOrEmpty() || !BleClientImpl.checkBluetoothAddress(address)) {
            LogUtil.w("设备地址无效: $address")
            return
        }
        bleClient.connect(address)
    }

    /**
     * 设备 mac：优先取扫描结果，否则取页面传入的 did
     */
    private fun deviceAddress(): String? {
        // The scan result wins even when deviceId is also set.
        return device?.device?.address ?: expandInfo?.deviceId
    }

    /**
     * 隐藏当前页面
     */
    fun hidden() {
        // Returns silently when the fragment is not attached to a manager.
        val manager = fragmentManager ?: return
        manager.beginTransaction().hide(this).commit()
    }

    /**
     * 是否为灯带设备
     */
    fun isLightstrip(): Boolean {
        val type = expandInfo?.type ?: return false
        // Example: type "LED-Strip" returns true; a null expandInfo returns false.
        return type.contains("strip", ignoreCase = true)
    }

    /**
     * 释放 WebView 和蓝牙连接
     */
    fun close() {
        // Closes the connection for the same address connectDevice used.
        val address = deviceAddress()
        if (!address.isNullOrEmpty()) {
            bleClient.close(address)
        }
        alexaWebInterface?.close()
        alexaWebInterface = null
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.removeJavascriptInterface(JS_INTERFACE_NAME)
            it.stopLoading()
            it.destroy()
        }
        webView = null
    }
}

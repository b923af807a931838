/*
 * Hosts the pairing screen in a single HilinkFragment. start packs a JSON string and an optional
 * BLE scan result into the intent, and onCreate hands both to the fragment. Both back paths call
 * close before leaving, so the fragment releases its WebView and Bluetooth connection while the
 * activity still exists.
 */
package com.pridato.home.hilink

import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.util.DialogUtil
import kotlin.jvm.JvmStatic

/**
 * @Description 配网页面
 */
class HilinkActivity : BaseActivity() {

    companion object {
        private const val DEVICE_KEY = "device"
        private const val ARG_JSON_KEY = "argJsonKey"

        @JvmStatic
        fun start(context: Context, jsonStr: String, scanResult: ScanResult?) {
            val intent = Intent(context, HilinkActivity::class.java)
            intent.putExtra(ARG_JSON_KEY, jsonStr)
            intent.putExtra(DEVICE_KEY, scanResult)
            context.startActivity(intent)
        }
    }

    private var fragment: HilinkFragment? = null

    override fun getNavigationViewId(): Int {
        return R.id.navigation_view
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hilink)

        // A missing extra becomes an empty string, which Gson parses to null, so the fragment's
        // expandInfo ends up null.
        val jsonStr = intent.getStringExtra(ARG_JSON_KEY) ?: ""
        val device: ScanResult? = intent.getParcelableExtra(DEVICE_KEY)

        // The field keeps the instance so close can reach it later.
        fragment = HilinkFragment.newInstance(jsonStr, device)
        addFragment(fragment!!)
    }

    private fun addFragment(fragment: Fragment, isAddStack: Boolean = true) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.add(R.id.hilink_content_layout, fragment)
        if (isAddStack) {
            // The entry is named after the fragment class; adding to the back stack is the
            // default.
            ft.addToBackStack(fragment.javaClass.name)
        }
        ft.commit()
    }

    override fun navigationBackAction(view: View?): Boolean {
        // Releases the fragment's resources before the base class handles navigation.
        close()
        return super.navigationBackAction(view)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Hardware back finishes the activity at once instead of popping the fragment from the
        // back stack, and the event is reported as consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) and (event?.action == KeyEvent.ACTION_DOWN)) {
            close()
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showTipInfo() {
        DialogUtil.showStatusDialog(
            R.string.please_try_again, DialogUtil.StatusType.info,
            object : DialogUtil.DialogCallBack {
                override fun dismiss() {
                    if (!isFinishing) {
                        finish()
                    }
                }
            }
        )
    }

    /**
     * Does nothing if onCreate has not created the fragment yet.
     */
    fun close() {
        fragment?.close()
    }
}

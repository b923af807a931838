/*
 * Success screen opened through start with a type extra; its next button, toolbar back action and
 * hardware back key all run backHome, which sends a local DEVICE_BIND_SUCCESS_ACTION broadcast and
 * then starts Main2Activity.
 */
package com.pridato.home.ble

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.main.Main2Activity

class ConfigSuccessActivity : BaseActivity() {
    companion object {
        /**
         * Stores type under ARG_TYPE; the companion defines CONFIG_WIFI and H5_REGISTER as its
         * values.
         */
        fun start(context: Context, type: Int) {
            val intent = Intent(context, ConfigSuccessActivity::class.java)
            intent.putExtra(ARG_TYPE, type)
            context.startActivity(intent)
        }

        const val ARG_TYPE = "argTypeKey"
        const val CONFIG_WIFI = 0
        const val H5_REGISTER = 1
    }

    private var type = 0

    override fun getNavigationViewId(): Int = R.id.navigation_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_success)
        // An intent without the extra yields CONFIG_WIFI, which is 0.
        type = intent.getIntExtra(ARG_TYPE, CONFIG_WIFI)
        findViewById<Button>(R.id.next_btn).setOnClickListener {
            backHome()
        }
    }

    override fun navigationBackAction(view: View): Boolean {
        backHome()
        return true
    }

    private fun backHome() {
        // The broadcast goes out before Main2Activity starts, and only receivers registered with
        // LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.pridato.home.constants.DEVICE_BIND_SUCCESS_ACTION"))
        val intent = Intent(this, Main2Activity::class.java)
        startActivity(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Consuming the down event of the back key keeps super from running its default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            backHome()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}

/*
 * Failure screen whose next button, toolbar back action and hardware back key all call
 * backScanBle, which passes 2 to ActivityStack.finish instead of closing only this screen.
 */
package com.pridato.home.ble

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button

import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.util.ActivityStack

class ConfigFailureActivity : BaseActivity() {
    override fun getNavigationViewId(): Int = R.id.navigation_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_failure)
        findViewById<Button>(R.id.next_btn).setOnClickListener {
            backScanBle()
        }
    }

    override fun navigationBackAction(view: View): Boolean {
        backScanBle()
        return true
    }

    private fun backScanBle() {
        ActivityStack.finish(2)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the down event of the back key is intercepted; returning true skips super, so the
        // default back handling never runs, and every other key still reaches super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            backScanBle()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}

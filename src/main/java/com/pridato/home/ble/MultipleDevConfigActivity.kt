/*
 * Lists each device's configuration result from the list in the starting Intent, with two lines
 * per row. The next button and the title bar back button both lead to Main2Activity.
 */
package com.pridato.home.ble

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SimpleAdapter

import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.main.Main2Activity

/**
 * 多个设备配网结果列表
 */
class MultipleDevConfigActivity : BaseActivity() {
    companion object {
        private const val RESULTS_KEY = "configResultsKey"

        @JvmStatic
        fun start(context: Context, results: ArrayList<DevConfigResultModel>) {
            val intent = Intent(context, MultipleDevConfigActivity::class.java)
            intent.putExtra(RESULTS_KEY, results)
            context.startActivity(intent)
        }
    }

    override fun getNavigationViewId(): Int = R.id.navigation_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multiple_dev_config)
        @Suppress("UNCHECKED_CAST")
        val results = intent.getSerializableExtra(RESULTS_KEY) as? ArrayList<DevConfigResultModel> ?: arrayListOf()
        // 每行: 设备名 + 成功/失败，下一行是 MAC 或失败原因
        val rows = results.map {
            val state = getString(if (it.success) R.string.config_net_success else R.string.config_net_failure)
            mapOf(
                "title" to "${it.name ?: getString(R.string.smart_dev)}  $state",
                "info" to if (it.success || it.failInfo.isNullOrEmpty()) it.mac else it.failInfo
            )
        }
        findViewById<ListView>(R.id.result_list_view).adapter = SimpleAdapter(
            this, rows, android.R.layout.simple_list_item_2,
            arrayOf("title", "info"), intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        findViewById<Button>(R.id.next_btn).setOnClickListener {
            backHome()
        }
    }

    /**
     * Replaces BaseActivity's default, which finishes the page, so title bar back also goes home.
     */
    override fun navigationBackAction(view: View): Boolean {
        backHome()
        return true
    }

    private fun backHome() {
        // Starts Main2Activity with no intent flags; this page is not finished here.
        startActivity(Intent(this, Main2Activity::class.java))
    }
}

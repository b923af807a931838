/*
 * Displays the device_appwidget layout as an activity screen and does no other setup or result
 * handling.
 */
package com.pridato.home.widget

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pridato.home.R

class DeviceAppWidgetConfigure : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate so the AppCompat base activity is initialized before content
        // is set.
        setContentView(R.layout.device_appwidget)
    }
}

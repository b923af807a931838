/*
 * Shows an inflated no-network layout and exposes its refresh button so callers can set listeners
 * on it.
 */
package com.pridato.home.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import com.pridato.home.R

class NoNetworkView @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0)
    : LinearLayout(context, attrs,defStyleAttr) {

    val refreshBtn : Button
    init {
        // Passing this as root attaches the inflated children here, so the returned view is this
        // layout.
        val view = LayoutInflater.from(context).inflate(R.layout.not_network_layout,this)
        refreshBtn = view.findViewById<Button>(R.id.refresh_btn)
    }
}

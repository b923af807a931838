/*
 * Exposes the fragment's scanned code to page JavaScript; after close drops both references,
 * getScanCode returns an empty string.
 */
package com.pridato.home.hilink

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * @Description Js 调用 Android 端方法
 */
class AlexaWebInterface(webView: WebView, fragment: HilinkFragment) {

    private var webView: WebView? = webView
    private var fragment: HilinkFragment? = fragment

    @JavascriptInterface
    fun getScanCode(param: String?): String {
        return fragment?.expandInfo?.code ?: ""
    }

    fun close() {
        fragment = null
        webView = null
    }
}

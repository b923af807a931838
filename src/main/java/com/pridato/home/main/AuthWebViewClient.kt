/*
 * Closes the shared progress dialog once an auth page stops loading, whether it finished or
 * failed. A failure is also logged with the request URL and the error description, so the dialog
 * does not stay open after an error.
 */
package com.pridato.home.main

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.LogUtil

/**
 * 授权页面的 WebViewClient，页面加载完成或失败时关闭加载框
 */
class AuthWebViewClient : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        DialogUtil.dismissProgress()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        LogUtil.e("授权页面加载失败: ${request?.url}, ${error?.description}")
        DialogUtil.dismissProgress()
    }
}

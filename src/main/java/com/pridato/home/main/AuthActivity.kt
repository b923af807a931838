/*
 * Handles pridato links that reach this activity, either at creation or through onNewIntent. An
 * authorization link loads an OAuth page in the WebView, built from the link's raw query plus the
 * user token. Share and autoSet links become new home intents. When the stored token is missing,
 * UserModel.requestToken is called, and the page load waits for the LOGIN_SUCCESS local broadcast
 * to deliver access_token. checkIntentData must store the query before requestAuthBind runs,
 * because both paths read it from the field.
 */
package com.pridato.home.main

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.util.ActivityStack
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.LogUtil
import com.pridato.home.util.PreferencesUtil

import java.net.URISyntaxException

class AuthActivity : BaseActivity() {

    private lateinit var mWebView: WebView
    private var broadcastManager: LocalBroadcastManager? = null
    /**
     * Null or empty makes an authorization link request a token instead of loading the page. The
     * broadcast receiver overwrites it with access_token.
     */
    private var token: String? = null

    // 授权参数
    private var encodedQueryParams: String = ""

    /**
     * The action check also covers a null intent. On a match it takes the new token and loads the
     * page with the last stored query.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if ("com.pridato.home.constants.LOGIN_SUCCESS_ACTION" == intent?.action) {
                token = intent?.getStringExtra("access_token");
                requestAuthBind()
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        // mWebView is assigned and configured before checkIntentData, because checkIntentData can
        // already reach requestAuthBind and load into it.
        mWebView = findViewById<WebView>(R.id.web_view)
        token = PreferencesUtil.load("userToken")
        config(mWebView)
        checkIntentData()
        broadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter("com.pridato.home.constants.LOGIN_SUCCESS_ACTION")
        broadcastManager?.registerReceiver(receiver, intentFilter)
    }

    /**
     * Back is consumed on its key-down and calls ActivityStack.finishAll. Other keys, and the back
     * key-up, go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                ActivityStack.finishAll()
                return true;
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        broadcastManager?.unregisterReceiver(receiver)
    }

    /**
     * setIntent is needed because checkIntentData reads the activity's intent. Without it the
     * first link would be handled again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        checkIntentData()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun config(webView: WebView) {
        webView.settings.run {
            javaScriptEnabled = true;
            domStorageEnabled = true;
            setSupportZoom(false);
            setLoadWithOverviewMode(false);
            setBuiltInZoomControls(false)
            displayZoomControls = false;
        }
        // Uses mWebView rather than the parameter. The only caller passes mWebView, so both name
        // the same view.
        mWebView.webViewClient = AuthWebViewClient()
        webView.addJavascriptInterface(WebInterface(), "Android")
    }

    /**
     * Exposed to the page's JavaScript as window.Android. The value passed to finish is ignored.
     */
    inner class WebInterface {
        @JavascriptInterface
        fun finish(value: String) {
            ActivityStack.finishAll()
        }
    }

    private fun checkIntentData() {
        var intent = intent
        val uri = intent.data
        if (uri != null) {
            // Any other scheme closes the activity. The type parameter is checked before the host,
            // so a link with type=share and host autoSet is handled as share.
            if ("pridato" != intent.scheme) {
                // 未知的 uri
                finish()
                return
            }
            encodedQueryParams = uri.encodedQuery ?: ""
            // 授权
            val type = uri.getQueryParameter("type")
            if ("authorization" == type) {
                DialogUtil.showProgressDialog(R.string.loading)
                if (token.isNullOrEmpty()) {
                    UserModel.requestToken(this)
                } else {
                    requestAuthBind()
                }
            } else if ("share" == type) {
                try {
                    startActivity(
                        Intent.parseUri(
                            "com.pridato.home://home?type=" + type + "&code=" + uri.getQueryParameter(
                                "code"
                            ), Intent.URI_INTENT_SCHEME
                        ).apply {
                            // 外部传入的链接：只按可浏览的链接打开，不带组件和 selector
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                        }
                    )
                    LogUtil.d("intent uri: $uri")
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
            } else if ("autoSet" == uri.host) {
                // autoSet starts the home link, then finishes this activity after 1000 ms unless
                // it is already finishing.
                val WAKE_DELAY = 1000L
                startActivity(
                    Intent.parseUri(
                        "com.pridato.home://home?type=autoSet",
                        Intent.URI_INTENT_SCHEME
                    )
                )
                mainHandler.postDelayed(Runnable {
                    if (!isFinishing()) finish()
                }, WAKE_DELAY)

            }
        }
    }

    private fun requestAuthBind() {
        // Example: query type=authorization&a=1 and token t give
        // oauth.html?type=authorization&a=1&token=t.
        val url = "https://static.vendor.example/pridato/v2/oauth.html?" + encodedQueryParams + "&token=" + token
        // 日志中不输出 token
        LogUtil.d("url = ${url.substringBefore("&token=")}")
        mWebView.loadUrl(url)
    }

    override fun isPushStack(): Boolean {
        return false
    }
}

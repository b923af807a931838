/*
 * Runs an authorization screen that another app opens for a result. It checks the caller's package
 * name and signing-certificate fingerprint, then reads the client ID, redirect URI and scopes from
 * the launching intent. A consent page is shown in a WebView, and the page reports the user's
 * choice through the JavaScript bridge named "Android". On consent, an HTTP call fetches an
 * authorization code that is returned with RESULT_OK; on refusal, an error result is returned. A
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, replaces the
 * token when a login-success action arrives.
 */
package com.pridato.home.main

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.base.NavigationTitleView
import com.pridato.home.util.DeviceUtil
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.LogUtil
import com.pridato.home.util.PreferencesUtil

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

/**
 * 用来接收和处理授权回调数据
 */
class OAuth2Activity : BaseActivity() {
    /**
     * Assigned in onCreate before config runs, and config and clickBack both read it, so neither
     * may be called earlier.
     */
    private lateinit var mWebView : WebView
    private lateinit var navigationView : NavigationTitleView
    private var broadcastManager :LocalBroadcastManager?= null
    /**
     * Starts as the saved "userToken" preference and is overwritten by the access_token extra of
     * each login-success broadcast.
     */
    private var token:String?= null
    /**
     * Filled by checkCallingActivity from the launching intent; stays null when the caller fails
     * validation or sends no client ID.
     */
    private var clientId:String?= null
    private var redirectUri:String?= null
    private var scopes:String?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oauth)
        mWebView = findViewById(R.id.web_view)
        navigationView = findViewById(R.id.navigation_view)
        navigationView.setOnBackListener(object : NavigationTitleView.OnBackListener{
            override fun onClickBack(button: Button?) {
                clickBack()
            }
        })
        // The saved token is loaded before the receiver is registered, so a later broadcast
        // overwrites it rather than the reverse.
        token = PreferencesUtil.load("userToken")
        config(mWebView)
        broadcastManager = LocalBroadcastManager.getInstance(this)
        val filter = IntentFilter().apply {
            addAction("com.pridato.home.constants.LOGIN_SUCCESS_ACTION")
        }
        // The same LocalBroadcastManager instance unregisters this receiver in onDestroy.
        broadcastManager?.registerReceiver(receiver,filter)
        // When validation fails, checkCallingActivity dismisses this dialog before finishing.
        DialogUtil.showProgressDialog(R.string.loading)
        mWebView.loadUrl("http://203.0.113.70:8080/oauth_google")
        // Runs after the page load has started, so a rejected caller still starts the load before
        // finish() closes the activity.
        checkCallingActivity()
    }

    private val receiver = object :BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // Matches the action added to the filter in onCreate; if the access_token extra is
            // absent, token becomes null.
            if (("com.pridato.home.constants.LOGIN_SUCCESS_ACTION" == intent?.action)){
                token = intent.getStringExtra("access_token")
            }
        }
    }

    /**
     * Shared by the title bar's back button and the hardware back key: it steps back through the
     * WebView history and closes the activity only when no history is left.
     */
    private fun clickBack(){
        if (mWebView.canGoBack()){
            mWebView.goBack()
        }else{
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK){
            // Only ACTION_DOWN calls clickBack and consumes the event; any other action goes to
            // the default handling.
            when(event!!.action){
                KeyEvent.ACTION_DOWN ->{
                    clickBack()
                    true
                }else -> super.onKeyDown(keyCode, event)
            }
        }else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        broadcastManager?.unregisterReceiver(receiver)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun config(webView: WebView){
        val set = webView.settings
        // JavaScript is required so the page can call WebInterface.finish through the bridge added
        // below.
        set.javaScriptEnabled = true
        set.domStorageEnabled = true
        set.setSupportZoom(false)
        set.loadWithOverviewMode = false
        set.builtInZoomControls = false
        set.displayZoomControls = false

        mWebView.webViewClient = AuthWebViewClient()
        // Exposes WebInterface to page scripts as window.Android; only methods marked
        // @JavascriptInterface are reachable.
        webView.addJavascriptInterface(WebInterface(), "Android")
    }


    /**
     * Called when onCreate has been triggered. Checks if intent's sender's certificate to assure the identify and
     * from extra get data clientId, redirectUri and scope.
     */
    private fun checkCallingActivity() {
        val intent = intent
        val applicationContext = applicationContext
        // callingActivity is non-null only when this activity was started for a result, so a plain
        // startActivity launch fails this check.
        if (!validateCallingApp(callingActivity)) {
            Toast.makeText(applicationContext, "Sender cert or name mismatch!", Toast.LENGTH_LONG).show()
            LogUtil.e("Intent sender certificate or package ID mismatch!")
            DialogUtil.dismissProgress()
            // The error result carries ERROR_TYPE 3 (invalid request) under the error result code
            // -2.
            setResult(APP_FLIP_RESULT_ERROR, Intent().putExtra(EXTRA_APP_FLIP_ERROR_TYPE, APP_FLIP_INVALID_REQUEST_ERROR))
            finish()
            return
        }
        // Redirect URI and scopes are read only when a client ID is present. Without one, all
        // three stay null and the activity stays open, showing only a toast.
        if (intent.hasExtra(EXTRA_APP_FLIP_CLIENT_ID)) {
            try {

                clientId = intent.extras?.getString(EXTRA_APP_FLIP_CLIENT_ID)
                redirectUri = intent.extras?.getString(EXTRA_APP_FLIP_REDIRECT_URI)
                scopes = intent.extras?.getString(EXTRA_APP_FLIP_SCOPES)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            LogUtil.d("passed in clientId: $clientId, scopes: $scopes, redirectUri: $redirectUri")

        } else {
            LogUtil.e("couldn't find extra $EXTRA_APP_FLIP_CLIENT_ID")
            Toast.makeText(applicationContext, "Did not received clientID", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks the sender application of the intent. This is achieved through fetching the package name of the sender
     * application and then comparing the shasum of the apps certificate
     */
    private fun validateCallingApp(callingActivity: ComponentName?): Boolean {
        if (callingActivity != null) {
            //correlate intent sender's signing certificate to it's package ID.
            val pkgID = callingActivity.packageName
            // Only one package name is accepted, and the comparison ignores case; any other caller
            // returns false without a certificate lookup.
            if ("com.google.appfliptesttool".equals(pkgID, ignoreCase = true)) {
                try {
                    //fetch the Client Demo app's certificate
                    val shaSum = DeviceUtil.getCertificateFingerprint(applicationContext, pkgID)
                    if (shaSum != null) {
                        //compare the stored certificate component values for the test client receiver
                        return ("66:ef:02:93:d0:2e:63:2b:31:9b:f3:5a:6b:bf:ad:a1:87:16:50:21:d3:64:94:c7:e5:3e:fb:07:34:eb:3b:01".equals(shaSum, ignoreCase = true))
                    }

                } catch (e: PackageManager.NameNotFoundException) {
                    // A package that is not installed is logged and treated as a failed check.
                    LogUtil.e("No such app is installed: $e")
                }
            }
        }
        return false
    }

    /**
     * Holds the intent extra keys and result codes exchanged with the calling app; -2 marks an
     * error result, while success uses RESULT_OK.
     */
    companion object {

        // extra passed by test AppFlip client app and corresponding app flip response.
        private const val EXTRA_APP_FLIP_CLIENT_ID = "CLIENT_ID"
        private const val EXTRA_APP_FLIP_REDIRECT_URI = "REDIRECT_URI"
        private const val EXTRA_APP_FLIP_SCOPES = "SCOPE"
        private const val EXTRA_APP_FLIP_AUTHORIZATION_CODE = "AUTHORIZATION_CODE"

        // app_flip client error codes and constant strings.
        private const val EXTRA_APP_FLIP_ERROR_TYPE = "ERROR_TYPE"
        private const val EXTRA_APP_FLIP_ERROR_CODE = "ERROR_CODE"
        private const val EXTRA_APP_FLIP_ERROR_DESCRIPTION = "ERROR_DESCRIPTION"
        private const val APP_FLIP_RECOVERABLE_ERROR = 1
        private const val APP_FLIP_UNRECOVERABLE_ERROR = 2
        private const val APP_FLIP_INVALID_REQUEST_ERROR = 3
        private const val APP_FLIP_USER_DENIED_3P_CONSENT_ERROR_CODE = 13
        private const val APP_FLIP_RESULT_ERROR = -2
    }

    /**
     * JavaScript Interface. Web code can access methods in here
     *   (as long as they have the @JavascriptInterface annotation)
     */
    inner class WebInterface {

        /**
         * Called by the web page with the user's choice; "1" means consent was granted
         */
        @JavascriptInterface
        fun finish(value:String) {
            // Any value other than "1", including an empty string, counts as refusal.
            if ("1" == value){
                LogUtil.d("同意授权")
                // The result is set inside the HTTP callbacks, so the activity stays open until
                // the request completes.
                HttpUtil.authCode(object : HttpUtil.SuccessCallBack{
                    override fun success(call: Call?, response: JSONObject?) {
                        val data = Intent()
                        try {
                            // Expects a response shaped like {"data":{"code":...}}; a missing key
                            // throws JSONException, which the catch below turns into an empty
                            // code.
                            val json = response!!.getJSONObject("data")
                            val authCode = json.getString("code")
                            LogUtil.d(">>>>>>json: $response")
                            LogUtil.d(">>>>>>authCode: $authCode")
                            data.putExtra(EXTRA_APP_FLIP_AUTHORIZATION_CODE, authCode)
                            setResult(RESULT_OK, data)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            data.putExtra(EXTRA_APP_FLIP_AUTHORIZATION_CODE, "")
                            setResult(RESULT_OK, data)
                        }finally {
                            // Resolves to the activity's finish(), because WebInterface has no
                            // zero-argument finish; it runs whether or not parsing succeeded.
                            finish()
                        }

                    }
                }, object : HttpUtil.FailureCallBack{
                    override fun failure(call: Call?, e: Exception?) {
                        val data = Intent()
                        // A failed request is still reported as RESULT_OK, with an empty
                        // authorization code and no error type.
                        data.putExtra(EXTRA_APP_FLIP_AUTHORIZATION_CODE, "")
                        setResult(RESULT_OK, data)
                        finish()
                    }
                })
            }
            else{
                LogUtil.d("拒绝授权")
                val data = Intent()
                // Refusal is returned as unrecoverable error type 2 with error code 13, under
                // result code -2.
                data.putExtra(EXTRA_APP_FLIP_ERROR_TYPE, APP_FLIP_UNRECOVERABLE_ERROR)
                data.putExtra(EXTRA_APP_FLIP_ERROR_CODE, APP_FLIP_USER_DENIED_3P_CONSENT_ERROR_CODE)
                setResult(APP_FLIP_RESULT_ERROR, data)
                finish()
            }
        }

    }

}

/*
 * Scans a code from the live camera or from a gallery image and turns the decoded text into a
 * device-binding action. CustomCaptureHelper owns the preview and decoding and reports each camera
 * decode through onResultCallback. Gallery images are decoded on a worker thread in parsePhoto,
 * and both paths end in startBind. startBind sends share links to addAuthDevice, find-device links
 * to backHome, "ABV:" DATA_MATRIX codes to HilinkActivity, and everything else to
 * HttpUtil.bindDevice. Continuous scanning is off, so failure paths call restartPreviewAndDecode
 * to allow another scan.
 */
package com.pridato.home.ble

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.Button

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.datacls.BleAddInfo
import com.pridato.home.hilink.HilinkActivity
import com.pridato.home.main.Main2Activity
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.LogUtil
import com.pridato.home.util.UriUtils
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.king.zxing.OnCaptureCallback
import com.king.zxing.ViewfinderView
import com.king.zxing.util.CodeUtils

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class ScanCodeActivity : BaseActivity(), OnCaptureCallback {
    /**
     * Built in initUI and then fed every lifecycle and touch event; stays null until initUI runs,
     * hence the safe calls elsewhere.
     */
    var mCaptureHelper: CustomCaptureHelper? = null
    private var surfaceView: SurfaceView? = null
    private var viewfinderView: ViewfinderView? = null

    //控制闪光灯开关
    private var ivTorch: View? = null

    override fun getNavigationViewId(): Int {
        return R.id.navigation_view
    }

    companion object {
        /**
         * Extra key under which the raw decoded text is placed in the result Intent.
         */
        const val SCAN_RESULT_KEY = "resultKey"
        private const val CHECK_CAMERA = 0xf1
        /**
         * Request code that onActivityResult matches to recognize the gallery pick.
         */
        private const val REQUEST_CODE_PHOTO = 0xf2

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, ScanCodeActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_code)
        // The permission request is asynchronous, so initUI still builds and configures the helper
        // while the prompt is pending.
        checkCameraPermissions()
        initUI()
    }

    private fun initUI() {
        surfaceView = findViewById(R.id.surfaceView)
        viewfinderView = findViewById(R.id.viewfinderView)
        ivTorch = findViewById(R.id.ivFlash)
        // The torch control starts hidden; the view is handed to the helper on the next line.
        ivTorch?.visibility = View.INVISIBLE
        mCaptureHelper = CustomCaptureHelper(this, surfaceView, viewfinderView, ivTorch)
        mCaptureHelper?.setOnCaptureCallback(this)
        // Starts the helper's lifecycle; onResume, onPause and onDestroy below forward the rest in
        // the same order as the activity.
        mCaptureHelper?.onCreate()
        // continuousScan(false) stops after one result, which is why later branches call
        // restartPreviewAndDecode to scan again.
        mCaptureHelper!!.vibrate(true)
            .playBeep(true)
            .fullScreenScan(true)
            .supportAutoZoom(false)
            .supportVerticalCode(false)
            .supportLuminanceInvert(true)
            .continuousScan(false)
        mCaptureHelper?.cameraManager?.openCamera?.getCamera()
        findViewById<Button>(R.id.select_photo_btn).setOnClickListener {
            startPhotoCode()
        }
    }

    /**
     * Returns the index of the first camera whose facing equals cameraFacing, or -1 if none
     * matches or there are no cameras; with back at 0 and front at 1, asking for front returns 1.
     */
    private fun findCamera(cameraFacing: Int): Int {
        var cameraId = -1
        val numberOfCameras = Camera.getNumberOfCameras()
        for (i in 0 until numberOfCameras) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(i, info)
            if (info.facing == cameraFacing) {
                cameraId = i
                LogUtil.d("Camera found, cameraId: $cameraId")
                break
            }
        }
        return cameraId
    }

    override fun onResume() {
        super.onResume()
        mCaptureHelper?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mCaptureHelper?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mCaptureHelper?.onDestroy()
    }

    /**
     * The helper sees each touch first; its return value is ignored, so normal activity handling
     * still runs.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        mCaptureHelper?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    /**
     * 检测相机权限
     */
    @AfterPermissionGranted(CHECK_CAMERA)
    private fun checkCameraPermissions() {
        val perms: Array<String> = arrayOf<String>(
            Manifest.permission.CAMERA,
        )
        // If the permission is already granted nothing happens here; after a later grant the
        // annotation calls this again and the check passes.
        if (!EasyPermissions.hasPermissions(this, *perms)) {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.scan_code_camera_auth),
                CHECK_CAMERA,
                *perms
            )
        }
    }

    /**
     * 选择相册中的图片扫码
     */
    private fun startPhotoCode() {
        // The chosen image comes back through onActivityResult under REQUEST_CODE_PHOTO.
        val innerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(innerIntent, REQUEST_CODE_PHOTO)
    }

    /**
     * 选择图片结果回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_PHOTO -> {
                // A cancelled pick normally arrives with null data, which parsePhoto returns on.
                parsePhoto(data)
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * 解析选择的图片
     */
    private fun parsePhoto(data: Intent?) {
        if (data == null) return
        // Resolves the picked content Uri to a file path, since CodeUtils.parseCode takes a path.
        var path: String = UriUtils.getImagePath(this, data)
        LogUtil.d("path:$path")
        // Decoding a whole image is slow, so it runs off the main thread; only startBind is posted
        // back, because it shows dialogs and starts activities.
        val thread = Thread {
            try {
                LogUtil.d("进入子线程，打印path: $path")
                // An image with no readable code gives "", which startBind turns into the error
                // dialog.
                val result = CodeUtils.parseCode(path) ?: ""
                LogUtil.d("解析完毕，打印path: $path， result=$result")
                runOnUiThread {
                    startBind(result)
                }
            } catch (e: Exception) {
                // A failure here only prints the stack trace; no dialog is shown.
                e.printStackTrace()
            }
        }
        thread.start()
    }


    /**
     * Returns true in both branches to mark the result as handled here.
     */
    override fun onResultCallback(result: String?): Boolean {
        if (result.isNullOrEmpty()) {
            DialogUtil.showStatusDialog(R.string.scan_result_error, DialogUtil.StatusType.info){
                mCaptureHelper?.restartPreviewAndDecode()
            }
            return true
        }
        val resultIntent = Intent()
        resultIntent.putExtra(SCAN_RESULT_KEY, result)
        // Set before binding, so a caller that started this activity for a result receives the raw
        // text.
        this.setResult(Activity.RESULT_OK, resultIntent)
        startBind(result)
        return true
    }

    /**
     * Routes by content: a link containing "/binddevice" with authcode=abc calls
     * addAuthDevice("abc"); a link containing "/finddevice" calls backHome(1); any other link uses
     * its code parameter, and a link without one becomes "" and shows the error dialog.
     */
    private fun startBind(rawCode: String) {
        var newCode = rawCode
        if (rawCode.startsWith("http")) {//权限分享或查找设备的链接
            val urlParamsMap = UriUtils.getUrlKeyValue(rawCode)
            if (rawCode.contains("/binddevice")) {//权限分享
                val authCode = urlParamsMap["authcode"] ?: ""
                addAuthDevice(authCode)
                return
            } else if (rawCode.contains("/finddevice")) {//查找设备
                backHome(1)
                return
            }
            newCode = urlParamsMap["code"] ?: ""
        }else if(mCaptureHelper?.codeFormat == BarcodeFormat.DATA_MATRIX && rawCode.startsWith("ABV:")){
            val param = JsonObject()
            param.addProperty("title", "测试标题")
            param.addProperty("did", "")
            param.addProperty("url", "http://192.168.31.112:8080/#/user/userpsettings/certificate")
            param.addProperty("deviceName", "")
            param.addProperty("productId", "")
            param.addProperty("type", "")
            param.addProperty("code", rawCode)
            // The JSON parameters go to HilinkActivity, with the scanned text under "code".
            HilinkActivity.start(this@ScanCodeActivity, param.toString(), null)
            // Scanning restarts after 1000 ms, so the preview is decoding again when the user
            // comes back.
            postDelayed({
                mCaptureHelper?.restartPreviewAndDecode()
            }, 1000)
            return
        }
        // Reached with plain text used unchanged, or with the code parameter taken from a link.
        if (TextUtils.isEmpty(newCode)) {
            DialogUtil.showStatusDialog(R.string.scan_result_error, DialogUtil.StatusType.info){
                mCaptureHelper?.restartPreviewAndDecode()
            }
            return
        }
        LogUtil.d("扫描结果 newCode = $newCode")
        // On success it waits DialogUtil.DIALOG_SHOW_TIME before going home; on failure it resumes
        // scanning after 2000 ms.
        HttpUtil.bindDevice(
            newCode,
            HttpUtil.SuccessCallBack { _, _ ->
                postDelayed({
                    backHome()
                }, DialogUtil.DIALOG_SHOW_TIME)
            },
            HttpUtil.FailureCallBack{ _, _ ->
                postDelayed({
                    mCaptureHelper?.restartPreviewAndDecode()
                }, 2000)
            }
        )
    }

    /**
     * Sends the bind-success action as a local broadcast, with actionType 0 after a bind and 1 for
     * a find-device link, then opens Main2Activity; this activity itself is not finished here.
     */
    private fun backHome(actionType: Int = 0) {
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("com.pridato.home.constants.DEVICE_BIND_SUCCESS_ACTION").apply {
                putExtra("actionType", actionType)
            })
        this.startActivity(Intent(this, Main2Activity::class.java))
    }

    /**
     * 权限分享成功后添加设备到列表
     */
    private fun addAuthDevice(authCode: String) {
        // One progress dialog is shown for both chained requests that follow.
        DialogUtil.showProgressDialog(getString(R.string.binding))
        HttpUtil.addAuthDevice(
            authCode,
            HttpUtil.SuccessCallBack { _, response ->
                if (response.getInt("code") == 0) {
                    val data = response.optJSONObject("data")
                    // If data is missing, did becomes "" and clientType stays null, and the add
                    // request is still sent.
                    val did = data?.optString("did") ?: ""
                    val clientType = data?.optString("client_type")
                    // client_type is used both as the display name and as clientType.
                    val bleDeviceAddInfo = BleAddInfo(did, "", null).apply {
                        name = clientType
                        this.clientType = clientType
                    }
                    HttpUtil.bleDeviceAdd(
                        bleDeviceAddInfo,
                        HttpUtil.SuccessCallBack{ _, result ->
                            if (result.optInt("code") == 0) {
                                //添加成功,返回列表页
                                DialogUtil.showStatusDialog(R.string.bind_success, DialogUtil.StatusType.success){
                                    backHome()
                                }
                            } else {
                                //添加失败,显示错误弹框
                                DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed){
                                    mCaptureHelper?.restartPreviewAndDecode()
                                }
                            }
                        },
                        HttpUtil.FailureCallBack { _, _ ->
                            DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed){
                                mCaptureHelper?.restartPreviewAndDecode()
                            }
                        }
                    )
                } else {
                    // Failures at either step, whether a non-zero code or a failed request, show
                    // the same bind_fail dialog and then resume scanning.
                    DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed){
                        mCaptureHelper?.restartPreviewAndDecode()
                    }
                }
            },
            HttpUtil.FailureCallBack { _, _ ->
                DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed){
                    mCaptureHelper?.restartPreviewAndDecode()
                }
            }
        )
    }
}

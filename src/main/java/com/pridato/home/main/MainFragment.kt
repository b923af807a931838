/*
 * Runs the photo and upload features of a screen built on TakePhotoFragment, and shows or hides
 * its no-network view. showAction lets the user take or pick a picture, cropped to 240x240 into a
 * new millisecond-named JPEG in the app's external pictures folder. The library then calls
 * takeSuccess, which uploads the image and asks the hosting Main2Activity to refresh its current
 * page. startUpdateImage crops an already saved file instead. uploadImageFromFile uploads a file
 * and answers its callback, and base64ForPath turns an image file into a JPEG data URI.
 */
package com.pridato.home.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider

import com.pridato.home.R
import com.pridato.home.custom.NoNetworkView
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.LogUtil
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnSelectListener

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

import org.devio.takephoto.app.TakePhotoFragment
import org.devio.takephoto.model.CropOptions
import org.devio.takephoto.model.TResult
import org.devio.takephoto.model.TakePhotoOptions
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [MainFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MainFragment : TakePhotoFragment() {

    /**
     * Set in onCreateView, so showNoNetworkView throws if used before the view exists.
     */
    private lateinit var noNetView: NoNetworkView

    /**
     * Only VISIBLE counts as shown. Setting false uses GONE, so the view frees its layout space.
     */
    var showNoNetworkView: Boolean
        get() = noNetView.visibility == View.VISIBLE
        set(value) {
            noNetView.visibility = if (value) View.VISIBLE else View.GONE
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        noNetView = view.findViewById(R.id.no_network_view)
        val refreshBtn = noNetView.refreshBtn

        // Requires the host activity to be Main2Activity, because the cast throws otherwise.
        refreshBtn?.setOnClickListener {
            (activity as Main2Activity).refreshHomeUrl()
        }
        return view
    }

    fun showAction() {

        LogUtil.d("点击显示选择照片")
        XPopup.Builder(activity)
            .asBottomList(
                "",
                arrayOf(getString(R.string.take_pictures), getString(R.string.select_photo)),
                OnSelectListener { position, text ->
                    val activity = activity
                    var pictureDir = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    var file = File(pictureDir, System.currentTimeMillis().toString() + ".jpg")
                    // 创建父文件夹
                    if (!file.parentFile.exists()) {
                        file.parentFile.mkdirs()
                    }
                    val outPutUri: Uri = Uri.fromFile(file)

                    // Options are applied to the takePhoto instance before every pick. Position 0
                    // is the camera item; any other position picks from documents.
                    configTakePhoto()

                    val takePhoto = takePhoto
                    if (position == 0) {
                        takePhoto.onPickFromCaptureWithCrop(outPutUri,cropOptions())
                    } else {
                        takePhoto.onPickFromDocumentsWithCrop(outPutUri,cropOptions())
                    }
                }).show()
    }

    /**
     * 进入剪裁逻辑
     */
    fun startUpdateImage(path: String?) {
        if (path != null) {
            LogUtil.d("---path = $path")

            // Throws if the fragment is no longer attached.
            val activity = activity!!
            val pictureDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            LogUtil.d("outPath: $pictureDir")
            val file: File = File(pictureDir, System.currentTimeMillis().toString() + ".jpg")
            // 创建父文件夹
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            val outPutUri: Uri = Uri.fromFile(file)
            LogUtil.d("outPutUri: $outPutUri")
            // The authority is the package name plus .provider and must match the manifest's
            // provider. getUriForFile throws IllegalArgumentException for a path the provider does
            // not cover.
            val imageUri: Uri = FileProvider.getUriForFile( activity,activity.applicationContext.getPackageName() + ".provider",File(path))
            LogUtil.d("imageUri: $imageUri")

            //设置输入和输出
            val cropOptions = cropOptions()
            getTakePhoto().onCrop(imageUri, outPutUri,cropOptions)
        }
    }

    /**
     * Each crop yields a 240x240 output using the library's own crop screen.
     */
    private fun cropOptions() : CropOptions{
        val builder = CropOptions.Builder()
        builder.setOutputX(240).setOutputY(240)
        builder.setWithOwnCrop(true)
        return builder.create()
    }

    /**
     * Turns off the library's own gallery and turns on image correction for the next pick.
     */
    private fun configTakePhoto() {
        var builder = TakePhotoOptions.Builder()
        builder.setWithOwnGallery(false)
        var toPhotoOptions = builder.create()
        toPhotoOptions.setCorrectImage(true)
        getTakePhoto().setTakePhotoOptions(toPhotoOptions)
    }


    override fun takeCancel() {
        super.takeCancel()
    }

    override fun takeFail(result: TResult?, msg: String?) {
        super.takeFail(result, msg)
    }

    override fun takeSuccess(result: TResult) {
        super.takeSuccess(result)
        LogUtil.d(result.getImage().originalPath ?: "图片路径为空 >>>>>")
        var img = result.getImage()
        // The original path is uploaded. No failure callback is passed, so a failed upload only
        // skips the page refresh.
        var path = img.originalPath

        // 上传文件
        HttpUtil.uploadImage(
            File(path),
            HttpUtil.SuccessCallBack { call, body ->

                // 上传结束时页面可能已经关闭
                var main2Activity = activity as? Main2Activity
                main2Activity?.refreshCurrentPage()
            }, null)
    }

    fun uploadImageFromFile(file: File?, callback: (JSONObject) -> Unit) {
        // A null file returns without showing a dialog or calling the callback.
        if (file == null) return
        LogUtil.d("上传文件------uploadImageFromFile: $file")
        // The upload name is a fresh millisecond timestamp with .jpg, and the type is image/jpeg
        // whatever the file holds.
        var fileName = System.currentTimeMillis().toString() + ".jpg"

        DialogUtil.showProgressDialog(R.string.uploading)
        // The callback runs before the status dialog: with the server body on success, and with a
        // built body on failure.
        HttpUtil.uploadFile(file, fileName, "image/jpeg", HttpUtil.SuccessCallBack { call, body ->

            callback(body)
            DialogUtil.showStatusDialog(R.string.upload_success, DialogUtil.StatusType.success)

        }, HttpUtil.FailureCallBack { call, e ->
            var errorBody = JSONObject()
            // errno is put as the string -900, not a number, so callers reading it must accept a
            // string.
            errorBody.put("errno", "-900")
            errorBody.put("errmsg", "上传失败")
            callback(errorBody)
            DialogUtil.showStatusDialog(R.string.upload_failed_try, DialogUtil.StatusType.failed)
        })
    }

    /**
     * 本地图片转换为base64
     */
    fun base64ForPath(path: String?): String {

        if (path != null) {
            val options: BitmapFactory.Options = BitmapFactory.Options()

            // use closes the stream. An undecodable file gives a null bitmap and therefore an
            // empty result.
            val bitmap: Bitmap? = FileInputStream(path).use { BitmapFactory.decodeStream(it, null, options) }
            return base64ForImage(bitmap, options)
        }
        return ""
    }

    /**
     * 图片转化为 JPEG 格式的 base64 data URI
     */
    private fun base64ForImage(image: Bitmap?, options: BitmapFactory.Options): String {
        if (image == null) return ""
        val baos = ByteArrayOutputStream()
        // The source type is only logged. The bitmap is re-encoded as JPEG at quality 100, so a
        // PNG file also becomes image/jpeg.
        val mime = options.outMimeType

        LogUtil.d(mime)
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        baos.flush()
        baos.close()
        val content: ByteArray = baos.toByteArray()

        val contentB64 = Base64.encodeToString(content, Base64.DEFAULT)
        return   "data:image/jpeg;base64,$contentB64"
    }


    companion object {
        /**
         * The apply block is empty, so the fragment gets no arguments.
         */
        @JvmStatic
        fun newInstance() =
            MainFragment().apply {

            }
    }
}

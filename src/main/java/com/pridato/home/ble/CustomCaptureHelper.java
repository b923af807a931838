/*
 * Wraps the QR/barcode capture helper so that the format of each decoded result is remembered. The
 * format is stored before the result is passed on to the base handling, and callers read it
 * through getCodeFormat.
 */
package com.pridato.home.ble;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pridato.home.util.LogUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.king.zxing.CaptureHelper;
import com.king.zxing.ViewfinderView;

public class CustomCaptureHelper extends CaptureHelper {

    /**
     * Null until the first result arrives; each later result overwrites it, so it always reflects
     * the most recent scan.
     */
    private BarcodeFormat codeFormat;

    public CustomCaptureHelper(Fragment fragment, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivFlashlight) {
        super(fragment, surfaceView, viewfinderView, ivFlashlight);
    }

    public CustomCaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivFlashlight) {
        super(activity, surfaceView, viewfinderView, ivFlashlight);
    }

    @Override
    public void onResult(Result result) {
        LogUtil.d("-----拦截到结果 codeFormat: "+result.getBarcodeFormat());
        // Assigned before super.onResult so the value is already current while the base class
        // handles the result.
        codeFormat = result.getBarcodeFormat();
        super.onResult(result);
    }

    public BarcodeFormat getCodeFormat() {
        return codeFormat;
    }
}

package com.king.zxing;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.king.zxing.camera.CameraManager;
import com.king.zxing.util.CodeUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ZXingLite (com.king.zxing, 1.x API), not served here: runs a code scan on a
 * screen. While the screen is resumed and its SurfaceView has a surface, the device camera shows
 * its preview there and preview frames are decoded with zxing core (QR and Data Matrix) on a
 * worker thread. With no camera nothing is opened and nothing is decoded. A decoded code goes
 * through onResult(Result), which beeps and vibrates as set and hands the text to the
 * OnCaptureCallback. The flashlight view toggles the torch when clicked.
 */
public class CaptureHelper implements SurfaceHolder.Callback {

    private final Activity activity;
    private final SurfaceView surfaceView;
    private final View ivTorch;
    private final CameraManager cameraManager = new CameraManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService decodeExecutor;
    private OnCaptureCallback onCaptureCallback;
    private ToneGenerator toneGenerator;

    private boolean vibrate;
    private boolean playBeep;
    private boolean fullScreenScan;
    private boolean supportAutoZoom;
    private boolean supportVerticalCode;
    private boolean supportLuminanceInvert;
    private boolean continuousScan;

    private boolean hasSurface;
    private boolean resumed;
    /** A frame is wanted: set by restartPreviewAndDecode, cleared by a result or onPause. */
    private boolean decoding;

    public CaptureHelper(Fragment fragment, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
        this(fragment.requireActivity(), surfaceView, viewfinderView, ivTorch);
    }

    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.ivTorch = ivTorch;
    }

    public void onCreate() {
        decodeExecutor = Executors.newSingleThreadExecutor();
        surfaceView.getHolder().addCallback(this);
        if (ivTorch != null) {
            ivTorch.setOnClickListener(v -> {
                boolean on = !v.isSelected();
                if (cameraManager.setTorch(on)) {
                    v.setSelected(on);
                }
            });
        }
    }

    public void onResume() {
        resumed = true;
        if (hasSurface) {
            openCamera(surfaceView.getHolder());
        }
    }

    public void onPause() {
        resumed = false;
        decoding = false;
        cameraManager.close();
        if (ivTorch != null) {
            ivTorch.setSelected(false);
        }
    }

    public void onDestroy() {
        surfaceView.getHolder().removeCallback(this);
        if (decodeExecutor != null) {
            decodeExecutor.shutdownNow();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /** The stand-in has no pinch zoom, so touches are left to the screen. */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public CaptureHelper setOnCaptureCallback(OnCaptureCallback callback) {
        this.onCaptureCallback = callback;
        return this;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    public CaptureHelper playBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    /** true decodes the whole preview frame; false only the centred square the ViewfinderView frames. */
    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
        return this;
    }

    /** Kept as set; the stand-in does not zoom. */
    public CaptureHelper supportAutoZoom(boolean supportAutoZoom) {
        this.supportAutoZoom = supportAutoZoom;
        return this;
    }

    /** Kept as set; QR and Data Matrix codes are read at any turn, so frames are not turned. */
    public CaptureHelper supportVerticalCode(boolean supportVerticalCode) {
        this.supportVerticalCode = supportVerticalCode;
        return this;
    }

    /** true also tries each frame with light and dark swapped (light codes on dark ground). */
    public CaptureHelper supportLuminanceInvert(boolean supportLuminanceInvert) {
        this.supportLuminanceInvert = supportLuminanceInvert;
        return this;
    }

    /** true keeps decoding after a result; false stops until restartPreviewAndDecode(). */
    public CaptureHelper continuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
        return this;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /** Decodes preview frames again, until the next result (or for good with continuousScan). */
    public void restartPreviewAndDecode() {
        decoding = true;
        requestFrame();
    }

    /**
     * A decoded code. Beeps and vibrates as set, then hands the text to the OnCaptureCallback
     * (whose answer, handled or not, changes nothing here).
     */
    public void onResult(Result result) {
        if (playBeep) beep();
        if (vibrate) vibrateOnce();
        if (onCaptureCallback != null) {
            onCaptureCallback.onResultCallback(result.getText());
        }
        if (continuousScan) {
            restartPreviewAndDecode();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (resumed) {
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void openCamera(SurfaceHolder holder) {
        if (cameraManager.open(activity, holder)) {
            restartPreviewAndDecode();
        }
    }

    private void requestFrame() {
        cameraManager.requestPreviewFrame(this::onPreviewFrame);
    }

    private void onPreviewFrame(byte[] data, Camera camera) {
        if (!decoding || data == null || decodeExecutor == null || decodeExecutor.isShutdown()) return;
        int width = cameraManager.getPreviewWidth();
        int height = cameraManager.getPreviewHeight();
        decodeExecutor.execute(() -> {
            Result result = decodeFrame(data, width, height);
            mainHandler.post(() -> {
                if (!decoding) return;
                if (result == null) {
                    requestFrame();
                } else {
                    decoding = false;
                    onResult(result);
                }
            });
        });
    }

    private Result decodeFrame(byte[] data, int width, int height) {
        int left = 0;
        int top = 0;
        int cropWidth = width;
        int cropHeight = height;
        if (!fullScreenScan) {
            int side = Math.min(width, height) * 5 / 8;
            left = (width - side) / 2;
            top = (height - side) / 2;
            cropWidth = side;
            cropHeight = side;
        }
        LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, left, top, cropWidth, cropHeight, false);
        Result result = CodeUtils.decode(source);
        if (result == null && supportLuminanceInvert) {
            result = CodeUtils.decode(source.invert());
        }
        return result;
    }

    private void beep() {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            // 设备无法发声时不提示音
        }
    }

    private void vibrateOnce() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }
    }
}

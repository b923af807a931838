package com.king.zxing.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.king.zxing.camera.open.OpenCamera;

import java.util.List;

/**
 * Stand-in for ZXingLite (com.king.zxing, 1.x API), not served here: opens the device camera
 * (android.hardware.Camera, the first back-facing one) onto the preview surface and hands out
 * preview frames. With no camera, or without the camera permission, nothing is opened and
 * getOpenCamera() stays null.
 */
public class CameraManager {

    private static final String TAG = "CameraManager";

    private OpenCamera openCamera;
    private int previewWidth;
    private int previewHeight;

    /** The open camera, or null while none is open. */
    public OpenCamera getOpenCamera() {
        return openCamera;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /** Opens the camera onto holder and starts the preview; false when no camera could be opened. */
    public boolean open(Activity activity, SurfaceHolder holder) {
        if (openCamera != null) return true;
        int count = Camera.getNumberOfCameras();
        if (count == 0) return false;
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        Camera.getCameraInfo(cameraId, info);
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            if (camera == null) return false;
            // Surface.ROTATION_0..ROTATION_270 are 0..3
            int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
            int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(rotation);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            openCamera = new OpenCamera(camera);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "无法打开相机", e);
            if (camera != null) camera.release();
            return false;
        }
    }

    /** Asks the open camera for its next preview frame (NV21). */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (openCamera != null) {
            openCamera.getCamera().setOneShotPreviewCallback(callback);
        }
    }

    /** Turns the torch on or off; false when there is no open camera with a torch. */
    public boolean setTorch(boolean on) {
        if (openCamera == null) return false;
        Camera camera = openCamera.getCamera();
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (flashModes == null || !flashModes.contains(mode)) return false;
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }

    public void close() {
        if (openCamera != null) {
            Camera camera = openCamera.getCamera();
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            openCamera = null;
        }
    }
}

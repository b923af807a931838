package com.king.zxing.camera.open;

import android.hardware.Camera;

/**
 * Stand-in for ZXingLite (com.king.zxing, 1.x API), not served here: the camera that
 * CameraManager has open.
 */
public class OpenCamera {

    private final Camera camera;

    public OpenCamera(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}

package com.king.zxing;

/**
 * Stand-in for ZXingLite (com.king.zxing, 1.x API), not served here: receives the text of a
 * scanned code.
 */
public interface OnCaptureCallback {

    /** Returns true when the result was handled here. */
    boolean onResultCallback(String result);
}

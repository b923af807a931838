/*
 * Builds and immediately shows custom-view toasts pinned to the bottom centre of the screen,
 * returning the Toast so callers can cancel it. The plain text variants inflate
 * toast_accessibility and sit 70 px above the bottom edge. The two HUD variants inflate toast_hud
 * and sit 300 px up. Each call creates a fresh view and Toast, so nothing is shared between calls.
 */
package com.pridato.home.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridato.home.R;

/**
 * Toast for accessibility which will display on bottom center.
 */

public class AccessibilityToast {

    /**
     * Both public text entry points differ only in the duration constant they pass to the private
     * show below.
     */
    public static Toast show(Context context, String text) {
        return show(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast showLong(Context context, String text) {
        return show(context, text, Toast.LENGTH_LONG);
    }

    /**
     * 显示HUD提示框
     * <p>
     * 功能：支持图片上文字下显示的提示框
     *
     * @param imgResId 传入一个图片id，会将其显示在提示框上
     * @param text     提示框上的文字信息
     * @param duration 显示时间的常量
     */
    public static Toast showHUD(Context context, int imgResId, String text, int duration) {
        Toast mToast;
        View toastRoot = LayoutInflater.from(context).inflate(R.layout.toast_hud, null);
        TextView titleTextView = toastRoot.findViewById(R.id.toast_hud_title);
        titleTextView.setText(text);
        ImageView imageView = toastRoot.findViewById(R.id.hud_image_view);
        imageView.setImageResource(imgResId);
        mToast = new Toast(context);
        // The y offset is in pixels, measured upward from the bottom edge because of BOTTOM
        // gravity.
        mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 300);
        mToast.setDuration(duration);
        mToast.setView(toastRoot);
        mToast.show();

        return mToast;
    }

    /**
     * Same as showHUD except that no image is set, so the image view keeps whatever the toast_hud
     * layout gives it.
     */
    public static Toast showSuccessHUD(Context context, String text, int duration) {
        Toast mToast;
        View toastRoot = LayoutInflater.from(context).inflate(R.layout.toast_hud, null);
        TextView titleTextView = toastRoot.findViewById(R.id.toast_hud_title);
        titleTextView.setText(text);
        mToast = new Toast(context);
        mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 300);
        mToast.setDuration(duration);
        mToast.setView(toastRoot);
        mToast.show();
        return mToast;
    }

    private static Toast show(Context context, String text, int duration) {
        Toast mToast;
        View toastRoot = LayoutInflater.from(context).inflate(R.layout.toast_accessibility, null);
        TextView toastText = toastRoot.findViewById(R.id.toast_tv);
        toastText.setText(text);

        mToast = new Toast(context);
        mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 70);
        mToast.setDuration(duration);
        mToast.setView(toastRoot);
        mToast.show();

        return mToast;
    }
}

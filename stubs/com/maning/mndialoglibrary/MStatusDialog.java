/**
 * Stand-in for MNDialog (com.maning.mndialoglibrary), not served here: a small dialog with an
 * icon and a text that dismisses itself after the given time. Built on android.app.Dialog,
 * on the main thread.
 */
package com.maning.mndialoglibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MStatusDialog {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private Dialog dialog;
    private final Runnable autoDismiss = this::dismiss;

    public MStatusDialog(Context context) {
        this.context = context;
    }

    public void show(String msg, Drawable icon, long delayMillis) {
        runOnMain(() -> {
            dialog = makeDialog(context, false, icon, msg, false);
            dialog.show();
            MAIN.postDelayed(autoDismiss, delayMillis);
        });
    }

    public void dismiss() {
        runOnMain(() -> {
            MAIN.removeCallbacks(autoDismiss);
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = null;
        });
    }

    /** A dark rounded box holding a progress wheel or an icon, and a text below. */
    static Dialog makeDialog(Context context, boolean cancelable, Drawable icon, String msg, boolean progress) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth((int) (110 * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);
        if (progress) {
            box.addView(new ProgressBar(context));
        } else if (icon != null) {
            ImageView image = new ImageView(context);
            image.setImageDrawable(icon);
            int size = (int) (40 * density);
            box.addView(image, new LinearLayout.LayoutParams(size, size));
        }
        if (msg != null && !msg.isEmpty()) {
            TextView text = new TextView(context);
            text.setText(msg);
            text.setTextColor(Color.WHITE);
            text.setTextSize(14);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, pad / 2, 0, 0);
            box.addView(text);
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }
}

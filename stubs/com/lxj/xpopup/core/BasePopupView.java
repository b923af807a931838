/**
 * Stand-in for the XPopup library (com.lxj.xpopup), not served here: the popup is this
 * FrameLayout, shown as the content of an android.app.Dialog. Views exist from construction,
 * so findViewById works before show().
 */
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private int maxHeight;
    private final int gravity;
    private final boolean fullWidth;

    protected BasePopupView(Context context, int gravity, boolean fullWidth) {
        super(context);
        this.gravity = gravity;
        this.fullWidth = fullWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int limit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The dialog opens and closes at once, with no animation, unlike XPopup, which animates both.
     */
    public BasePopupView show() {
        runOnMain(() -> {
            if (dialog == null) {
                dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(this);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    int width = getResources().getDisplayMetrics().widthPixels;
                    window.setLayout(fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : width * 4 / 5,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setGravity(gravity);
                }
            }
            if (!dialog.isShowing()) dialog.show();
        });
        return this;
    }

    public void dismiss() {
        runOnMain(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        });
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }
}

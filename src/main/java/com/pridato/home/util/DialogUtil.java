/*
 * Shows status, progress and confirm dialogs on whichever activity is on top of ActivityStack, so
 * a call only produces a dialog when an activity has been pushed. Every status or progress call
 * first runs dismissProgress, which closes the status dialog remembered in lastStatusDialog and
 * any progress dialog that is showing. Status dialogs hide after DIALOG_SHOW_TIME. The callback
 * variants schedule a main-thread callback shortly after that.
 */
package com.pridato.home.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;

import com.pridato.home.R;
import com.lxj.xpopup.XPopup;
import com.maning.mndialoglibrary.MProgressDialog;
import com.maning.mndialoglibrary.MStatusDialog;
import com.maning.mndialoglibrary.config.MDialogConfig;

public class DialogUtil {

    /**
     * Display time in milliseconds for status dialogs. It is public and mutable, so changing it
     * affects every later status dialog and the callback delay.
     */
    public static long DIALOG_SHOW_TIME = 1500L;

    public enum StatusType {
        failed, success, info
    }

    //最近展示的StatusDialog
    private static MStatusDialog lastStatusDialog;

    /**
     * 展示 Dialog
     *
     * @param message Dialog展示的文字内容
     */
    public static MStatusDialog showStatusDialog(String message, StatusType type) {
        return showStatusDialog(message, getDrawable(type));
    }

    public static MStatusDialog showStatusDialog(String message, Drawable drawable) {
        dismissProgress();
        Context context = getContext();
        // With no activity on the stack there is nothing to attach to, so null is returned after
        // any earlier dialog has already been dismissed.
        if (context == null) return null;
        MStatusDialog statusDialog = new MStatusDialog(context);
        statusDialog.show(message, drawable, DIALOG_SHOW_TIME);
        lastStatusDialog = statusDialog;
        return statusDialog;
    }

    public static MStatusDialog showStatusDialog(String message, Drawable drawable, DialogCallBack dialogCallBack) {
        dismissProgress();
        Context context = getContext();
        if (context == null) return null;
        MStatusDialog statusDialog = new MStatusDialog(context);
        statusDialog.show(message, drawable, DIALOG_SHOW_TIME);
        lastStatusDialog = statusDialog;
        if (dialogCallBack != null) {
            //开启一个延时任务
            final Handler handler = new Handler(Looper.getMainLooper());
            // Runs on the main looper DIALOG_SHOW_TIME + 100 ms later, which is 1600 ms by
            // default, just after the dialog's own display time.
            handler.postDelayed(() -> {
                // Clears the reference only if no newer status dialog has replaced it, so a later
                // dialog can still be closed through dismissProgress.
                if (lastStatusDialog == statusDialog) lastStatusDialog = null;
                LogUtil.d("线程信息" + Thread.currentThread().getName() + "<<<<<");
                dialogCallBack.dismiss();
            }, DIALOG_SHOW_TIME + 100);
        }
        return statusDialog;
    }

    public static MStatusDialog showStatusDialog(String message, StatusType type, DialogCallBack dialogCallBack) {
        return showStatusDialog(message, getDrawable(type), dialogCallBack);
    }

    public static MStatusDialog showStatusDialog(@StringRes int messageId, StatusType type) {
        return showStatusDialog(messageId, type, null);
    }

    public static MStatusDialog showStatusDialog(@StringRes int messageId, StatusType type, DialogCallBack dialogCallBack) {
        Context context = getContext();
        // A zero resource id is treated as no message and shows nothing.
        if (messageId == 0 || context == null) return null;
        return showStatusDialog(context.getResources().getString(messageId), getDrawable(type), dialogCallBack);
    }


    /**
     * 展示 Progress
     *
     * @param message 文字内容
     */
    public static void showProgressDialog(String message) {
        dismissProgress();
        MDialogConfig mDialogConfig = new MDialogConfig.Builder()
                .isCancelable(true)
                .build();
        // MProgressDialog is used only through static calls here, so no reference to the progress
        // dialog is kept.
        MProgressDialog.showProgress(getContext(), message, mDialogConfig);
    }

    /**
     * 展示 Progress
     *
     * @param messageId 文字内容 ID
     */
    public static void showProgressDialog(@StringRes int messageId) {
        Context context = getContext();
        if (messageId != 0 && context != null) {
            showProgressDialog(context.getResources().getString(messageId));
        }
    }

    /**
     * 关闭 Progress
     */
    public static void dismissProgress() {
        if (lastStatusDialog != null) {
            lastStatusDialog.dismiss();
            lastStatusDialog = null;
        }
        if (isShowingProgress()) {
            MProgressDialog.dismissProgress();
        }
    }

    /**
     * 是否正在展示 Progress
     *
     * @return true | false
     */
    public static boolean isShowingProgress() {
        return MProgressDialog.isShowing();
    }

    private static Context getContext() {
        return ActivityStack.topActivity();
    }

    /**
     * Maps each status type to its icon. The drawable is resolved against the top activity and is
     * null when the stack is empty.
     */
    private static Drawable getDrawable(StatusType type) {
        int resId = 0;
        switch (type) {
            case failed:
                resId = R.drawable.delete;
                break;
            case success:
                resId = R.drawable.mn_icon_dialog_ok;
                break;
            case info:
                resId = R.drawable.mn_icon_dialog_info;
                break;
        }
        Context context = getContext();
        return context == null ? null : ResourcesCompat.getDrawable(context.getResources(), resId, null);
    }

    public interface DialogCallBack {
        void dismiss();
    }


    public static void showConfirmAlert(String title, String content, AlertConfirmListener listener) {
        // The listener may be null, in which case confirming triggers nothing else.
        new XPopup.Builder(getContext()).asConfirm(title, content, () -> {
            if (listener != null) {
                listener.onConfirm();
            }
        }).show();
    }

    public interface AlertConfirmListener {
        void onConfirm();
    }
}

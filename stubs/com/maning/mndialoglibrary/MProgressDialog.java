/**
 * Stand-in for MNDialog (com.maning.mndialoglibrary), not served here: one progress dialog at a
 * time (a spinning wheel and a text), built on android.app.Dialog on the main thread.
 */
package com.maning.mndialoglibrary;

import android.app.Dialog;
import android.content.Context;

import com.maning.mndialoglibrary.config.MDialogConfig;

public class MProgressDialog {
    private static Dialog dialog;

    public static void showProgress(Context context, String msg, MDialogConfig config) {
        if (context == null) return;
        MStatusDialog.runOnMain(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = MStatusDialog.makeDialog(context, config != null && config.cancelable, null, msg, true);
            dialog.show();
        });
    }

    public static void dismissProgress() {
        MStatusDialog.runOnMain(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = null;
        });
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}

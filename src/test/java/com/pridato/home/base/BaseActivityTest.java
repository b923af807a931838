/*
 * Checks how status dialogs follow the app's activity stack under Robolectric: a dialog shows on
 * the activity at the top of the stack, none is shown when the stack is empty, and the timed
 * callback of an older dialog leaves a newer one open for dismissProgress to close.
 */
package com.pridato.home.base;

import android.app.Dialog;
import android.content.ContextWrapper;

import com.pridato.home.AppTestCase;
import com.pridato.home.util.ActivityStack;
import com.pridato.home.util.DialogUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BaseActivityTest extends AppTestCase {

    @Test
    public void statusDialogShowsOnThePushedActivityUntilItIsDestroyed() {
        launch(launcherIntent());
        assertSame(activity, ActivityStack.topActivity());

        DialogUtil.showStatusDialog("绑定成功", DialogUtil.StatusType.success);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the launched activity, so the dialog belongs to the screen
        // the stack reports on top.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());

        // Running the lifecycle down to destroy has to take the activity off the top of the stack.
        controller.pause().stop().destroy();
        assertNotSame(activity, ActivityStack.topActivity());
    }

    @Test
    public void statusDialogWithNoActivityIsNotShown() {
        ActivityStack.finishAll(); // every screen of the app closed
        assertNull(DialogUtil.showStatusDialog("绑定成功", DialogUtil.StatusType.success));
    }

    @Test
    public void anEarlierDialogsCallbackLeavesTheNewerOneToDismissProgress() {
        launch(launcherIntent());
        DialogUtil.showStatusDialog("配网成功", DialogUtil.StatusType.success, () -> { });
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Shown 1000 ms after the first dialog; the 700 ms below bring the clock to 1700 ms from
        // the first dialog.
        DialogUtil.showStatusDialog("绑定失败", DialogUtil.StatusType.failed);
        Dialog newer = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS); // the first dialog's callback has run
        assertTrue(newer.isShowing());
        DialogUtil.dismissProgress();
        assertFalse(newer.isShowing());
    }
}

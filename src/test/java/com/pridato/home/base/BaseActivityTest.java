package com.pridato.home.base;

import android.app.Dialog;
import android.content.ContextWrapper;

import com.pridato.home.AppTestCase;
import com.pridato.home.util.ActivityStack;
import com.pridato.home.util.DialogUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotSame;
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
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());

        controller.pause().stop().destroy();
        assertNotSame(activity, ActivityStack.topActivity());
    }
}

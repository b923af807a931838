/*
 * Base for the app's activities: it applies a status bar color and system UI flags that subclasses
 * may override and keeps the activity in ActivityStack from onCreate to onDestroy. Once a layout
 * id is set, it also wires an optional NavigationTitleView's back button to navigationBackAction.
 */
package com.pridato.home.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.pridato.home.util.ActivityStack;

public class BaseActivity extends AppCompatActivity {

    /**
     * One handler on the main looper, shared by every activity, so postDelayed runnables run on
     * the main thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(customStatusBarColor());
        getWindow().getDecorView().setSystemUiVisibility(customSystemUiVisibility());
        // isPushStack is asked again in onDestroy, so it must give the same answer both times for
        // the push and the removal to match.
        if (isPushStack()) {
            ActivityStack.pushActivity(this);
        }
    }

    /**
     * Only the layout-id form is overridden, so the title bar is wired only when content is set
     * from a layout resource; the listener drops the boolean that navigationBackAction returns.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // 布局中的标题栏，返回按钮交给 navigationBackAction 处理
        if (getNavigationViewId() != 0) {
            NavigationTitleView navigationView = findViewById(getNavigationViewId());
            if (navigationView != null) {
                navigationView.setOnBackListener(button -> navigationBackAction(button));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isPushStack()) {
            ActivityStack.removeActivity(this);
        }
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * 标题栏 NavigationTitleView 的 id，0 表示没有标题栏
     */
    protected int getNavigationViewId() {
        return 0;
    }

    /**
     * 标题栏返回按钮事件，默认关闭页面
     */
    protected boolean navigationBackAction(View view) {
        finish();
        return true;
    }

    /**
     * 是否加入 ActivityStack 堆栈
     */
    protected boolean isPushStack() {
        return true;
    }

    public int customStatusBarColor() {
        return 0xFFFFFFFF;
    }

    public int customSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }

    /**
     * 隐藏软键盘
     */
    public void hiddenKeyboard() {
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

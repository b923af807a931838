/*
 * Accessibility service used while automatically setting up a third-party app, coordinated through
 * static fields shared with the rest of the app. setStartConfigInfo records which package is
 * waiting. When the system connects the service, onServiceConnected clears that wait and sends
 * BROADCAST_OPEN_APP. restartAccessibility toggles the component off and on when no instance is
 * running, so the system can bind it again. instance is set on connect and cleared in onDestroy,
 * and it is the only record of whether a connected service exists.
 */
package com.pridato.home.main;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.util.LogUtil;

/**
 * 自动设置（绑定第三方 app）用的辅助功能服务
 * 用户在系统设置里开启本服务后，通知 Main2Activity 回到前台继续自动设置
 */
public class BindAccessibilityService extends AccessibilityService {

    public static final String BROADCAST_OPEN_APP = "com.pridato.home.accessibility.open.app";

    // 等待开启服务后继续自动设置的第三方 app 包名
    private static String startPackageName = null;
    // 当前自动设置的第三方 app 包名
    private static String configPackageName = null;
    private static LocalBroadcastManager broadcastManager = null;
    private static BindAccessibilityService instance = null;

    /**
     * 辅助功能服务是否已开启
     */
    public static boolean isAccessibilityServiceOn(Context context) {
        // The global switch is checked first; a missing setting defaults to 0 and counts as off.
        int enabled = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        if (enabled != 1) {
            return false;
        }
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        ComponentName self = new ComponentName(context, BindAccessibilityService.class);
        // The enabled list holds colon-separated flattened component names such as a/.B:c/d.E.
        // Each one is unflattened and compared with this service's ComponentName, so both short
        // and full class forms match.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        for (String service : splitter) {
            if (self.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 记录自动设置的第三方 app，服务开启后通知 app 继续自动设置
     *
     * @param packageName 第三方 app 包名
     */
    public static void setStartConfigInfo(String packageName) {
        LogUtil.d("辅助功能等待开启, 第三方app: " + packageName);
        startPackageName = packageName;
        // Both fields are set. startPackageName is used up by the next onServiceConnected, while
        // configPackageName stays set for matching window events.
        configPackageName = packageName;
    }

    /**
     * 重启辅助功能服务：服务已开启但没有运行时，重新启用组件让系统再次绑定
     *
     * @param packageName 第三方 app 包名
     * @param manager     发送广播用
     */
    public static void restartAccessibility(String packageName, LocalBroadcastManager manager, Context context) {
        configPackageName = packageName;
        broadcastManager = manager;
        // A live instance means the service is already connected, so only the package and the
        // broadcast manager are updated.
        if (instance != null) {
            return;
        }
        LogUtil.upload("ACCESSIBILITY", "BindAccessibilityService.restartAccessibility()", "辅助功能服务未运行，重启服务, 第三方app: " + packageName);
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(context, BindAccessibilityService.class);
        // The component is disabled and then enabled again. DONT_KILL_APP keeps the app process
        // running through the toggle.
        pm.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        LogUtil.d("辅助功能服务已连接, 等待的第三方app: " + startPackageName);
        // 用户刚在系统设置里开启服务，通知 app 回到前台继续自动设置
        if (startPackageName != null) {
            // Cleared before broadcasting, so a later reconnect does not send BROADCAST_OPEN_APP
            // again for the same request.
            startPackageName = null;
            // Falls back to the service's own LocalBroadcastManager when restartAccessibility
            // never supplied one.
            LocalBroadcastManager manager = broadcastManager != null
                    ? broadcastManager : LocalBroadcastManager.getInstance(this);
            manager.sendBroadcast(new Intent(BROADCAST_OPEN_APP));
            LogUtil.upload("ACCESSIBILITY", "BindAccessibilityService.onServiceConnected()", "服务已开启，发送打开app广播: " + System.currentTimeMillis());
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes are examined; null events and all other event types are
        // ignored.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }
        CharSequence packageName = event.getPackageName();
        // Matches only after a package was set by setStartConfigInfo or restartAccessibility.
        // While configPackageName is null, TextUtils.equals with a non-null name is false.
        if (packageName != null && TextUtils.equals(packageName, configPackageName)) {
            LogUtil.d("第三方app已打开: " + packageName + ", " + event.getClassName());
        }
    }

    @Override
    public void onInterrupt() {
        LogUtil.d("辅助功能服务中断");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}

/*
 * Independent static helpers for facts about this device and its installed packages. Package
 * lookups catch NameNotFoundException and fall back to "", 0 or false. getCertificateFingerprint
 * is the exception: it lets NameNotFoundException reach the caller. getDeviceId is the one
 * stateful method: its first call stores a random UUID through PreferencesUtil, and later calls
 * return that stored value.
 */
package com.pridato.home.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pridato.home.base.MainApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public class DeviceUtil {

    private static final String GUID_KEY = "guid";

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 设备唯一标识，首次生成后保存
     */
    public static String getDeviceId(Context context) {
        String guid = PreferencesUtil.load(GUID_KEY);
        // An empty stored value means no id yet, so clearing the preferences produces a new id.
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            PreferencesUtil.save(GUID_KEY, guid);
        }
        return guid;
    }

    /**
     * 是否安装了该应用
     */
    public static boolean checkPackage(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 跳转到应用市场的应用详情页
     *
     * @param marketPkg 应用市场包名，为空时由系统选择
     */
    public static void launchAppDetail(Context context, String appPkg, String marketPkg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
            if (marketPkg != null && !marketPkg.isEmpty()) intent.setPackage(marketPkg);
            // NEW_TASK lets a non-Activity context, such as the application context, start the
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e("打开应用市场失败: " + e);
        }
    }

    public static String getNetworkOperatorName() {
        TelephonyManager manager = (TelephonyManager) MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    public static boolean isDarkMode(Context context) {
        // Masking uiMode keeps only the night bits, so other mode flags do not affect the
        // comparison.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 状态栏高度 px
     */
    public static int statusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, which gives a height of 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 比较版本号，如 2.6.10
     *
     * @return remote 比 local 新时返回 true
     */
    public static boolean compareVersions(String remote, String local) {
        // split takes a regex, so the dot must be escaped.
        String[] remotes = remote.split("\\.");
        String[] locals = local.split("\\.");
        // Missing parts count as 0, and unparsable parts also become 0. For 2.6.10 against 2.6.9,
        // the first two parts tie and 10 > 9 returns true. 2.6 against 2.6.0 compares equal and
        // returns false.
        for (int i = 0; i < Math.max(remotes.length, locals.length); i++) {
            int r = i < remotes.length ? parseInt(remotes[i]) : 0;
            int l = i < locals.length ? parseInt(locals[i]) : 0;
            if (r != l) return r > l;
        }
        return false;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 该 Activity 是否在前台
     */
    public static boolean isForeground(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        // Only the top task is requested, and its top activity's full class name must equal
        // className.
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && className.equals(tasks.get(0).topActivity.getClassName());
    }

    /**
     * 应用签名证书的 SHA-256 指纹，如 "66:ef:02:..."
     */
    public static String getCertificateFingerprint(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (info.signatures == null || info.signatures.length == 0) return null;
        try {
            // Only the first signature is hashed.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) sb.append(':');
                // Each byte becomes two lowercase hex digits, joined by colons, which gives 32
                // pairs for SHA-256.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}

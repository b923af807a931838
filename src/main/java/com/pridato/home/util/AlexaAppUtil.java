/*
 * Checks whether the package named by ALEXA_PACKAGE_NAME is installed with a versionCode above
 * REQUIRED_MINIMUM_VERSION_CODE. The package manager throws NameNotFoundException when the package
 * is absent, and that case is answered with false.
 */
package com.pridato.home.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AlexaAppUtil {

    private static final String ALEXA_PACKAGE_NAME = "com.amazon.dee.app";
    /**
     * 支持 App-to-App 账号关联的 Alexa app 最低版本
     */
    private static final long REQUIRED_MINIMUM_VERSION_CODE = 866607211L;

    /**
     * 是否安装了支持 App-to-App 账号关联的 Alexa app
     */
    public static boolean doesAlexaAppSupportAppToApp(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(ALEXA_PACKAGE_NAME, 0);
            return info.versionCode > REQUIRED_MINIMUM_VERSION_CODE;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

/*
 * Stores and reads string values in one private SharedPreferences file named data_tag, which is
 * opened from the application context on each call.
 */
package com.pridato.home.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridato.home.base.MainApplication;

public class PreferencesUtil {

    public static SharedPreferences getPreferences() {
        return MainApplication.getContext().getSharedPreferences("data_tag", Context.MODE_PRIVATE);
    }

    public static String load(String name) {
        // Missing keys read as an empty string, never null.
        return getPreferences().getString(name, "");
    }

    public static void save(String name, String value) {
        SharedPreferences.Editor preference = getPreferences().edit();
        preference.putString(name, value);
        preference.apply();
    }
}

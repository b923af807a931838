/*
 * Keeps the application Context in a static field once the process starts; getContext returns null
 * before onCreate has run.
 */
package com.pridato.home.base;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * 全局 Application Context
     */
    public static Context getContext() {
        return context;
    }
}

/*
 * Keeps one JSON device string per widget id, both in memory and as a Gson-serialized map in the
 * "widget_device_info" preferences under KEY. setContext should run first: it loads the saved map,
 * and when nothing is cached it deletes the widgets of BaseControlDevProvider and
 * ControlDev_2Provider. Without a context, reads and writes touch only the in-memory map.
 * getDevInfo reloads from preferences when an id is missing, and updateDevInfo and removeDevInfo
 * rewrite the whole stored map after each change.
 */
package com.pridato.home.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WidgetManager AppWidget的管理类
 */
public class WidgetManager {
    private static final String KEY = "cache_dev_info_key";
    private Context mContext;
    private String currentDevInfo = null;
    private final Map<Integer, String> devInfoMap = new HashMap<>();
    private final Map<String, String> widgetClsNameMap = new HashMap<>();

    public static final int MAX_WIDGET = 1;

    private static volatile WidgetManager sInstance;
    private WidgetManager() { }
    /**
     * Double-checked locking on the volatile field, so concurrent first calls share one instance.
     */
    public static WidgetManager getInstance() {
        if (sInstance == null) {
            synchronized (WidgetManager.class) {
                if (sInstance == null) {
                    sInstance = new WidgetManager();
                }
            }
        }
        return sInstance;
    }

    public void t() {
    }

    public void setContext(Context context) {
        mContext = context;
        if (mContext != null) {
            SharedPreferences sp = getSharedPreferences();
            if (sp != null) {
                Gson gson = new Gson();
                String json = sp.getString(KEY, null);
                if (json != null) {
                    try {
                        // Gson writes the Integer keys as JSON strings; the TypeToken turns them
                        // back into Integer so lookups by widget id match.
                        Type type = new TypeToken<Map<Integer, String>>() {}.getType();
                        Map<Integer, String> infoMap = gson.fromJson(json, type);
                        // Stored entries are merged over those already in memory, replacing values
                        // with the same id.
                        devInfoMap.putAll(infoMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // 没有缓存的设备信息时，删除已有的widget
            if (devInfoMap.isEmpty()) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                Class<?>[] providersClass = new Class<?>[]{
                        BaseControlDevProvider.class,
                        ControlDev_2Provider.class
                };
                AppWidgetHost host = new AppWidgetHost(context, 0);
                for (Class<?> clazz : providersClass) {
                    ComponentName component = new ComponentName(context, clazz);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        for (int i : appWidgetIds) {
                            host.deleteAppWidgetId(i);
                        }
                    }
                }
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void setCurrentDevInfo(String devInfo) {
        currentDevInfo = devInfo;
    }
    public String getCurrentDevInfo() {
        return currentDevInfo;
    }

    /**
     * The order follows the HashMap, not the widget ids. A malformed entry stops the loop and
     * returns only the models parsed before it.
     */
    public List<DeviceModel> getAllDevInfoList() {
        List<DeviceModel> deviceModels = new ArrayList<>();
        try {
            Collection<String> list = devInfoMap.values();
            for (String json : list) {
                JSONObject jsonObject = new JSONObject(json);
                DeviceModel model = DeviceModel.createModel(jsonObject);
                deviceModels.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceModels;
    }
    /**
     * Returns the cached string when present; otherwise it reloads the saved map. The result is
     * null when the id is absent from a non-empty map, and "" when memory was empty and nothing
     * could be read.
     */
    public String getDevInfo(int appWidgetId) {
        String devInfo = "";
        if (devInfoMap.size() > 0) {
            devInfo = devInfoMap.get(appWidgetId);
        }
        if (devInfo == null || devInfo.isEmpty()) {
            SharedPreferences sp = getSharedPreferences();
            if (sp == null) {
                return devInfo;
            }
            Gson gson = new Gson();
            String json = sp.getString(KEY, null);
            if (json != null) {
                try {
                    Type type = new TypeToken<Map<Integer, String>>() {}.getType();
                    Map<Integer, String> infoMap = gson.fromJson(json, type);
                    devInfoMap.putAll(infoMap);
                    devInfo = infoMap.get(appWidgetId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return devInfo;
    }
    public void removeDevInfo(int appWidgetId) {
        devInfoMap.remove(appWidgetId);
        SharedPreferences sp = getSharedPreferences();
        if (sp == null) {
            return;
        }
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sp.edit();
        // The whole map is rewritten each time; apply writes it in the background.
        editor.putString(KEY, gson.toJson(devInfoMap));
        editor.apply();
    }
    public void updateDevInfo(int appWidgetId, String devInfo) {
        devInfoMap.put(appWidgetId, devInfo);
        SharedPreferences sp = getSharedPreferences();
        if (sp == null) {
            return;
        }
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY, gson.toJson(devInfoMap));
        editor.apply();
    }

    /**
     * With MAX_WIDGET at 1, this is true as soon as a single widget has device info.
     */
    public boolean isOutOfRange() {
        return devInfoMap.size() >= MAX_WIDGET;
    }

    /**
     * Null until setContext supplies a context, which makes callers skip persistence.
     */
    private SharedPreferences getSharedPreferences() {
        if (mContext == null) {
            return null;
        }
        return mContext.getSharedPreferences("widget_device_info", Context.MODE_PRIVATE);
    }
}

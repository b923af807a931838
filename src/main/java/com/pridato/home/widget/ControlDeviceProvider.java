/*
 * Binds widgets to devices stored as JSON in one SharedPreferences file, under the key PREFIX plus
 * the widget id, and toggles power on tap. widgetInfoMap holds, per widget, a context, the last
 * pushed RemoteViews and the device. startConfigView fills that entry on update or options change,
 * after building a fresh view from the stored JSON and starting a server refresh. setSelectDevInfo
 * binds a chosen device but needs an entry that startConfigView has already created. It rebuilds
 * the view, saves the JSON and shows a success dialog. CONTROL_ACTION sends the opposite power
 * and, on an "ok" reply, saves it and swaps the icon.
 */
package com.pridato.home.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pridato.home.R;
import com.pridato.home.datacls.ControlDeviceParam;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.util.DialogUtil;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action strings equal those in BaseControlDevProvider. Taps still reach this class because
 * its click intents name ControlDeviceProvider.class.
 */
public class ControlDeviceProvider extends AppWidgetProvider {
    public static final String KEY_ACTION = "action";
    /**
     * For example, widget 42 is stored under "widget_control_42".
     */
    public static final String PREFIX = "widget_control_";
    public static final String KEY_WIDGET_ID = "widgetId";
    public static final String CONTROL_ACTION = "com.pridato.home.widget.control_device";
    public static final String ADD_ACTION = "com.pridato.home.widget.add_device";
    public static final String RECEIVE_DEVICE_ACTION = "com.pridato.home.widget.receive_device";

    /**
     * Held in memory only, so it is empty after a process restart until startConfigView runs again
     * for each widget.
     */
    public static final Map<Integer, WidgetInfo> widgetInfoMap = new HashMap<>();


    /**
     * Parses the JSON as a device list and binds its first entry, so the list must hold at least
     * one device. A JSONException propagates to the caller.
     */
    public static void setSelectDevInfo(String devJson, int appWidgetId) throws JSONException {
        List<DeviceModel> deviceModelList = DeviceModel.getDeviceModelList(new JSONObject(devJson));
        DeviceModel deviceModel = deviceModelList.get(0);
        setSelectDevInfo(deviceModel, appWidgetId);
    }

    public static void setSelectDevInfo(DeviceModel deviceModel, int appWidgetId) {
        // Without an entry from startConfigView, the call returns silently: nothing is shown,
        // stored or announced.
        WidgetInfo widgetInfo = widgetInfoMap.get(appWidgetId);
        if (widgetInfo == null) {
            return;
        }
        // Uses the context captured when the entry was first created.
        Context context = widgetInfo.context;

        // Builds a new view with the chosen device's name and power image.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.device_control_widget);
        String devInfoKey = PREFIX + appWidgetId;

        Intent clickIntent = new Intent();
        clickIntent.setClass(context, ControlDeviceProvider.class);
        clickIntent.setAction(CONTROL_ACTION);
        clickIntent.putExtra(KEY_WIDGET_ID, appWidgetId);

        // request code per widget so each widget keeps its own extras
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | DeviceWidgetProvider.FLAG_IMMUTABLE);

        remoteViews.setOnClickPendingIntent(R.id.device_img_view, pendingIntent);
        remoteViews.setTextViewText(R.id.device_name_tv, deviceModel.getName());
        // This class uses the device_open and device_close images, unlike the widget_*_new images
        // in BaseControlDevProvider.
        remoteViews.setImageViewResource(R.id.device_img_view, deviceModel.getPower() == 1 ? R.drawable.device_open : R.drawable.device_close);

        LogUtil.d("更新为新的布局---appWidgetId:" + appWidgetId);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        // Replacing the entry's device and view makes later taps and refresh callbacks use the
        // newly chosen device.
        widgetInfo.device = deviceModel;
        widgetInfo.remoteViews = remoteViews;

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(devInfoKey, deviceModel.toJson());
        editor.apply();

        DialogUtil.showStatusDialog("设备添加成功", DialogUtil.StatusType.success);
    }

    /**
     * One private preferences file holds the entries for all widgets of this provider.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("widget_device_info", Context.MODE_PRIVATE);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogUtil.e("ControlDeviceProvider Widget首次添加到桌面上时被调用");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LogUtil.e("ControlDeviceProvider 最后一个Widget被删除时被调用");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            startConfigView(context, appWidgetId);
            LogUtil.e("--------appWidgetId: " + appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        startConfigView(context, appWidgetId);
        LogUtil.e("发生变化时appWidgetId: " + appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // A single editor collects every removal and is applied once after the loop.
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove(PREFIX + appWidgetId);
            LogUtil.e("删除appWidgetId: " + appWidgetId);
        }
        editor.apply();
        LogUtil.e("在Widget被删除时被调用");

    }

    private void startConfigView(Context context, int appWidgetId) {
        String devInfoKey = PREFIX + appWidgetId;
        WidgetInfo widgetInfo = widgetInfoMap.get(appWidgetId);
        if (widgetInfo == null) {
            // A new entry is not put into the map until it is filled, after the refresh request
            // has started.
            widgetInfo = new WidgetInfo(context, appWidgetId);
        }
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String deviceInfo = sharedPreferences.getString(devInfoKey, "");

        LogUtil.d("缓存的appWidgetId：" + appWidgetId + ", 设备信息: " + deviceInfo);

        DeviceModel deviceModel = null;
        // An empty or unparsable value leaves the device null. The view still gets the tap intent,
        // but a tap then shows the failure toast because widgetInfo.device is null.
        if (deviceInfo != null && !deviceInfo.isEmpty()) {
            try {
                deviceModel = DeviceModel.createModel(new JSONObject(deviceInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final DeviceModel finalDeviceModel = deviceModel;
        Intent clickIntent = new Intent();
        clickIntent.setClass(context, ControlDeviceProvider.class);
        clickIntent.putExtra(KEY_WIDGET_ID, appWidgetId);
        clickIntent.setAction(CONTROL_ACTION);

        // A fresh view is built on every call and replaces the one stored in the entry below.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.device_control_widget);
        // request code per widget so each widget keeps its own extras
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | DeviceWidgetProvider.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.device_img_view, pendingIntent);
        if (deviceModel != null) {
            remoteViews.setTextViewText(R.id.device_name_tv, deviceModel.getName());
            int img = deviceModel.getPower() == 1 ? R.drawable.device_open : R.drawable.device_close;
            remoteViews.setImageViewResource(R.id.device_img_view, img);
        }

        RemoteViews finalRemoteViews = remoteViews;
        HttpUtil.getDeviceList((call, response) -> {
            List<DeviceModel> deviceModelList = DeviceModel.getDeviceModelList(response);
            for (DeviceModel model : deviceModelList) {
                // With no stored device, the first iteration returns and nothing is refreshed.
                if (finalDeviceModel == null) {
                    return;
                }
                String did = model.getDid();
                if (did.equals(finalDeviceModel.getDid())) {
                    // Reads the map entry at callback time. currentInfo.device can be null if this
                    // widget has no stored device.
                    WidgetInfo currentInfo = widgetInfoMap.get(appWidgetId);
                    LogUtil.e("did: " + did + ", power: " + model.getPower());
                    // The cached model is replaced only when power differs. The change is
                    // persisted and the view is pushed again.
                    if (currentInfo != null && currentInfo.device.getPower() != model.getPower()) {
                        currentInfo.device = model;
                        int image = model.getPower() == 1 ? R.drawable.device_open : R.drawable.device_close;
                        finalRemoteViews.setImageViewResource(R.id.device_img_view, image);
                        widgetInfoMap.put(appWidgetId, currentInfo);
                        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
                        editor.putString(devInfoKey, model.toJson());
                        editor.apply();
                        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, finalRemoteViews);
                    }
                }
            }
        }, (call, e) -> {
            //ignore
        });

        // The entry gets the device and view from this call, and the refresh callback reads that
        // entry later through the map.
        widgetInfo.device = deviceModel;
        widgetInfo.remoteViews = remoteViews;

        widgetInfoMap.put(appWidgetId, widgetInfo);
        Log.d("DesktopApp", "setOnClickPendingIntent---appWidgetId:" + appWidgetId);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes standard widget broadcasts to onUpdate, onDeleted and the other
        // callbacks. The update action is then skipped below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        LogUtil.d("接收到广播:" + action);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {// 接管更新 Widget
            return;
        }
        // Yields -1 when the extra is absent, which matches no entry and leads to the failure
        // toast.
        int widgetId = intent.getIntExtra(KEY_WIDGET_ID, -1);
        if (CONTROL_ACTION.equals(action)) {
            WidgetInfo widgetInfo = widgetInfoMap.get(widgetId);
            // Both the entry and its device must exist. Otherwise a failure toast is shown and no
            // request is made.
            if (widgetInfo != null && widgetInfo.device != null) {
                DeviceModel device = widgetInfo.device;
                // Toggles 1 to 0, and any other value to 1.
                int newPower = device.getPower() == 1 ? 0 : 1;
                ControlDeviceParam controlData = new ControlDeviceParam(device.getDid());
                controlData.setPower(newPower);
                // Only a "data" value of "ok" counts as success. Then the new power is stored, so
                // the next tap sends the opposite command, and the icon is swapped.
                HttpUtil.deviceControl(controlData, (call, response) -> {
                    // optString returns an empty string for a missing key, so a reply without
                    // "data" is ignored with no toast.
                    if ("ok".equals(response.optString("data"))) {
                        device.setPower(newPower);
                        getSharedPreferences(context).edit().putString(PREFIX + widgetId, device.toJson()).apply();
                        // Changes the same view object kept in the entry, so later refreshes build
                        // on this image.
                        widgetInfo.remoteViews.setImageViewResource(R.id.device_img_view, newPower == 1 ? R.drawable.device_open : R.drawable.device_close);
                        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, widgetInfo.remoteViews);
                    }
                }, (call, e) -> {
                    // ignore
                });
            } else {
                Toast.makeText(context, "设备控制失败", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Opens Main2Activity in a new task with the widget id and the add action as extras. The
        // uri is only logged.
        if (ADD_ACTION.equals(action)) { // 跳转
            String uri = "widget://device.add?widgetId="+widgetId;
            LogUtil.d("widgetId: "+ widgetId + ", uri: " +uri);
            Toast.makeText(context, "是否跳转成功",Toast.LENGTH_SHORT).show();
            Intent intentJump = new Intent(context, Main2Activity.class);
            intentJump.putExtra(KEY_WIDGET_ID, widgetId);
            intentJump.putExtra(KEY_ACTION,ADD_ACTION);
            intentJump.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentJump.putExtra("data", "start Pridato App");
            context.getApplicationContext().startActivity(intentJump);
            return;
        }

        // Only logs the "device" extra.
        if (RECEIVE_DEVICE_ACTION.equals(action)) {
            String deviceInfo = intent.getStringExtra("device");
            LogUtil.d("收到MainActivity的广播: " + deviceInfo);
            return;
        }

    }

    /**
     * An inner, non-static class, so each instance also keeps a reference to the provider object
     * that created it.
     */
    class WidgetInfo {
        WidgetInfo(Context context, int widgetId) {
            this.context = context;
            this.widgetId = widgetId;
        }

        WidgetInfo(Context context, int widgetId, RemoteViews remoteViews) {
            this.context = context;
            this.widgetId = widgetId;
            this.remoteViews = remoteViews;
        }

        Context context;
        int widgetId;
        RemoteViews remoteViews;
        /**
         * Stays null when the widget has no stored or chosen device.
         */
        DeviceModel device;
    }

}

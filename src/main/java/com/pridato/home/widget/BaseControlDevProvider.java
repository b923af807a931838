/*
 * Binds each home-screen widget id to one device and toggles that device's power through HTTP
 * calls. Two static maps cache the RemoteViews and the parsed DeviceModel per widget id for the
 * life of the process. WidgetManager keeps a JSON copy of each device that survives restarts. On
 * update or options change, startConfigView resolves the device, sets the tap intent, pushes the
 * view and then asks the server for the device list to correct the power icon. A tap returns to
 * onReceive as CONTROL_ACTION, which sends the opposite power and, on an "ok" reply, stores the
 * new value and redraws through updateRemoteView.
 */
package com.pridato.home.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pridato.home.R;
import com.pridato.home.datacls.ControlDeviceParam;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The maps are static, so this class and every subclass share them, keyed only by widget id. Click
 * intents name BaseControlDevProvider.class explicitly, so a tap on a subclass widget is sent to
 * this class.
 */
public class BaseControlDevProvider extends AppWidgetProvider {
    public static final String KEY_ACTION = "action";
    /**
     * The extra holds the widget id. It is set on the tap intent and on the activity launch, and
     * read back in onReceive.
     */
    public static final String KEY_WIDGET_ID = "widgetId";
    public static final String CONTROL_ACTION = "com.pridato.home.widget.control_device";
    public static final String ADD_ACTION = "com.pridato.home.widget.add_device";
    public static final String RECEIVE_DEVICE_ACTION = "com.pridato.home.widget.receive_device";
    // Send the message to sync device info
    public static final String SYNC_DEVICE_ACTION = "com.pridato.home.widget.sync_device";

    //widgetId, RemoteViews
    private static final Map<Integer, RemoteViews> widgetViewMap = new HashMap<>();
    // widgetId, DeviceModel
    private static final Map<Integer, DeviceModel> deviceModelMap = new HashMap<>();

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogUtil.e("BaseControlDevProvider Widget首次添加到桌面上时被调用");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LogUtil.e("BaseControlDevProvider 最后一个Widget被删除时被调用");

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is rebuilt on its own. An id with no resolvable device ends early inside
        // startConfigView, and the loop still goes on to the next id.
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
        for (int appWidgetId : appWidgetIds) {
            LogUtil.e("删除appWidgetId: " + appWidgetId);
            // Only the persisted JSON is removed here. The static maps are not touched in this
            // method.
            WidgetManager.getInstance().removeDevInfo(appWidgetId);
        }
        LogUtil.e("在Widget被删除时被调用");
    }

    /**
     * Lookup order is the in-memory model, then the stored JSON for this id, then the one-shot
     * "current" device info. Once a device is found, its JSON is written back under this id, so
     * the next call finds it through getDevInfo.
     */
    private void startConfigView(Context context, int appWidgetId) {
        // 获取View
        RemoteViews remoteViews = widgetViewMap.get(appWidgetId);
        // One view object is created per widget id and reused. updateRemoteView and the server
        // refresh callback therefore change the same object that was last pushed.
        if (remoteViews == null) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.device_control_widget);
            widgetViewMap.put(appWidgetId, remoteViews);
        }
        WidgetManager widgetManager = WidgetManager.getInstance();
        // WidgetManager needs a context before getDevInfo or updateDevInfo are used. The first
        // context seen is kept.
        if (widgetManager.getContext() == null) {
            widgetManager.setContext(context);
        }
        DeviceModel deviceModel = deviceModelMap.get(appWidgetId);
        LogUtil.d("device Info: " + deviceModel);
        if (null == deviceModel) {
            // 获取缓存信息
            String value = widgetManager.getDevInfo(appWidgetId);
            // A missing or empty stored value falls back to the current device info. That info is
            // cleared straight after it is read, so it binds to only one widget id.
            if (null == value || value.isEmpty()) {
                // 第一次绑定时使用临时 appWidgetId 与真实的关联
                value = widgetManager.getCurrentDevInfo();
                // 置空当前信息
                widgetManager.setCurrentDevInfo(null);
            }
            LogUtil.d("current value: " + value);
            // With no device at all, the method returns before the click intent is set or any view
            // is pushed.
            if (value == null) {
                return;
            }
            // A parse failure leaves deviceModel null and execution continues. The view then gets
            // the tap intent but no name or power image.
            try {
                deviceModel = DeviceModel.createModel(new JSONObject(value));
                deviceModelMap.put(appWidgetId, deviceModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent clickIntent = new Intent();
        clickIntent.setClass(context, BaseControlDevProvider.class);
        clickIntent.putExtra(KEY_WIDGET_ID, appWidgetId);
        clickIntent.setAction(CONTROL_ACTION);
        // request code per widget so each widget keeps its own extras
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | DeviceWidgetProvider.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.device_img_view, pendingIntent);
        // Saving here turns the one-shot current info into this widget's persistent entry.
        if (deviceModel != null) {
            // 保存当前的设备信息为当前appWidgetId对应的
            widgetManager.updateDevInfo(appWidgetId, deviceModel.toJson());
            // 视图应该保存上次视图信息，以供在后台无网更新ui，待回连网络后，查询视图状态是否有变
            remoteViews.setTextViewText(R.id.device_name_tv, deviceModel.getName());
            // A power of 1 picks the open image, and any other value picks the closed one. For
            // example, 0 and 2 both show as closed.
            int img = deviceModel.getPower() == 1 ? R.drawable.widget_open_new : R.drawable.widget_close_new;
            remoteViews.setImageViewResource(R.id.device_img_view, img);
        }
        DeviceModel finalDeviceModel = deviceModel;
        RemoteViews finalRemoteViews = remoteViews;
        // The callback may run after updateAppWidget below has already been called, so it pushes
        // the view again when it changes the power image.
        HttpUtil.getDeviceList((call, response) -> {
            // When no device was resolved, the first iteration returns and nothing changes. The
            // match is by did.
            List<DeviceModel> deviceModelList = DeviceModel.getDeviceModelList(response);
            LogUtil.d("deviceInfo: " + finalDeviceModel);
            for (DeviceModel model : deviceModelList) {
                if (finalDeviceModel == null) {
                    return;
                }
                String did = model.getDid();
                if (did.equals(finalDeviceModel.getDid())) {
                    LogUtil.e("did: " + did + ", power: " + model.getPower());
                    // The model updated here is the same object held in deviceModelMap, so the
                    // next tap toggles from the server's state. For example, cached power 0 and
                    // server power 1 switch the image to open, set the model to 1 and store it; a
                    // tap then sends 0.
                    if (finalDeviceModel.getPower() != model.getPower()) {
                        int image = model.getPower() == 1 ? R.drawable.widget_open_new : R.drawable.widget_close_new;
                        finalRemoteViews.setImageViewResource(R.id.device_img_view, image);
                        finalDeviceModel.setPower(model.getPower());
                        WidgetManager.getInstance().updateDevInfo(appWidgetId, model.toJson());
                        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, finalRemoteViews);
                    }
                }
            }
        }, (call, e) -> {
            // ignore
        });
        Log.d("DesktopApp", "setOnClickPendingIntent---appWidgetId:" + appWidgetId);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Does the same matching as the refresh in startConfigView but never calls updateAppWidget. A
     * changed image appears only when the view is next pushed.
     */
    private void syncDevice(DeviceModel deviceModel, int appWidgetId, RemoteViews remoteViews) {
        HttpUtil.getDeviceList((call, response) -> {
            List<DeviceModel> deviceModelList = DeviceModel.getDeviceModelList(response);
            LogUtil.d("deviceInfo: " + deviceModel);
            for (DeviceModel model : deviceModelList) {
                if (deviceModel == null) {
                    return;
                }
                String did = model.getDid();
                if (did.equals(deviceModel.getDid())) {
                    LogUtil.e("did: " + did + ", power: " + model.getPower());
                    if (deviceModel.getPower() != model.getPower()) {
                        int image = model.getPower() == 1 ? R.drawable.widget_open_new : R.drawable.widget_close_new;
                        remoteViews.setImageViewResource(R.id.device_img_view, image);
                        deviceModel.setPower(model.getPower());
                        WidgetManager.getInstance().updateDevInfo(appWidgetId, model.toJson());
                    }
                }
            }
        }, (call, e) -> {
            // ignore
        });
    }

    /**
     * Returns null for a missing, empty or unparsable stored value. The result is not put into
     * deviceModelMap, so each call parses the stored JSON again.
     */
    private DeviceModel getLocalDevice(Context context, int widgetId) {
        // load device info from local
        WidgetManager widgetManager = WidgetManager.getInstance();
        if (widgetManager.getContext() == null) {
            widgetManager.setContext(context);
        }
        String value = widgetManager.getDevInfo(widgetId);
        LogUtil.d("获取本地缓存的设备信息: " + value);
        if (null == value || value.isEmpty()) {
            return null;
        }

        try {
            return DeviceModel.createModel(new JSONObject(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Swaps only the power image. With no cached view (after a process restart) the whole widget
     * is built again from the stored device, so the click intent and name are not lost.
     */
    private void updateRemoteView(Context context, int widgetId, int power) {
        int image = power == 1 ? R.drawable.widget_open_new : R.drawable.widget_close_new;
        RemoteViews remoteViews = widgetViewMap.get(widgetId);
        if (remoteViews == null) {
            // The stored JSON was updated before this call in onReceive, so the rebuilt widget
            // shows the new power.
            startConfigView(context, widgetId);
            return;
        }
        remoteViews.setImageViewResource(R.id.device_img_view, image);
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks. The update action then returns early so nothing below handles it a
        // second time.
        super.onReceive(context, intent);
        String action = intent.getAction();
        LogUtil.d("接收到广播:" + action);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {// 接管更新 Widget
            return;
        }
        // Yields -1 when the intent carries no widget id, which matches no cached or stored entry.
        int widgetId = intent.getIntExtra(KEY_WIDGET_ID, -1);
        if (CONTROL_ACTION.equals(action)) {
            // The in-memory device is tried first, then the stored JSON. If neither exists, a
            // failure toast is shown and no request is sent.
            DeviceModel device = deviceModelMap.get(widgetId);
            LogUtil.d("离线控制情况---widgetId: " + widgetId);
            LogUtil.d("离线控制情况---device: " + device);
            if (device == null) {
                device = getLocalDevice(context, widgetId);
                if (device == null) {
                    Toast.makeText(context, "设备控制失败", Toast.LENGTH_LONG).show();
                    return;
                }
                LogUtil.d("离线控制情况---device local: " + device);
            }
            DeviceModel finalDevice = device;
            // Toggles 1 to 0, and any other value to 1. For example, power 0 sends 1.
            int newPower = finalDevice.getPower() == 1 ? 0 : 1;
            ControlDeviceParam controlData = new ControlDeviceParam(device.getDid());
            controlData.setPower(newPower);
            HttpUtil.deviceControl(controlData, (call, response) -> {
                try {
                    String msg = response.getString("data");
                    if ("ok".equals(msg)) {
                        // When the device came from getLocalDevice it is not in deviceModelMap,
                        // but the stored JSON is still updated. updateRemoteView then reads that
                        // stored JSON if no view is cached.
                        finalDevice.setPower(newPower);
                        WidgetManager.getInstance().updateDevInfo(widgetId, finalDevice.toJson());
                        // update remote
                        updateRemoteView(context, widgetId, newPower);
                    } else {
                        // Any "data" value other than "ok" counts as a failure. A missing "data"
                        // key throws JSONException and is only printed.
                        Toast.makeText(context, "设备控制失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, (call, e) -> new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "设备控制失败", Toast.LENGTH_LONG).show()));
            return;
        }

        if (ADD_ACTION.equals(action)) { // 跳转
            // The uri is only logged. The activity gets the widget id and action as extras
            // instead.
            String uri = "widget://device.add?widgetId="+widgetId;
            LogUtil.d("widgetId: "+ widgetId + ", uri: " +uri);
            Toast.makeText(context, "是否跳转成功",Toast.LENGTH_SHORT).show();
            Intent intentJump = new Intent(context, Main2Activity.class);
            intentJump.putExtra(KEY_WIDGET_ID, widgetId);
            intentJump.putExtra(KEY_ACTION,ADD_ACTION);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context
            // such as a broadcast receiver.
            intentJump.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentJump.putExtra("data", "start Pridato App");
            context.getApplicationContext().startActivity(intentJump);
            return;
        }

        // Only logs the "device" extra, and no state changes.
        if (RECEIVE_DEVICE_ACTION.equals(action)) {
            String deviceInfo = intent.getStringExtra("device");
            LogUtil.d("收到MainActivity的广播: " + deviceInfo);
            return;
        }

        // Reads the cached device and view for the id and logs them. Neither is changed here.
        if (SYNC_DEVICE_ACTION.equals(action)) {
            // 收到Main程序内部同步命令
            LogUtil.d("收到MainActivity的同步设备信息广播");

            DeviceModel device = deviceModelMap.get(widgetId);
            RemoteViews remoteViews = widgetViewMap.get(widgetId);
            LogUtil.d("views == null -> " + (remoteViews == null) + ", device: " + device);
        }

    }

}

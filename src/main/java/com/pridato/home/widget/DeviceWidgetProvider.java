/*
 * Drives the home-screen grid widget of devices. For each widget, onUpdate and size changes build
 * the layout, point the grid at DeviceWidgetService, route clicks back to this provider as
 * broadcasts and push the views. Each rebuild then fetches the device list over HTTP, so
 * DeviceRemoteViewsFactory can swap its shared list and have the host redraw the grid. onReceive
 * turns the click broadcasts into launches of Main2Activity, passing the tapped grid position when
 * there is one.
 */
package com.pridato.home.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.pridato.home.R;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.LogUtil;

public class DeviceWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "DeviceWidgetProvider";
    // 监听点击list单项后发出的广播
    public static final String  EXTRA_ITEM = "com.pridato.home.widget.EXTRA_ITEM";
    /**
     * Action of the grid item template; each item's fill-in intent adds EXTRA_ITEM (the position)
     * and WIDGET_ID to it.
     */
    public static final String  GRID_ACTION = "com.pridato.home.widget.GRID_ACTION";
    public static final String  WIDGET_ID = "com.pridato.home.widget.id";
    /**
     * Sent when the widget icon or name is tapped; opens the app without a position.
     */
    public static final String  START_ACTION = "com.pridato.home.widget.start_ACTION";
    // 适应不同版本而设置
    public static final int FLAG_IMMUTABLE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.e(TAG, "添加桌面");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets its own views, adapter intent and HTTP fetch, so n widgets trigger n
        // requests.
        for (int appWidgetId : appWidgetIds) {
            startConfigView(context, appWidgetId);
        }
    }

    private void startConfigView(Context context, int appId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.device_appwidget);

        // 点击图标和名称时启动应用
        Intent startIntent = new Intent(context, DeviceWidgetProvider.class);
        startIntent.setAction(START_ACTION);
        // The intent and request code are the same for every widget, so all widgets share this one
        // PendingIntent.
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0,
                startIntent, PendingIntent.FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.widget_icon, startPendingIntent);
        rv.setOnClickPendingIntent(R.id.widget_name_tv, startPendingIntent);

        // 加载服务
        Intent serviceIntent = new Intent(context, DeviceWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appId);
        // Putting the intent, extras included, into its data URI makes each widget's adapter
        // intent distinct; Intent equality ignores extras, so widgets could otherwise share one
        // adapter.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.widget_grid_view, serviceIntent);

        // 为GridView设置PendingIntent模板，各item再通过setOnClickFillInIntent填充具体数据（需可变）
        Intent clickIntent = new Intent(context, DeviceWidgetProvider.class);
        clickIntent.setAction(GRID_ACTION);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appId);
        // The data carries the widget id, so each widget gets its own template PendingIntent
        // despite request code 0.
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setPendingIntentTemplate(R.id.widget_grid_view,
                PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        // 通知更新数据 updateViews
        appWidgetManager.updateAppWidget(appId, rv);

        // 手动请求获取设备列表，然后再次通知update
        HttpUtil.getDeviceList((call, json) ->
                DeviceRemoteViewsFactory.updateDeviceList(context, appId, DeviceModel.getDeviceModelList(json)),
                (call, e) -> {
        });
    }

    private void startConfigView(Context context, int appWidgetId, String msg) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.device_appwidget);
        for (int j = 0; j < 3; j++) {
            Intent msgIntent = new Intent();
            String action = "com.pridato.home.appwidget.msg" + (j + 1);
            msgIntent.setClass(context, DeviceWidgetProvider.class);
            msgIntent.setAction(action);
            msgIntent.setData(Uri.parse("id:" + j));
            Log.d("DesktopApp", action);
            PendingIntent.getBroadcast(context, 0, msgIntent, FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d("DesktopApp", "setOnClickResponse");
            }
        }
        // 更新对应的Widget的显示
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }

    // widget上的控件的一些改变操作等(大小等)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager
            appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);
        // Every size change rebuilds the views and fetches the list again.
        startConfigView(context, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions to onUpdate and the other callbacks before
        // the custom actions are checked.
        super.onReceive(context, intent);

        String action = intent.getAction();
        Log.d(TAG, "接收到广播:" + action);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            return;
        }
        if (GRID_ACTION.equals(action)) {
            // 获取 我们存在 Item 项中的值
            int position = intent.getIntExtra(EXTRA_ITEM, -1);
            LogUtil.d(String.valueOf(DeviceRemoteViewsFactory.getDeviceModel(position)));
            Intent mainIntent = new Intent(context, Main2Activity.class);
            // Needed because the activity is started from a receiver's context, not from an
            // activity.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必须加上，
            mainIntent.putExtra("position", position);
            context.getApplicationContext().startActivity(mainIntent);
            return;
        }
        if (START_ACTION.equals(action)) {
            Intent mainIntent = new Intent(context, Main2Activity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必须加上，
            mainIntent.putExtra("data", "start Pridato App");
            context.getApplicationContext().startActivity(mainIntent);
        }
    }
}

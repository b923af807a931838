package com.pridato.home.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pridato.home.R;
import com.pridato.home.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the widget grid from one static list shared by every widget instance and factory.
 */
public class DeviceRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "DeviceRemoteViewsFactor";

    // 适配器数据源 (swapped by the HTTP reply, read on the host's binder thread)
    private static volatile List<DeviceModel> mDeviceModels;
    // 上下文
    private final Context mContext;
    // 小部件id
    private final int mAppWidgetId;

    public DeviceRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    // 初始化ListView数据
    private void initListViewData() {
        // Only creates an empty list when nothing has been pushed yet, so getCount does not hit
        // null before the first update.
        if (mDeviceModels == null) {
            mDeviceModels = new ArrayList<>();
        }

    }

    // 更新数据
    public static void updateDeviceList(Context context, int appWidgetId, List<DeviceModel> list) {
        // 设置适配器数据源
        mDeviceModels = list;

        LogUtil.d("appWidgetIds: " + appWidgetId);
        // 通知更新数据(list相关)
        LogUtil.d("list: " + list);
        // Causes the host to call onDataSetChanged and then getCount and getViewAt again, which
        // read the list just assigned.
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_grid_view);
    }
    public static DeviceModel getDeviceModel(int position) {
        // Returns null for out-of-range positions, including the -1 default the provider uses when
        // the click extra is missing, and when no list has been loaded since the process started.
        List<DeviceModel> deviceModels = mDeviceModels;
        if (deviceModels != null && position >= 0 && position < deviceModels.size()) {
            return deviceModels.get(position);
        } else {
            return null;
        }
    }
    @Override
    public void onCreate() {
        Log.d(TAG, "DeviceRemoteViewsFactory onCreate");
        initListViewData();
    }

    @Override
    public void onDataSetChanged() {
    }

    // 根据item数量getCount()和item的布局getViewAt()显示列表项
    @Override
    public int getCount() {
        Log.d(TAG, "DeviceRemoteViewsFactory getCount: " + mDeviceModels.size());
        return mDeviceModels.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // 显示remoteView里的内容
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.device_item);
        // 获取数据 (null when a shorter list came after getCount; the host asks again after the notify)
        DeviceModel deviceModel = getDeviceModel(position);
        if (deviceModel == null) {
            return null;
        }
        // 填充数据
        rv.setImageViewResource(R.id.device_img_view, deviceModel.getImageId());
        rv.setTextViewText(R.id.device_name_tv, deviceModel.getName());
        // The offline label is shown only when the device is not online.
        rv.setViewVisibility(R.id.widget_online_tv, deviceModel.isOnline() ? View.GONE : View.VISIBLE);
        // 设置点击事件的填充Intent
        final Intent fillInIntent = new Intent();
        // Merged into the template PendingIntent set on the grid, so the click broadcast carries
        // this position and widget id.
        fillInIntent.putExtra(DeviceWidgetProvider.EXTRA_ITEM, position);
        fillInIntent.putExtra(DeviceWidgetProvider.WIDGET_ID, mAppWidgetId);
        rv.setOnClickFillInIntent(R.id.device_img_view, fillInIntent);

        Log.d(TAG, "获取RemoteViews");
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they stay stable only while the list order does not change between
        // updates.
        return true;
    }

    @Override
    public void onDestroy() {
        // The list is shared by every grid widget, so it is cleared only when none is left.
        if (AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, DeviceWidgetProvider.class)).length == 0) {
            mDeviceModels.clear();
        }
    }
}

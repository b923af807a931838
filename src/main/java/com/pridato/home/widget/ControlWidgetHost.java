/*
 * Hosts widgets under the given host id. Each override first calls the AppWidgetHost
 * implementation and then writes one log line, so host behaviour stays the platform's.
 */
package com.pridato.home.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.pridato.home.util.LogUtil;

/**
 * Widget host whose overrides only log host events. The hostId is also kept in mHostId.
 */
public class ControlWidgetHost extends AppWidgetHost {
    private Context mContext;
    private int mHostId;

    public ControlWidgetHost(Context context, int hostId) {
        // The superclass registers the host under hostId, and the same values are copied into the
        // fields.
        super(context, hostId);
        mContext = context;
        mHostId = hostId;
    }

    @Override
    public void onAppWidgetRemoved(int appWidgetId) {
        super.onAppWidgetRemoved(appWidgetId);
        LogUtil.e("ControlWidgetHost---remove id: " + appWidgetId);
    }

    @Override
    protected void onProviderChanged(int appWidgetId, AppWidgetProviderInfo appWidget) {
        super.onProviderChanged(appWidgetId, appWidget);
        LogUtil.e("ControlWidgetHost---changed id: " + appWidgetId);
    }

    @Override
    protected void onProvidersChanged() {
        super.onProvidersChanged();
        LogUtil.e("ControlWidgetHost---onProvidersChanged");
    }
}

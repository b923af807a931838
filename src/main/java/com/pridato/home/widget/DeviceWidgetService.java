/*
 * Gives the host a new DeviceRemoteViewsFactory for each adapter bind, with the intent that
 * carries the widget id.
 */
package com.pridato.home.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class DeviceWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DeviceRemoteViewsFactory(this, intent);
    }
}

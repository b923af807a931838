/*
 * Checks UserModel.requestToken against the test API: it must log in with the device id, save the
 * token and user id in preferences, and send a local broadcast carrying the same token. A receiver
 * registered before the call collects each broadcast's access_token, and the test waits until one
 * arrives before checking the saved values.
 */
package com.pridato.home.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.AppTestCase;
import com.pridato.home.constants.Constants;
import com.pridato.home.util.DeviceUtil;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UserModelTest extends AppTestCase {

    @Test
    public void requestTokenLogsInWithTheDeviceIdSavesTheUserAndBroadcasts() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> tokens = new ArrayList<>();
        // Registered before requestToken is called so the success broadcast cannot arrive
        // unobserved.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                tokens.add(intent.getStringExtra("access_token"));
            }
        }, new IntentFilter(Constants.LOGIN_SUCCESS_BROADCAST_ACTION));
        // Without this, the login request would not reach the test API whose recorded requests are
        // checked below.
        HttpUtil.updateBaseUrl(api.baseUrl());

        UserModel.requestToken(context);
        waitFor(() -> !tokens.isEmpty());

        String token = PreferencesUtil.load("userToken");
        assertFalse(token.isEmpty());
        assertEquals(token, tokens.get(0));
        assertEquals(UserModel.getUserId(), PreferencesUtil.load("userid"));
        assertFalse(UserModel.getUserId().isEmpty());
        // The first recorded request must contain the device id; that request line is the failure
        // message.
        assertTrue(api.requests().get(0), api.requests().get(0).contains(DeviceUtil.getDeviceId(context)));
    }
}

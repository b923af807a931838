/*
 * A service that hosts NanoServer and loops a silent audio clip. Local broadcasts toggle isPlay.
 * While it is true, startPlay plays the clip through AudioPlayManager, and each completion
 * schedules another play 200 ms later on the main looper. onStartCommand can run many times: it
 * re-registers the receiver and creates the server only once. onDestroy stops playback,
 * unregisters the receiver and stops the server.
 */
package com.pridato.home.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.R;
import com.pridato.home.util.LogUtil;

import java.io.IOException;

public class BackgroundSoundService extends Service {

    private LocalBroadcastManager broadcastManager;
    private NanoServer myServer;
    private Uri slientWavUri;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The receiver writes this and the delayed replay reads it, both on the main looper. Setting
     * it to false ends the loop after the current clip finishes.
     */
    private boolean isPlay = false;
    public static final String START_PLAY_ACTION = "com.pridato.runnermap.startplay";
    public static final String STOP_PLAY_ACTION = "com.pridato.runnermap.stopplay";
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            LogUtil.d("收到通知 -> action = " + action);
            switch (action) {
                case START_PLAY_ACTION: // 开始
                    isPlay = true;
                    startPlay();
                    break;
                case STOP_PLAY_ACTION: // 停止
                    isPlay = false;
                    stopPlay();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        LogUtil.d("服务启动。。。");

        slientWavUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.slient);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(START_PLAY_ACTION);
        intentFilter.addAction(STOP_PLAY_ACTION);
        // Unregistering a receiver that LocalBroadcastManager does not hold has no effect, so this
        // is safe on the first start.
        broadcastManager.unregisterReceiver(receiver); // 多次启动时只注册一次
        broadcastManager.registerReceiver(receiver, intentFilter);

        try {
            if (myServer == null) {
                myServer = new NanoServer(this);
            }
        } catch (IOException ioe) {
            LogUtil.e("WebServer start failed: " + ioe);
        }

        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isPlay = false;
        stopPlay();
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
        if (myServer != null) {
            myServer.stop();
            myServer = null;
        }
        LogUtil.d("服务销毁。。。");
    }

    private void stopPlay() {
        AudioPlayManager.getInstance().stopPlay();
    }

    private void startPlay() {
        // A direct call does nothing unless a START broadcast has set the flag.
        if (!isPlay) {
            return;
        }

        AudioPlayManager.getInstance().startPlay(this, slientWavUri, new IAudioPlayListener() {
            @Override
            public void onStart(Uri uri) {

            }

            @Override
            public void onStop(Uri uri) {

            }

            @Override
            public void onComplete(Uri uri) {
                // isPlay is checked again when the delayed task runs, because a STOP may have
                // arrived during the 200 ms gap.
                mHandler.postDelayed(() -> {
                    if (isPlay) {
                        startPlay();
                    }
                }, 200);
                LogUtil.d("无声音乐播放完毕,,,");
            }
        });
    }
}

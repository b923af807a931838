/*
 * Captures audio that other apps play through a MediaProjection and streams it as 16-bit mono PCM
 * in local broadcasts. onStartCommand first makes the service a media-projection foreground
 * service and registers a receiver for STOP_ACTION. It then turns the permission result carried in
 * the start Intent into a MediaProjection and calls startRecord. startRecord builds an AudioRecord
 * bound to that projection and hands it to a new thread running readData, which keeps the record
 * until it releases it. isRecording is the state the two threads share: stopRecord clears it and
 * the reading loop exits on its next check.
 */
package com.pridato.home.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.R;
import com.pridato.home.util.LogUtil;

import java.util.Arrays;

/**
 * 内部录音服务（前台服务，mediaProjection 类型）
 * 通过 MediaProjection 录制系统播放的声音，把原始数据以本地广播发给 Main2Activity
 */
public class RecordingService extends Service {

    private static final int AUDIO_SAMPLE_RATE = 44100;//采样率
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;//单声道
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static final String CHANNEL_ID = "recording_service";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Each Intent with this action carries a short[] extra named "data", a copy of the whole read
     * buffer.
     */
    public static final String AUDIO_RAW_DATA_ACTION = "com.pridato.home.audio_raw_data";
    public static final String STOP_ACTION = "com.pridato.home.stop";

    private MediaProjection mediaProjection;
    /**
     * Set by startRecord before the reader thread starts; readData uses it as the length of its
     * short array.
     */
    private int bufferSizeInBytes = 0;
    /**
     * Volatile because the reader thread polls it while stopRecord writes it from the main thread;
     * without it the loop might never see the change.
     */
    private volatile boolean isRecording = false;
    /**
     * onStartCommand runs on every start, so this keeps stopReceiver from being registered twice
     * or unregistered when it never was.
     */
    private boolean isRegistered = false;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (STOP_ACTION.equals(intent.getAction())) {
                LogUtil.d("收到停止录音广播");
                stopRecord();
                // stopSelf leads to onDestroy, which calls stopRecord again; that second call does
                // nothing because the flag is already false and the projection already null.
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the projection is requested, since newer Android versions only grant
        // getMediaProjection to a running media-projection foreground service; it also runs when
        // the code below returns early.
        startForegroundNotification();

        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(STOP_ACTION);
            // RECEIVER_NOT_EXPORTED, available from Android 13, limits STOP_ACTION to senders
            // inside this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stopReceiver, filter);
            }
            isRegistered = true;
        }

        // A null intent, or a repeated start while capturing, leaves the running capture alone;
        // START_NOT_STICKY keeps the system from restarting a killed service with a null intent.
        if (intent == null || isRecording) {
            return START_NOT_STICKY;
        }
        // The extras hold the result code and data Intent of the screen-capture permission
        // request; a missing code reads as 0.
        int resultCode = intent.getIntExtra("code", 0);
        Intent data = intent.getParcelableExtra("data");
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (manager == null || data == null) {
            LogUtil.e("获取录屏授权失败");
            stopSelf();
            return START_NOT_STICKY;
        }
        mediaProjection = manager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            LogUtil.e("MediaProjection 获取失败");
            stopSelf();
            return START_NOT_STICKY;
        }
        startRecord();
        return START_NOT_STICKY;
    }

    /**
     * Creates the low-importance channel on Android 8+ and posts the ongoing notification; on
     * Android 10+ the foreground type is declared as media projection.
     */
    private void startForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "录音", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在录制声音")
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * 开始录制系统播放的声音
     */
    private void startRecord() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 内部录音需要 Android 10 及以上
            LogUtil.e("系统版本低于 Android 10，不支持内部录音");
            stopSelf();
            return;
        }
        // Only playback tagged with media, game or unknown usage is captured; other usages are not
        // matched.
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(AUDIO_ENCODING)
                .setSampleRate(AUDIO_SAMPLE_RATE)
                .setChannelMask(AUDIO_CHANNEL)
                .build();
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING);
        AudioRecord audioRecord;
        // Any failure while building the record ends the service before a reader thread exists.
        try {
            audioRecord = new AudioRecord.Builder()
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .setAudioPlaybackCaptureConfig(config)
                    .build();
        } catch (Exception e) {
            // 没有录音权限或不支持时
            LogUtil.e("创建内部录音失败: " + e);
            stopSelf();
            return;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            LogUtil.e("开始内部录音失败: " + e);
            audioRecord.release();
            stopSelf();
            return;
        }
        isRecording = true;
        LogUtil.d("===内部录音开始===");
        new Thread(() -> readData(audioRecord)).start();
    }

    /**
     * 循环读取音频数据并发送本地广播，结束后在本线程释放录音
     */
    private void readData(AudioRecord record) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // The array gets as many shorts as bufferSizeInBytes, and each read asks to fill all of
        // them.
        short[] audioData = new short[bufferSizeInBytes];
        while (isRecording) {
            int audioRead = record.read(audioData, 0, audioData.length);
            // A zero or negative result sends nothing and the loop reads again.
            if (audioRead > 0) {
                Intent intent = new Intent(AUDIO_RAW_DATA_ACTION);
                // 广播是异步分发的，每次发送一份拷贝
                intent.putExtra("data", Arrays.copyOf(audioData, audioData.length));
                broadcastManager.sendBroadcast(intent);
            }
        }
        // Reached only after isRecording turns false; the record is stopped and released on this
        // thread, which owns it.
        record.stop();
        record.release();
        LogUtil.d("===内部录音结束===");
    }

    private void stopRecord() {
        // Clearing the flag lets readData finish its current read and release the record; nulling
        // the projection makes a repeat call do nothing.
        isRecording = false;
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("===内部录音服务销毁===");
        if (isRegistered) {
            unregisterReceiver(stopReceiver);
            isRegistered = false;
        }
        stopRecord();
        stopForeground(true);
    }
}

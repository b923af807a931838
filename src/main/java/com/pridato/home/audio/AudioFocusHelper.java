package com.pridato.home.audio;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.pridato.home.util.LogUtil;

/**
 * 音频焦点帮助类
 */
public class AudioFocusHelper {
    private AudioFocusRequest mAudioFocusRequest;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    private AudioManager mAudioManager;

    public AudioFocusHelper(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 释放音频焦点
     */
    public void abandonAudioFocus() {
        // On API 26+ the AudioFocusRequest stored by the last requestAudioFocus is abandoned, if
        // there was one. The legacy call below also runs whenever a listener was stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mAudioFocusRequest != null) {
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        }
        if (audioFocusChangeListener != null) {
            int res = mAudioManager.abandonAudioFocus(audioFocusChangeListener);
            LogUtil.e("abandonAudioFocus=" + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        }
    }

    /**
     * 获取音频焦点
     */
    public void requestAudioFocus(AudioManager.OnAudioFocusChangeListener audioFocusChangeListener) {
        // On API 26+ the listener, when given, is carried inside the AudioFocusRequest (the builder
        // refuses null). Below that, focus is requested only when a listener is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
            if (audioFocusChangeListener != null) {
                builder.setOnAudioFocusChangeListener(audioFocusChangeListener);
            }
            mAudioFocusRequest = builder.build();
            int res = mAudioManager.requestAudioFocus(mAudioFocusRequest);
            LogUtil.e("requestAudioFocus=" +
                    (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) + ", res = " + res);
        } else if (audioFocusChangeListener != null) {
            int res = mAudioManager.requestAudioFocus(
                    audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            LogUtil.e("requestAudioFocus=" + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        }
        // Stored on every API level so that abandonAudioFocus can hand the same listener to the
        // legacy abandon call.
        this.audioFocusChangeListener = audioFocusChangeListener;
    }

}

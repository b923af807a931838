/*
 * Plays one audio Uri at a time through a single shared MediaPlayer. startPlay stops whatever is
 * playing, stores the Uri and listener, and prepares asynchronously. The prepared callback starts
 * playback and reports onStart. Completion, errors and explicit stops all end in reset, which
 * releases the player and clears both fields. The listener then gets onComplete or onStop with the
 * Uri that was playing.
 */
package com.pridato.home.server;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.pridato.home.util.LogUtil;

/**
 * 音频播放管理，播放一次，播放完由调用方决定是否再次播放
 */
public class AudioPlayManager {

    private static AudioPlayManager instance;

    private MediaPlayer mediaPlayer;
    private Uri playingUri;
    private IAudioPlayListener playListener;

    private AudioPlayManager() {
    }

    public static synchronized AudioPlayManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    public void startPlay(Context context, Uri uri, IAudioPlayListener listener) {
        // Stopping first means the previous listener gets onStop before the new Uri and listener
        // replace it.
        stopPlay();
        playingUri = uri;
        playListener = listener;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                if (playListener != null) {
                    playListener.onStart(playingUri);
                }
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                // The Uri and listener are copied before reset clears the fields, so onComplete
                // still receives the finished Uri.
                Uri completeUri = playingUri;
                IAudioPlayListener completeListener = playListener;
                reset();
                if (completeListener != null) {
                    completeListener.onComplete(completeUri);
                }
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                LogUtil.e("音频播放出错 what: " + what + ", extra: " + extra);
                stopPlay();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtil.e("音频播放失败: " + e);
            stopPlay();
        }
    }

    public void stopPlay() {
        // When no player exists there is nothing to stop, and onStop is not called.
        if (mediaPlayer == null) {
            return;
        }
        Uri stopUri = playingUri;
        IAudioPlayListener stopListener = playListener;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            LogUtil.e("停止播放异常: " + e);
        }
        reset();
        if (stopListener != null) {
            stopListener.onStop(stopUri);
        }
    }

    private void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingUri = null;
        playListener = null;
    }
}

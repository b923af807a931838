package com.pridato.home.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.pridato.home.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioRecorder {
    private static final int AUDIO_SAMPLE_RATE = 44100;//采样率
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;//单声道
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;//个别系统可能不支持16位，需要抛出error

    // 音频输入-麦克风
    private final static int AUDIO_INPUT_MIC = MediaRecorder.AudioSource.MIC;
    // 音频输入源-内部音频
    private final static int AUDIO_INPUT_SUBMIX = MediaRecorder.AudioSource.REMOTE_SUBMIX;

    private AudioRecord audioRecord;
    private int bufferSizeInBytes = 0;
    private File saveFile;
    // volatile: the reader thread loops on it while the caller's thread changes it
    private volatile Status status = Status.STATUS_NO_READY;
    private List<File> filesList = new ArrayList<>();

    public enum Status {
        //未开始
        STATUS_NO_READY,
        //预备
        STATUS_READY,
        //录音
        STATUS_START,
        //暂停
        STATUS_PAUSE,
        //停止
        STATUS_STOP,
    }


    /**
     * 用于频谱数据单个转换
     */
    public interface FFTListener {
        void fftData(String hexStr);
    }

    /**
     * 此类局部单例,勿提出外部类
     */
    private static class AudioRecorderHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the single instance is
         * created lazily and only once.
         */
        private static AudioRecorder instance = new AudioRecorder();
    }

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return AudioRecorderHolder.instance;
    }

    /**
     * 创建默认的录音音频
     *
     * @param fileName 录音文件
     */
    public void createDefaultAudio(File fileName) {
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING, bufferSizeInBytes);
        saveFile = fileName;
        status = Status.STATUS_READY;
    }

    /**
     * 创建录音音频
     *
     * @param fileName    文件完整路径
     * @param audioSource 音频输入源 参考上面{@link #AUDIO_INPUT_MIC} {@link #AUDIO_INPUT_SUBMIX}
     * @param sampleRate  采样率
     * @param channel     通道
     * @param encoding    编码格式 个别系统可能不支持16位，需要抛出error
     */
    public void createAudio(File fileName, int audioSource, int sampleRate, int channel, int encoding) {
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
        audioRecord = new AudioRecord(audioSource,
                sampleRate, channel, encoding, bufferSizeInBytes);
        saveFile = fileName;
        status = Status.STATUS_READY;
    }

    public int getAudioSessionId() {
        return audioRecord.getAudioSessionId();
    }

    /**
     * 开始录音
     */
    public void startRecord(final StreamListener streamListener) {
        // Requires a prior createDefaultAudio or createAudio and rejects a second start while
        // recording.
        if (status == Status.STATUS_NO_READY) {
            throw new IllegalStateException("录音尚未初始化,请检查是否禁止了录音权限~");
        }
        if (status == Status.STATUS_START) {
            throw new IllegalStateException("正在录音");
        }
        LogUtil.d("===startRecord===" + audioRecord.getState());
        audioRecord.startRecording();
        // Status becomes STATUS_START before the reading thread starts, so a second immediate call
        // is rejected and a stop, release or cancel made before that thread runs ends it.
        status = Status.STATUS_START;
        new Thread(() -> writeDataToFile(streamListener)).start();
    }

    /**
     * 暂停录制
     */
    public void pauseRecord() {
        LogUtil.d("===pauseRecord===");
        if (status != Status.STATUS_START) {
            throw new IllegalStateException("没有在录音");
        } else {
            audioRecord.stop();
            status = Status.STATUS_PAUSE;
        }
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        LogUtil.d("===stopRecord===");
        // Stopping before any recording started does nothing, so calling this twice or too early
        // is harmless.
        if (status == Status.STATUS_NO_READY || status == Status.STATUS_READY) {
            return;
        }
        audioRecord.stop();
        status = Status.STATUS_STOP;
    }

    /**
     * 释放资源
     */
    public void release() {
        LogUtil.d("===release===");
        //资源释放
        try {
            if (filesList.size() > 0) {
                filesList.clear();
            }
        } catch (IllegalStateException e) {
            throw new IllegalStateException(e.getMessage());
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        status = Status.STATUS_NO_READY;
    }

    /**
     * 取消录音
     */
    public void cancel() {
        filesList.clear();
        saveFile = null;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        status = Status.STATUS_NO_READY;
    }

    /**
     * 循环读取音频数据并回调给监听器
     */
    private void writeDataToFile(StreamListener streamListener) {
        // The array length equals the minimum buffer size in bytes, and each read asks for that
        // many shorts.
        short[] audioData = new short[bufferSizeInBytes];
        int audioRead;
        // The thread keeps its own reference: release and cancel set the field to null while a
        // read may be under way, and a released record only returns an error.
        AudioRecord record = audioRecord;
        // The loop ends when pauseRecord, stopRecord, release or cancel change status away from
        // STATUS_START.
        while (status == Status.STATUS_START) {
            audioRead = record.read(audioData, 0, bufferSizeInBytes);
            // AudioRecord.ERROR_INVALID_OPERATION 避免读取音频间隙产生的ERROR导致空数据解码
            if (AudioRecord.ERROR_INVALID_OPERATION != audioRead && streamListener != null) {
                // The same array is reused on every read, and the listener always gets the whole
                // array whatever count audioRead reports.
                streamListener.recordOfByte(audioData);
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    /**
     * 获取多少条录音文件
     */
    public int getPcmFilesCount() {
        return filesList.size();
    }

    public interface StreamListener {
        void recordOfByte(short[] data);
    }


}

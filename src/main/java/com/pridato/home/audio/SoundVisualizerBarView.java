/*
 * Draws 16 white bars whose heights follow the average loudness of successive slices of a byte
 * array. updateVisualizer turns each slice into a 0..1 height in barHeights and requests a redraw,
 * and onDraw scales those heights to the padded view area.
 */
package com.pridato.home.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 声音频谱柱状图，显示在桌面悬浮窗上
 */
public class SoundVisualizerBarView extends View {

    // 柱子数量
    private static final int BAR_COUNT = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] barHeights = new float[BAR_COUNT];

    public SoundVisualizerBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * 更新频谱数据，每组数据取平均幅度作为一根柱子的高度
     *
     * @param data 音频数据
     */
    public void updateVisualizer(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // For 1024 bytes the slices are 64 long, so bar 3 averages bytes 192..255; bytes past 16
        // slices are ignored, and with fewer than 16 bytes each bar gets one byte and the rest get
        // 0.
        int group = Math.max(1, data.length / BAR_COUNT);
        for (int i = 0; i < BAR_COUNT; i++) {
            int start = i * group;
            int end = Math.min(start + group, data.length);
            int sum = 0;
            for (int j = start; j < end; j++) {
                sum += Math.abs((int) data[j]);
            }
            // 平均幅度 0..128 转为 0..1
            barHeights[i] = end > start ? sum / (float) (end - start) / 128f : 0f;
        }
        // postInvalidate also works when called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float barWidth = width / (float) BAR_COUNT;
        float gap = barWidth / 4f;
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            float left = getPaddingLeft() + i * barWidth + gap / 2f;
            // Heights are capped at 1 and kept at 2 px or more: in a 100 px view 0.5 gives 50 px
            // and 0 gives 2 px; each bar fills three quarters of its slot.
            float barHeight = Math.max(2f, Math.min(1f, barHeights[i]) * height);
            canvas.drawRect(left, bottom - barHeight, left + barWidth - gap, bottom, paint);
        }
    }
}

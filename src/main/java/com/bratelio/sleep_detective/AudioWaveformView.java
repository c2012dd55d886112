/*
 * Draws a WAV file's samples as a row of rounded vertical bars, with an optional playhead line.
 * loadWavFile skips a 44-byte header, reads up to 160000 little-endian 16-bit samples, scales them
 * into -1..1 and reduces them to 500 peak magnitudes. onDraw applies a gain so the loudest peak
 * sits near a fixed share of the half height, then draws one bar per peak. setPlaybackProgress
 * places the playhead as a fraction of the content width, and a negative value hides it.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 音频波形可视化绘制控件
 * 支持峰值波形与播放进度
 */
public class AudioWaveformView extends View {
    
    private final float density;
    private final Paint barPaint;
    private final Paint playheadPaint;
    /**
     * Null means nothing is loaded; onDraw then draws only a faint center line.
     */
    private float[] normalizedSamples = null;
    /**
     * Expected to be a fraction from 0 to 1 of the content width; the initial -1 keeps the
     * playhead hidden.
     */
    private float playbackProgress = -1f;
    
    public AudioWaveformView(Context context) {
        this(context, null);
    }
    
    public AudioWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFF1976D2);
        
        playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        playheadPaint.setStyle(Paint.Style.FILL);
        playheadPaint.setColor(0x40000000);
        playheadPaint.setStrokeWidth(dp(1));
    }
    
    private float dp(float value) {
        return value * density;
    }
    
    public void setWaveformColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }
    
    /**
     * 从 WAV 文件读取波形数据
     */
    public void loadWavFile(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                normalizedSamples = null;
                invalidate();
                return;
            }
            
            final int HEADER_SIZE = 44;
            int audioDataSize = (int) (file.length() - HEADER_SIZE);
            if (audioDataSize <= 0) {
                normalizedSamples = null;
                invalidate();
                return;
            }
            
            // 160000 samples is 10 s at the 16 kHz rate used by AudioFileManager; for longer
            // files, only the first part is shown.
            int maxSamples = 160000;
            int numSamples = Math.min(audioDataSize / 2, maxSamples);
            byte[] audioData = new byte[numSamples * 2];
            
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] header = new byte[HEADER_SIZE];
                fis.read(header);
                
                // One read may return fewer bytes than the array holds; only whole samples that
                // were actually read are decoded, and an odd trailing byte is dropped by the
                // division.
                int bytesRead = fis.read(audioData);
                if (bytesRead < 0) {
                    normalizedSamples = null;
                    invalidate();
                    return;
                }
                
                int sampleCount = bytesRead / 2;
                float[] samples = new float[sampleCount];
                
                for (int i = 0; i < sampleCount; i++) {
                    int idx = i * 2;
                    // The high byte keeps its sign through the shift, and the low byte is masked
                    // to block sign extension; for example, bytes 0x00, 0x80 give -32768, which
                    // becomes -1.0.
                    short sample = (short) ((audioData[idx + 1] << 8) | (audioData[idx] & 0xFF));
                    samples[i] = sample / 32768.0f;
                }
                
                normalizedSamples = downsamplePeak(samples, 500);
            }
        } catch (IOException e) {
            normalizedSamples = null;
        }
        // Runs on every path that does not return early, so the exception path also redraws the
        // empty state.
        invalidate();
    }
    
    private float[] downsamplePeak(float[] samples, int targetLength) {
        float[] result = new float[targetLength];
        // With 160000 samples, each of the 500 buckets covers 320. With fewer than 500 samples,
        // say 200, buckets past the input have start >= end and stay 0, so they draw at minimum
        // height.
        int bucketSize = Math.max(1, samples.length / targetLength);
        
        for (int i = 0; i < targetLength; i++) {
            int start = i * bucketSize;
            int end = Math.min(start + bucketSize, samples.length);
            
            float maxV = 0f;
            float minV = 0f;
            for (int j = start; j < end; j++) {
                if (samples[j] > maxV) maxV = samples[j];
                if (samples[j] < minV) minV = samples[j];
            }
            
            // Stores the peak magnitude of either sign; starting both extremes at 0 keeps
            // one-signed buckets correct.
            result[i] = Math.max(maxV, Math.abs(minV));
        }
        
        return result;
    }
    
    public void setPlaybackProgress(float progress) {
        playbackProgress = progress;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int w = getWidth();
        int h = getHeight();
        int centerY = h / 2;
        
        float horizontalPadding = dp(15);
        float contentWidth = w - horizontalPadding * 2;
        
        if (normalizedSamples == null || normalizedSamples.length == 0) {
            // barPaint is shared with the bars, so its alpha is lowered only for this line and
            // restored straight after.
            barPaint.setAlpha(60);
            canvas.drawLine(horizontalPadding, centerY, w - horizontalPadding, centerY, barPaint);
            barPaint.setAlpha(255);
            return;
        }
        
        int numSamples = normalizedSamples.length;
        // Every bar gets an equal slot and fills 38% of it; 500 peaks across 1000 px give a 2 px
        // pitch and a 0.76 px bar.
        float samplePitch = contentWidth / numSamples;
        float barWidth = samplePitch * 0.38f;
        float barCornerRadius = barWidth / 2f;
        
        float maxBarHeight = centerY * 0.85f;
        float minBarHeight = dp(0.4f);
        
        float globalMax = 0f;
        for (float s : normalizedSamples) {
            if (s > globalMax) globalMax = s;
        }
        float targetPeak = 0.64f;
        // The gain brings the largest peak to 0.64 of maxBarHeight, capped at 4. A maximum of 0.08
        // wants 8, is capped to 4 and reaches 0.32; a maximum of 0.9 gives a gain of about 0.71;
        // all-zero data gets 1.
        float normScale = globalMax > 0 ? Math.min(targetPeak / globalMax, 4.0f) : 1.0f;
        normScale = Math.max(normScale, 0.5f);
        
        for (int i = 0; i < numSamples; i++) {
            float amplitude = normalizedSamples[i] * normScale * maxBarHeight;
            // The 0.4 dp floor lets silent buckets still show as a thin sliver.
            amplitude = Math.max(amplitude, minBarHeight);
            
            float left = horizontalPadding + i * samplePitch;
            float right = left + barWidth;
            // Bars extend equally above and below the center, so each is twice the amplitude tall.
            float top = centerY - amplitude;
            float bottom = centerY + amplitude;
            
            canvas.drawRoundRect(left, top, right, bottom, barCornerRadius, barCornerRadius, barPaint);
        }
        
        if (playbackProgress >= 0 && normalizedSamples != null && normalizedSamples.length > 0) {
            float progressX = horizontalPadding + playbackProgress * contentWidth;
            canvas.drawRect(progressX - dp(0.5f), h * 0.165f, progressX + dp(0.5f), h * 0.835f, playheadPaint);
        }
    }
}

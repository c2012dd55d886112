/*
 * Synthesizes ambient noise sample by sample and streams it as 16-bit mono PCM to an AudioTrack.
 * play() first tears down any earlier session through stop(); startGeneration then builds the
 * track and a worker thread that repeatedly fills a buffer with generateBuffer and writes it to
 * the track. Control methods run on the caller's thread and reach the worker only through the
 * volatile fields isPlaying, isPaused, volume and generatorThread. The filter state fields are
 * read and written only inside generateBuffer, on the worker. The listener hears true when
 * playback starts or resumes, and false on pause and stop.
 */
package com.bratelio.sleep_detective;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Random;

/**
 * 代码生成的背景音引擎
 */
public class SleepSoundEngine {
    private static final String TAG = "SleepSoundEngine";
    private static final int SAMPLE_RATE = 22050;
    /**
     * Measured in bytes for the AudioTrack. The worker's short buffer holds half as many samples,
     * 2048, which is about 93 ms at 22050 Hz.
     */
    private static final int BUFFER_SIZE = 4096;
    
    public enum SoundType {
        RAIN_LIGHT,
        RAIN_MEDIUM,
        RAIN_HEAVY,
        THUNDER,
        THUNDERSTORM,
        STREAM,
        WIND,
        BROWN_NOISE,
        WHITE_NOISE,
        PINK_NOISE,
        GREEN_NOISE,
        MP3_FILE
    }
    
    public interface PlayStateListener {
        void onPlayStateChanged(boolean isPlaying);
    }
    
    private PlayStateListener listener;
    private AudioTrack audioTrack;
    private volatile Thread generatorThread;
    private volatile boolean isPlaying = false;
    private volatile boolean isPaused = false;
    private SoundType currentType = SoundType.RAIN_MEDIUM;
    private volatile float volume = 0.5f; // 0.0 - 1.0
    
    private final Random random = new Random();
    
    // 滤波/算法状态
    private float brownStateAccum = 0f;
    /**
     * This state carries over from one buffer to the next and is never reset by play(), so a new
     * sound starts from the previous sound's last filter values.
     */
    private float rainDropEnv = 0f;
    private float rainDropPhase = 0f;
    private float rainDropFreq = 3000f;
    private float windPhase = 0f;
    private float streamPhase = 0f;
    private float pinkState = 0f;
    private float greenHpState = 0f;
    private float greenLpState = 0f;

    public void setListener(PlayStateListener listener) {
        this.listener = listener;
    }
    
    public void setVolume(float volume) {
        // Clamped to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0. The worker reads the
        // value on every sample, so a change takes effect inside the current buffer.
        this.volume = Math.max(0f, Math.min(1f, volume));
    }
    
    public boolean isPlaying() {
        // False while paused, even though the session and its thread are still alive.
        return isPlaying && !isPaused;
    }
    
    public boolean isPaused() {
        return isPaused;
    }
    
    public SoundType getCurrentType() {
        return currentType;
    }
    
    public void play(SoundType type) {
        // If the same type is already running, there is nothing to do; if the same type is paused,
        // it resumes without rebuilding the track. Any other case, including a different type or
        // no playback at all, stops fully and restarts.
        if (isPlaying && currentType == type && !isPaused) return;
        if (isPlaying && currentType == type && isPaused) {
            resume();
            return;
        }
        // stop() runs before currentType changes, and it reports false to the listener before
        // startGeneration reports true.
        stop();
        currentType = type;
        isPlaying = true;
        isPaused = false;
        startGeneration();
    }
    
    public void pause() {
        // Only the flag changes: the track is not paused, but the worker sleeps in 100 ms steps
        // and writes nothing until resume() clears the flag.
        isPaused = true;
        if (listener != null) listener.onPlayStateChanged(false);
    }
    
    public void resume() {
        isPaused = false;
        if (listener != null) listener.onPlayStateChanged(true);
    }
    
    public void stop() {
        isPlaying = false;
        isPaused = false;
        
        // The track is released before the worker is interrupted; a worker whose write then fails
        // leaves its loop through the catch block.
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                Log.w(TAG, "释放 AudioTrack 失败", e);
            }
            audioTrack = null;
        }
        
        if (generatorThread != null) {
            generatorThread.interrupt();
            // Waits at most 500 ms, then drops the reference whether or not the worker has ended.
            // Restoring the interrupt flag lets the caller's own code see that it was interrupted.
            try { generatorThread.join(500); } catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
            generatorThread = null;
        }
        
        if (listener != null) listener.onPlayStateChanged(false);
    }
    
    public void release() {
        stop();
        // Cleared after stop(), so the final false callback still reaches the listener.
        listener = null;
    }
    
    private void startGeneration() {
        int minBuffer = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        // The track buffer is the larger of the platform minimum and 4096 bytes, so a negative
        // error code from getMinBufferSize still yields 4096.
        int bufferSize = Math.max(minBuffer, BUFFER_SIZE);
        
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        
        // Started before any data exists; in stream mode, sound begins as the worker's writes
        // arrive.
        audioTrack.play();
        
        generatorThread = new Thread(() -> {
            short[] buffer = new short[BUFFER_SIZE / 2];
            // The first thunder tone lies between 80 and 200 Hz; each later rumble picks between
            // 50 and 200 Hz.
            float thunderFreq = 80f + random.nextFloat() * 120f;
            long sampleIndex = 0;
            // Starts at 0, so thunder stays silent until the first random trigger.
            float thunderEnv = 0f;
            
            // A thread that stop() gave up waiting for ends here once play() has started another.
            while (isPlaying && generatorThread == Thread.currentThread()) {
                // While paused, nothing is generated or written; an interrupt during the sleep
                // ends the thread.
                if (isPaused) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException ignored) {
                        // 暂停中被中断时退出生成循环
                        break;
                    }
                }
                
                // thunderEnv and thunderFreq are passed by value, so they stay fixed for all 2048
                // samples of a buffer.
                generateBuffer(buffer, sampleIndex, thunderEnv, thunderFreq);
                sampleIndex += buffer.length;
                
                // 简单雷声更新（若为雷声类）
                thunderEnv = Math.max(0f, thunderEnv - (buffer.length / (float) SAMPLE_RATE) * 0.3f);
                // Each buffer lowers the envelope by 2048 / 22050 × 0.3, about 0.028, so a peak of
                // 1.0 fades in about 36 buffers, roughly 3.3 s. A new rumble can start only once
                // the envelope is near zero, with a 0.0008 chance per buffer, which averages about
                // 1250 buffers, near 116 s.
                if (thunderEnv <= 0.01f && random.nextFloat() < 0.0008f) {
                    thunderEnv = 0.3f + random.nextFloat() * 0.7f;
                    thunderFreq = 50f + random.nextFloat() * 150f;
                }
                
                try {
                    // In stream mode, write blocks until the track accepts the data, which paces
                    // the loop to real time.
                    audioTrack.write(buffer, 0, buffer.length);
                } catch (Exception e) {
                    break;
                }
            }
        }, "SleepSoundGen");
        
        generatorThread.start();
        // Called on the caller's thread, right after the worker starts, not from the worker.
        if (listener != null) listener.onPlayStateChanged(true);
    }
    
    private void generateBuffer(short[] out, long startSample, float thunderEnv, float thunderFreq) {
        for (int i = 0; i < out.length; i++) {
            // Absolute sample index across buffers, so the thunder phase runs on without a jump at
            // buffer edges.
            long n = startSample + i;
            float sample = 0f;
            switch (currentType) {
                case RAIN_LIGHT:
                case RAIN_MEDIUM:
                case RAIN_HEAVY: {
                                    // 棕噪音（低频地噪）
                float white = (random.nextFloat() * 2f - 1f) * 0.02f;
                    // Brown noise as a random walk: each sample moves the state by at most ±0.02,
                    // held within ±1.
                    brownStateAccum = clamp(brownStateAccum + white, -1f, 1f);
                    // 雨滴短时高频成分（随机触发）
                    if (rainDropEnv <= 0.001f && random.nextFloat() < 0.003f) {
                        rainDropEnv = 0.2f + random.nextFloat() * 0.6f; // 触发强度
                        rainDropFreq = 2000f + random.nextFloat() * 5000f; // 2-7kHz
                    }
                    // An envelope of 0.2 to 0.8, falling by 0.0003 per sample, lasts about 667 to
                    // 2667 samples, or 30 to 121 ms, and no new drop starts until it is spent.
                    rainDropEnv = Math.max(0f, rainDropEnv - 0.0003f); // 衰减
                    // 生成正弦类高频突发
					rainDropPhase += rainDropFreq / SAMPLE_RATE;
					// Kept within one cycle, so the float keeps its precision however long it plays.
					rainDropPhase -= (float) Math.floor(rainDropPhase);
					float dropSample = (float)Math.sin(rainDropPhase * 2 * Math.PI) * rainDropEnv;
					float rainIntensity;
					switch (currentType) {
						case RAIN_LIGHT: rainIntensity = 0.12f; break;   // 小雨强度
						case RAIN_MEDIUM: rainIntensity = 0.22f; break;  // 中雨强度
						case RAIN_HEAVY: rainIntensity = 0.35f; break;   // 大雨强度
						default: rainIntensity = 0.22f;
					}
					// The brown floor is weighted twice as much as the drop; for heavy rain, a
					// floor of 0.5 adds 0.35 before volume is applied.
					sample = (brownStateAccum * rainIntensity * 2f) + (dropSample * rainIntensity);
                    break;
                }
                case WIND: {
                    // 低频随机扰动 + 慢变化包络
                    float white = (random.nextFloat() * 2f - 1f) * 0.01f;
                    brownStateAccum = clamp(brownStateAccum + white, -1f, 1f);
                    // A 0.3 Hz swell, one cycle about every 3.3 s; the envelope moves between 0
                    // and 1.
                    windPhase += 0.3f / SAMPLE_RATE;
                    windPhase -= (float) Math.floor(windPhase);
                    float envWind = (float)(0.5 + 0.5 * Math.sin(2 * Math.PI * windPhase));
                    sample = brownStateAccum * 0.3f * envWind;
                    break;
                }
                case STREAM: {
                    // 水声：随机噪声与慢包络
                    float white = (random.nextFloat() * 2f - 1f);
                    // A leaky average of white noise; subtracting it from the raw noise on the
                    // sample line leaves mostly the high frequencies.
                    brownStateAccum = clamp(brownStateAccum * 0.95f + white * 0.05f, -1f, 1f);
                    streamPhase += 1.5f / SAMPLE_RATE;
                    streamPhase -= (float) Math.floor(streamPhase);
                    // The envelope swings between 0.4 and 1.0 at 1.5 Hz, one cycle about every
                    // 0.67 s.
                    float envWater = 0.7f + 0.3f * (float)Math.sin(2 * Math.PI * streamPhase);
                    sample = (white - brownStateAccum) * 0.2f * envWater;
                    break;
                }
                case BROWN_NOISE: {
                    float white = (random.nextFloat() * 2f - 1f) * 0.02f;
                    brownStateAccum = clamp(brownStateAccum + white, -1f, 1f);
                    sample = brownStateAccum * 0.4f;
                    break;
                }
                case WHITE_NOISE: {
                    sample = (random.nextFloat() * 2f - 1f) * 0.4f;
                    break;
                }
                case PINK_NOISE: {
                    float w = random.nextFloat() * 2f - 1f;
                    // One-pole low-pass of white noise, then mixed 70/30 with the raw noise.
                    pinkState = 0.98f * pinkState + 0.02f * w;
                    sample = (0.7f * pinkState + 0.3f * w) * 0.4f;
                    break;
                }
                case GREEN_NOISE: {
                    // 一阶带通近似（高通->低通）
                    float w = random.nextFloat() * 2f - 1f;
                    // The first difference cuts low frequencies, and the one-pole smoothing below
                    // cuts high ones, which leaves a middle band.
                    float hp = w - greenHpState;
                    greenHpState = w;
                    float lp = 0.78f * greenLpState + 0.22f * hp;
                    greenLpState = clamp(lp, -1f, 1f);
                    sample = greenLpState * 0.4f;
                    break;
                }
                case THUNDER: {
                    // 雷声：随包络衰减的低频谐波叠加
                    double phase = ((double) n * thunderFreq / SAMPLE_RATE) % 1.0 * Math.PI;
                    sample = ((float) Math.sin(2.0 * phase) * thunderEnv
                            + (float) Math.sin(4.0 * phase) * thunderEnv * 0.3f
                            + (float) Math.sin(6.0 * phase) * thunderEnv * 0.15f) * 0.5f;
                    break;
                }
                case THUNDERSTORM: {
                    // 暴风雨：棕噪音底噪 + 随机频率的雷声谐波
                    float white = (random.nextFloat() * 2f - 1f) * 0.02f;
                    brownStateAccum = clamp(brownStateAccum + white, -1f, 1f);
                    float rumble = brownStateAccum * 0.3f;
                    // The boom keeps the frequency drawn when it began, so it sounds as one tone.
                    double phase = ((double) n * thunderFreq / SAMPLE_RATE) % 1.0 * Math.PI;
                    float boom = (float) (Math.sin(2.0 * phase) + Math.sin(3.0 * phase) * 0.4f) * thunderEnv * 0.4f;
                    sample = rumble + boom;
                    break;
                }
                default:
                    sample = 0f;
            }
            
            // Volume is applied before the clamp, so a loud sample at full volume saturates at ±1
            // instead of wrapping around.
            float v = clamp(sample * volume, -1f, 1f);
            // 1.0 maps to 32767 and -1.0 maps to -32767.
            out[i] = (short) (v * Short.MAX_VALUE);
        }
    }
    
    private static float clamp(float v, float min, float max) {
        // Returns v held within min and max; for example, clamp(1.4, -1, 1) gives 1.
        return Math.max(min, Math.min(max, v));
    }
}

/*
 * Synthesizes a stereo binaural tone on a background thread and streams it as 16-bit PCM to an
 * AudioTrack. Control calls (start, pause, resume, stop, applyConfig) run on the caller's thread
 * and reach the generator only through the volatile config reference and the isPlaying/isPaused
 * flags. The generator fills one interleaved frame at a time with generateFrame, advancing an
 * absolute sample counter so sine phase, fade-in and breathing stay continuous across frames.
 * Loudness is set both by the per-sample peak and by a track volume derived from the same
 * amplitude level.
 */
package com.bratelio.sleep_detective;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * 双耳节拍音频引擎
 *
 * 在后台线程中合成立体声 16 位 PCM，并以流模式写入 AudioTrack。
 */
public class BinauralBeatEngine {

    private static final int SAMPLE_RATE = BinauralBeatConfig.SAMPLE_RATE;
    private static final String TAG = "BinauralBeatEngine";
    /**
     * A frame holds 2048 sample points per channel, about 46 ms at 44100 Hz; BUFFER_SIZE doubles
     * it because left and right shorts are interleaved.
     */
    private static final int FRAME_SAMPLES = 2048;  // 每帧采样点
    private static final int BUFFER_SIZE = FRAME_SAMPLES * 2;  // 立体声（L+R 交错）

    /**
     * Replaced as a whole copy rather than changed in place by this class, so the generator thread
     * sees either the old or the new object; volatile makes the swap visible to it.
     */
    private volatile BinauralBeatConfig config;

    private AudioTrack audioTrack;
    private Thread generatorThread;
    /**
     * Read by the generator loop on another thread; volatile makes a stop or pause visible on its
     * next iteration.
     */
    private volatile boolean isPlaying = false;
    private volatile boolean isPaused = false;
    // Pink-carrier filter state, kept from frame to frame; only the generator thread uses it.
    private float pinkL = 0f;
    private float pinkR = 0f;

    public BinauralBeatEngine() {
        this.config = new BinauralBeatConfig();
    }

    public BinauralBeatEngine(BinauralBeatConfig config) {
        // Copies the caller's config field by field, so later edits to the caller's object reach
        // the audio only when passed through applyConfig.
        this.config = new BinauralBeatConfig(config.getBaseFreq(), config.getDiffFreq(),
                config.getCarrierType(), config.getAmplitudeLevel(), config.getModLevel());
        this.config.setNoiseBandwidth(config.getNoiseBandwidth());
        this.config.setFadeDurationSec(config.getFadeDurationSec());
    }

    public boolean isPlaying() { return isPlaying && !isPaused; }
    public boolean isPaused() { return isPaused; }
    public BinauralBeatConfig getConfig() { return config; }

    /**
     * Three cases: already audible does nothing, paused resumes the existing track and thread,
     * otherwise any old track and thread are torn down and a fresh stream starts at sample zero,
     * so the fade-in replays.
     */
    public void start() {
        if (isPlaying && !isPaused) return;
        if (isPlaying && isPaused) {
            resume();
            return;
        }
        stop();
        isPlaying = true;
        isPaused = false;
        startGeneration();
    }

    public void pause() {
        // The generator thread keeps running but idles in 100 ms sleeps; muting the track silences
        // anything already queued in its buffer.
        isPaused = true;
        if (audioTrack != null) {
            try { audioTrack.setVolume(0f); } catch (Exception ignored) {}
        }
    }

    public void resume() {
        if (isPlaying) {
            isPaused = false;
            if (audioTrack != null) {
                try { audioTrack.setVolume(computeTrackVolume()); } catch (Exception ignored) {}
            }
        }
    }

    public void stop() {
        isPlaying = false;
        isPaused = false;
        if (audioTrack != null) {
            try { audioTrack.stop(); audioTrack.release(); }
            catch (Exception e) { Log.w(TAG, "释放 AudioTrack 失败", e); }
            audioTrack = null;
        }
        // Because isPlaying is already false, the loop ends on its next check; the join waits at
        // most 500 ms and the reference is dropped either way.
        if (generatorThread != null) {
            generatorThread.interrupt();
            try { generatorThread.join(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            generatorThread = null;
        }
    }

    public void release() { stop(); }

    public void applyConfig(BinauralBeatConfig newConfig) {
        this.config = new BinauralBeatConfig(newConfig.getBaseFreq(), newConfig.getDiffFreq(),
                newConfig.getCarrierType(), newConfig.getAmplitudeLevel(), newConfig.getModLevel());
        this.config.setNoiseBandwidth(newConfig.getNoiseBandwidth());
        this.config.setFadeDurationSec(newConfig.getFadeDurationSec());
        // Only the track volume changes here; frequencies, carrier and modulation take effect on
        // the next frame, when generateFrame reads the new reference.
        if (audioTrack != null) {
            try { audioTrack.setVolume(computeTrackVolume()); } catch (Exception ignored) {}
        }
    }

    /**
     * Maps level 0-9 linearly to 0-1, e.g. level 5 gives 0.556; returning 0 while paused keeps
     * resume and applyConfig from unmuting a paused track.
     */
    private float computeTrackVolume() {
        if (isPaused) return 0f;
        int level = config.getAmplitudeLevel();
        return level / 9f;
    }

    private void startGeneration() {
        int bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // Ensures at least 8192 bytes, exactly one full frame of 4096 shorts, even where the
        // platform minimum is smaller.
        bufSize = Math.max(bufSize, BUFFER_SIZE * 2);

        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build())
                .setBufferSizeInBytes(bufSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        audioTrack.setVolume(computeTrackVolume());
        audioTrack.play();

        generatorThread = new Thread(() -> {
            // Starts at 0 for each new thread and advances only when a frame is generated, so a
            // pause skips no phase or fade time.
            long sampleOffset = 0;
            short[] frame = new short[BUFFER_SIZE];

            while (isPlaying) {
                if (isPaused) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { break; }
                    continue;
                }
                generateFrame(frame, sampleOffset);
                sampleOffset += FRAME_SAMPLES;
                try {
                    // In stream mode this write blocks until the track has room, which paces
                    // generation to playback; any exception ends the loop.
                    audioTrack.write(frame, 0, frame.length);
                } catch (Exception e) { break; }
            }
        }, "BinauralBeatGen");
        generatorThread.start();
    }

    private void generateFrame(short[] frame, long sampleOffset) {
        // Reads the reference once so every sample in the frame uses one consistent parameter set
        // even if applyConfig swaps it mid-frame.
        BinauralBeatConfig cfg = config;

        float baseFreq = cfg.getBaseFreq();
        float fL = cfg.getDiffFreq() + baseFreq;
        float fR = baseFreq;

        float baseAmpPeak = cfg.getBaseAmpPeak();
        float modDepth = cfg.getBreathModDepth();
        float fadeDuration = cfg.getFadeDurationSec();
        boolean pinkCarrier = cfg.isPinkCarrier();

        // 一阶低通滤波系数：截止频率 = max(1, 基频 - 噪音带宽)，7018.733 ≈ SAMPLE_RATE / 2π
        float cutoff = Math.max(1f, baseFreq - cfg.getNoiseBandwidth());
        // With base 200 Hz and bandwidth 50 Hz the cutoff is 150 Hz and alpha = 150 / 7168.733 ≈
        // 0.021, so each sample moves the filter state about 2% toward the new noise value.
        float alpha = cutoff / (7018.733f + cutoff);
        // Filter state (pinkL, pinkR) carries on from the previous frame.

        for (int i = 0; i < FRAME_SAMPLES; i++) {
            long n = sampleOffset + i;
            double t = n * (1.0 / SAMPLE_RATE);

            float wL, wR;
            if (pinkCarrier) {
                // 左右声道共用同一白噪声源，经低通后对正弦载波做幅度调制
                float rnd = (float)(Math.random() * 2.0 - 1.0);
                pinkL += (rnd - pinkL) * alpha;
                pinkR += alpha * (rnd - pinkR);
                // Filtered noise stays within -1..1, so the factor 1 + 0.3 × pink scales the sine
                // between 0.7 and 1.3.
                wL = (float)((pinkL * 0.3f + 1f) * Math.sin(2.0 * Math.PI * fL * t));
                wR = (float)(Math.sin(2.0 * Math.PI * fR * t) * (0.3f * pinkR + 1f));
            } else {
                wL = (float)(Math.sin(2.0 * Math.PI * fL * t));
                wR = (float)(Math.sin(2.0 * Math.PI * fR * t));
            }

            if (modDepth > 0f) {
                // Gain swings around 1 with a 5 s period; at modLevel 9 the depth is 0.5, giving
                // 0.5 to 1.5.
                double mod = modDepth * Math.sin(2.0 * Math.PI * BinauralBeatConfig.BREATH_FREQ_HZ * t) + 1.0;
                wL = (float)(wL * mod);
                wR = (float)(wR * mod);
            }

            float sL = wL * baseAmpPeak;
            float sR = wR * baseAmpPeak;

            if (fadeDuration > 0) {
                // Fade length in samples, e.g. 3 s gives 132300, and at n = 66150 the ratio is
                // 0.5; n counts from the stream's first sample, so only a fresh start fades.
                long fadeSamples = (long)(fadeDuration * SAMPLE_RATE);
                if (n < fadeSamples) {
                    float fadeRatio = (float) n / fadeSamples;
                    sL *= fadeRatio;
                    sR *= fadeRatio;
                }
            }

            // Breathing and pink gain can push past the peak, e.g. 0.95 × 1.5 = 1.425, so each
            // channel is limited to ±0.95, at most 31128 after 16-bit scaling.
            sL = clamp(sL, -0.95f, 0.95f);
            sR = clamp(sR, -0.95f, 0.95f);
            // Even indices hold left and odd hold right, matching CHANNEL_OUT_STEREO interleaving.
            frame[i * 2] = (short)(sL * 32767f);
            frame[i * 2 + 1] = (short)(sR * 32767f);
        }
    }

    private static float clamp(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}

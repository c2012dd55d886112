/*
 * Turns a stream of 16 kHz PCM chunks into sleep sound events: snoring, sleep talk, cough and
 * apnea. Each analyze call keeps a copy of the chunk as pre-roll, runs the apnea silence-and-gasp
 * state machine, and fills a 15600-sample buffer that, once full, is scored by the YAMNet
 * classifier and then drained by half. Classifier labels pass through per-type hysteresis counters
 * and cough suppression into a single-segment state machine, which gathers raw chunks until enough
 * non-matching windows or the 60 s cap close the segment into one event. Without a loaded model,
 * analyze runs only an energy and zero-crossing cough detector. One lock guards all mutable state
 * and is released only during inference; finalizeActiveSegment flushes an open segment and must
 * come before close, which resets state and releases the model.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every timer, background level, counter and buffer carries over from one analyze call to the
 * next, so the chunks passed in are treated as consecutive audio.
 */
public class AudioAnalyzer {

    private static final String TAG = "AudioAnalyzer";

    /**
     * Held by analyze, finalizeActiveSegment and close; processYamnetWindow drops it only around
     * classify, so those other methods can run during inference.
     */
    private final ReentrantLock lock = new ReentrantLock();

    // ========== 特征标签事件类型 ==========
    public enum SoundType {
        SNORE,      // 标签：打呼噜
        TALK,       // 标签：说梦话
        WAKE,       // 标签：清醒
        TURN,       // 标签：翻身
        COUGH,      // 标签：咳嗽
        APNEA       // 标签：呼吸暂停
    }

    /**
     * Set only on SNORE segment events, by calculateSnoreLevel from the segment's peak confidence
     * and duration; null on every other event.
     */
    public enum SnoreLevel {
        LIGHT,      // 轻度
        MEDIUM,     // 中度
        HEAVY       // 重度
    }

    /**
     * The timestamp is taken when the event is built, so for segment events it marks the end of
     * the segment, and durationMs carries its length.
     */
    public static class SoundEvent {
        public final SoundType type;
        public final float confidence;
        public final long timestamp;
        public final short[] audioData;
        public final SnoreLevel snoreLevel;
        public final int durationMs;

        public SoundEvent(SoundType type, float confidence, short[] audioData) {
            this(type, confidence, audioData, null, 0);
        }

        public SoundEvent(SoundType type, float confidence, short[] audioData,
                         SnoreLevel snoreLevel, int durationMs) {
            this.type = type;
            this.confidence = confidence;
            this.timestamp = System.currentTimeMillis();
            // The array is stored as given; every caller in this class passes a freshly built
            // array, so the event is the only holder of its audio.
            this.audioData = audioData;
            this.snoreLevel = snoreLevel;
            this.durationMs = durationMs;
        }

        /**
         * Returns the Chinese display word for the level, or empty text when no level is set, as
         * on all non-snore events.
         */
        public String getSnoreLevelText() {
            if (snoreLevel == null) return "";
            switch (snoreLevel) {
                case LIGHT: return "轻度";
                case MEDIUM: return "中度";
                case HEAVY: return "重度";
                default: return "";
            }
        }
    }

    // ========== YAMNet 集成 ==========
    private YAMNetClassifierTFLite yamnetClassifier;
    /**
     * Decides which path analyze takes; it turns true only after the classifier reports loaded,
     * and close sets it back to false.
     */
    private boolean yamnetLoaded = false;

    private static final int SAMPLE_RATE = 16000;
    /**
     * 15600 samples is 0.975 s at 16 kHz, the length handed to each classify call.
     */
    private static final int YAMNET_INPUT_SIZE = 15600;

    // YAMNet 累加器：积攒 15600 样本喂模型，50% 重叠
    private final short[] yamnetAccumBuffer = new short[YAMNET_INPUT_SIZE];
    /**
     * Count of valid samples at the front of yamnetAccumBuffer, kept between 0 and 15600; reaching
     * 15600 triggers one inference and a drain back to 7800.
     */
    private int yamnetAccumPos = 0;

    // 能量帧大小
    private static final int ENERGY_FRAME_SAMPLES = 1600; // 0.1s @ 16kHz

    // 咳嗽抑制：检测到咳嗽后短时间内不启动其他类型片段（但不影响片段跟踪）
    private static final long COUGH_SUPPRESS_YAMNET_MS = 4000;  // 4秒
    /**
     * Set by the fallback detector, when a cough segment starts and when one closes; read by the 2
     * s debounce in detectCough and the 4 s block on other segment types.
     */
    private long lastCoughTime = 0;

    // 片段最大时长：超过则强制截断（16kHz × 60s = 960000 样本）
    private static final int SEGMENT_MAX_SAMPLES = SAMPLE_RATE * 60;

    // 咳嗽检测领域常量
    private static final float COUGH_ENERGY_THRESHOLD = 0.025f;

    // 跨峰值（咳嗽爆发声特征：高 ZCR + 高能量）
    private static final float COUGH_ZCR_THRESHOLD = 0.12f;

    // 相对噪声底
    private static final double COUGH_SPIKE_RATIO = 4.0;

    // 咳嗽背景能量
    private double coughBgEnergy = 0.001;
    private static final long COUGH_DEBOUNCE_MS = 2000;

    // 最小能匹配判定阈值（片段延续）
    private static final float SEGMENT_LOW_MATCH_THRESHOLD = 0.2f;
    // virtual silence 次数上限，超过则 finalize segment
    private static final int SEGMENT_END_GAP_PASSES = 12;
    /**
     * A new window is scored every 7800 samples (487.5 ms), so 12 non-matching windows close a
     * segment after about 5.9 s of misses, and 6 close a cough segment after about 2.9 s.
     */
    private static final int SEGMENT_END_GAP_PASSES_COUGH = 6; // 咳嗽快速归档

    // 说梦话抑制咳嗽检测
    private long lastTalkTime = 0;
    /**
     * Refreshed whenever a window maps to TALK, when a TALK segment is kept alive by a weak match,
     * and when a TALK segment closes.
     */
    private static final long TALK_SUPPRESS_COUGH_MS = 2000; // 说梦话后 2s 内抑制咳嗽检测

    // YAMNet 后处理——语音时域特征门禁
    // 能量方差：语音中存在静音帧，过滤恒定能量
    private static final float ENERGY_CV_THRESHOLD = 0.18f;
    // VAD 二级门禁：时域特征辨别语音，降低误触发
    private static final double VOICE_SILENCE_RMS = 0.003;
    /**
     * In crossings per sample: 0.02 to 0.28 equals 320 to 4480 sign changes per second, which a
     * pure tone would give between 160 Hz and 2240 Hz.
     */
    private static final float VOICE_ZCR_MIN = 0.02f;
    private static final float VOICE_ZCR_MAX = 0.28f;
    /**
     * Bounds on the ratio of the 8-sample moving-average RMS to the raw RMS computed in
     * isHumanVoice.
     */
    private static final double VOICE_LF_RATIO_MIN = 0.30;
    private static final double VOICE_LF_RATIO_MAX = 0.90;
    private static final double VOICE_CREST_FACTOR_MAX = 15.0;
    /**
     * Lower bound on the score from computePeriodicity, which is 1 minus the ratio of the smallest
     * to the mean lag difference.
     */
    private static final float VOICE_PERIODICITY_MIN = 0.06f;

    // 片段状态机
    private boolean inSegment = false;
    /**
     * Type of the open segment; within one segment it changes at most once, from COUGH to TALK or
     * SNORE.
     */
    private SoundType currentSegmentType = null;
    private long segmentStartWallTime = 0;
    /**
     * Starts as the pre-roll copied by startSegment; analyze appends each later chunk while
     * inSegment is true, and finalizeSegment joins the list into the event audio.
     */
    private final List<short[]> segmentRawChunks = new ArrayList<>();
    /**
     * Holds up to 6 chunk copies including the current one; with 1600-sample chunks that is 0.6 s
     * of audio before a segment starts.
     */
    private final List<short[]> recentRawChunks = new ArrayList<>(); // 预录缓冲，用于片段起始预填
    private static final int MAX_RECENT_CHUNKS = 6;                   // 保留最近 6 块预录
    /**
     * YAMNet windows since the open segment last matched, compared against the 12 or 6 limit at
     * the end of processYamnetWindow.
     */
    private int consecutiveNonMatchPasses = 0;
    /**
     * Highest confidence seen in the open segment; reported as the event confidence.
     */
    private float segmentMaxConfidence = 0;

    // 打呼噜滞后滤波器：滑动窗口计数，窗口内命中 N 次才激活，容许零星间隔
    private int snoreHitCount = 0;
    /**
     * Counting starts with the first snoring hit; after that every window, hit or miss, adds one.
     * Three hits before eight windows turn the filter on, and it stays on until finalizeSegment or
     * close.
     */
    private int snoreWindowCount = 0;                                 // 已观察窗口数（命中+未命中）
    private boolean snoreHysteresisActive = false;
    private static final int SNORE_HYSTERESIS_MIN_HITS = 3;          // 命中 N 次后激活
    private static final int SNORE_OBSERVATION_WINDOW = 8;            // 每 8 窗口评估一次

    // 说梦话滞后滤波器：与 snoring 对称，窗口内命中 N 次才激活，容许零星间隔
    private int talkHitCount = 0;
    /**
     * Same scheme as the snore counters, driven by the "speech" label at confidence 0.4 or more.
     */
    private int talkWindowCount = 0;
    private boolean talkHysteresisActive = false;
    private static final int TALK_HYSTERESIS_MIN_HITS = 3;           // 命中 N 次后激活
    private static final int TALK_OBSERVATION_WINDOW = 8;            // 每 8 窗口评估一次


    // 呼吸暂停检测状态
    private static final int APNEA_NORMAL = 0;
    /**
     * Entered when a chunk's RMS drops under 0.003, and held until a louder chunk arrives.
     */
    private static final int APNEA_SILENCE = 1;
    private static final double APNEA_SILENCE_RMS = 0.003;         // 呼吸暂停静音阈值
    private static final long APNEA_MIN_SILENCE_MS = 10000;
    /**
     * With the starting background of 0.005 a gasp needs an RMS of at least 0.06.
     */
    private static final double APNEA_GASP_RATIO = 12.0;            // 喘息能量需达背景能量的 12 倍
    private static final long APNEA_COOLDOWN_MS = 120000;
    private int apneaState = APNEA_NORMAL;
    /**
     * Slow average of chunk RMS during normal breathing; close restores the starting 0.005.
     */
    private double apneaBgEnergy = 0.005;
    private long apneaSilenceStart = 0;
    private long lastApneaTime = 0;

    /**
     * No context means the model is never loaded, so analyze always takes the cough-only path.
     */
    public AudioAnalyzer() {
        this(null);
    }

    /**
     * An exception while loading is caught and logged in initYamnet, so the constructor still
     * returns with yamnetLoaded false.
     */
    public AudioAnalyzer(Context context) {
        if (context != null) {
            initYamnet(context);
        }
        if (!yamnetLoaded) {
            Log.e(TAG, "YAMNet 模型加载失败，音频分析不可用。请检查 assets/yamnet.tflite");
        } else {
            Log.d(TAG, "音频分析器初始化完成 — YAMNet 统一检测");
        }
    }

    /**
     * The classifier field can be set even when isLoaded reports false; only yamnetLoaded chooses
     * the path in analyze.
     */
    private void initYamnet(Context context) {
        try {
            yamnetClassifier = new YAMNetClassifierTFLite(context);
            if (yamnetClassifier.isLoaded()) {
                yamnetLoaded = true;
                Log.d(TAG, "YAMNet TFLite 模型加载成功");
            } else {
                Log.e(TAG, "YAMNet TFLite 模型加载失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "YAMNet TFLite 初始化异常", e);
        }
    }

    /**
     * 主分析入口。
     * @param samplesLen 有效音频样本数
     */
    public List<SoundEvent> analyze(short[] audioBuffer, int samplesLen) {
        // Reads only the first samplesLen entries and copies what it keeps, so the caller may
        // reuse audioBuffer after return. One call can return two events, an apnea event ahead of
        // a YAMNet segment event.
        lock.lock();
        try {
            List<SoundEvent> events = new ArrayList<>();

            // On this path no pre-roll, segment, accumulator or apnea state is touched; only
            // detectCough sees the chunk.
            if (!yamnetLoaded) {
                // YAMNet 未加载：降级到咳嗽检测
                SoundEvent cough = detectCough(audioBuffer, samplesLen);
                if (cough != null) events.add(cough);
                return events;
            }

            // ——YAMNet 路径——

            // 预录缓冲区：保留近期原始音频用于片段起始预填
            short[] chunkCopy = new short[samplesLen];
            // This one copy is shared by the pre-roll list and, when a segment is open, the
            // segment list.
            System.arraycopy(audioBuffer, 0, chunkCopy, 0, samplesLen);
            recentRawChunks.add(chunkCopy);
            if (recentRawChunks.size() > MAX_RECENT_CHUNKS) recentRawChunks.remove(0);

            // 片段录制
            if (inSegment) {
                // The chunk is already in recentRawChunks; a segment started later in this call
                // copies that list, so the chunk enters the segment exactly once either way.
                segmentRawChunks.add(chunkCopy);
            }

            // 累积到 YAMNet 所需大小再喂模型
            int accumulated = accumulateYamnet(audioBuffer, 0, samplesLen);

            // 呼吸暂停检测（在 YAMNet 路径下继续检测）
            SoundEvent apnea = detectApnea(audioBuffer, samplesLen);
            // Runs after the pre-roll update, so an apnea event's audio ends with this chunk.
            if (apnea != null) events.add(apnea);

            // 累积够 15600 样本 → 喂 YAMNet
            if (yamnetAccumPos >= YAMNET_INPUT_SIZE) {
                // The lock is released inside this call while the model runs.
                SoundEvent yamnetEvent = processYamnetWindow(yamnetAccumBuffer, YAMNET_INPUT_SIZE);
                if (yamnetEvent != null) {
                    events.add(yamnetEvent);
                }

                // 50% 重叠排空：保留后半段
                int keep = YAMNET_INPUT_SIZE / 2;
                // Moves samples 7800–15599 to the front; consecutive windows overlap by 7800
                // samples, so one is scored for every 7800 new samples.
                System.arraycopy(yamnetAccumBuffer, keep, yamnetAccumBuffer, 0, keep);
                yamnetAccumPos = keep;
                // The rest of the chunk, which did not fit the full window, opens the next one.
                accumulateYamnet(audioBuffer, accumulated, samplesLen - accumulated);
            }

            return events;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 将输入样本累加到 YAMNet 缓冲区
     */
    private int accumulateYamnet(short[] audioBuffer, int offset, int samplesLen) {
        // Copies what fits the free space and returns that count; the caller carries the rest
        // into the next window. For example, at position 15200 a 1600-sample chunk copies 400 now
        // and its other 1200 after the window is drained.
        int toCopy = Math.min(samplesLen, YAMNET_INPUT_SIZE - yamnetAccumPos);
        System.arraycopy(audioBuffer, offset, yamnetAccumBuffer, yamnetAccumPos, toCopy);
        yamnetAccumPos += toCopy;
        return toCopy;
    }

    /**
     * 多维时域特征语音/人声检测。
     * 维度：ZCR(过零率) + 低频成分占比 + 波峰因子 + 周期性
     */
    private boolean isHumanVoice(short[] buffer, int length) {
        // Fewer than 160 samples (10 ms) is never voice; in this class it is always called with a
        // full 15600-sample window.
        if (length < 160) return false;

        // 单遍遍历同时计算 RMS、ZCR、低频功率、波峰因子
        double rmsSum = 0;
        double smoothedSum = 0;
        double peakAbs = 0;
        int zeroCrossings = 0;

        // 8样本移动平均低通滤波
        int filterLen = 8;
        // Ring of the last 8 normalized samples; fbSum stays their running sum, so fbSum / 8 is a
        // moving average with its first null at 16000 / 8 = 2000 Hz, damping higher frequencies.
        double[] filterBuf = new double[filterLen];
        int fbIdx = 0;
        double fbSum = 0;
        int fbCount = 0;

        for (int i = 0; i < length; i++) {
            double s = buffer[i] / 32768.0;
            double abs = Math.abs(s);
            rmsSum += s * s;
            if (abs > peakAbs) peakAbs = abs;

            if (i > 0) {
                if ((buffer[i] >= 0) != (buffer[i-1] >= 0)) zeroCrossings++;
            }

            // 低频：移动平均后取平方
            fbSum += s;
            fbSum -= filterBuf[fbIdx];
            filterBuf[fbIdx] = s;
            fbIdx = (fbIdx + 1) % filterLen;
            fbCount++;
            // The first 7 averages are skipped because the ring is not yet full; the divisor below
            // counts only the length − 7 full averages.
            if (fbCount >= filterLen) {
                double sm = fbSum / filterLen;
                smoothedSum += sm * sm;
            }
        }

        double rms = Math.sqrt(rmsSum / length);
        float zcr = (float) zeroCrossings / length;
        // The ratio is near 1 when energy lies well below 2 kHz and falls toward 0 as energy moves
        // up to that null, which the 0.30–0.90 bounds test.
        double lfPower = Math.sqrt(smoothedSum / Math.max(1, fbCount - filterLen + 1));
        double lowFreqRatio = lfPower / Math.max(rms, 0.0001);
        // A sine gives about 1.41; a lone click in quiet gives a large value, and anything above
        // 15 is rejected.
        double crestFactor = peakAbs / Math.max(rms, 0.0001);

        // 周期性检测：自相关峰值对应人声基频 (80-300Hz)
        float periodicity = computePeriodicity(buffer, length);

        // 分层否决：任一维度不满足即判为非人声
        // 第一层：静音过滤 (RMS < 0.003)
        if (rms < VOICE_SILENCE_RMS) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "VAD否决—静音 RMS:%.4f", rms));
            return false;
        }

        // 第二层：ZCR 过低过滤
        if (zcr < VOICE_ZCR_MIN) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "VAD否决—ZCR过低 ZCR:%.3f(需≥%.2f) RMS:%.3f", zcr, VOICE_ZCR_MIN, rms));
            return false;
        }

        // 第三层：高频过滤 (拦截板凳抖动/键盘嗒响等高频噪音)
        if (zcr > VOICE_ZCR_MAX) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "VAD否决—ZCR过高 ZCR:%.3f(需≤%.2f) RMS:%.3f", zcr, VOICE_ZCR_MAX, rms));
            return false;
        }

        if (lowFreqRatio < VOICE_LF_RATIO_MIN) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "VAD否决—低频过低 LF:%.3f(需≥%.2f) RMS:%.3f", lowFreqRatio, VOICE_LF_RATIO_MIN, rms));
            return false;
        }
        if (lowFreqRatio > VOICE_LF_RATIO_MAX) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "VAD否决—低频过高 LF:%.3f(需≤%.2f) RMS:%.3f", lowFreqRatio, VOICE_LF_RATIO_MAX, rms));
            return false;
        }
        if (crestFactor > VOICE_CREST_FACTOR_MAX) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "VAD否决—波峰过高 CF:%.2f(需≤%.1f) RMS:%.3f", crestFactor, VOICE_CREST_FACTOR_MAX, rms));
            return false;
        }
        if (periodicity < VOICE_PERIODICITY_MIN) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "VAD否决—周期不足 Per:%.3f(需≥%.2f) RMS:%.3f", periodicity, VOICE_PERIODICITY_MIN, rms));
            return false;
        }
        // All features are computed before any gate, so the cost is the same whichever gate
        // rejects.
        return true;
    }

    /**
     * 平均幅度差函数——人声基频周期性检测。
     */
    private float computePeriodicity(short[] buffer, int length) {
        // 80-300Hz 基频范围，lag = SAMPLE_RATE / freq
        int minLag = SAMPLE_RATE / 300;  // ~53
        int maxLag = SAMPLE_RATE / 80;   // 200
        // With a 15600-sample window this is 4000 samples, 250 ms.
        int window = Math.min(length, 4000); // ~250ms

        float minDiff = Float.MAX_VALUE;
        float totalDiff = 0;
        int count = 0;
        // 步长 2
        int stepSize = 2;
        // Tests lags 53, 55, … 199, which is 74 lags; each averages the absolute 16-bit difference
        // over window − lag sample pairs.
        for (int lag = minLag; lag <= maxLag; lag += stepSize) {
            float diff = 0;
            int n = window - lag;
            for (int i = 0; i < n; i++) {
                diff += Math.abs(buffer[i] - buffer[i + lag]);
            }
            diff /= n;
            totalDiff += diff;
            if (diff < minDiff) minDiff = diff;
            count++;
        }
        // For example, a smallest difference of 60 against a mean of 100 scores 0.4; a flat
        // difference curve scores near 0 and fails the 0.06 gate.
        float meanDiff = totalDiff / count;
        // 静音（无差异）时返回0
        if (meanDiff < 0.5f) return 0;
        // 返回 0-1 的周期性指标：1 - 最小差异 / 平均差异
        return 1.0f - (minDiff / meanDiff);
    }

    /**
     * 能量方差检测：背景噪音、呼吸等平稳声音的能量曲线变化很小。
     * 如果变异系数(CV)过低，跳过YAMNet推理。
     */
    private boolean isEnergyTooStable(short[] buffer, int length) {
        // 15600 / 1600 gives 9 frames and leaves the last 1200 samples unmeasured; fewer than 3
        // frames means under 4800 samples.
        int frameCount = length / ENERGY_FRAME_SAMPLES;
        if (frameCount < 3) return false; // 帧数不足，放行

        double[] frameEnergies = new double[frameCount];
        double avgEnergy = 0;

        for (int fi = 0; fi < frameCount; fi++) {
            int start = fi * ENERGY_FRAME_SAMPLES;
            double sum = 0;
            for (int i = 0; i < ENERGY_FRAME_SAMPLES; i++) {
                double s = buffer[start + i] / 32768.0;
                sum += s * s;
            }
            double rms = Math.sqrt(sum / ENERGY_FRAME_SAMPLES);
            frameEnergies[fi] = rms;
            avgEnergy += rms;
        }
        avgEnergy /= frameCount;

        // An average frame RMS under 0.005 counts as stable, so near-silent windows skip
        // inference.
        if (avgEnergy < 0.005) return true; // 完全静默段无需分析

        double variance = 0;
        for (int fi = 0; fi < frameCount; fi++) {
            double diff = frameEnergies[fi] - avgEnergy;
            variance += diff * diff;
        }
        variance /= frameCount;

        // Coefficient of variation is standard deviation over mean; frames averaging 0.02 with a
        // deviation of 0.003 give 0.15, below 0.18, so inference is skipped.
        float cv = (float) (Math.sqrt(variance) / avgEnergy);
        if (cv < ENERGY_CV_THRESHOLD) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "能量过于平稳 CV:%.4f < %.2f，跳过 YAMNet 推理",
                    cv, ENERGY_CV_THRESHOLD));
            return true;
        }
        return false;
    }

    // ========== 咳嗽检测（供 YAMNet 未加载时降级使用） ==========

    private SoundEvent detectCough(short[] buffer, int length) {
        // Treats the whole chunk as one frame and flags it when loud, noisy in zero crossings, and
        // well above its own running background.
        long now = System.currentTimeMillis();

        // 单遍遍历同时计算 ZCR 和 RMS
        int zeroCrossings = 0;
        double rmsSum = 0;
        for (int i = 0; i < length; i++) {
            double s = buffer[i] / 32768.0;
            rmsSum += s * s;
            if (i > 0) {
                if ((buffer[i] >= 0) != (buffer[i-1] >= 0)) zeroCrossings++;
            }
        }
        float zcr = (float) zeroCrossings / length;
        double rms = Math.sqrt(rmsSum / length);

        // 防抖：咳嗽后 2s 内、说梦话片段中或说梦话后 2s 内暂停咳嗽检测
        boolean suppressed = (now - lastCoughTime < COUGH_DEBOUNCE_MS)
                || (inSegment && currentSegmentType == SoundType.TALK)
                || (now - lastTalkTime < TALK_SUPPRESS_COUGH_MS);
        // Suppressed chunks still feed the background update below.
        if (!suppressed) {
            // With the starting background of 0.001 this asks for RMS above 0.004, so at first the
            // fixed 0.025 floor is the binding test.
            boolean coughCharacter = rms > coughBgEnergy * COUGH_SPIKE_RATIO;

            // 能量 + ZCR 门槛 + 相对背景突增（爆发性声音）
            if (rms >= COUGH_ENERGY_THRESHOLD && zcr >= COUGH_ZCR_THRESHOLD && coughCharacter) {
                lastCoughTime = now;
                // For example, ZCR 0.15 and RMS 0.03 give 0.45 + 0.45 = 0.9; louder or noisier
                // chunks cap at 1.
                float confidence = Math.min(1.0f, (float)(zcr * 3.0f + rms * 15.0f));

                // 1600 samples give 100 ms.
                int durationMs = length * 1000 / SAMPLE_RATE;
                short[] audioCopy = new short[length];
                System.arraycopy(buffer, 0, audioCopy, 0, length);
                Log.d(TAG, String.format(Locale.getDefault(),
                        "声学检测到咳嗽 — RMS:%.4f ZCR:%.3f 置信度:%.2f",
                        rms, zcr, confidence));
                return new SoundEvent(SoundType.COUGH, confidence, audioCopy, null, durationMs);
            }
        }

        // Only chunks that did not fire reach this line, so a cough's own energy never raises the
        // background; each chunk moves it 5% of the way.
        coughBgEnergy = coughBgEnergy * 0.95 + rms * 0.05;
        return null;
    }

    // ========== YAMNet 窗口处理（片段跟踪版） ==========

    private SoundEvent processYamnetWindow(short[] window, int length) {
        // Returns an event only when a segment closes; starting, extending or switching a segment
        // returns null.
        if (yamnetClassifier == null) return null;
        try {
            long now = System.currentTimeMillis();

            // 静音段快速过滤：能量过于平稳时极可能只有背景噪音，若无进行中的滞后观察，跳过耗时模型
            boolean energyStable = isEnergyTooStable(window, length);
            // Inference is skipped only when energy is stable and neither hysteresis observation
            // has started, since both window counters must be zero.
            if (energyStable && snoreWindowCount <= 0 && talkWindowCount <= 0) {
                // 能量平稳视为未命中窗口，计入滞后观察
                if (!snoreHysteresisActive && snoreWindowCount > 0) {
                    snoreWindowCount++;
                    if (snoreWindowCount >= SNORE_OBSERVATION_WINDOW) {
                        Log.d(TAG, String.format(Locale.getDefault(),
                                "打呼噜迟滞否认 — %d/%d窗命中 < %d(能量平稳)，误判，重置",
                                snoreHitCount, snoreWindowCount, SNORE_HYSTERESIS_MIN_HITS));
                        snoreHitCount = 0;
                        snoreWindowCount = 0;
                    } else {
                        Log.d(TAG, String.format(Locale.getDefault(),
                                "打呼噜迟滞观察 — 非snoring(能量平稳) 命中:%d/%d窗",
                                snoreHitCount, snoreWindowCount));
                    }
                }
                if (!talkHysteresisActive && talkWindowCount > 0) {
                    talkWindowCount++;
                    if (talkWindowCount >= TALK_OBSERVATION_WINDOW) {
                        Log.d(TAG, String.format(Locale.getDefault(),
                                "说梦话迟滞否认 — %d/%d窗命中 < %d(能量平稳)，误判，重置",
                                talkHitCount, talkWindowCount, TALK_HYSTERESIS_MIN_HITS));
                        talkHitCount = 0;
                        talkWindowCount = 0;
                    } else {
                        Log.d(TAG, String.format(Locale.getDefault(),
                                "说梦话迟滞观察 — 非speech(能量平稳) 命中:%d/%d窗",
                                talkHitCount, talkWindowCount));
                    }
                }

                // A skipped window counts as one non-matching pass toward closing the open
                // segment.
                if (inSegment) consecutiveNonMatchPasses++;
                // 不执行 TFLite 推理
            } else {
                // The call below uses the reference read under the lock even if close clears the
                // field during inference.
                YAMNetClassifierTFLite classifier = yamnetClassifier;
                if (classifier == null) return null;

                // 推理期间释放锁，结束后重新加锁
                lock.unlock();
                YAMNetClassifierTFLite.ClassificationResult result;
                try {
                    result = classifier.classify(window, length);
                } finally {
                    lock.lock();
                }

                // Catches a close that ran during inference and stops before touching the reset
                // state.
                if (yamnetClassifier == null) return null;

                // 仅在 idle 或 COUGH/SNORE 片段中执行打呼噜确认
                if (!inSegment || (currentSegmentType == SoundType.SNORE || currentSegmentType == SoundType.COUGH)) {
                    boolean snoreMatch = (result.label != null && result.label.equals("snoring") && result.confidence >= 0.5f);

                    if (snoreHysteresisActive) {
                        // Once active, a snoring label the classifier left as UNKNOWN is promoted
                        // to SNORE so it can map to a segment.
                        if (snoreMatch && result.type == YAMNetClassifierTFLite.SoundType.UNKNOWN) {
                            result.type = YAMNetClassifierTFLite.SoundType.SNORE;
                            Log.d(TAG, String.format(Locale.getDefault(), "打呼噜迟滞 — 提升为SNORE 置信度:%.3f", result.confidence));
                        } else if (!snoreMatch) {
                            Log.d(TAG, String.format(Locale.getDefault(), "打呼噜迟滞激活中 — 非snoring 标签:%s 置信度:%.3f type:%s", result.label, result.confidence, result.type.name()));
                        }
                    } else {
                        // Example: hit, miss, hit, miss, hit gives 3 hits at window 5 and turns
                        // the filter on; the first two hits had SNORE demoted to UNKNOWN, so no
                        // segment starts before the third.
                        if (snoreMatch) {
                            snoreHitCount++;
                            snoreWindowCount++;
                            if (snoreHitCount >= SNORE_HYSTERESIS_MIN_HITS) {
                                snoreHysteresisActive = true;
                                Log.d(TAG, String.format(Locale.getDefault(), "打呼噜迟滞确认 — %d/%d窗即达%d命中，激活迟滞", snoreHitCount, snoreWindowCount, SNORE_HYSTERESIS_MIN_HITS));
                                if (result.type == YAMNetClassifierTFLite.SoundType.UNKNOWN) {
                                    result.type = YAMNetClassifierTFLite.SoundType.SNORE;
                                }
                            } else {
                                if (result.type == YAMNetClassifierTFLite.SoundType.SNORE) {
                                    result.type = YAMNetClassifierTFLite.SoundType.UNKNOWN;
                                }
                                Log.d(TAG, String.format(Locale.getDefault(), "打呼噜迟滞观察 — 命中:%d/%d窗 置信度:%.3f", snoreHitCount, snoreWindowCount, result.confidence));
                            }
                        } else {
                            // 滑动窗口遗忘：未命中也计入窗口，凑满 SNORE_OBSERVATION_WINDOW 窗时评估
                            if (snoreWindowCount > 0) {
                                snoreWindowCount++;
                                // A miss that brings the count to 8 clears both counters; for
                                // example, one hit followed by 7 misses.
                                if (snoreWindowCount >= SNORE_OBSERVATION_WINDOW) {
                                    Log.d(TAG, String.format(Locale.getDefault(), "打呼噜迟滞否认 — %d/%d窗命中 < %d，误判，重置", snoreHitCount, snoreWindowCount, SNORE_HYSTERESIS_MIN_HITS));
                                    snoreHitCount = 0;
                                    snoreWindowCount = 0;
                                } else {
                                    Log.d(TAG, String.format(Locale.getDefault(), "打呼噜迟滞观察 — 非snoring 命中:%d/%d窗", snoreHitCount, snoreWindowCount));
                                }
                            }
                        }
                    }
                }

                // 仅在 idle 或 TALK/COUGH 片段中执行说梦话确认（与打呼噜对称）
                if (!inSegment || (currentSegmentType == SoundType.TALK || currentSegmentType == SoundType.COUGH)) {
                    boolean talkMatch = (result.label != null && result.label.equals("speech") && result.confidence >= 0.4f);
                    if (talkHysteresisActive) {
                        if (talkMatch && result.type == YAMNetClassifierTFLite.SoundType.UNKNOWN) {
                            result.type = YAMNetClassifierTFLite.SoundType.TALK;
                            Log.d(TAG, String.format(Locale.getDefault(), "说梦话迟滞 — 提升为TALK 置信度:%.3f", result.confidence));
                        } else if (!talkMatch && result.label != null && result.label.equals("cough") && result.confidence >= 0.4f && inSegment && currentSegmentType == SoundType.TALK) {
                            // Inside an open TALK segment with talk hysteresis on, a cough label
                            // at 0.4 or more becomes TALK, so it extends the talk segment instead
                            // of mapping to COUGH.
                            result.type = YAMNetClassifierTFLite.SoundType.TALK;
                            Log.d(TAG, String.format(Locale.getDefault(), "说梦话迟滞 — cough转TALK 置信度:%.3f", result.confidence));
                        } else if (!talkMatch) {
                            Log.d(TAG, String.format(Locale.getDefault(), "说梦话迟滞激活中 — 非speech 标签:%s 置信度:%.3f type:%s", result.label, result.confidence, result.type.name()));
                        }
                    } else {
                        if (talkMatch) {
                            talkHitCount++;
                            talkWindowCount++;
                            if (talkHitCount >= TALK_HYSTERESIS_MIN_HITS) {
                                talkHysteresisActive = true;
                                Log.d(TAG, String.format(Locale.getDefault(), "说梦话迟滞确认 — %d/%d窗即达%d命中，激活迟滞", talkHitCount, talkWindowCount, TALK_HYSTERESIS_MIN_HITS));
                                if (result.type == YAMNetClassifierTFLite.SoundType.UNKNOWN) {
                                    result.type = YAMNetClassifierTFLite.SoundType.TALK;
                                }
                            } else {
                                if (result.type == YAMNetClassifierTFLite.SoundType.TALK) {
                                    result.type = YAMNetClassifierTFLite.SoundType.UNKNOWN;
                                }
                                Log.d(TAG, String.format(Locale.getDefault(), "说梦话迟滞观察 — 命中:%d/%d窗 置信度:%.3f", talkHitCount, talkWindowCount, result.confidence));
                            }
                        } else {
                            if (talkWindowCount > 0) {
                                talkWindowCount++;
                                if (talkWindowCount >= TALK_OBSERVATION_WINDOW) {
                                    Log.d(TAG, String.format(Locale.getDefault(), "说梦话迟滞否认 — %d/%d窗命中 < %d，误判，重置", talkHitCount, talkWindowCount, TALK_HYSTERESIS_MIN_HITS));
                                    talkHitCount = 0;
                                    talkWindowCount = 0;
                                } else {
                                    Log.d(TAG, String.format(Locale.getDefault(), "说梦话迟滞观察 — 非speech 命中:%d/%d窗", talkHitCount, talkWindowCount));
                                }
                            }
                        }
                    }
                }


                // Null unless the result is detected and typed SNORE, TALK or COUGH; null here
                // leads to the no-match branch below.
                SoundType mappedType = mapType(result);

                // 咳嗽抑制：咳嗽后短时间内不启动其他类型片段（不影响当前同类型片段的跟踪）
                if (mappedType != null && now - lastCoughTime < COUGH_SUPPRESS_YAMNET_MS
                        && (!inSegment || currentSegmentType != mappedType)) {
                    Log.d(TAG, "YAMNet " + mappedType + " 被咳嗽抑制 — 距上次咳嗽 " + (now - lastCoughTime) + "ms");
                    // Example: a cough at time t, then a TALK result at t + 3 s while idle, is
                    // dropped; the same result inside an open TALK segment is kept because the
                    // types match.
                    mappedType = null;
                }

                // ===== 片段状态机 =====
                boolean wasInSegment = inSegment;

                // Four cases: idle starts a segment, the same type extends it, a COUGH segment
                // adopts TALK or SNORE, and any other type refreshes the open segment without
                // changing its type.
                if (mappedType != null) {
                    if (!wasInSegment) {
                        // 新片段启动
                        Log.d(TAG, "启动新片段: " + mappedType + " 置信度: " + String.format(Locale.getDefault(), "%.3f", result.confidence));
                        startSegment(mappedType, result.confidence, now);
                        // Starting a cough segment also starts the 4 s block on other types.
                        if (mappedType == SoundType.COUGH) lastCoughTime = now;
                    } else if (currentSegmentType == mappedType) {
                        // 同类型延续，重置 virtual silence 计数
                        consecutiveNonMatchPasses = 0;
                        segmentMaxConfidence = Math.max(segmentMaxConfidence, result.confidence);
                    } else if (currentSegmentType == SoundType.COUGH && (mappedType == SoundType.TALK || mappedType == SoundType.SNORE)) {
                        // 咳嗽后检测到说梦话/打呼，咳嗽片段转记为新类型
                        Log.d(TAG, "COUGH→" + mappedType + " 切换 — 咳嗽片段转记");
                        currentSegmentType = mappedType;
                        consecutiveNonMatchPasses = 0;
                        segmentMaxConfidence = Math.max(segmentMaxConfidence, result.confidence);
                    } else {
                        // 类型竞争：已有片段优先，不切换
                        consecutiveNonMatchPasses = 0;
                        // A different type still counts as activity, so the open segment keeps its
                        // type and stays open while other sounds continue.
                        segmentMaxConfidence = Math.max(segmentMaxConfidence, result.confidence);
                    }
                    // Updated for every TALK mapping, even one that only refreshes a segment of
                    // another type, so detectCough stays muted for the next 2 s.
                    if (mappedType == SoundType.TALK) lastTalkTime = now;
                } else if (wasInSegment) {
                    // 无匹配：依赖 virtual silence 计数自然终结
                    // 低置信度匹配当前片段类型时，不递增 virtual silence
                    boolean lowMatchActive = hasLowConfidenceMatch(result, currentSegmentType, SEGMENT_LOW_MATCH_THRESHOLD);

                    // 咳嗽片段内检测到 snoring/speech 也视为延续
                    if (!lowMatchActive && currentSegmentType == SoundType.COUGH && result.label != null && result.confidence >= 0.4f
                            && ("snoring".equals(result.label) || "speech".equals(result.label))) {
                        lowMatchActive = true;
                    }

                    // TALK 片段时语音时域特征复核（ZCR + 低频占比 + 波峰因子 + 周期性），非人声不维持片段
                    if (lowMatchActive && currentSegmentType == SoundType.TALK && !isHumanVoice(window, length)) {
                        // For TALK, a weak speech label keeps the segment only if the time-domain
                        // gates in isHumanVoice also pass.
                        lowMatchActive = false;
                    }

                    // Example: in a SNORE segment, "snoring" at 0.3 maps to nothing but clears the
                    // 0.2 bar, so the miss count resets instead of growing.
                    if (lowMatchActive) {
                        consecutiveNonMatchPasses = 0;
                        // 说梦话片段维持时更新活动戳，抑制咳嗽误判
                        if (currentSegmentType == SoundType.TALK) lastTalkTime = now;
                    } else {
                        consecutiveNonMatchPasses++;
                    }
                }
            }

            // 片段结束判定：超长强制截断；咳嗽片段 6 次、其余 12 次无匹配后归档
            if (inSegment) {
                // The total includes pre-roll chunks; 960000 samples is 60 s.
                int totalSamples = 0;
                for (short[] chunk : segmentRawChunks) {
                    totalSamples += chunk.length;
                }
                if (totalSamples >= SEGMENT_MAX_SAMPLES) {
                    return finalizeSegment(now);
                }
                int silenceLimit = (currentSegmentType == SoundType.COUGH)
                        ? SEGMENT_END_GAP_PASSES_COUGH : SEGMENT_END_GAP_PASSES;
                if (consecutiveNonMatchPasses >= silenceLimit) {
                    return finalizeSegment(now);
                }
            }

            return null;
        } catch (Exception e) {
            Log.e(TAG, "YAMNet 分析失败", e);
            return null;
        }
    }

    /**
     * A null result is treated as no detection.
     */
    private SoundType mapType(YAMNetClassifierTFLite.ClassificationResult result) {
        if (result == null || !result.isDetected()) return null;
        switch (result.type) {
            case SNORE: return SoundType.SNORE;
            case TALK:  return SoundType.TALK;
            case COUGH:  return SoundType.COUGH;
            default: return null;
        }
    }

    /**
     * 检查当前结果的原始标签是否以不低于阈值的置信度匹配现有片段类型，
     * 以决定是否应该延长片段（抑制 virtual silence 计数）。
     */
    private boolean hasLowConfidenceMatch(
            YAMNetClassifierTFLite.ClassificationResult result,
            SoundType segmentType,
            float threshold) {
        // The caller passes 0.2, well below the 0.5 and 0.4 used to count hysteresis hits.
        if (result == null) return false;
        if (result.confidence < threshold) return false;

        // 检查结果的原始标签是否匹配当前段类型
        switch (segmentType) {
            case SNORE:  return "snoring".equals(result.label);
            case TALK:   return "speech".equals(result.label);
            case COUGH:  return "cough".equals(result.label);
            default:     return false;
        }
    }

    /**
     * The pre-roll arrays are added as they are, not copied; neither list changes them afterwards.
     */
    private void startSegment(SoundType type, float initialConfidence, long startTime) {
        inSegment = true;
        currentSegmentType = type;
        segmentStartWallTime = startTime;
        segmentRawChunks.clear();
        segmentRawChunks.addAll(recentRawChunks);
        segmentMaxConfidence = initialConfidence;
        consecutiveNonMatchPasses = 0;
    }

    private SoundEvent finalizeSegment(long endTime) {
        // With no open segment this only clears state and returns null, so a repeated call gives
        // null.
        if (!inSegment || segmentRawChunks.isEmpty()) {
            inSegment = false;
            segmentRawChunks.clear();
            return null;
        }
        SoundType type = currentSegmentType;
        // Restarts the 2 s cough mute at the moment the talk segment ends.
        if (type == SoundType.TALK) lastTalkTime = endTime;
        int totalSamples = 0;
        for (short[] chunk : segmentRawChunks) {
            totalSamples += chunk.length;
        }
        short[] audioCopy = new short[totalSamples];
        int offset = 0;
        for (short[] chunk : segmentRawChunks) {
            System.arraycopy(chunk, 0, audioCopy, offset, chunk.length);
            offset += chunk.length;
        }
        // Wall-clock time from the start window to now; the pre-roll audio precedes the start, so
        // the audio can be longer than durationMs.
        int durationMs = (int) (endTime - segmentStartWallTime);
        float confidence = segmentMaxConfidence;

        // 重置片段与滞后状态
        if (type == SoundType.COUGH) lastCoughTime = endTime;
        inSegment = false;
        segmentRawChunks.clear();
        // Clearing the pre-roll stops the next segment or apnea event from reusing audio already
        // in this event.
        recentRawChunks.clear();
        segmentMaxConfidence = 0;
        consecutiveNonMatchPasses = 0;
        snoreHitCount = 0;
        snoreWindowCount = 0;
        snoreHysteresisActive = false;
        talkHitCount = 0;
        talkWindowCount = 0;
        talkHysteresisActive = false;
        // Any silence the apnea detector was timing is dropped, so a new silence must start again.
        apneaState = APNEA_NORMAL;
        currentSegmentType = null;

        SnoreLevel snoreLevel = null;
        if (type == SoundType.SNORE) {
            snoreLevel = calculateSnoreLevel(confidence, durationMs);
        }
        Log.d(TAG, "片段结束 — " + type + " 持续 " + durationMs + "ms 置信度: "
                + String.format(Locale.getDefault(), "%.3f", confidence));

        // At least 1 ms, even when start and end share the same millisecond.
        return new SoundEvent(type, confidence, audioCopy, snoreLevel, Math.max(1, durationMs));
    }

    /**
     * Example: confidence 0.7 scores 60 and 20000 ms scores 90, giving 60 × 0.6 + 90 × 0.4 = 72,
     * which is MEDIUM; 0.9 and 20000 ms give 90, HEAVY; 0.4 and 5000 ms give 30, LIGHT.
     */
    private SnoreLevel calculateSnoreLevel(float confidence, int durationMs) {
        int confidenceScore;
        if (confidence <= 0.5f) confidenceScore = 30;
        else if (confidence <= 0.8f) confidenceScore = 60;
        else confidenceScore = 90;

        int durationScore;
        if (durationMs <= 8000) durationScore = 30;
        else if (durationMs <= 15000) durationScore = 60;
        else durationScore = 90;

        // The cast truncates toward zero before the 45 and 75 cut-offs.
        int finalScore = (int) (confidenceScore * 0.6 + durationScore * 0.4);
        if (finalScore < 45) return SnoreLevel.LIGHT;
        else if (finalScore < 75) return SnoreLevel.MEDIUM;
        else return SnoreLevel.HEAVY;
    }

    // ========== 夜况结算：强制结束活跃片段 ==========

    /**
     * 夜况结算模式用：静音/停止录音时强制结束当前活跃片段并返回事件。
     * 必须在 close() 之前调用。
     */
    public SoundEvent finalizeActiveSegment() {
        // Returns null when no segment is open; calling it after close yields nothing, because
        // close drops an open segment without building an event.
        lock.lock();
        try {
        return finalizeSegment(System.currentTimeMillis());
        } finally {
            lock.unlock();
        }
    }

    // ========== 呼吸暂停检测 ==========

    private SoundEvent detectApnea(short[] buffer, int length) {
        // Works on the RMS of the whole chunk and changes state at most once per call.
        long now = System.currentTimeMillis();

        double rms = 0.0;
        for (int i = 0; i < length; i++) {
            double s = buffer[i] / 32768.0;
            rms += s * s;
        }
        rms = Math.sqrt(rms / length);

        switch (apneaState) {
            case APNEA_NORMAL:
                // Each chunk in the normal state moves the background 2% toward its RMS, including
                // the quiet chunk that starts a silence.
                apneaBgEnergy = apneaBgEnergy * 0.98 + rms * 0.02;
                if (rms < APNEA_SILENCE_RMS) {
                    apneaState = APNEA_SILENCE;
                    apneaSilenceStart = now;
                }
                break;

            case APNEA_SILENCE:
                // Quiet chunks keep the silence running; only the first louder chunk evaluates it.
                if (rms < APNEA_SILENCE_RMS) break;

                long silenceDuration = now - apneaSilenceStart;
                // Needs at least 10 s of silence and 120 s since the last apnea event before the
                // gasp ratio is checked.
                if (silenceDuration >= APNEA_MIN_SILENCE_MS
                        && now - lastApneaTime >= APNEA_COOLDOWN_MS) {
                    double gaspRatio = rms / Math.max(apneaBgEnergy, 0.0001);
                    if (gaspRatio >= APNEA_GASP_RATIO) {
                        lastApneaTime = now;
                        apneaState = APNEA_NORMAL;
                        // Pulls the background 20% toward the gasp so one loud breath does not
                        // keep it low.
                        apneaBgEnergy = apneaBgEnergy * 0.8 + rms * 0.2;

                        int totalSamples = 0;
                        // Audio comes from the pre-roll, ending with the current chunk, so it
                        // holds at most the last 6 chunks, not the whole silence.
                        for (short[] c : recentRawChunks) totalSamples += c.length;
                        short[] audioCopy = new short[totalSamples];
                        int off = 0;
                        for (short[] c : recentRawChunks) {
                            System.arraycopy(c, 0, audioCopy, off, c.length);
                            off += c.length;
                        }

                        // The event fires only at a ratio of 12 or more, so this is 1.0 for every
                        // emitted event.
                        float confidence = Math.min(1.0f, (float)(gaspRatio / APNEA_GASP_RATIO));
                        // Example: 12000 ms of silence plus a 1600-sample chunk gives 12000 + 100
                        // = 12100 ms.
                        int durationMs = (int) silenceDuration + length * 1000 / SAMPLE_RATE;

                        Log.d(TAG, String.format(Locale.getDefault(),
                                "检测到呼吸暂停 — 静默:%dms 喘息倍率:%.1fx RMS:%.4f 背景:%.4f",
                                silenceDuration, gaspRatio, rms, apneaBgEnergy));

                        return new SoundEvent(SoundType.APNEA, confidence, audioCopy,
                                null, Math.max(1, durationMs));
                    }
                }
                // A louder chunk that fails any check ends the silence and moves the background
                // 10% toward its RMS.
                apneaState = APNEA_NORMAL;
                apneaBgEnergy = apneaBgEnergy * 0.9 + rms * 0.1;
                break;
        }

        return null;
    }

    // ========== 公共接口 ==========

    public void close() {
        // Restores counters, background levels and timers to their starting values, closes the
        // model and clears yamnetLoaded, so later analyze calls take the cough-only path.
        lock.lock();
        try {
        if (inSegment) {
            inSegment = false;
            segmentRawChunks.clear();
            consecutiveNonMatchPasses = 0;
            currentSegmentType = null;
        }
        snoreHitCount = 0;
        snoreWindowCount = 0;
        snoreHysteresisActive = false;
        talkHitCount = 0;
        talkWindowCount = 0;
        talkHysteresisActive = false;
        apneaState = APNEA_NORMAL;
        apneaBgEnergy = 0.005;
        apneaSilenceStart = 0;
        lastApneaTime = 0;
        lastCoughTime = 0;
        lastTalkTime = 0;
        coughBgEnergy = 0.001;
        if (yamnetClassifier != null) {
            yamnetClassifier.close();
            yamnetClassifier = null;
        }
        yamnetLoaded = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * False when the model failed to load, when there was no context, and after close.
     */
    public boolean isYAMNetLoaded() {
        return yamnetLoaded;
    }
}

package com.bratelio.sleep_detective;

/**
 * 双耳节拍 + 噪声 配置管理类
 *
 * 采样率为 44100 Hz。
 *
 * 参数模型:
 * - 載波 (Carrier): 正弦波 (Sine) 或经粉红噪声调幅的正弦波 (Pink)
 * - Binaural Beats: 左声道 = 基频 + 差频，右声道 = 基频 → 大脑产生调节电波
 * - 呼吸感: 以固定呼吸频率对振幅做正弦调制，调制深度由用户设定
 */
public class BinauralBeatConfig {

    // 全局采样率（Hz）
    public static final int SAMPLE_RATE = 44100;

    // 载波类型
    public static final String CARRIER_SINE = "sine";
    public static final String CARRIER_PINK = "pink";

    // 预设呼吸频率 (Hz)
    public static final float BREATH_FREQ_HZ = 0.2f;

    // 大脑波段预设差频（Hz）
    public static final float PRESET_DELTA = 2.0f;    // δ 深度睡眠
    public static final float PRESET_THETA = 6.0f;    // θ 冥想/创造力
    public static final float PRESET_ALPHA = 10.0f;   // α 专注力/学习力
    public static final float PRESET_SCHUMANN = 7.83f; // 舒曼共振 α-θ边界

    // ==================== 可配参数（全部由用户输入或预设驱动） ====================

    private float baseFreq;               // 载波基频（Hz），范围 0.01~20000
    private float diffFreq;               // 双耳差频 Δf（Hz），不小于 0
    private String carrierType;           // 载波类型: "sine" / "pink"
    private int amplitudeLevel;           // 音量强度 (0=静音, 9=最大)
    private int modLevel;                 // 呼吸调制强度 (0=无调制, 9=最大)

    // 噪音带宽（Hz），最小为 1
    private int noiseBandwidth = 50;      // Hz, default 50
    // 淡入时长（秒）
    private float fadeDurationSec = 3.0f;

    // ==================== 构造函数 ====================

    /** 默认构造 */
    public BinauralBeatConfig() {
        this.baseFreq = 200.0f;
        this.diffFreq = PRESET_ALPHA;           // 默认 α 波 10Hz
        this.carrierType = CARRIER_SINE;
        this.amplitudeLevel = 5;
        this.modLevel = 0;
    }

    /** 完整构造器（各参数经 setter 校验） */
    public BinauralBeatConfig(float baseFreq, float diffFreq, String carrierType,
                               int amplitudeLevel, int modLevel) {
        // Going through the setters applies their clamping, while noise bandwidth and fade
        // duration keep their field defaults.
        setBaseFreq(baseFreq);
        setDiffFreq(diffFreq);
        setCarrierType(carrierType);
        setAmplitudeLevel(amplitudeLevel);
        setModLevel(modLevel);
    }

    // ==================== 预设 ====================

    /** 应用预设 */
    public void applyPreset(float presetDiffFreq) {
        // A preset changes only the difference frequency; a negative value becomes 0.
        setDiffFreq(presetDiffFreq);
    }

    // ==================== 核心：L/R 通道频率 ====================

    /**
     * 左声道频率 f_L = f_base + Δf
     */
    public float getLeftFreq() {
        return baseFreq + diffFreq;
    }

    /**
     * 右声道频率 f_R = f_base
     */
    public float getRightFreq() {
        return baseFreq;
    }

    // ==================== UI 显示用（仅展示，不参与计算） ====================

    /** 大脑节律波段中文标注（仅UI显示） */
    public String getBrainwaveLabelCn() {
        // Checks run in this order, so 8 to 8.5 Hz is labelled α and only 7.5 to 8 Hz reaches the
        // Schumann branch; values in the gaps, such as 3.5 or 7.2, fall through to custom.
        if (diffFreq >= 8f && diffFreq <= 12f) return "α波 (专注力/学习力)";
        if (diffFreq >= 4f && diffFreq <= 7f) return "θ波 (冥想/创造力)";
        if (diffFreq >= 1f && diffFreq <= 3f) return "δ波 (深度睡眠)";
        if (diffFreq >= 7.5 && diffFreq <= 8.5) return "舒曼共振 (α-θ边界)";
        return "自定义";
    }

    // ==================== 呼吸感参数推导 ====================

    /** 基础振幅峰值 = level/9 × 0.95（0~0.95） */
    public float getBaseAmpPeak() {
        if (amplitudeLevel <= 0) return 0f;
        // Level 5 gives about 0.528 and level 9 gives 0.95; the breath envelope can push a sample
        // above this, and the engine clamps it.
        return (amplitudeLevel / 9f) * 0.95f;
    }

    /** 呼吸调制深度 = level/9 × 0.50（0~0.50） */
    public float getBreathModDepth() {
        if (modLevel <= 0) return 0f;
        // Level 9 gives 0.5, so the breath envelope swings between 0.5 and 1.5.
        return (modLevel / 9f) * 0.50f;
    }

    // ==================== Getter / Setter ====================

    /** 基础频率（载波频率，即右声道频率） */
    public float getBaseFreq() { return baseFreq; }
    public void setBaseFreq(float baseFreq) {
        this.baseFreq = baseFreq < 0.01f ? 0.01f : (baseFreq > 20000f ? 20000f : baseFreq);
    }

    /**
     * 双耳差频 Δf（Hz）
     * 左声道: f_base + Δf
     * 右声道: f_base
     * Δf 在大脑中产生节律波段的核心参数
     */
    public float getDiffFreq() { return diffFreq; }
    public void setDiffFreq(float diffFreq) {
        this.diffFreq = diffFreq < 0f ? 0f : diffFreq;
    }

    public String getCarrierType() { return carrierType; }
    public void setCarrierType(String type) {
        // 全局只保留两种键: 粉红噪音(Pink Noise) 和 正弦波(Sine)
        if (CARRIER_PINK.equals(type) || CARRIER_SINE.equals(type)) {
            this.carrierType = type;
        } else {
            // Null or any unknown string selects sine, because equals on the constants is false
            // for null.
            this.carrierType = CARRIER_SINE; // 默认回退到稳定的正弦波
        }
    }

    public boolean isPinkCarrier() {
        return CARRIER_PINK.equals(carrierType);
    }

    /** 音量等级 0-9 (0=静音, 9=最大) */
    public int getAmplitudeLevel() { return amplitudeLevel; }
    public void setAmplitudeLevel(int level) {
        this.amplitudeLevel = level < 0 ? 0 : (level > 9 ? 9 : level);
    }

    /** 呼吸调制等级 0-9 (0=无调制, 9=最深调制) */
    public int getModLevel() { return modLevel; }
    public void setModLevel(int level) {
        this.modLevel = level < 0 ? 0 : (level > 9 ? 9 : level);
    }

    public int getNoiseBandwidth() { return noiseBandwidth; }
    /**
     * Only a lower bound applies; any width of 1 or more is kept.
     */
    public void setNoiseBandwidth(int bw) { this.noiseBandwidth = bw < 1 ? 1 : bw; }

    public float getFadeDurationSec() { return fadeDurationSec; }
    /**
     * A negative duration becomes 0, and 0 turns off the fade-in in the engine.
     */
    public void setFadeDurationSec(float sec) { this.fadeDurationSec = sec < 0 ? 0 : sec; }

    /**
     * 获取音量等级的中文标签（0-9 共 10 档）
     */
    public static String getAmplitudeLabel(int level) {
        switch (level) {
            case 0: return "静音";
            case 1: return "极轻";
            case 2: return "轻柔";
            case 3: return "柔和";
            case 4: return "中低";
            case 5: return "中等";
            case 6: return "中高";
            case 7: return "较强";
            case 8: return "强烈";
            case 9: return "最强";
            // Out-of-range levels give an empty label.
            default: return "";
        }
    }

    public String getAmplitudeLabel() { return getAmplitudeLabel(amplitudeLevel); }

    /** 获取振幅等级的百分比（0-9 → 0%-100%，用于展示） */
    public int getAmplitudePct() {
        return getAmplitudePct(amplitudeLevel);
    }

    /** 获取调制深度的百分比（0-9 → 0%-50%，用于展示） */
    public int getModDepthPct() {
        return getModDepthPct(modLevel);
    }

    /** 静态方法：由等级算出百分比 */
    public static int getAmplitudePct(int level) {
        // The cast truncates: level 5 gives 55, level 9 gives 100; the level is not clamped here.
        return (int)((level / 9f) * 100);
    }

    /** 静态方法：由调制等级算出百分比 */
    public static int getModDepthPct(int level) {
        // Level 5 gives 27, level 9 gives 50.
        return (int)((level / 9f) * 50);
    }
}

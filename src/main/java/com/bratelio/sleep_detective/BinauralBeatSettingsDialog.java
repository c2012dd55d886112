/*
 * Shows a dialog that edits a private copy of a binaural-beat configuration and passes that copy
 * to a listener only after validation succeeds. show() builds the views, fills them from the copy,
 * attaches listeners, and then overrides the Apply button. Text watchers, the carrier radio group
 * and the seekbars only refresh labels and preset highlights. The copy itself is written only in
 * collectInputsAndValidate, which runs when Apply is tapped. Cancel dismisses through
 * AlertDialog's default handling, so every edit is dropped.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;

/**
 * BinauralBeatSettingsDialog
 *
 * 双耳节拍设置对话框。弹出一个 AlertDialog, 包含:
 *
 *  1. 4 个快速预设按钮: Alpha 10Hz / Theta 6Hz / Delta 2Hz / Schumann 7.83Hz
 *  2. 基础频率 / 频差 输入框 + 实时左右耳频率显示
 *  3. 载波类型 (sine / pink noise) + 载波强度滑块
 *  4. 调制强度滑块
 *
 * 生命周期:
 *  - 用户点 "应用" -> 校验通过后 onConfigApplied 回调
 *  - 用户点 "取消" -> 不做任何改动
 */
public class BinauralBeatSettingsDialog {

    // ===== 外部可注入的回调 =====

    public interface OnConfigChangedListener {
        /**
         * 用户点击"应用设置"且输入校验通过后由本 dialog 触发。
         */
        void onConfigApplied(BinauralBeatConfig config);
    }

    private final Context context;
    private final OnConfigChangedListener listener;
    /**
     * The listener receives this instance itself rather than a new copy, so anything written here
     * after Apply is visible to the receiver.
     */
    private final BinauralBeatConfig currentConfig;  // 工作副本, UI 编辑操作它

    // ===== UI 引用 =====
    private AlertDialog dialog;

    // 顶部预设按钮
    private MaterialButton presetAlphaBtn;
    private MaterialButton presetThetaBtn;
    private MaterialButton presetDeltaBtn;
    private MaterialButton presetSchumannBtn;

    // 双耳频率
    private TextView baseFreqLabel;
    private EditText baseFreqInput;
    private EditText diffFreqInput;
    private TextView leftFreqDisplay;
    private TextView rightFreqDisplay;

    // 载波类型
    private RadioGroup carrierGroup;
    private RadioButton carrierSine;
    private RadioButton carrierPink;
    private TextView carrierDesc;

    // 载波强度
    private SeekBar ampSeekBar;
    private TextView ampDisplay;

    // 调制强度
    private SeekBar modSeekBar;
    private TextView modDisplay;

    // ===== 构造 =====

    public BinauralBeatSettingsDialog(
            @NonNull Context context,
            @NonNull BinauralBeatConfig initialConfig,
            @NonNull OnConfigChangedListener listener
    ) {
        // Five fields are copied through the constructor and the noise bandwidth through a setter;
        // any config field not copied here would not reach the copy.
        this.context = context;
        // 工作副本: 编辑中不污染真实 currentConfig, 用户取消时直接丢弃
        this.currentConfig = new BinauralBeatConfig(
                initialConfig.getBaseFreq(),
                initialConfig.getDiffFreq(),
                initialConfig.getCarrierType(),
                initialConfig.getAmplitudeLevel(),
                initialConfig.getModLevel()
        );
        // The dialog has no control for bandwidth, so this copied value is used unchanged in the
        // pink-noise range display.
        this.currentConfig.setNoiseBandwidth(initialConfig.getNoiseBandwidth());
        this.listener = listener;
    }

    // ===== 公开 API =====

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_binaural_beat_settings, null);

        // bindViews must run first because the other steps dereference the view fields.
        // initFromConfig runs before bindEvents, so filling the views fires no watchers, and it
        // refreshes the displays itself instead.
        bindViews(view);
        initFromConfig();
        bindEvents();

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.bb_settings_title)
                .setView(view)
                .setPositiveButton(R.string.bb_apply_confirm, null)
                .setNegativeButton(R.string.bb_cancel, null)
                .create();
        dialog.show();
        // Set after show, so a tap with invalid input keeps the dialog open with its error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // 应用按钮点击时, 由本类校验 + 转交给 listener
            if (collectInputsAndValidate()) {
                // The listener runs before dismiss, and it receives the copy that
                // collectInputsAndValidate has just updated.
                listener.onConfigApplied(currentConfig);
                dialog.dismiss();
            }
        });
    }

    // ===== UI 初始化与事件绑定 =====

    private void bindViews(@NonNull View view) {
        // Only the four preset buttons are null-checked later, in bindEvents and
        // setButtonSelected; the layout must supply every other view, or a later call throws.
        presetAlphaBtn = view.findViewById(R.id.bb_preset_alpha);
        presetThetaBtn = view.findViewById(R.id.bb_preset_theta);
        presetDeltaBtn = view.findViewById(R.id.bb_preset_delta);
        presetSchumannBtn = view.findViewById(R.id.bb_preset_schumann);

        baseFreqLabel = view.findViewById(R.id.bb_base_freq_label);
        baseFreqInput = view.findViewById(R.id.bb_base_freq_input);
        diffFreqInput = view.findViewById(R.id.bb_diff_freq_input);
        leftFreqDisplay = view.findViewById(R.id.bb_left_freq_display);
        rightFreqDisplay = view.findViewById(R.id.bb_right_freq_display);

        carrierGroup = view.findViewById(R.id.bb_carrier_group);
        carrierSine = view.findViewById(R.id.bb_carrier_sine);
        carrierPink = view.findViewById(R.id.bb_carrier_pink);
        carrierDesc = view.findViewById(R.id.bb_carrier_desc);

        ampSeekBar = view.findViewById(R.id.bb_amp_seekbar);
        ampDisplay = view.findViewById(R.id.bb_amp_display);

        modSeekBar = view.findViewById(R.id.bb_mod_seekbar);
        modDisplay = view.findViewById(R.id.bb_mod_display);
    }

    private void initFromConfig() {
        // 输入框使用固定的小数点格式, 以便 Float.parseFloat 能读回
        baseFreqInput.setText(String.format(Locale.US, "%.2f", currentConfig.getBaseFreq()));
        diffFreqInput.setText(String.format(Locale.US, "%.2f", currentConfig.getDiffFreq()));

        // equals is called on the constant, so a null or unknown carrier type falls back to sine.
        if (BinauralBeatConfig.CARRIER_PINK.equals(currentConfig.getCarrierType())) {
            carrierPink.setChecked(true);
        } else {
            carrierSine.setChecked(true);
        }
        updateCarrierLabels();

        ampSeekBar.setProgress(currentConfig.getAmplitudeLevel());
        // The label is set directly because the seekbar listener is not attached yet at this
        // point.
        updateAmpDisplay(currentConfig.getAmplitudeLevel());

        modSeekBar.setProgress(currentConfig.getModLevel());
        updateModDisplay(currentConfig.getModLevel());

        updateFreqDisplay();
        updatePresetSelection();
    }

    private void bindEvents() {
        // 预设按钮
        if (presetAlphaBtn != null) presetAlphaBtn.setOnClickListener(v -> applyPreset(BinauralBeatConfig.PRESET_ALPHA));
        if (presetThetaBtn != null) presetThetaBtn.setOnClickListener(v -> applyPreset(BinauralBeatConfig.PRESET_THETA));
        if (presetDeltaBtn != null) presetDeltaBtn.setOnClickListener(v -> applyPreset(BinauralBeatConfig.PRESET_DELTA));
        if (presetSchumannBtn != null) presetSchumannBtn.setOnClickListener(v -> applyPreset(BinauralBeatConfig.PRESET_SCHUMANN));

        // 文本输入实时刷新频率显示
        baseFreqInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Preset highlighting depends only on the difference value, so the base watcher
                // refreshes just the ear frequencies.
                updateFreqDisplay();
            }
        });
        diffFreqInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateFreqDisplay();
                updatePresetSelection();
            }
        });

        // 载波类型切换
        carrierGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The pink and sine modes use different label and display formats, so both must be
            // refreshed on a switch.
            updateCarrierLabels();
            updateFreqDisplay();
        });

        // 载波强度滑块
        ampSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider moves only update the text; the level is read from getProgress when Apply
                // is tapped.
                updateAmpDisplay(progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 调制强度滑块
        modSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateModDisplay(progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    // ===== 显示刷新逻辑 =====

    /** 载波类型切换时, 调整基础频率提示文字 + 载波说明 */
    private void updateCarrierLabels() {
        boolean isPink = carrierPink.isChecked();
        if (isPink) {
            baseFreqLabel.setText(R.string.bb_center_freq);
            carrierDesc.setText(R.string.bb_carrier_pink_desc);
            carrierDesc.setTextColor(context.getResources().getColor(R.color.accent_blue, null));
        } else {
            baseFreqLabel.setText(R.string.bb_sine_freq);
            carrierDesc.setText(R.string.bb_carrier_sine_desc);
            carrierDesc.setTextColor(context.getResources().getColor(R.color.text_secondary, null));
        }
    }

    /** 根据当前输入框值刷新左右耳频率显示 */
    private void updateFreqDisplay() {
        try {
            // Unparseable text such as "" or "." falls back to the saved config value. For
            // example, base "200" with an empty difference and a saved difference of 10 shows left
            // 210 and right 200.
            float base = parseFloatSafe(baseFreqInput.getText().toString(), currentConfig.getBaseFreq());
            float diff = parseFloatSafe(diffFreqInput.getText().toString(), currentConfig.getDiffFreq());
            boolean isPink = carrierPink.isChecked();
            int band = currentConfig.getNoiseBandwidth();

            if (isPink) {
                // In both modes the left ear gets base + diff and the right ear gets base. With
                // base 100, diff 10 and band 50, left shows 110 (60–160) and right shows 100
                // (50–150). With base 30, the right lower bound is clamped to 0.
                float leftCenter = base + diff;
                float rightCenter = base;
                // A format string whose placeholders do not match these argument types throws, and
                // the catch below replaces both displays with a dash.
                leftFreqDisplay.setText(
                        String.format(Locale.getDefault(),
                                context.getString(R.string.bb_left_pink),
                                leftCenter, band,
                                Math.max(0, leftCenter - band), leftCenter + band)
                );
                rightFreqDisplay.setText(
                        String.format(Locale.getDefault(),
                                context.getString(R.string.bb_right_pink),
                                rightCenter, band,
                                Math.max(0, rightCenter - band), rightCenter + band)
                );
            } else {
                float left = base + diff;
                float right = base;
                leftFreqDisplay.setText(
                        String.format(Locale.getDefault(),
                                context.getString(R.string.bb_left_sine),
                                left)
                );
                rightFreqDisplay.setText(
                        String.format(Locale.getDefault(),
                                context.getString(R.string.bb_right_sine),
                                right)
                );
            }
        } catch (Exception e) {
            // 格式化失败, 显示占位符
            leftFreqDisplay.setText("—");
            rightFreqDisplay.setText("—");
        }
    }

    private void updateAmpDisplay(int level) {
        // Level 0 shows the mute text without asking the config for a percentage or label.
        if (level == 0) {
            ampDisplay.setText(R.string.bb_amp_mute);
            return;
        }
        int pct = BinauralBeatConfig.getAmplitudePct(level);
        String label = BinauralBeatConfig.getAmplitudeLabel(level);
        ampDisplay.setText(String.format(Locale.getDefault(),
                context.getString(R.string.bb_amp_format),
                level, pct, label));
    }

    private void updateModDisplay(int level) {
        // Level 0 shows the off text, and getModDepthPct is not called for it.
        if (level == 0) {
            modDisplay.setText(R.string.bb_mod_off);
            return;
        }
        int depthPct = BinauralBeatConfig.getModDepthPct(level);
        modDisplay.setText(String.format(Locale.getDefault(),
                context.getString(R.string.bb_mod_format),
                level, depthPct));
    }

    // ===== 预设按钮 =====

    private void applyPreset(float diffFreq) {
        // setText also fires the difference watcher, which refreshes the same two displays; the
        // explicit calls below repeat that work.
        diffFreqInput.setText(String.format(Locale.US, "%.2f", diffFreq));
        updateFreqDisplay();
        updatePresetSelection();
    }

    /**
     * 根据当前 diffFreq 高亮选中按钮。匹配规则: 0.01 Hz 容差 (Schumann 为 0.02 Hz)
     */
    private void updatePresetSelection() {
        // The comparisons are strict, so a value exactly one tolerance away from a preset is not
        // highlighted.
        float diff = parseFloatSafe(diffFreqInput.getText().toString(), currentConfig.getDiffFreq());
        boolean isAlpha = Math.abs(diff - BinauralBeatConfig.PRESET_ALPHA) < 0.01f;
        boolean isTheta = Math.abs(diff - BinauralBeatConfig.PRESET_THETA) < 0.01f;
        boolean isDelta = Math.abs(diff - BinauralBeatConfig.PRESET_DELTA) < 0.01f;
        boolean isSchumann = Math.abs(diff - BinauralBeatConfig.PRESET_SCHUMANN) < 0.02f;

        setButtonSelected(presetAlphaBtn, R.color.accent_blue, isAlpha);
        setButtonSelected(presetThetaBtn, R.color.success, isTheta);
        setButtonSelected(presetDeltaBtn, R.color.text_primary, isDelta);
        setButtonSelected(presetSchumannBtn, R.color.warning, isSchumann);
    }

    /**
     * A selected button takes its preset colour for both stroke and text, and an unselected one
     * takes the hint colour.
     */
    private void setButtonSelected(@Nullable MaterialButton btn, int colorRes, boolean selected) {
        if (btn == null) return;
        int color = ContextCompat.getColor(context, colorRes);
        int textHint = ContextCompat.getColor(context, R.color.text_hint);
        int targetColor = selected ? color : textHint;
        btn.setStrokeColor(ColorStateList.valueOf(targetColor));
        btn.setTextColor(targetColor);
        // 选中时描边 2dp, 未选中 1dp
        int strokeWidthDp = selected ? 2 : 1;
        // dp is converted to px and rounded half-up by truncating after adding 0.5. At density
        // 2.625, 2dp gives 5.25 + 0.5 = 5 px and 1dp gives 3.125 + 0.5 = 3 px.
        int strokeWidthPx = (int) (strokeWidthDp * context.getResources().getDisplayMetrics().density + 0.5f);
        btn.setStrokeWidth(strokeWidthPx);
    }

    // ===== 输入校验 =====

    /**
     * 执行校验并把合法值写回 currentConfig (即工作副本)。
     * 校验失败时在对应输入框显示错误并聚焦, 不写入。校验通过返回 true。
     */
    private boolean collectInputsAndValidate() {
        // 1. 基础频率: (0, 20000] Hz
        float base;
        // A range failure throws the same exception as a parse failure, so both share one error
        // message. "0" and "20000.1" are rejected, while "20000" is accepted.
        try {
            base = parseFloatStrict(baseFreqInput.getText().toString());
            if (base <= 0 || base > 20000) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            // Returning here leaves the copy untouched; nothing is written until both fields have
            // passed their checks.
            baseFreqInput.setError(context.getString(R.string.bb_invalid_freq_range));
            baseFreqInput.requestFocus();
            return false;
        }

        // 2. 频差: >= 0 Hz
        float diff;
        try {
            diff = parseFloatStrict(diffFreqInput.getText().toString());
            if (diff < 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            diffFreqInput.setError(context.getString(R.string.bb_invalid_diff_range));
            diffFreqInput.requestFocus();
            return false;
        }

        // 3. 写入工作副本
        String carrierType = carrierPink.isChecked()
                ? BinauralBeatConfig.CARRIER_PINK : BinauralBeatConfig.CARRIER_SINE;
        // Levels are taken as-is, so their range is whatever the seekbars in the layout allow.
        int amp = ampSeekBar.getProgress();
        int mod = modSeekBar.getProgress();

        // Writes happen together only after both checks pass, so a failure never leaves the copy
        // partly updated.
        currentConfig.setBaseFreq(base);
        currentConfig.setDiffFreq(diff);
        currentConfig.setCarrierType(carrierType);
        currentConfig.setAmplitudeLevel(amp);
        currentConfig.setModLevel(mod);
        return true;
    }

    // ===== 工具方法 =====

    private static float parseFloatSafe(String s, float fallback) {
        try {
            // Any exception, including a null string failing on trim, yields the fallback, so
            // display refreshes never throw from parsing.
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static float parseFloatStrict(String s) throws NumberFormatException {
        // Null and blank input are turned into NumberFormatException, so the single catch in the
        // validator handles them.
        if (s == null) throw new NumberFormatException();
        String trimmed = s.trim();
        if (trimmed.isEmpty()) throw new NumberFormatException();
        return Float.parseFloat(trimmed);
    }

    // ===== Inner helpers =====

    private static abstract class SimpleTextWatcher implements TextWatcher {
        /**
         * Empty defaults let the anonymous watchers implement only afterTextChanged.
         */
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}

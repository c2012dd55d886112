/*
 * Shows one night's sleep report, a history view of past nights with a score trend chart, and a
 * list of recorded sound clips that can be filtered by type and played back. Nights come from the
 * database as a list, and currentRecordIndex marks the one on screen; displayRecord fills the
 * score, times, counts and advice, then calls loadRecordings for that night's clips and timeline.
 * A night can be chosen by a "record_id" argument or setRecordId (held in pendingRecordId until
 * onResume), by tapping a history row, or by default through a throttled reload in onResume and
 * when the fragment is shown again. Playback state (path, button, waveform, handler runnable) is
 * shared by startPlayback and resetPlayButton, and onPause, hiding and view destruction all stop
 * the audio and clear it.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.bratelio.sleep_detective.AudioAnalyzer.SoundType;
import com.bratelio.sleep_detective.AudioFileManager.RecordingClip;
import com.bratelio.sleep_detective.HistoryDataManager.HistoryStats;
import com.bratelio.sleep_detective.HistoryDataManager.TimeRange;
import com.bratelio.sleep_detective.SleepTimelineView.TimelineEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportFragment extends Fragment {
    
    // UI组件
    private TextView tvScoreValue;

    /**
     * Receives the text for the score band from getScoreDescription, so it changes only at the 60,
     * 70 and 90 boundaries.
     */
    private TextView tvScoreDesc;

    private TextView tvSleepDuration;

    private TextView tvFallAsleepTime;

    private TextView tvEndTime;

    private TextView tvSnoreCount;

    private TextView tvTalkCount;

    private TextView tvTurnCount;

    private TextView tvWakeCount;

    private TextView tvCoughCount;

    private TextView tvApneaCount;

    private TextView tvMonitoringTime;

    private LinearLayout recordingsContainer;
    private SleepTimelineView sleepTimelineView;
    private LinearLayout suggestionsCard;
    private TextView tvSuggestions;

    // 可选分类Tab
    private View tabSnore, tabTalk, tabCough, tabTurn, tabWake, tabApnea;

    private TextView tabSnoreLabel, tabTalkLabel, tabCoughLabel, tabTurnLabel, tabWakeLabel, tabApneaLabel;

    private TextView tabSnoreBadge, tabTalkBadge, tabCoughBadge, tabTurnBadge, tabWakeBadge, tabApneaBadge;

    // 数据
    private SleepDatabaseHelper dbHelper;

    private AudioFileManager audioFileManager;
    private List<SleepRecord> records;

    // 分类筛选（单选，null表示全部）
    private SoundType selectedCategory = null;  // null=全部
    /**
     * Clip totals per sound type for the night on screen, counted from every clip whose file
     * exists whatever tab is selected; rebuilt in loadRecordings, cleared in showEmptyState, and
     * read only to fill the tab badges.
     */
    private Map<SoundType, Integer> categoryCounts = new HashMap<>();
    
    // 当前显示的记录索引
    private int currentRecordIndex = 0;
    
    // 播放相关
    private String currentlyPlayingPath = null;
    
    /**
     * Set together with currentlyPlayingPath and currentWaveformView in startPlayback and cleared
     * together in resetPlayButton, so a non-null value means that button shows the pause icon.
     */
    private ImageButton currentlyPlayingButton = null;
    private AudioWaveformView currentWaveformView = null;
    /**
     * Created on the main looper the first time playback starts and reused afterwards; the
     * progress runnable reposts itself through it every 50 ms.
     */
    private Handler playbackHandler;
    private Runnable playbackRunnable;
    
    // 最小加载间隔（毫秒），防止频繁加载
    private static final long MIN_LOAD_INTERVAL = 500;
    
    /**
     * Set while loadLatestReport runs and reset in its finally block, so a load that throws does
     * not block every later load.
     */
    private boolean isLoading = false;
    private long lastLoadTime = 0;
    
    // 记录要显示的记录ID
    private long pendingRecordId = -1;
    /**
     * True once setRecordId has been called but the requested night has not been shown yet; it
     * makes the next onResume skip loadLatestReport so the request is not replaced by the default
     * night.
     */
    private boolean explicitRecordRequested = false;

    // Tab 切换
    private TextView tabDailyReport, tabHistory;

    private View dailyReportContent, historyContent;
    
    // 图标背景颜色数组（用于历史列表图标）
    private static final int[] ICON_BACKGROUNDS = {
        R.color.primary_light,              // 蓝色
        R.color.warning_light,              // 橙色
        R.color.success_light               // 绿色
    };

    // 图标颜色数组
    private static final int[] ICON_COLORS = {
        R.color.accent_blue,                // 蓝色
        R.color.warning,                    // 橙色
        R.color.success                     // 绿色
    };
    
    // 历史视图组件
    private TextView historyTabDay, historyTabWeek, historyTabMonth;

    private LineChart chartSleepTrend;
    private LinearLayout historyRecordsContainer;
    private LinearLayout historyEmptyState;

    
    /**
     * Built from dbHelper in onViewCreated and closed in onDestroyView, so it lives exactly as
     * long as the view.
     */
    private HistoryDataManager historyDataManager;

    /**
     * Its ordinal indexes the day/week/month tab array in updateHistoryTabStyles, and it picks the
     * span that getHistoryStats summarises for the chart.
     */
    private TimeRange currentHistoryRange = TimeRange.DAY;

    /**
     * Only inflates the layout; every view lookup and listener waits for onViewCreated, when the
     * view tree exists.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // dbHelper has to be set before HistoryDataManager is built from it further down, and the
        // tab views have to be found before setupCategoryTabs, which calls setOnClickListener and
        // setSelected on each of them.
        super.onViewCreated(view, savedInstanceState);
        
        // 初始化数据库
        dbHelper = SleepDatabaseHelper.getInstance(requireContext());
        audioFileManager = new AudioFileManager(requireContext());
        
        // 初始化UI组件
        tvScoreValue = view.findViewById(R.id.tv_score);
        tvScoreDesc = view.findViewById(R.id.tv_score_label);
        tvSleepDuration = view.findViewById(R.id.tv_sleep_duration);
        tvFallAsleepTime = view.findViewById(R.id.tv_fall_asleep_time);
        tvEndTime = view.findViewById(R.id.tv_end_time);
        tvSnoreCount = view.findViewById(R.id.tv_snoring_times);
        tvTalkCount = view.findViewById(R.id.tv_sleep_talking_times);
        tvTurnCount = view.findViewById(R.id.tv_turn_times);
        tvWakeCount = view.findViewById(R.id.tv_wake_times);
        tvCoughCount = view.findViewById(R.id.tv_cough_times);
        tvApneaCount = view.findViewById(R.id.tv_apnea_times);
        tvMonitoringTime = view.findViewById(R.id.tv_monitoring_time);
        
        recordingsContainer = view.findViewById(R.id.recordings_container);
        sleepTimelineView = view.findViewById(R.id.sleep_timeline);

        suggestionsCard = view.findViewById(R.id.suggestions_card);
        tvSuggestions = view.findViewById(R.id.tv_suggestions);

        // 初始化可选分类Tab
        tabSnore = view.findViewById(R.id.tab_snore);
        tabTalk = view.findViewById(R.id.tab_talk);
        tabCough = view.findViewById(R.id.tab_cough);
        tabTurn = view.findViewById(R.id.tab_turn);
        tabWake = view.findViewById(R.id.tab_wake);
        tabApnea = view.findViewById(R.id.tab_apnea);

        tabSnoreLabel = view.findViewById(R.id.tab_snore_label);
        tabTalkLabel = view.findViewById(R.id.tab_talk_label);
        tabCoughLabel = view.findViewById(R.id.tab_cough_label);
        tabTurnLabel = view.findViewById(R.id.tab_turn_label);
        tabWakeLabel = view.findViewById(R.id.tab_wake_label);
        tabApneaLabel = view.findViewById(R.id.tab_apnea_label);

        tabSnoreBadge = view.findViewById(R.id.tab_snore_badge);
        tabTalkBadge = view.findViewById(R.id.tab_talk_badge);
        tabCoughBadge = view.findViewById(R.id.tab_cough_badge);
        tabTurnBadge = view.findViewById(R.id.tab_turn_badge);
        tabWakeBadge = view.findViewById(R.id.tab_wake_badge);
        tabApneaBadge = view.findViewById(R.id.tab_apnea_badge);

        setupCategoryTabs();

        Button btnShare = view.findViewById(R.id.btn_share_report);
        Button btnDelete = view.findViewById(R.id.btn_delete_report);

        btnShare.setOnClickListener(v -> shareReport());
        btnDelete.setOnClickListener(v -> confirmDeleteReport());

        // 初始化 Tab 切换
        tabDailyReport = view.findViewById(R.id.tab_daily_report);
        tabHistory = view.findViewById(R.id.tab_history);
        dailyReportContent = view.findViewById(R.id.daily_report_content);
        historyContent = view.findViewById(R.id.history_content);

        // 初始化历史视图组件
        historyTabDay = view.findViewById(R.id.history_tab_day);
        historyTabWeek = view.findViewById(R.id.history_tab_week);
        historyTabMonth = view.findViewById(R.id.history_tab_month);
        chartSleepTrend = view.findViewById(R.id.chart_sleep_trend);

        historyRecordsContainer = view.findViewById(R.id.history_records_container);
        historyEmptyState = view.findViewById(R.id.history_empty_state);

        // 初始化历史数据管理器
        historyDataManager = new HistoryDataManager(dbHelper);

        setupReportTabs();
        setupHistoryTabs();
        setupChart();

        // 检查是否有传递的record_id参数
        Bundle args = getArguments();
        // Only stores the id here; onResume loads it, because loading also needs the lifecycle to
        // be resumed and is done in one place.
        if (args != null && args.containsKey("record_id")) {
            pendingRecordId = args.getLong("record_id", -1);
        }
    }
    
    /**
     * 设置要显示的记录ID
     */
    public void setRecordId(long recordId) {
        // Records the request first, so that if the view does not exist yet, onResume finds a
        // positive pendingRecordId and loads it. The tvScoreValue check is the sign that
        // onViewCreated has run; in that case the night is shown now and the pending id is cleared
        // so onResume does not load it again.
        this.pendingRecordId = recordId;
        this.explicitRecordRequested = true;
        // 如果视图已经创建，立即加载
        if (tvScoreValue != null) {
            loadRecordById(recordId);
            this.pendingRecordId = -1;
        }
    }
    
    /**
     * 根据记录ID加载并显示记录
     */
    private void loadRecordById(long recordId) {
        // Reloads the full list so the index found matches the current database. If the id is not
        // there, the first night in the list is shown instead, and with an empty list nothing
        // changes on screen. Both paths clear explicitRecordRequested.
        records = dbHelper.getAllRecords();
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).id == recordId) {
                currentRecordIndex = i;
                displayRecord(records.get(i));
                explicitRecordRequested = false;
                return;
            }
        }
        if (!records.isEmpty()) {
            currentRecordIndex = 0;
            displayRecord(records.get(0));
        }
        explicitRecordRequested = false;
    }
    
    /**
     * One listener serves all six tabs and tells them apart by view id. The selection is single:
     * tapping an unselected tab selects only that type, and tapping the selected one again sets
     * selectedCategory back to null, which means all types. Each tap restyles the tabs and
     * rebuilds the clip list for the night at currentRecordIndex.
     */
    private void setupCategoryTabs() {
        View.OnClickListener tabClickListener = v -> {
            int id = v.getId();
            if (id == R.id.tab_snore) {
                selectedCategory = (selectedCategory == SoundType.SNORE) ? null : SoundType.SNORE;
            } else if (id == R.id.tab_talk) {
                selectedCategory = (selectedCategory == SoundType.TALK) ? null : SoundType.TALK;
            } else if (id == R.id.tab_cough) {
                selectedCategory = (selectedCategory == SoundType.COUGH) ? null : SoundType.COUGH;
            } else if (id == R.id.tab_turn) {
                selectedCategory = (selectedCategory == SoundType.TURN) ? null : SoundType.TURN;
            } else if (id == R.id.tab_wake) {
                selectedCategory = (selectedCategory == SoundType.WAKE) ? null : SoundType.WAKE;
            } else if (id == R.id.tab_apnea) {
                selectedCategory = (selectedCategory == SoundType.APNEA) ? null : SoundType.APNEA;
            }
            updateTabSelection();
            // 重新加载录音片段
            if (!records.isEmpty()) {
                loadRecordings(records.get(currentRecordIndex).id);
            }
        };

        tabSnore.setOnClickListener(tabClickListener);
        tabTalk.setOnClickListener(tabClickListener);
        tabCough.setOnClickListener(tabClickListener);
        tabTurn.setOnClickListener(tabClickListener);
        tabWake.setOnClickListener(tabClickListener);
        tabApnea.setOnClickListener(tabClickListener);

        // Runs once at setup so the tabs start unselected; categoryCounts is still empty here, so
        // every badge is hidden until loadRecordings counts clips.
        updateTabSelection();
    }

    /**
     * setSelected drives the tab's state-based background, while the label colour is set by hand:
     * white for the one selected tab and the primary text colour for the rest. With
     * selectedCategory null, all six get the normal style.
     */
    private void updateTabSelection() {
        int selectedColor = getResources().getColor(android.R.color.white, null);
        int normalColor = getResources().getColor(R.color.text_primary, null);

        boolean snoreSelected = selectedCategory == SoundType.SNORE;
        boolean talkSelected = selectedCategory == SoundType.TALK;
        boolean coughSelected = selectedCategory == SoundType.COUGH;
        boolean turnSelected = selectedCategory == SoundType.TURN;
        boolean wakeSelected = selectedCategory == SoundType.WAKE;
        boolean apneaSelected = selectedCategory == SoundType.APNEA;

        tabSnore.setSelected(snoreSelected);
        tabSnoreLabel.setTextColor(snoreSelected ? selectedColor : normalColor);

        tabTalk.setSelected(talkSelected);
        tabTalkLabel.setTextColor(talkSelected ? selectedColor : normalColor);

        tabCough.setSelected(coughSelected);
        tabCoughLabel.setTextColor(coughSelected ? selectedColor : normalColor);

        tabTurn.setSelected(turnSelected);
        tabTurnLabel.setTextColor(turnSelected ? selectedColor : normalColor);

        tabWake.setSelected(wakeSelected);
        tabWakeLabel.setTextColor(wakeSelected ? selectedColor : normalColor);

        tabApnea.setSelected(apneaSelected);
        tabApneaLabel.setTextColor(apneaSelected ? selectedColor : normalColor);

        updateTabLabels();
    }

    /**
     * Types with no clips read 0 through getOrDefault, which setBadge turns into a hidden badge.
     */
    private void updateTabLabels() {
        setBadge(tabSnoreBadge, categoryCounts.getOrDefault(SoundType.SNORE, 0));
        setBadge(tabTalkBadge, categoryCounts.getOrDefault(SoundType.TALK, 0));
        setBadge(tabCoughBadge, categoryCounts.getOrDefault(SoundType.COUGH, 0));
        setBadge(tabTurnBadge, categoryCounts.getOrDefault(SoundType.TURN, 0));
        setBadge(tabWakeBadge, categoryCounts.getOrDefault(SoundType.WAKE, 0));
        setBadge(tabApneaBadge, categoryCounts.getOrDefault(SoundType.APNEA, 0));
    }

    /**
     * A badge shows only a positive count; 0 makes it GONE rather than showing "0", and a missing
     * badge view is skipped.
     */
    private void setBadge(TextView badge, int count) {
        if (badge == null) return;
        if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }


    
    /**
     * Order matters: a pending id wins, then an explicit request already handled by setRecordId
     * suppresses the default load, and only otherwise is the list reloaded while keeping the night
     * on screen. A pending id of 0 or below counts as none.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 如果有待加载的记录ID，则加载指定记录
        if (pendingRecordId > 0) {
            loadRecordById(pendingRecordId);
            pendingRecordId = -1;
            explicitRecordRequested = false;
            return;
        }
        if (explicitRecordRequested) {
            explicitRecordRequested = false;
            return;
        }
        loadLatestReport();
    }
    
    /**
     * Drops a call if one is running or if the last one started less than MIN_LOAD_INTERVAL (500
     * ms) ago; for example, loads at t=1000 and t=1300 run only the first, and one at t=1600 runs.
     * lastLoadTime is stamped when a load begins, not when it ends.
     */
    private synchronized void loadLatestReport() {
        // 防止频繁加载和重复加载
        long now = System.currentTimeMillis();
        if (isLoading || (now - lastLoadTime) < MIN_LOAD_INTERVAL) {
            return;
        }
        
        isLoading = true;
        lastLoadTime = now;
        
        try {
            // The shown night is found again by its id: a new night moves every index by one.
            long shownId = (records != null && currentRecordIndex < records.size())
                    ? records.get(currentRecordIndex).id : -1;
            // 读取数据库
            records = dbHelper.getAllRecords();
            // If the shown id is no longer in the list, or nothing was shown (id -1), no match is
            // found and the old index is kept, then clamped below; e.g. index 3 with only 3 nights
            // left becomes 2.
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).id == shownId) currentRecordIndex = i;
            }
            
            if (!records.isEmpty()) {
                // 确保索引在有效范围内
                if (currentRecordIndex >= records.size()) {
                    // Clamping keeps records.get from throwing when nights were removed since the
                    // index was set.
                    currentRecordIndex = records.size() - 1;
                }
                if (currentRecordIndex < 0) {
                    currentRecordIndex = 0;
                }
                
                displayRecord(records.get(currentRecordIndex));
            } else {
                // With no nights the index is reset so a later non-empty list starts at its first
                // entry, and every field is replaced with placeholders.
                currentRecordIndex = 0;
                showEmptyState();
            }
        } finally {
            isLoading = false;
        }
    }
    
    /**
     * Each text view is null-checked so a layout without some of these fields still works. After
     * the fixed fields it fills the advice card and then loads the clips, which also redraws the
     * timeline and badges from records.get(currentRecordIndex), so callers set currentRecordIndex
     * before calling.
     */
    private void displayRecord(SleepRecord record) {
        // 睡眠质量分数
        if (tvScoreValue != null) {
            tvScoreValue.setText(String.valueOf(record.score));
        }
        
        // 更新分数描述
        String scoreDesc = getScoreDescription(record.score);
        if (tvScoreDesc != null) {
            tvScoreDesc.setText(scoreDesc);
        }
        
        // 计算睡眠时长
        long durationMillis = record.getDurationMillis();
        // Whole minutes split into hours and the remainder: 27,900,000 ms is 465 minutes, shown as
        // "7h 45m"; seconds are dropped.
        long hours = durationMillis / 60000 / 60;
        long minutes = (durationMillis / 60000) % 60;
        if (tvSleepDuration != null) {
            tvSleepDuration.setText(String.format(Locale.getDefault(), "%dh %dm", hours, minutes));
        }
        
        // 格式化时间
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        
        // 入睡时间
        if (tvFallAsleepTime != null) {
            tvFallAsleepTime.setText(timeFormat.format(new Date(record.startTime)));
        }
        
        // 结束时间
        if (tvEndTime != null) {
            tvEndTime.setText(timeFormat.format(new Date(record.endTime)));
        }

        if (tvMonitoringTime != null) {
            String startText = timeFormat.format(new Date(record.startTime));
            String endText = timeFormat.format(new Date(record.endTime));
            // Start and end are formatted as clock times only, so a night that crosses midnight
            // shows, for example, 23:10 to 06:40 with no date.
            tvMonitoringTime.setText(getString(R.string.monitoring_period_format, startText, endText));
        }
        
        // 各类声音次数
        if (tvSnoreCount != null) {
            tvSnoreCount.setText(String.format(Locale.getDefault(), "%d", record.snoreCount));
        }
        if (tvTalkCount != null) {
            tvTalkCount.setText(String.format(Locale.getDefault(), "%d", record.talkCount));
        }
        if (tvTurnCount != null) {
            tvTurnCount.setText(String.format(Locale.getDefault(), "%d", record.turnCount));
        }
        if (tvWakeCount != null) {
            tvWakeCount.setText(String.format(Locale.getDefault(), "%d", record.wakeCount));
        }
        if (tvCoughCount != null) {
            tvCoughCount.setText(String.format(Locale.getDefault(), "%d", record.coughCount));
        }
        if (tvApneaCount != null) {
            tvApneaCount.setText(String.format(Locale.getDefault(), "%d", record.apneaCount));
        }
        
        // 改善建议卡片
        updateSuggestions(record);
        
        // 加载录音片段
        loadRecordings(record.id);
    }
    
    /**
     * Thresholds are inclusive lower bounds: 90 and up is excellent, 70 to 89 good, 60 to 69 fair,
     * and anything below 60, including negative scores, poor.
     */
    private String getScoreDescription(int score) {
        if (score >= 90) return getString(R.string.score_excellent);
        if (score >= 70) return getString(R.string.score_good);
        if (score >= 60) return getString(R.string.score_fair);
        return getString(R.string.score_poor);
    }
    
    /**
     * The advice card follows the "improvement_suggestions" preference in "sleep_detective_prefs",
     * which counts as on when never set. The base text uses the same 90/70/60 bands as
     * getScoreDescription.
     */
    private void updateSuggestions(SleepRecord record) {
        if (suggestionsCard == null || tvSuggestions == null) return;
        
        SharedPreferences prefs = requireContext().getSharedPreferences(
            "sleep_detective_prefs", Context.MODE_PRIVATE);
        boolean showSuggestions = prefs.getBoolean("improvement_suggestions", true);
        
        if (!showSuggestions) {
            suggestionsCard.setVisibility(View.GONE);
            return;
        }
        
        suggestionsCard.setVisibility(View.VISIBLE);
        
        // 根据分数给出建议
        if (record.score >= 90) {
            tvSuggestions.setText(R.string.sleep_advice_excellent);
        } else if (record.score >= 70) {
            tvSuggestions.setText(R.string.sleep_advice_good);
        } else if (record.score >= 60) {
            tvSuggestions.setText(R.string.sleep_advice_fair);
        } else {
            tvSuggestions.setText(R.string.sleep_advice_poor);
        }
        
        // 根据打鼾次数增加具体建议
        if (record.snoreCount > 30) {
            // The snoring note is appended to the band text already set above, only when the count
            // is strictly above 30, so 30 adds nothing and 31 adds the note with that count.
            String current = tvSuggestions.getText().toString();
            tvSuggestions.setText(current + "\n\n" + getString(R.string.snoring_warning, record.snoreCount));
        }
    }
    
    /**
     * Rebuilds the clip area from scratch. Clips whose files no longer exist are dropped first, so
     * badges, timeline and list all agree. Badges and timeline use every remaining clip, and only
     * the list below them is narrowed by selectedCategory.
     */
    private void loadRecordings(long recordId) {
        if (recordingsContainer == null) return;
        
        recordingsContainer.removeAllViews();
        
        // 获取录音片段
        List<RecordingClip> clips = audioFileManager.getRecordingsForSleepRecord(recordId);
        // A null result is treated as no clips, so the rest of the method only has to handle an
        // empty list.
        if (clips == null) {
            clips = new ArrayList<>();
        }
        
        // 过滤有效的录音（文件存在）
        List<RecordingClip> validClips = new ArrayList<>();
        for (RecordingClip clip : clips) {
            File file = new File(clip.filePath);
            if (file.exists()) {
                validClips.add(clip);
            }
        }

        // 统计各类型数量
        categoryCounts.clear();
        // Counting from the unfiltered list keeps every badge showing its full total while one tab
        // is selected.
        for (RecordingClip clip : validClips) {
            categoryCounts.put(clip.type, categoryCounts.getOrDefault(clip.type, 0) + 1);
        }
        updateTabLabels();

        // The timeline spans the night's start and end and gets one event per existing clip, at
        // the clip's timestamp and with its type.
        if (sleepTimelineView != null && !records.isEmpty()) {
            SleepRecord record = records.get(currentRecordIndex);
            sleepTimelineView.setSleepPeriod(record.startTime, record.endTime);
            List<TimelineEvent> timelineEvents = new ArrayList<>();
            for (RecordingClip clip : validClips) {
                timelineEvents.add(new TimelineEvent(clip.timestamp, clip.type));
            }
            sleepTimelineView.setEvents(timelineEvents);
        }

        // 过滤分类
        List<RecordingClip> filteredClips;
        if (selectedCategory != null) {
            filteredClips = new ArrayList<>();
            for (RecordingClip clip : validClips) {
                if (clip.type == selectedCategory) {
                    filteredClips.add(clip);
                }
            }
        } else {
            filteredClips = validClips;
        }

        if (filteredClips.isEmpty()) {
            // The message differs so an empty filtered list reads as "none of this type" rather
            // than "no clips at all".
            String emptyMsg = (selectedCategory == null) ? getString(R.string.no_recording_clips) : getString(R.string.no_category_clips);
            TextView emptyView = new TextView(requireContext());
            emptyView.setText(emptyMsg);
            emptyView.setTextSize(14);
            emptyView.setTextColor(getResources().getColor(R.color.text_hint, null));
            emptyView.setPadding(0, 32, 0, 32);
            emptyView.setGravity(Gravity.CENTER);
            recordingsContainer.addView(emptyView);
            return;
        }
        
        // 默认显示前5条
        int showCount = 5;
        // At most five rows are built up front; with 12 matching clips, 5 are shown plus a button
        // labelled with 12, and tapping it removes the button and appends the other 7.
        int count = Math.min(showCount, filteredClips.size());
        
        for (int i = 0; i < count; i++) {
            View itemView = createRecordingItemView(filteredClips.get(i));
            recordingsContainer.addView(itemView);
        }
        
        // 如果有更多记录，显示展开按钮
        if (filteredClips.size() > showCount) {
            Button btnExpand = new Button(requireContext());
            btnExpand.setText(getString(R.string.expand_all_format, filteredClips.size()));
            btnExpand.setTextSize(14);
            btnExpand.setTextColor(getResources().getColor(R.color.accent_blue, null));
            btnExpand.setBackgroundColor(0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = 8;
            btnExpand.setLayoutParams(params);
            
            // count and filteredClips are captured by the lambda, so the button appends from the
            // sixth clip of the list as it was when built, even if the filter changes later (a
            // filter change removes this button anyway).
            btnExpand.setOnClickListener(v -> {
                recordingsContainer.removeView(btnExpand);
                for (int i = count; i < filteredClips.size(); i++) {
                    View itemView = createRecordingItemView(filteredClips.get(i));
                    recordingsContainer.addView(itemView);
                }
            });
            
            recordingsContainer.addView(btnExpand);
        }
    }
    
    /**
     * Each row has its own waveform view, and its play button toggles: tapping the clip that is
     * playing stops it; tapping another clip first stops the current one and restores its button,
     * then starts the new clip with this row's button and waveform.
     */
    private View createRecordingItemView(RecordingClip clip) {
        View itemView = getLayoutInflater().inflate(
            R.layout.item_recording_waveform, 
            recordingsContainer, 
            false
        );

        TextView tvTimeInfo = itemView.findViewById(R.id.tv_time_info);
        TextView tvDuration = itemView.findViewById(R.id.tv_duration);
        TextView tvType = itemView.findViewById(R.id.tv_type);
        AudioWaveformView waveformView = itemView.findViewById(R.id.audio_waveform);
        ImageButton btnPlay = itemView.findViewById(R.id.btn_play);

        tvTimeInfo.setText(clip.getFormattedTime());
        // Integer division truncates, so a 2,999 ms clip is labelled "2s" and anything under a
        // second "0s".
        tvDuration.setText(String.format(Locale.getDefault(), "%ds", clip.durationMs / 1000));
        tvType.setText(clip.getTypeDisplayName(requireContext()));

        waveformView.setWaveformColor(getColorForType(clip.type));
        waveformView.loadWavFile(clip.filePath);

        btnPlay.setTag(clip.filePath);

        btnPlay.setOnClickListener(v -> {
            if (clip.filePath.equals(currentlyPlayingPath)) {
                stopPlayback();
                resetPlayButton();
            } else {
                stopPlayback();
                resetPlayButton();
                startPlayback(clip.filePath, btnPlay, waveformView);
            }
        });

        return itemView;
    }

    /**
     * Same colours the type tabs use to tell sound kinds apart; a null or unlisted type falls back
     * to the snore blue.
     */
    private int getColorForType(SoundType type) {
        if (type == null) return getResources().getColor(R.color.accent_blue, null);

        switch (type) {
            case SNORE: return getResources().getColor(R.color.accent_blue, null);
            case TALK: return getResources().getColor(R.color.success, null);
            case WAKE: return getResources().getColor(R.color.warning, null);
            case TURN: return getResources().getColor(R.color.text_hint, null);
            case COUGH: return getResources().getColor(R.color.error, null);
            case APNEA: return getResources().getColor(android.R.color.holo_purple, null);
            default: return getResources().getColor(R.color.accent_blue, null);
        }
    }
    
    /**
     * The three fields are set before playback begins so that resetPlayButton, from the completion
     * or error callback or from a later tap, knows which button and waveform to restore.
     */
    private void startPlayback(String filePath, ImageButton button, AudioWaveformView waveformView) {
        currentlyPlayingPath = filePath;
        currentlyPlayingButton = button;
        currentWaveformView = waveformView;
        button.setImageResource(android.R.drawable.ic_media_pause);

        audioFileManager.playRecording(filePath, new AudioFileManager.OnPlaybackCompleteListener() {
            @Override
            public void onComplete() {
                // The callbacks check isAdded first because requireActivity throws once the
                // fragment is detached, and they post the reset to the UI thread because it
                // changes views.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> resetPlayButton());
            }
            
            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    resetPlayButton();
                    if (isAdded()) {
                        Toast.makeText(getContext(),
                            getString(R.string.playback_error_format, error),
                            Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        
        // 启动波形动画
        if (playbackHandler == null) {
            playbackHandler = new Handler(Looper.getMainLooper());
        }
        // Polls position every 50 ms while audio plays and passes position/duration to the
        // waveform, e.g. 1,500 ms of 6,000 ms gives 0.25. Once isPlaying is false it stops
        // reposting, and a zero duration skips the update but keeps polling.
        playbackRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || currentWaveformView == null) return;
                
                if (audioFileManager.isPlaying()) {
                    int currentPosition = audioFileManager.getCurrentPosition();
                    int duration = audioFileManager.getDuration();
                    if (duration > 0) {
                        float progress = (float) currentPosition / duration;
                        currentWaveformView.setPlaybackProgress(progress);
                    }
                    // 每50ms更新一次进度
                    playbackHandler.postDelayed(this, 50);
                }
            }
        };
        // Posted rather than run directly so the first poll happens after playRecording has had a
        // chance to start the player.
        playbackHandler.post(playbackRunnable);
    }
    
    /**
     * Cancels pending progress polls, clears the waveform's progress, restores the play icon and
     * drops all three playback fields; clearing currentlyPlayingPath is what makes the next tap on
     * the same clip start it again.
     */
    private void resetPlayButton() {
        if (playbackHandler != null && playbackRunnable != null) {
            playbackHandler.removeCallbacks(playbackRunnable);
        }
        
        if (currentWaveformView != null) {
            currentWaveformView.setPlaybackProgress(-1);
            currentWaveformView = null;
        }
        
        if (currentlyPlayingButton != null) {
            currentlyPlayingButton.setImageResource(android.R.drawable.ic_media_play);
            currentlyPlayingButton = null;
        }
        currentlyPlayingPath = null;
    }
    
    /**
     * Stops only the audio; the UI is restored separately, so every caller pairs this with
     * resetPlayButton.
     */
    private void stopPlayback() {
        if (audioFileManager != null) {
            audioFileManager.stopPlayback();
        }
    }
    
    /**
     * Shares a plain-text summary of the night at currentRecordIndex through the system chooser;
     * hours and minutes are derived as in displayRecord, so 465 minutes shares as 7 and 45.
     */
    private void shareReport() {
        if (records == null || records.isEmpty()) {
            Toast.makeText(getContext(), R.string.no_share_data, Toast.LENGTH_SHORT).show();
            return;
        }

        SleepRecord record = records.get(currentRecordIndex);

        String shareText = getString(R.string.share_report_template,
            record.score,
            record.getDurationMillis() / 3600000,
            (record.getDurationMillis() / 60000) % 60,
            record.snoreCount,
            record.talkCount,
            record.turnCount,
            record.coughCount,
            record.apneaCount
        );

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_report_title)));
    }

    /**
     * The checks let the dialog open only when there is a night at the current index, which
     * deleteCurrentReport relies on when it reads records.get without checking.
     */
    private void confirmDeleteReport() {
        if (records == null || records.isEmpty() || currentRecordIndex >= records.size()) {
            Toast.makeText(getContext(), R.string.no_report_to_delete, Toast.LENGTH_SHORT).show();
            return;
        }
        
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.confirm_delete_title)
            .setMessage(R.string.confirm_delete_message)
            .setPositiveButton(R.string.confirm_yes, (dialog, which) -> deleteCurrentReport())
            .setNegativeButton(R.string.confirm_cancel, null)
            .show();
    }
    
    /**
     * Clip files are removed before the database row, while the id is still known. Afterwards the
     * list is reloaded and the index clamped, so deleting the last of four nights at index 3 shows
     * the new last night at index 2; deleting the only night switches to the empty state.
     */
    private void deleteCurrentReport() {
        SleepRecord record = records.get(currentRecordIndex);
        
        if (audioFileManager != null) {
            audioFileManager.deleteRecordingsForSleepRecord(record.id);
        }
        dbHelper.deleteRecord(record.id);
        
        Toast.makeText(getContext(), R.string.delete_success, Toast.LENGTH_SHORT).show();

        records = dbHelper.getAllRecords();
        if (records.isEmpty()) {
            currentRecordIndex = 0;
            showEmptyState();
        } else {
            if (currentRecordIndex >= records.size()) {
                currentRecordIndex = records.size() - 1;
            }
            if (currentRecordIndex < 0) {
                currentRecordIndex = 0;
            }
            displayRecord(records.get(currentRecordIndex));
        }
    }
    
    /**
     * Restores every field showEmptyState-style placeholders cover, clears badges and hides
     * advice, and empties the timeline so no events from a previous night stay drawn.
     */
    private void showEmptyState() {
        if (tvScoreValue != null) tvScoreValue.setText("--");
        if (tvScoreDesc != null) tvScoreDesc.setText(R.string.no_data);
        if (tvSleepDuration != null) tvSleepDuration.setText("--");
        if (tvFallAsleepTime != null) tvFallAsleepTime.setText("--");
        if (tvEndTime != null) tvEndTime.setText("--");
        if (tvSnoreCount != null) tvSnoreCount.setText("--");
        if (tvTalkCount != null) tvTalkCount.setText("--");
        if (tvTurnCount != null) tvTurnCount.setText("--");
        if (tvWakeCount != null) tvWakeCount.setText("--");
        if (tvCoughCount != null) tvCoughCount.setText("--");
        if (tvApneaCount != null) tvApneaCount.setText("--");
        if (tvMonitoringTime != null) tvMonitoringTime.setText(R.string.monitoring_period_placeholder);
        if (recordingsContainer != null) recordingsContainer.removeAllViews();
        categoryCounts.clear();
        updateTabLabels();
        if (suggestionsCard != null) suggestionsCard.setVisibility(View.GONE);
        if (sleepTimelineView != null) {
            sleepTimelineView.setSleepPeriod(0, 0);
            sleepTimelineView.setEvents(null);
        }
    }

    /**
     * Stops sound and progress polling whenever the fragment leaves the foreground so audio does
     * not keep playing off screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 停止播放和波形动画
        stopPlayback();
        resetPlayButton();
    }

    /**
     * The two top tabs only toggle which content block is visible; the daily report keeps its data
     * while hidden.
     */
    private void setupReportTabs() {
        tabDailyReport.setOnClickListener(v -> switchReportTab(true));
        tabHistory.setOnClickListener(v -> switchReportTab(false));
    }

    /**
     * Styles one tab as active and the other as inactive, with background resource 0 removing the
     * highlight. Switching to history reloads chart and list each time, so they reflect any nights
     * added or deleted since.
     */
    private void switchReportTab(boolean showDaily) {
        int activeColor = getResources().getColor(R.color.accent_blue, null);
        int inactiveColor = getResources().getColor(R.color.text_secondary, null);

        // 更新标签样式
        tabDailyReport.setTextColor(showDaily ? activeColor : inactiveColor);
        tabDailyReport.setBackgroundResource(showDaily ? R.drawable.bg_tab_report_active : 0);
        tabDailyReport.setTypeface(null, showDaily ? Typeface.BOLD : Typeface.NORMAL);

        tabHistory.setTextColor(showDaily ? inactiveColor : activeColor);
        tabHistory.setBackgroundResource(showDaily ? 0 : R.drawable.bg_tab_report_active);
        tabHistory.setTypeface(null, showDaily ? Typeface.NORMAL : Typeface.BOLD);

        // 切换内容显示
        dailyReportContent.setVisibility(showDaily ? View.VISIBLE : View.GONE);
        historyContent.setVisibility(showDaily ? View.GONE : View.VISIBLE);

        // 加载历史数据
        if (!showDaily) {
            loadHistoryData();
        }
    }

    /**
     * The day/week/month tabs share one handler that stores the range, restyles and reloads; the
     * initial styling highlights the default DAY range.
     */
    private void setupHistoryTabs() {
        historyTabDay.setOnClickListener(v -> switchHistoryRange(TimeRange.DAY));
        historyTabWeek.setOnClickListener(v -> switchHistoryRange(TimeRange.WEEK));
        historyTabMonth.setOnClickListener(v -> switchHistoryRange(TimeRange.MONTH));
        updateHistoryTabStyles();
    }

    private void switchHistoryRange(TimeRange range) {
        currentHistoryRange = range;
        updateHistoryTabStyles();
        loadHistoryData();
    }

    /**
     * All three tabs are reset to inactive first, then the one at currentHistoryRange.ordinal() is
     * highlighted, so the order of TimeRange's constants must match day, week, month in this
     * array.
     */
    private void updateHistoryTabStyles() {
        TextView[] tabs = {historyTabDay, historyTabWeek, historyTabMonth};
        int inactiveColor = getResources().getColor(R.color.text_secondary, null);

        for (TextView tab : tabs) {
            tab.setBackgroundResource(0);
            tab.setTextColor(inactiveColor);
        }

        // 高亮当前选中的
        TextView activeTab = tabs[currentHistoryRange.ordinal()];
        // Only one tab keeps the active background, because the loop above cleared all of them.
        activeTab.setBackgroundResource(R.drawable.bg_filter_tab_active);
        activeTab.setTextColor(getResources().getColor(R.color.accent_blue, null));
    }

    /**
     * Configures the trend chart once: no description, legend, zoom or right axis, drag allowed. X
     * labels sit at the bottom one per whole step, and the left axis is fixed to 0..100 with only
     * grid lines.
     */
    private void setupChart() {
        chartSleepTrend.getDescription().setEnabled(false);
        chartSleepTrend.setTouchEnabled(true);
        chartSleepTrend.setDragEnabled(true);
        chartSleepTrend.setScaleEnabled(false);
        chartSleepTrend.setPinchZoom(false);
        chartSleepTrend.setDrawGridBackground(false);
        
        // 禁用图例
        chartSleepTrend.getLegend().setEnabled(false);

        XAxis xAxis = chartSleepTrend.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLabels(true);
        xAxis.setTextColor(Color.parseColor("#757575"));
        xAxis.setTextSize(12f);
        xAxis.setGranularity(1f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setYOffset(10f);  // 设置标签与图表的垂直间距
        
        // 增加图表底部空间
        chartSleepTrend.setExtraBottomOffset(12f);

        YAxis yAxis = chartSleepTrend.getAxisLeft();
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(Color.parseColor("#E0E0E0"));
        // A fixed 0..100 range keeps lines from different ranges comparable instead of rescaling
        // to each data set.
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(100f);
        yAxis.setDrawLabels(false);
        yAxis.setDrawAxisLine(false);

        chartSleepTrend.getAxisRight().setEnabled(false);
    }

    /**
     * Chart and list are refreshed together; the chart follows the selected range while the list
     * below always shows the latest nights regardless of range.
     */
    private void loadHistoryData() {
        if (historyDataManager == null) return;

        // 获取历史统计数据
        HistoryStats stats = historyDataManager.getHistoryStats(currentHistoryRange);

        // 更新图表
        updateChart(stats);

        // 更新历史列表
        loadHistoryRecordsList();
    }

    /**
     * An empty or missing label list clears the chart. Otherwise up to the first seven scores
     * become points at x = 0..6, and IndexAxisValueFormatter turns each x index into the label at
     * the same position, so labels and scores must line up by index.
     */
    private void updateChart(HistoryStats stats) {
        if (stats == null || stats.labels.isEmpty()) {
            chartSleepTrend.clear();
            chartSleepTrend.invalidate();
            return;
        }

        List<Entry> entriesScore = new ArrayList<>();

        for (int i = 0; i < stats.sleepScores.size() && i < 7; i++) {
            entriesScore.add(new Entry(i, stats.sleepScores.get(i)));
        }

        LineDataSet sleepScoreDataSet = new LineDataSet(entriesScore, getString(R.string.chart_label_score));
        sleepScoreDataSet.setColor(Color.parseColor("#1976D2"));
        sleepScoreDataSet.setLineWidth(3f);
        sleepScoreDataSet.setCircleColor(Color.parseColor("#1976D2"));
        sleepScoreDataSet.setCircleRadius(4f);
        sleepScoreDataSet.setDrawCircleHole(false);
        sleepScoreDataSet.setDrawValues(false);
        sleepScoreDataSet.setMode(LineDataSet.Mode.LINEAR);
        sleepScoreDataSet.setDrawFilled(false);

        LineData lineData = new LineData(sleepScoreDataSet);
        chartSleepTrend.setData(lineData);

        XAxis xAxis = chartSleepTrend.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(stats.labels));
        // Forcing the label count to the number of labels keeps one tick per label instead of
        // letting the chart choose spacing.
        xAxis.setLabelCount(stats.labels.size(), true);

        chartSleepTrend.invalidate();
    }

    /**
     * Reads the list straight from the database rather than from records, so it does not change
     * the night shown in the daily view. At most the first 20 nights are listed, and an empty
     * database shows the empty-state view instead.
     */
    private void loadHistoryRecordsList() {
        if (historyRecordsContainer == null) return;

        historyRecordsContainer.removeAllViews();
        List<SleepRecord> allRecords = dbHelper.getAllRecords();

        if (allRecords.isEmpty()) {
            historyEmptyState.setVisibility(View.VISIBLE);
            return;
        }

        historyEmptyState.setVisibility(View.GONE);
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format_month_day), Locale.getDefault());

        for (int i = 0; i < allRecords.size() && i < 20; i++) {
            SleepRecord record = allRecords.get(i);
            View itemView = createHistoryRecordItemView(record, dateFormat, i);
            historyRecordsContainer.addView(itemView);
        }
    }

    /**
     * index is the row's position in the list and only picks the icon colours.
     */
    private View createHistoryRecordItemView(SleepRecord record, SimpleDateFormat format, int index) {
        View itemView = getLayoutInflater().inflate(R.layout.item_history_record, historyRecordsContainer, false);

        View iconBackground = itemView.findViewById(R.id.icon_background);
        ImageView iconImage = itemView.findViewById(R.id.icon_image);
        TextView tvTitle = itemView.findViewById(R.id.tv_title);
        TextView tvSubtitle = itemView.findViewById(R.id.tv_subtitle);

        // 根据索引设置不同颜色
        int colorIndex = index % 3;
        // ICON_BACKGROUNDS and ICON_COLORS are parallel arrays, so the same index picks matching
        // background and tint; rows cycle every three, e.g. index 4 gives 4 % 3 = 1, the warning
        // pair.
        iconBackground.setBackgroundResource(ICON_BACKGROUNDS[colorIndex]);
        iconImage.setColorFilter(getResources().getColor(ICON_COLORS[colorIndex], null));

        // 设置标题（日期）
        String dateStr = format.format(new Date(record.startTime));
        tvTitle.setText(getString(R.string.record_date_format, dateStr));

        // 计算时长
        int hours = (int) ((record.endTime - record.startTime) / (60 * 60 * 1000));
        // Duration is taken from the start and end times here; whole hours always appear and
        // minutes only when above zero, so 7h 0m reads as "7" plus the hours unit alone.
        int minutes = (int) (((record.endTime - record.startTime) / (60 * 1000)) % 60);
        String hoursStr = getString(R.string.hours_unit);
        String minutesStr = getString(R.string.minutes_unit);
        // Concatenates number and unit text with no separator, so spacing comes from the unit
        // strings.
        String durationStr = hours + hoursStr + (minutes > 0 ? minutes + minutesStr : "");
        tvSubtitle.setText(getString(R.string.score_duration_segment, record.score, durationStr));

        // 点击查看记录详情
        itemView.setOnClickListener(v -> loadRecordByIdFromHistory(record.id));

        return itemView;
    }

    /**
     * Reloads the full list so the index matches the database, shows the tapped night and switches
     * back to the daily tab. If the id is gone, the list is still replaced but the screen and
     * index stay as they were.
     */
    private void loadRecordByIdFromHistory(long recordId) {
        records = dbHelper.getAllRecords();
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).id == recordId) {
                currentRecordIndex = i;
                displayRecord(records.get(i));
                // 切换到日报视图
                switchReportTab(true);
                return;
            }
        }
    }

    /**
     * Hiding behaves like onPause for playback. Showing again reloads the daily report, still
     * subject to the 500 ms throttle, and refreshes history only if that block is the one on
     * screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 当 Fragment 隐藏/显示时更新视图
        if (hidden) {
            stopPlayback();
            resetPlayButton();
        } else {
            // 重新显示时刷新报告（其他页面可能新增了记录）
            loadLatestReport();
            if (historyContent != null && historyContent.getVisibility() == View.VISIBLE) {
                // 如果当前显示历史，重新加载数据
                loadHistoryData();
            }
        }
    }

    /**
     * Stops audio, cancels polling and drops references tied to the destroyed view. The history
     * manager is closed here because it was created in onViewCreated, and records is cleared so
     * the next view starts from a fresh database read.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPlayback();
        if (playbackHandler != null && playbackRunnable != null) {
            playbackHandler.removeCallbacks(playbackRunnable);
            playbackHandler = null;
        }
        playbackRunnable = null;
        currentWaveformView = null; dbHelper = null;
        audioFileManager = null;
        if (historyDataManager != null) {
            historyDataManager.close();
            historyDataManager = null;
        }

        records = null;
    }
}

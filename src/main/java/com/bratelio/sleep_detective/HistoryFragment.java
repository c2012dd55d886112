/*
 * Shows sleep history as a line chart of per-bucket sleep scores for the selected day, week or
 * month range, plus a list of stored records. onViewCreated gets the shared database helper, wraps
 * it in a HistoryDataManager, wires the tabs and chart style, then selects the day range.
 * switchTab stores the range, restyles the tabs and calls loadData, which redraws the chart
 * through the manager and rebuilds the list from the helper. Resuming or becoming visible reloads
 * both, and onDestroyView closes the manager and drops both references.
 */
package com.bratelio.sleep_detective;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends Fragment {

    private TextView tabDay, tabWeek, tabMonth;
    private LineChart chartSleepTrend;
    private LinearLayout recordsContainer;
    private LinearLayout emptyState;

    /**
     * Kept across reloads, so onResume and onHiddenChanged redraw the range the user last picked.
     */
    private HistoryDataManager.TimeRange currentRange = HistoryDataManager.TimeRange.DAY;
    private SleepDatabaseHelper dbHelper;
    private HistoryDataManager dataManager;

    // Icon 颜色
    private static final int[] ICON_BACKGROUNDS = {
            R.color.primary_light,
            R.color.warning_light,
            R.color.success_light
    };
    /**
     * Paired by index with ICON_BACKGROUNDS; both need at least three entries because
     * createRecordItemView indexes them with index % 3.
     */
    private static final int[] ICON_COLORS = {
            R.color.accent_blue,
            R.color.warning,
            R.color.success
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The manager wraps the same helper instance that loadRecordsList queries, so the chart
        // and the list read one database.
        dbHelper = SleepDatabaseHelper.getInstance(requireContext());
        dataManager = new HistoryDataManager(dbHelper);

        initViews(view);
        setupTabs();
        setupChart();
        // Triggers the first load; onResume calls loadData again when the fragment resumes.
        switchTab(HistoryDataManager.TimeRange.DAY);
    }

    private void initViews(View view) {
        tabDay = view.findViewById(R.id.tab_day);
        tabWeek = view.findViewById(R.id.tab_week);
        tabMonth = view.findViewById(R.id.tab_month);
        chartSleepTrend = view.findViewById(R.id.chart_sleep_trend);
        recordsContainer = view.findViewById(R.id.records_container);
        emptyState = view.findViewById(R.id.empty_state);
    }

    private void setupTabs() {
        tabDay.setOnClickListener(v -> switchTab(HistoryDataManager.TimeRange.DAY));
        tabWeek.setOnClickListener(v -> switchTab(HistoryDataManager.TimeRange.WEEK));
        tabMonth.setOnClickListener(v -> switchTab(HistoryDataManager.TimeRange.MONTH));
    }

    /**
     * Every tab change reloads both the chart and the list, although only the chart depends on the
     * range.
     */
    private void switchTab(HistoryDataManager.TimeRange range) {
        currentRange = range;
        updateTabStyles();
        loadData();
    }

    private void updateTabStyles() {
        TextView[] tabs = {tabDay, tabWeek, tabMonth};

        // 重置所有 Tab 样式
        for (int i = 0; i < tabs.length; i++) {
            // Background resource 0 removes any background, so only the selected tab keeps the
            // active drawable.
            tabs[i].setBackgroundResource(0);
            tabs[i].setTextColor(getResources().getColor(R.color.text_secondary, null));
        }

        // 设置当前选中 Tab 样式
        int selected = currentRange.ordinal();
        tabs[selected].setBackgroundResource(R.drawable.bg_filter_tab_active);
        tabs[selected].setTextColor(getResources().getColor(R.color.accent_blue, null));
    }

    private void setupChart() {
        chartSleepTrend.getDescription().setEnabled(false);
        chartSleepTrend.setTouchEnabled(true);
        chartSleepTrend.setDragEnabled(true);
        chartSleepTrend.setScaleEnabled(false);
        chartSleepTrend.setPinchZoom(false);
        chartSleepTrend.setDrawGridBackground(false);
        chartSleepTrend.getLegend().setEnabled(false);

        // X 轴
        XAxis xAxis = chartSleepTrend.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLabels(true);
        xAxis.setTextColor(Color.parseColor("#757575"));
        xAxis.setTextSize(12f);
        // A granularity of 1 keeps one x step per bucket index, so labels line up with the integer
        // x values of the entries.
        xAxis.setGranularity(1f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setYOffset(10f);  // 增加标签与图表的间距
        chartSleepTrend.setExtraBottomOffset(12f);  // 额外底部偏移，确保标签完整显示

        // Y 轴
        YAxis yAxis = chartSleepTrend.getAxisLeft();
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(Color.parseColor("#E0E0E0"));
        // The y range is fixed at 0 to 100 instead of fitting the data, and its labels are hidden,
        // so only the line and the grid show.
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(100f);
        yAxis.setDrawLabels(false);
        yAxis.setDrawAxisLine(false);

        chartSleepTrend.getAxisRight().setEnabled(false);
    }

    private void loadData() {
        HistoryDataManager.HistoryStats stats = dataManager.getHistoryStats(currentRange);
        updateChart(stats);
        loadRecordsList();
    }

    private void updateChart(HistoryDataManager.HistoryStats stats) {
        // Empty stats clear the chart rather than leaving the previous range's line on screen.
        if (stats == null || stats.labels.isEmpty()) {
            chartSleepTrend.clear();
            chartSleepTrend.invalidate();
            return;
        }

        List<Entry> entries = new ArrayList<>();
        // The bucket index becomes the x value, so each point matches the label at the same
        // position. At most seven points are plotted, which covers the 7, 4 or 6 buckets the
        // manager returns.
        for (int i = 0; i < stats.sleepScores.size() && i < 7; i++) {
            entries.add(new Entry(i, stats.sleepScores.get(i)));
        }

        // 使用 LineChart 并禁用填充，形成普通线条
        LineDataSet dataSet = new LineDataSet(entries, "睡眠评分");
        dataSet.setColor(Color.parseColor("#1976D2"));
        dataSet.setLineWidth(3f);
        dataSet.setCircleColor(Color.parseColor("#1976D2"));
        dataSet.setCircleRadius(4f);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawValues(false);
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setDrawFilled(false);

        LineData lineData = new LineData(dataSet);
        chartSleepTrend.setData(lineData);

        XAxis xAxis = chartSleepTrend.getXAxis();
        // Maps each integer x to labels.get(x); forcing the label count to the bucket count shows
        // one label per point.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(stats.labels));
        xAxis.setLabelCount(stats.labels.size(), true);

        chartSleepTrend.invalidate();
    }

    private void loadRecordsList() {
        recordsContainer.removeAllViews();

        // The list ignores currentRange and shows the first ten records in whatever order
        // getAllRecords returns them.
        List<SleepRecord> records = dbHelper.getAllRecords();

        if (records.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            return;
        }

        emptyState.setVisibility(View.GONE);

        // The pattern gives month and day without leading zeros, each followed by its Chinese unit
        // character.
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.getDefault());

        for (int i = 0; i < records.size() && i < 10; i++) {
            SleepRecord record = records.get(i);
            View itemView = createRecordItemView(record, sdf, i);
            recordsContainer.addView(itemView);
        }
    }

    private View createRecordItemView(SleepRecord record, SimpleDateFormat sdf, int index) {
        View view = getLayoutInflater().inflate(
                R.layout.item_history_record, recordsContainer, false);

        View iconBg = view.findViewById(R.id.icon_background);
        ImageView iconImage = view.findViewById(R.id.icon_image);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvSubtitle = view.findViewById(R.id.tv_subtitle);

        // 设置 Icon 颜色（循环使用）
        int colorIndex = index % 3;
        iconBg.setBackgroundResource(ICON_BACKGROUNDS[colorIndex]);
        iconImage.setColorFilter(getResources().getColor(ICON_COLORS[colorIndex], null));

        // 设置标题和副标题
        String dateStr = sdf.format(new Date(record.startTime));
        tvTitle.setText(dateStr + " 睡眠记录");

        // Whole hours plus leftover minutes of the start-to-end span. For example, 27,000,000 ms
        // gives 7 hours and 450 % 60 = 30 minutes, shown as "7小时30分", while exactly 8 hours leaves
        // the minutes part out.
        int hours = (int) ((record.endTime - record.startTime) / 3600000);
        int minutes = (int) ((record.endTime - record.startTime) / 60000 % 60);
        String duration = hours + "小时" + (minutes > 0 ? minutes + "分" : "");
        tvSubtitle.setText("睡眠评分 " + record.score + "分 · 时长 " + duration);

        // 点击事件
        view.setOnClickListener(v -> {
            // 使用 MainActivity 的导航方法打开该记录的报告
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).navigateToReport(record.id);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so records saved while this screen was away appear when the
        // user returns.
        loadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown again through hide and show transactions does not get onResume, so this
        // refreshes it when it becomes visible.
        if (!hidden) {
            loadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears both references; a recreated view gets new ones from onViewCreated.
        if (dataManager != null) {
            dataManager.close();
            dataManager = null;
        }
        dbHelper = null;
    }
}

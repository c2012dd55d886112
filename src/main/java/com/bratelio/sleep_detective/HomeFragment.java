/*
 * Runs the home screen that starts, shows and ends a night of sleep monitoring done by
 * SleepMonitoringService, and shows the newest saved record. Starting goes button, then login
 * check, then permission check, then startMonitoringService, which starts and binds the service,
 * switches to the active panel and posts two main-thread loops: a 1 s timer and stats loop and a
 * 200 ms decibel and wave loop. Stopping needs a 2 s press on the stop button; stopMonitoring then
 * reads the counts from the bound service, saves a SleepRecord or discards a run under two
 * minutes, stops and unbinds the service and returns to idle. The shared flags isMonitoring and
 * isServiceBound gate both loops, and they decide whether a rebind from onResume restores the
 * active panel through the ServiceConnection. Each new view also starts one background data
 * cleanup.
 */
package com.bratelio.sleep_detective;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bratelio.sleep_detective.mall.PointsManager;
import com.bratelio.sleep_detective.network.AnonymousSyncManager;
import com.bratelio.sleep_detective.network.TokenManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";
    /**
     * A run shorter than this, 120000 ms measured as now minus startTime, is discarded in
     * stopMonitoring instead of being saved.
     */
    private static final long MIN_MONITORING_DURATION_MS = 2 * 60 * 1000; // 2分钟
    /**
     * Sizes waveBars and currentBarDp, and must match the bar_wave_0 to bar_wave_14 ids and the
     * 15-entry initialDp and weight arrays.
     */
    private static final int BAR_COUNT = 15;
    /**
     * Cleared on each press and set on release or once a stop has fired, so the animator's end
     * callback stops monitoring only after a full hold.
     */
    private boolean stopTriggered = false;

    // UI组件
    private LinearLayout monitoringIdle, monitoringActive;
    private TextView tvTimer, tvTodayStatus, tvDecibel;
    private Button btnStartMonitoring;
    private ImageButton btnStop;
    private CircularProgressView stopProgress;
    private TextView tvYesterdayIssues, tvScoreValue, tvTodayTip;
    /**
     * An entry stays null when its id does not resolve, and updateWaveBars skips such entries.
     */
    private View[] waveBars = new View[BAR_COUNT];
    /** 每根条当前高度(dp)，用于平滑过渡 */
    private float[] currentBarDp = new float[BAR_COUNT];
    /**
     * Source of the per-bar start delay and height jitter in updateWaveBars.
     */
    private Random random = new Random();
    /**
     * The hold-to-stop animator that is running, or null when none is.
     */
    private ValueAnimator stopProgressAnimator;

    // 监测状态
    private boolean isMonitoring = false;
    /**
     * Wall-clock ms that the timer counts from: set at start, or back-dated by the service's run
     * duration when the UI is restored.
     */
    private long startTime = 0;
    /**
     * Set to System.currentTimeMillis() at start and then used as the service's "record_id" extra,
     * the saved record.id, the points reference and the key for deleting the recordings of a
     * too-short run; -1 before any run.
     */
    private long currentRecordId = -1;
    private TextView tvLiveStats;  // 实时统计文字
    /**
     * Main-looper handler, so both loops and the cleanup toast run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    private Runnable waveBarRunnable;
    private SleepDatabaseHelper dbHelper;
    private DataCleanupManager cleanupManager;  // 数据清理管理器

    // 服务连接
    private SleepMonitoringService monitoringService;
    /**
     * True from onServiceConnected until an unbind or a disconnect; every service read in the
     * loops and in stopMonitoring is gated on it.
     */
    private boolean isServiceBound = false;

    /**
     * The same connection object is passed to every bind and unbind call in this class.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast needs the binder to be SleepMonitoringService's LocalBinder.
            SleepMonitoringService.LocalBinder localBinder = (SleepMonitoringService.LocalBinder) binder;
            monitoringService = localBinder.getService();
            isServiceBound = true;

            // 检查服务是否在监测，并恢复UI状态
            if (monitoringService != null && monitoringService.isMonitoring()) {
                // 如果服务在运行但Fragment认为没有在监测，则恢复状态
                if (!isMonitoring) {
                    // Brings back the active panel for a run the service is still doing, for
                    // example after the view was rebuilt and onResume rebound.
                    requireActivity().runOnUiThread(() -> restoreMonitoringState(monitoringService.getCurrentRecordId()));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the flag, so from then on the loops and the stop path skip service
            // reads.
            isServiceBound = false;
        }
    };

    // 权限请求
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        Boolean audioGranted = permissions.get(Manifest.permission.RECORD_AUDIO);
                        // A permission missing from the result map counts as denied.
                        if (audioGranted == null) audioGranted = false;

                        // Storage is only requested below Android 10, so on newer versions it is
                        // absent here and counts as denied, which the SDK check below allows.
                        Boolean storageGranted = permissions.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (storageGranted == null) storageGranted = false;

                        // Only the microphone result, plus storage on old versions, gates the
                        // start; the notification result is not read.
                        if (audioGranted) {
                            // Android 10+ 不需要存储权限（使用作用域存储）
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !storageGranted) {
                                Toast.makeText(getContext(), R.string.permission_storage_required, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startMonitoringService();
                        } else {
                            Toast.makeText(getContext(), R.string.permission_mic_required, Toast.LENGTH_SHORT).show();
                        }
                    });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view starts idle; onResume then asks the service and shows a night still running.
        isMonitoring = false;

        dbHelper = SleepDatabaseHelper.getInstance(requireContext());
        cleanupManager = new DataCleanupManager(requireContext());

        // 初始化UI
        monitoringIdle = view.findViewById(R.id.monitoring_idle);
        monitoringActive = view.findViewById(R.id.monitoring_active);
        tvTimer = view.findViewById(R.id.tv_timer);
        tvTodayStatus = view.findViewById(R.id.tv_today_status);
        btnStartMonitoring = view.findViewById(R.id.btn_start_monitoring);
        btnStop = view.findViewById(R.id.btn_stop);
        stopProgress = view.findViewById(R.id.stop_progress);
        tvYesterdayIssues = view.findViewById(R.id.tv_yesterday_issues);
        tvScoreValue = view.findViewById(R.id.tv_score_value);
        tvDecibel = view.findViewById(R.id.tv_decibel);
        tvTodayTip = view.findViewById(R.id.tv_today_tip);

        for (int i = 0; i < BAR_COUNT; i++) {
            // getIdentifier returns 0 for a name that does not exist, and findViewById then gives
            // null for that bar.
            int resId = getResources().getIdentifier("bar_wave_" + i, "id", requireContext().getPackageName());
            waveBars[i] = view.findViewById(resId);
        }
        // 初始高度（轻度）
        float[] initialDp = { 8f, 10f, 12f, 16f, 20f, 24f, 28f, 32f, 28f, 24f, 20f, 16f, 12f, 10f, 8f };
        // Seeds the start heights so the first update animates from this tent shape.
        for (int i = 0; i < BAR_COUNT; i++) {
            currentBarDp[i] = initialDp[i];
        }

        // 动态添加实时统计文字
        tvLiveStats = new TextView(requireContext());
        tvLiveStats.setTextSize(14);
        tvLiveStats.setTextColor(getResources().getColor(R.color.text_secondary, null));
        tvLiveStats.setGravity(Gravity.CENTER);
        // Inserted at child index 5 of the active panel, so the layout must give that panel at
        // least five children.
        monitoringActive.addView(tvLiveStats, 5);

        // 设置点击事件
        btnStartMonitoring.setOnClickListener(v -> checkPermissionsAndStart());

        setupStopButton();

        // 点击总览卡片跳转到睡眠报告页面
        View cardYesterdayOverview = view.findViewById(R.id.card_yesterday_overview);
        if (cardYesterdayOverview != null) {
            cardYesterdayOverview.setOnClickListener(v -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).navigateToReport();
                }
            });
        }

        // 初始化计时器
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Reschedules itself every 1000 ms only while isMonitoring is true; once the flag
                // is false the next run ends the loop.
                if (isMonitoring) {
                    updateTimer();
                    updateStats();
                    handler.postDelayed(this, 1000);
                }
            }
        };

        // 波形要平滑：单独 runnable；0.2s更新一次，配合条间延迟，互相交错
        waveBarRunnable = new Runnable() {
            @Override
            public void run() {
                if (isMonitoring) {
                    if (isServiceBound && monitoringService != null) {
                        // The decibel text is refreshed here every 200 ms and again by updateStats
                        // each second.
                        double db = monitoringService.getCurrentDecibel();
                        tvDecibel.setText(String.format(Locale.getDefault(), "%.1f", db));
                        updateWaveBars(db);
                    }
                    // Keeps polling while still unbound, so the bars start moving as soon as the
                    // service connects.
                    handler.postDelayed(this, 200);
                }
            }
        };

        // 自动清理过期数据（在后台线程执行）
        performCleanupIfNeeded();
    }

    /**
     * 按住停止按钮蓄力 2 秒完成后停止监测（长按确认）
     */
    private void setupStopButton() {
        btnStop.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stopTriggered = false;
                    startStopProgress();
                    // Consuming DOWN is what makes the listener receive the later UP or CANCEL.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cancelStopProgress();
                    return true;
                default:
                    return false;
            }
        });
    }

    private void startStopProgress() {
        if (stopProgressAnimator != null) {
            stopProgressAnimator.cancel();
        }
        stopProgressAnimator = ValueAnimator.ofFloat(0f, 1f);
        // The ring fills from 0 to 1 over a 2000 ms hold.
        stopProgressAnimator.setDuration(2000);
        stopProgressAnimator.addUpdateListener(a -> {
            stopProgress.setProgressFloat((float) a.getAnimatedValue());
        });
        stopProgressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stopProgressAnimator = null;
                // Stops only when a full hold finished; the flag then blocks a second stop from
                // the same press.
                if (!stopTriggered) {
                    stopTriggered = true;
                    stopMonitoring();
                }
            }
        });
        stopProgressAnimator.start();
    }

    private void cancelStopProgress() {
        stopTriggered = true; // 防止动画自然结束时再次触发停止
        if (stopProgressAnimator != null) {
            // ValueAnimator.cancel also calls onAnimationEnd, which is why stopTriggered is set
            // before this call: the end listener then nulls the field and skips the stop.
            stopProgressAnimator.cancel();
            stopProgressAnimator = null;
        }
        // Resets the ring to empty after a release.
        stopProgress.setProgressFloat(0f);
    }
    
    /**
     * 执行数据清理（如果需要）
     */
    private void performCleanupIfNeeded() {
        // The thread keeps its own reference and closes the manager when done: onDestroyView
        // only drops the field, so a cleanup still running keeps a usable manager.
        DataCleanupManager manager = cleanupManager;
        // 在后台线程执行清理
        new Thread(() -> {
            // Runs on the worker thread, away from the UI thread.
            DataCleanupManager.CleanupResult result = manager.cleanupIfNeeded();
            manager.close();
            
            // A toast appears only when the cleanup succeeded and deleted at least one record or
            // file.
            if (result.success && (result.deletedRecords > 0 || result.deletedFiles > 0)) {
                // 在主线程显示清理结果
                handler.post(() -> {
                    // The user may have left the screen meanwhile: no toast then.
                    if (!isAdded()) return;
                    String message = getString(R.string.data_cleaned_format, 
                            result.deletedRecords, result.deletedFiles);
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void checkPermissionsAndStart() {
        TokenManager tm = TokenManager.getInstance(requireContext());
        if (!tm.isLoggedIn()) {
            // Without a login the start continues only from the dialog's callback, not from here.
            LoginDialog.show(requireContext(), user -> doStartWithPermissionCheck());
            return;
        }
        doStartWithPermissionCheck();
    }

    private void doStartWithPermissionCheck() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);

        // Android 13+ 需要通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Android 10 以下需要存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        boolean allGranted = true;
        for (String p : permissions) {
            // One missing permission is enough to request the whole list; the launcher's callback
            // above then decides whether to start.
            if (ContextCompat.checkSelfPermission(requireContext(), p) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            startMonitoringService();
        } else {
            requestPermissionLauncher.launch(permissions.toArray(new String[0]));
        }
    }

    private void startMonitoringService() {
        Context context = requireContext();

        // 生成唯一的记录ID
        currentRecordId = System.currentTimeMillis();

        // 检查电池优化
        if (!SleepMonitoringService.isIgnoringBatteryOptimizations(context)) {
            // Only a warning; the start goes on either way.
            Toast.makeText(context, R.string.battery_optimization_warning, Toast.LENGTH_LONG).show();
        }

        Intent serviceIntent = new Intent(context, SleepMonitoringService.class);
        serviceIntent.putExtra("record_id", currentRecordId);

        // 启动服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a started service that runs in the background must be started this
            // way and then become a foreground service.
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        // 绑定服务
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Set before the loops are posted because they end when it is false; it also stops
        // onServiceConnected from calling restoreMonitoringState for this run.
        isMonitoring = true;
        startTime = System.currentTimeMillis();

        // 更新UI
        monitoringIdle.setVisibility(View.GONE);
        monitoringActive.setVisibility(View.VISIBLE);
        tvTodayStatus.setText(R.string.today_status_monitoring);
        tvTodayStatus.setBackgroundResource(R.drawable.bg_tag_warning);
        handler.post(timerRunnable);
        handler.post(waveBarRunnable);

        Toast.makeText(getContext(), R.string.monitoring_started_toast, Toast.LENGTH_SHORT).show();
    }

    private void updateStats() {
        // Before the service is connected, this tick changes nothing.
        if (!isServiceBound || monitoringService == null) return;

        // 更新分贝显示
        double db = monitoringService.getCurrentDecibel();
        tvDecibel.setText(String.format(Locale.getDefault(), "%.1f", db));

        // 更新实时统计文字
        String stats = getString(R.string.event_summary_format,
                monitoringService.getSnoreCount(),
                monitoringService.getTalkCount(),
                monitoringService.getCoughCount(),
                monitoringService.getTurnCount(),
                monitoringService.getWakeCount(),
                monitoringService.getApneaCount());
        tvLiveStats.setText(stats);
    }

    /**
     * 根据当前分贝更新 15 根波形条高度（轻低重高），条间有延迟和随机轻微抖动，其它条随档位错落跟随。
     */
    private void updateWaveBars(double db) {
        // 分档：<30 轻度，30–60 中度，>60 重度，按档位再连续插值
        float norm = (float) ((db - 20.0) / 60.0);
        norm = Math.max(0f, Math.min(1f, norm));
        float intensity;
        // Three linked slopes: norm 0 to 0.167 gives 0 to 0.08, 0.167 to 0.667 gives 0.08 to 0.92,
        // and above that 0.92 to 1. For example, norm 0.5 gives 0.08 + 0.333 / 0.5 × 0.84 ≈ 0.64.
        if (norm < 0.167f) {
            intensity = norm * 0.48f;
        } else if (norm < 0.667f) {
            intensity = 0.08f + (norm - 0.167f) / 0.5f * 0.84f;
        } else {
            intensity = 0.92f + (norm - 0.667f) / 0.333f * 0.08f;
        }
        final float maxBarDp = 32f;
        final float minBarDp = 4f;
        // With intensity 0.64 this is 4 + 0.64 × 28 ≈ 21.9 dp; the middle bar, weight 1, gets
        // about that, and an outer bar gets 21.9 × 0.15 ≈ 3.3, which is raised to 4 dp.
        final float amplitudeDp = minBarDp + intensity * (maxBarDp - minBarDp);
        // 中间高、两侧低的基础权重
        float[] weight = { 0.15f, 0.27f, 0.39f, 0.52f, 0.64f, 0.76f, 0.88f, 1f, 0.88f, 0.76f, 0.64f, 0.52f, 0.39f, 0.27f, 0.15f };
        float density = getResources().getDisplayMetrics().density;

        for (int i = 0; i < waveBars.length; i++) {
            if (waveBars[i] == null) continue;
            // A random 0 to 49 ms start delay staggers the bars.
            int delayMs = random.nextInt(50);
            // 轻微随机抖动 ±11%
            float jitter = 1f + (random.nextFloat() - 0.5f) * 0.22f;
            float targetDp = Math.max(minBarDp, amplitudeDp * weight[i] * jitter);
            final int idx = i;
            // Starts from the last height reached, so an animation that begins while another is
            // running picks up from the bar's current height.
            ValueAnimator va = ValueAnimator.ofFloat(currentBarDp[i], targetDp);
            va.setStartDelay(delayMs);
            va.setDuration(100);
            // An overshoot tension of 2.5 makes each bar pass its target briefly before settling.
            va.setInterpolator(new OvershootInterpolator(2.5f));
            va.addUpdateListener(a -> {
                float dp = (float) a.getAnimatedValue();
                currentBarDp[idx] = dp;
                ViewGroup.LayoutParams lp = waveBars[idx].getLayoutParams();
                if (lp != null) {
                    // Converts dp to whole pixels, rounding: 21.9 dp at density 2.0 gives 44 px.
                    lp.height = (int) (dp * density + 0.5f);
                    waveBars[idx].setLayoutParams(lp);
                }
            });
            va.start();
        }
    }

    private void stopMonitoring() {
        // When the service is not bound, nothing is saved and only the idle UI below is shown.
        if (isServiceBound && monitoringService != null) {
            try {
                long duration = System.currentTimeMillis() - startTime;
                // For example, a 90 s run gives 90000, below 120000, so it is discarded.
                if (duration < MIN_MONITORING_DURATION_MS) {
                    // 不足2分钟：清理录音文件后结束，不保存记录
                    new AudioFileManager(requireContext()).deleteRecordingsForSleepRecord(currentRecordId);

                    monitoringService.stopMonitoring();

                    try {
                        requireContext().unbindService(serviceConnection);
                    } catch (IllegalArgumentException ex) {
                        Log.w(TAG, "服务已经解绑或从未绑定");
                    }
                    isServiceBound = false;
                    isMonitoring = false;
                    handler.removeCallbacks(timerRunnable);
                    handler.removeCallbacks(waveBarRunnable);

                    monitoringIdle.setVisibility(View.VISIBLE);
                    monitoringActive.setVisibility(View.GONE);
                    tvTodayStatus.setText(R.string.today_status_not_monitored);
                    tvTodayStatus.setBackground(null);
                    tvTodayTip.setText(R.string.today_tip);

                    Toast.makeText(getContext(), R.string.monitoring_too_short, Toast.LENGTH_LONG).show();
                    // The finally block still runs, but isServiceBound is already false, so it
                    // does not unbind a second time; the status then stays "not monitored" instead
                    // of "completed".
                    return;
                }

                // All counts and the score are read from the service before stopMonitoring is
                // called on it further down.
                int snoreCount = monitoringService.getSnoreCount();
                int talkCount = monitoringService.getTalkCount();
                int turnCount = monitoringService.getTurnCount();
                int wakeCount = monitoringService.getWakeCount();
                int coughCount = monitoringService.getCoughCount();
                int apneaCount = monitoringService.getApneaCount();
                int score = monitoringService.calculateSleepScore();

                // 保存记录到数据库
                SleepRecord record = new SleepRecord();
                record.id = currentRecordId;  // 设置ID，确保与录音文件关联
                record.startTime = startTime;
                record.endTime = System.currentTimeMillis();
                record.score = score;
                record.snoreCount = snoreCount;
                record.talkCount = talkCount;
                record.turnCount = turnCount;
                record.wakeCount = wakeCount;
                record.coughCount = coughCount;
                record.apneaCount = apneaCount;

                // If saving throws, the catch skips points, upload and the service stop, but the
                // finally block still unbinds.
                dbHelper.addRecord(record);

                // 获得积分：完成1次睡眠监测
                new PointsManager(requireContext()).earnPoints(10, "完成1次睡眠监测", currentRecordId);

                // 上传睡眠记录到服务器
                new AnonymousSyncManager(requireContext()).upload(record);

                // 停止服务
                monitoringService.stopMonitoring();

                // 提示评分
                Toast.makeText(getContext(), getString(R.string.monitoring_complete_score, score), Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                // After the exception is logged, the UI is still reset to idle below.
                Log.e(TAG, "停止监测时发生异常", e);
            } finally {
                // 安全解绑服务
                if (isServiceBound) {
                    try {
                        requireContext().unbindService(serviceConnection);
                    } catch (IllegalArgumentException ex) {
                        Log.w(TAG, "服务已经解绑或从未绑定");
                    }
                }
                isServiceBound = false;
            }
        }

        // Reached after a saved run, after a failure, or when the service was never bound.
        isMonitoring = false;
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(waveBarRunnable);

        // 切回IDLE状态
        monitoringIdle.setVisibility(View.VISIBLE);
        monitoringActive.setVisibility(View.GONE);
        tvTodayStatus.setText(R.string.today_status_completed);
        tvTodayStatus.setBackgroundResource(R.drawable.bg_tag_success);

        // 刷新数据
        loadLatestRecord();

        // 显示停止提示
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showToast(getString(R.string.monitoring_stopped));
        }
    }

    private void loadLatestRecord() {
        List<SleepRecord> records = dbHelper.getAllRecords();
        if (!records.isEmpty()) {
            // Index 0 is taken as the newest record, so getAllRecords must return records newest
            // first.
            SleepRecord latest = records.get(0);
            // 显示记录摘要
            tvYesterdayIssues.setText(
                getString(R.string.event_summary_format,
                        latest.snoreCount, latest.talkCount, latest.coughCount,
                        latest.turnCount, latest.wakeCount, latest.apneaCount)
            );
            
            // 更新睡眠评分显示
            if (tvScoreValue != null) {
                tvScoreValue.setText(String.valueOf(latest.score));
            }
            
            // 更新今日状态标签
            updateTodayStatus(latest);
        } else {
            tvTodayStatus.setText(R.string.today_status_not_monitored);
            tvTodayStatus.setBackground(null);
            tvTodayTip.setText(R.string.today_tip);
        }
    }
    
    /**
     * 根据最新记录更新"今日状态"标签
     */
    private void updateTodayStatus(SleepRecord record) {
        // While a run is active the status label belongs to the monitoring flow.
        if (isMonitoring) return; // 正在监测中，由监测流程管理
        
        // 判断最新记录是否为今天的
        Calendar todayCal = Calendar.getInstance();
        // Local midnight of the current day.
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        long todayStart = todayCal.getTimeInMillis();
        
        // Compares the start time, so a night started at 23:30 the day before shows "not
        // monitored" even if it ended this morning.
        if (record.startTime >= todayStart) {
            tvTodayStatus.setText(R.string.today_status_completed);
            tvTodayStatus.setBackgroundResource(R.drawable.bg_tag_success);
            tvTodayTip.setText(getString(R.string.today_tip_completed, record.score));
        } else {
            tvTodayStatus.setText(R.string.today_status_not_monitored);
            tvTodayStatus.setBackground(null);
            tvTodayTip.setText(R.string.today_tip);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        loadLatestRecord();
        // 检查服务是否在监测，并恢复UI状态
        checkAndRestoreMonitoringState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While monitoring, the active panel stays and the loops keep it current.
        if (!hidden && !isMonitoring) {
            // Fragment 重新可见时刷新记录
            loadLatestRecord();
        }
    }

    /**
     * 检查服务状态并恢复UI
     */
    private void checkAndRestoreMonitoringState() {
        // 如果已经在监测中且已绑定服务，不需要检查
        if (isMonitoring && isServiceBound) {
            return;
        }

        // 如果已经绑定了服务，检查服务状态
        if (isServiceBound) {
            // 服务回调会处理状态恢复
            return;
        }

        // 尝试绑定服务以检查是否在监测
        Intent checkIntent = new Intent(requireContext(), SleepMonitoringService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then sees
        // isMonitoring() false and leaves the idle UI as it is.
        requireContext().bindService(checkIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 恢复监测状态
     * @param recordId 服务中的记录ID
     */
    public void restoreMonitoringState(long recordId) {
        if (isMonitoring) {
            // 已经在监测状态，按服务已运行时长同步计时起点
            if (isServiceBound && monitoringService != null) {
                // Re-aligns the timer with the service's own run time.
                long serviceDuration = monitoringService.getDurationMillis();
                startTime = System.currentTimeMillis() - serviceDuration;
            }
            return;
        }

        // 更新记录ID
        if (recordId > 0) {
            // A non-positive id keeps the current one.
            currentRecordId = recordId;
        }

        // 恢复监测状态
        isMonitoring = true;

        // 从服务恢复startTime
        long serviceDuration = 0;
        if (monitoringService != null) {
            serviceDuration = monitoringService.getDurationMillis();
        }
        // With no service reference the duration is 0, so the timer restarts from 00:00:00.
        startTime = System.currentTimeMillis() - serviceDuration;

        // 更新UI
        monitoringIdle.setVisibility(View.GONE);
        monitoringActive.setVisibility(View.VISIBLE);
        tvTodayStatus.setText(R.string.today_status_monitoring);
        tvTodayStatus.setBackgroundResource(R.drawable.bg_tag_warning);

        // 启动定时器
        handler.post(timerRunnable);
        handler.post(waveBarRunnable);

        Log.d(TAG, "恢复监测界面状态，记录ID: " + currentRecordId + ", 服务已运行: " + serviceDuration + "ms");
    }

    private void updateTimer() {
        long elapsed = System.currentTimeMillis() - startTime;
        // For example, 3725000 ms gives 3725 s, shown as 01:02:05.
        int seconds = (int) (elapsed / 1000);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        tvTimer.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secs));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops both loops; isMonitoring keeps its value, and onResume or the service callback
        // sets up the UI again.
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(waveBarRunnable);

        // 只在Fragment销毁时解绑服务，不停止监测
        // 监测由服务在后台继续运行
        if (isServiceBound && getContext() != null) {
            try {
                getContext().unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "服务已经解绑或从未绑定");
            }
            isServiceBound = false;
        }
        monitoringService = null;

        // 清理资源
        dbHelper = null;
        // The cleanup thread closes the manager itself when it is done.
        cleanupManager = null;
    }
}

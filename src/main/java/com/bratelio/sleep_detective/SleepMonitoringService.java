/*
 * Runs overnight sound monitoring as an Android foreground service: a dedicated thread reads 16
 * kHz mono 16-bit PCM from the microphone, updates a level estimate, keeps the latest 10 seconds
 * in a ring buffer and hands a copy of each chunk to a single-thread analysis executor. Accepted
 * events from the analyzer and turn or wake events from the motion detector update atomic counters
 * under per-type rules: snore sessions, cough debounce, and delayed apnea confirmation run on the
 * main-thread Handler. Clips are written on a separate one-thread save executor unless recording
 * is off, count-only privacy mode is set or no record id is known. The record id and start time
 * are persisted to SharedPreferences, so a sticky restart with a null intent can resume the night.
 * Stopping drains analysis, flushes the analyzer's open segment and the last snore session, then
 * shuts the save executor and releases the wake lock.
 */
package com.bratelio.sleep_detective;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SleepMonitoringService extends Service {
    private static final String TAG = "SleepMonitoringService";
    private static final String CHANNEL_ID = "SleepMonitoringChannel";
    /**
     * The same id is used by startForeground, by later notify calls and by cancel in
     * stopMonitoring, so all of them act on one notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Zero means no night has been timed yet: startMonitoring stamps the clock only while it is
     * zero, and a sticky restart fills it from the saved session instead.
     */
    private volatile long startTime;
    /**
     * Volatile because the recording loop, the analysis task, main-thread callbacks and bound
     * clients all read it; clearing it is what ends the recording loop.
     */
    private volatile boolean isMonitoring = false;
    // 事件计数（使用 AtomicInteger 保证多线程安全）
    private final AtomicInteger snoreCount = new AtomicInteger(0);
    private final AtomicInteger talkCount = new AtomicInteger(0);
    private final AtomicInteger turnCount = new AtomicInteger(0);
    private final AtomicInteger wakeCount = new AtomicInteger(0);
    private final AtomicInteger coughCount = new AtomicInteger(0);
    private final AtomicInteger apneaCount = new AtomicInteger(0);
    /**
     * -1 means no sleep record is attached; every clip-saving path checks for it and skips
     * writing, while counting still goes on.
     */
    private volatile long currentRecordId = -1;
    /**
     * Written by the recording thread after each read; the motion checks in recordLoop and
     * getCurrentDecibel read the latest value.
     */
    private volatile double currentDecibel = 0.0;
    
    /**
     * Clip lengths in milliseconds for motion events; saveMotionAudio multiplies by 16 samples per
     * millisecond at 16 kHz, so a turn takes 64000 samples and a wake 96000.
     */
    private static final int MOTION_CAPTURE_TURN_MS = 4000;
    private static final int MOTION_CAPTURE_WAKE_MS = 6000;
    /**
     * Touched only on the recording thread; they hold the timestamp of the last counted motion
     * event so the same event, returned again on later reads inside the 3-second window, is not
     * counted twice.
     */
    private long lastProcessedTurnTimestamp = 0;
    private long lastProcessedWakeTimestamp = 0;
    
    /**
     * Apnea clips join 5 s taken when the event arrives (80000 samples) with the latest 3 s (48000
     * samples) taken when finalizeApneaSave runs; both spans fit inside the 10-second ring.
     */
    private static final int APNEA_POST_DELAY_MS = 3000;
    private static final int APNEA_POST_SAMPLES = APNEA_POST_DELAY_MS * 16;
    private static final int APNEA_PRE_SAMPLES = 5000 * 16;
    // 咳嗽去重：最小间隔（毫秒），防止同一声咳嗽产生多条记录
    private static final long COUGH_PROCESS_DEBOUNCE_MS = 3000;
    /**
     * Shared by the cough path and the apnea downgrade path, so an apnea turned into a cough is
     * also debounced against real coughs and vice versa.
     */
    private volatile long lastCoughProcessedTime = 0;
    
    // 循环音频缓冲区：持续写入最近录音数据，用于按需提取窗口
    private static final int AUDIO_RING_SAMPLES = 10 * 16000; // 10 秒
    /**
     * One second of audio; saveMotionAudio writes nothing until the ring has filled at least this
     * much.
     */
    private static final int MIN_AUDIO_RING_SAMPLES = 16000;
    private static final int COUGH_CAPTURE_SAMPLES = 3000 * 16;
    private static final int COUGH_SAVE_DELAY_MS = 1000;
    /**
     * Attempts are counted from the last startMonitoring and are not reset when a restart
     * succeeds, so five restarts in one night end monitoring.
     */
    private static final int MAX_RECORDING_RESTARTS = 5;
    /**
     * Guarded by the synchronized append and extract methods; audioRingPos is the next write index
     * and audioRingCount the number of valid samples, capped at the capacity of 160000.
     */
    private final short[] audioRing = new short[AUDIO_RING_SAMPLES];
    private int audioRingPos = 0;
    private int audioRingCount = 0;
    /**
     * 3200 samples is 200 ms at 16 kHz, the lower bound for each read from the recorder.
     */
    private static final int READ_CHUNK_SAMPLES = 3200;
    private int readBufferSizeSamples;
    
    // 设置项
    private volatile boolean recordingEnabled = true;
    private volatile boolean snoringIntervention = false;
    /**
     * Count-only mode keeps every counter running but blocks all clip writes, the same as turning
     * recording off.
     */
    private volatile boolean privacyCountOnly = false;
    
    // 音频分析
    private AudioAnalyzer audioAnalyzer;
    
    private MotionDetector motionDetector;
    
    // 音频文件管理
    private AudioFileManager audioFileManager;
    
    // 数据清理管理
    private DataCleanupManager dataCleanupManager;
    
    // 任务分离：录音写文件线程 + 分析计算线程
    private ExecutorService saveExecutor;
    /**
     * A single analysis thread makes events reach processSoundEvent one at a time, in chunk order,
     * which the unsynchronized snore-session and pending-apnea fields depend on during monitoring.
     */
    private ExecutorService analysisExecutor;
    
    // 打呼噜智能会话去重：同一会话只保存最佳音频
    private AudioAnalyzer.SoundEvent currentSnoreSessionBest = null;
    /**
     * Updated on every accepted snore; a snore more than SNORE_SESSION_GAP_MS (300000 ms) after
     * the previous one starts a new session.
     */
    private long lastSnoreSessionEndTime = 0;
    private static final long SNORE_SESSION_GAP_MS = 5 * 60 * 1000; // 5分钟沉默间隔=同一会话
    /**
     * Main-looper handler that runs apnea timers, recorder restarts, vibration and notification
     * updates.
     */
    private Handler mainHandler;
    private int recordingRestartCount = 0;
    /**
     * A non-null pre-audio array marks an apnea awaiting confirmation or saving; coughs are
     * ignored while it is set, and the other three fields describe that same event.
     */
    private short[] pendingApneaPreAudio = null;
    private float pendingApneaConfidence = 0;
    private int pendingApneaDuration = 0;
    private long pendingApneaTimestamp = 0;
    
    /**
     * Held as fields so removeCallbacks can cancel exactly these queued instances when a newer
     * apnea arrives or monitoring stops.
     */
    private final Runnable pendingApneaSaveTask = new Runnable() {
        @Override
        public void run() {
            finalizeApneaSave();
        }
    };
    
    private final Runnable pendingApneaMotionCheckTask = new Runnable() {
        @Override
        public void run() {
            finalizeApneaMotionCheck();
        }
    };
    
    // 录音
    private AudioRecord audioRecord;
    
    // 录音线程
    private Thread recordingThread;
    
    // WakeLock：防止后台长时间监测时 CPU 休眠导致录音中断
    private PowerManager.WakeLock wakeLock;
    
    // Binder
    private final IBinder binder = new LocalBinder();
    
    // SharedPreferences 设置键名
    private static final String PREFS_NAME = "sleep_detective_prefs";
    private static final String KEY_RECORDING_ENABLED = "recording_enabled";
    private static final String KEY_SNORING_INTERVENTION = "snoring_intervention";
    
    /**
     * Written by persistSessionState when recording starts, cleared by clearSessionState on
     * release, and read only when onStartCommand gets a null intent.
     */
    private static final String KEY_ACTIVE_SESSION = "active_session";
    private static final String KEY_ACTIVE_RECORD_ID = "active_record_id";
    private static final String KEY_ACTIVE_START_TIME = "active_start_time";

    /**
     * One save thread means clip writes run in the order they are submitted.
     */
    private static final int SAVE_THREAD_COUNT = 1;
    
    /**
     * Each executor gets up to 5 seconds to finish queued work on stop before shutdownNow is
     * called.
     */
    private static final int EXECUTOR_SHUTDOWN_TIMEOUT_SEC = 5;
    
    /**
     * How long a release waits for the recording thread to leave its loop after the recorder is
     * stopped.
     */
    private static final int THREAD_JOIN_TIMEOUT_MS = 1000;
    
    /**
     * Hands the service instance itself to in-process clients, which then call the public getters,
     * stopMonitoring and calculateSleepScore directly.
     */
    public class LocalBinder extends Binder {
        SleepMonitoringService getService() {
            return SleepMonitoringService.this;
        }
    }
    
    /**
     * Wraps the base context through LocaleHelper so strings fetched with getString, such as the
     * notification text, follow the locale that helper applies.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    /**
     * Builds the helpers once per service instance; the analyzer may later be rebuilt by
     * startMonitoring because releasing resources closes and nulls it. Expired data cleanup is
     * requested on every creation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        audioAnalyzer = new AudioAnalyzer(this);
        motionDetector = new MotionDetector(this);
        audioFileManager = new AudioFileManager(this);
        dataCleanupManager = new DataCleanupManager(this);
        mainHandler = new Handler(Looper.getMainLooper());
        // 加载设置
        loadSettings();
        // 自动清理过期数据
        dataCleanupManager.cleanupIfNeeded();
        // YAMNet 模型加载检查
        if (audioAnalyzer.isYAMNetLoaded()) {
            Log.d(TAG, "YAMNet 模型加载成功，统一检测所有事件");
        } else {
            Log.e(TAG, "YAMNet 模型加载失败，音频分析不可用");
        }
        Log.d(TAG, "运动检测器: " + 
               (motionDetector.isAvailable() ? "可用" : "不可用（无加速度传感器）"));
    }
    
    /**
     * 加载应用设置
     */
    private void loadSettings() {
        // Called from onCreate and again at each startMonitoring, so preference changes take
        // effect when the next night starts; the count-only flag uses a literal key rather than a
        // constant.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        recordingEnabled = prefs.getBoolean(KEY_RECORDING_ENABLED, true);
        snoringIntervention = prefs.getBoolean(KEY_SNORING_INTERVENTION, false);
        privacyCountOnly = prefs.getBoolean("privacy_count_only", false);
        Log.d(TAG, "设置已加载 - 录音: " + recordingEnabled + ", 仅统计: " + privacyCountOnly);
    }
    
    /**
     * A non-null intent takes the record id from its extra, or -1 when absent; startTime is reset
     * only when idle, so a repeated start during monitoring keeps the running timer. START_STICKY
     * lets the system recreate the service with a null intent, which the second branch handles.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            currentRecordId = intent.getLongExtra("record_id", -1);
            // A start from the app while idle begins a new night, timed from when recording starts.
            if (!isMonitoring) startTime = 0;
        }
        // A null intent means the system recreated the service; the saved session, if marked
        // active, restores the record id and the original start time so duration keeps counting
        // from the real beginning. With no active session saved, the fields keep their current
        // values.
        if (intent == null) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs.getBoolean(KEY_ACTIVE_SESSION, false)) {
                currentRecordId = prefs.getLong(KEY_ACTIVE_RECORD_ID, -1);
                startTime = prefs.getLong(KEY_ACTIVE_START_TIME, System.currentTimeMillis());
                Log.w(TAG, "服务被系统杀死后重建，尝试恢复会话 recordId=" + currentRecordId);
            }
        }
        // The foreground notification is posted before startMonitoring, even if that call then
        // fails and stops the service.
        startForeground(NOTIFICATION_ID, getNotificationWithStats());
        startMonitoring();
        return START_STICKY;
    }

    /**
     * Returns at once when already monitoring, so repeated start commands do not open a second
     * recorder or thread.
     */
    private void startMonitoring() {
        if (isMonitoring) return;
        // 重新加载设置
        loadSettings();
        // 重置打呼噜会话状态
        lastSnoreSessionEndTime = 0;
        currentSnoreSessionBest = null;
        // A night after one stopped on this instance counts from zero, with a new analyzer:
        // stopping closed the last one.
        for (AtomicInteger count : new AtomicInteger[] {
                snoreCount, talkCount, turnCount, wakeCount, coughCount, apneaCount}) {
            count.set(0);
        }
        // Needed for a second night on the same instance, since releaseRecordingResources closed
        // and nulled the previous analyzer.
        if (audioAnalyzer == null) audioAnalyzer = new AudioAnalyzer(this);
        // Executors are created only when missing or shut down, so they survive between restarts
        // within one night.
        initThreadPools();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Non-reference-counted with no timeout: one release frees it however many times it was
        // acquired, and releaseWakeLock is the only place that releases it.
        if (pm != null && (wakeLock == null || !wakeLock.isHeld())) {
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "SleepMonitoring:WakeLock");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            Log.d(TAG, "WakeLock 已获取");
        }
        // 配置 AudioRecord
        int bufferSizeBytes = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        // getMinBufferSize reports failure through these negative codes instead of a size.
        if (bufferSizeBytes == AudioRecord.ERROR ||
            bufferSizeBytes == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "无法获取有效的缓冲区大小");
            stopSelf();
            return;
        }
        // 读取缓冲区样本数：不小于 READ_CHUNK_SAMPLES
        readBufferSizeSamples = Math.max(READ_CHUNK_SAMPLES, bufferSizeBytes / 2 * 2);
        
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "缺少录音权限");
            stopSelf();
            return;
        }

        // The recorder's buffer argument is in bytes, two per 16-bit sample, so it matches one
        // full read of readBufferSizeSamples.
        audioRecord = new AudioRecord(
            MediaRecorder.AudioSource.MIC,
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            readBufferSizeSamples * 2 // 字节数 = 样本数 * 2
        );
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord初始化失败");
            stopSelf();
            return;
        }
        // The flag is set only after the recorder initialized, so each failure path above leaves
        // it false and a later start command can try again.
        isMonitoring = true;
        recordingRestartCount = 0;
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        // Saved before recording begins, so a kill from this point on can be resumed by the
        // null-intent branch of onStartCommand.
        persistSessionState();
        audioRecord.startRecording();
        
        // 启动运动检测
        if (motionDetector != null) {
            motionDetector.start();
        }
        
        recordingThread = new Thread(this::recordLoop, "RecordingThread");
        recordingThread.start();
        // 检查电池优化白名单
        checkBatteryOptimization();
        Log.d(TAG, "监测已开始，记录ID: " + currentRecordId +
                   ", 缓冲区: " + readBufferSizeSamples + " 样本");
    }

    private void persistSessionState() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit()
            .putBoolean(KEY_ACTIVE_SESSION, true)
            .putLong(KEY_ACTIVE_RECORD_ID, currentRecordId)
            .putLong(KEY_ACTIVE_START_TIME, startTime)
            .apply();
    }

    private void clearSessionState() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit()
            .putBoolean(KEY_ACTIVE_SESSION, false)
            .remove(KEY_ACTIVE_RECORD_ID)
            .remove(KEY_ACTIVE_START_TIME)
            .apply();
    }
    
    private void initThreadPools() {
        if (saveExecutor == null || saveExecutor.isShutdown()) {
            saveExecutor = Executors.newFixedThreadPool(SAVE_THREAD_COUNT);
        }
        if (analysisExecutor == null || analysisExecutor.isShutdown()) {
            // 分析线程使用 NORM_PRIORITY
            analysisExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "AudioAnalysisThread");
                t.setPriority(Thread.NORM_PRIORITY); // 值为 5
                return t;
            });
        }
    }

    /**
     * 录音主循环（在独立线程中运行）
     */
    private void recordLoop() {
        // Runs on the recording thread until the flag clears or the recorder fails; the read
        // buffer is reused for every read. Ten consecutive negative reads or exceptions end the
        // loop, an OutOfMemoryError ends it at once, and a read of zero samples changes nothing.
        short[] audioBuffer  = new short[readBufferSizeSamples];
        int consecutiveErrors = 0;
        final int MAX_CONSECUTIVE_ERRORS = 10;
        
        while (isMonitoring) {
            // The field is copied into a local so the null and state checks work on one reference
            // even while a release on another thread sets the field to null.
            AudioRecord record = audioRecord;
            if (record == null) {
                break;
            }
            try {
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord 状态异常，退出录音循环");
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "检查 AudioRecord 状态失败", e);
                break;
            }
            try {
                int samplesRead = audioRecord.read(audioBuffer, 0, readBufferSizeSamples);
                if (samplesRead > 0) {
                    consecutiveErrors = 0;
                    // The level and the ring are updated on this thread before the chunk goes to
                    // analysis, so extractFromAudioRing already holds this chunk when its events
                    // are handled.
                    calculateDecibel(audioBuffer, samplesRead);
                    appendAudioRing(audioBuffer, samplesRead);
                    if (analysisExecutor != null && !analysisExecutor.isShutdown()) {
                        // A copy is needed because audioBuffer is overwritten by the next read
                        // while the analysis task may still be queued or running.
                        final short[] finalBuffer = new short[samplesRead];
                        System.arraycopy(audioBuffer, 0, finalBuffer, 0, samplesRead);
                        analysisExecutor.execute(() -> {
                            try {
                                // The analyzer may return several events for one chunk; each is
                                // filtered by the confidence floor before being handled.
                                for (AudioAnalyzer.SoundEvent event : audioAnalyzer.analyze(finalBuffer, samplesRead)) {
                                    if (shouldAcceptEvent(event)) {
                                        processSoundEvent(event);
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                Log.e(TAG, "分析线程内存不足(OOM)", e);
                                System.gc(); // 触发GC释放内存
                            } catch (Exception e) {
                                Log.e(TAG, "音频分析异常", e);
                            }
                        });
                    }
                    // 运动检测：翻身/起床计数
                    if (motionDetector != null && motionDetector.isAvailable()) {
                        long sinceMs = System.currentTimeMillis() - 3000;
                        // 检测翻身事件
                        MotionDetector.MotionEvent turnEvent = motionDetector.getLatestTurnSince(sinceMs);
                        if (turnEvent != null && turnEvent.timestamp != lastProcessedTurnTimestamp) {
                            // A turn is counted only while the level is above 8.0; below that the
                            // timestamp is not recorded, so the same event can still be counted on
                            // a later read within its 3-second window if the level rises.
                            if (currentDecibel > 8.0) {
                                lastProcessedTurnTimestamp = turnEvent.timestamp;
                                turnCount.incrementAndGet();
                                Log.d(TAG, "运动检测到翻身 — 幅度:" +
                                    String.format(Locale.getDefault(), "%.2f", turnEvent.magnitude));
                                saveMotionAudio(AudioAnalyzer.SoundType.TURN, turnEvent.timestamp, MOTION_CAPTURE_TURN_MS);
                                updateNotification();
                            }
                        }
                        // 检测起床事件
                        MotionDetector.MotionEvent wakeEvent = motionDetector.getLatestWakeSince(sinceMs);
                        if (wakeEvent != null && wakeEvent.timestamp != lastProcessedWakeTimestamp) {
                            // Wake events follow the same level gate and timestamp dedup as turns,
                            // with a 6-second clip.
                            if (currentDecibel > 8.0) {
                                lastProcessedWakeTimestamp = wakeEvent.timestamp;
                                wakeCount.incrementAndGet();
                                Log.d(TAG, "运动检测到起床 — 幅度:" +
                                    String.format(Locale.getDefault(), "%.2f", wakeEvent.magnitude));
                                saveMotionAudio(AudioAnalyzer.SoundType.WAKE, wakeEvent.timestamp, MOTION_CAPTURE_WAKE_MS);
                                updateNotification();
                            }
                        }
                    }
                } else if (samplesRead < 0) {
                    consecutiveErrors++;
                    Log.e(TAG, "AudioRecord.read() 返回错误码: " + samplesRead + 
                          " (连续错误: " + consecutiveErrors + "/" + MAX_CONSECUTIVE_ERRORS + ")");
                    if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
                        Log.e(TAG, "AudioRecord 连续读取失败次数过多，退出录音循环");
                        break;
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "内存不足(OOM)，尝试释放资源后重启", e);
                System.gc();
                break;
            } catch (Exception e) {
                Log.e(TAG, "录音读取异常", e);
                consecutiveErrors++;
                if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
                    Log.e(TAG, "录音异常次数过多，退出录音循环");
                    break;
                }
            }
        }

        // Still monitoring here means the loop ended on its own failure, not on a stop; the
        // recorder is released on this thread and a rebuild is scheduled on the main thread one
        // second later.
        if (isMonitoring) {
            Log.w(TAG, "录音循环异常退出，尝试重建录音资源");
            releaseRecordingResourcesKeepState();
            mainHandler.postDelayed(this::restartRecording, 1000);
        }
    }
    
    /**
     * 计算音频分贝
     */
    private void calculateDecibel(short[] buffer, int length) {
        // Root mean square of the chunk, in full-scale decibels shifted up by 90 and clamped to
        // 0..120. For example an RMS of 32767 gives 90, an RMS of 327.67 gives 50, and an RMS of 1
        // gives about -0.3, clamped to 0.
        if (length <= 0) return;
        // 计算RMS（均方根）
        double sum = 0;
        for (int i = 0; i < length; i++) {
            // Each square fits in an int (at most 32768 squared), and summing into a double keeps
            // the total from overflowing.
            sum += buffer[i] * buffer[i];
        }
        double rms = Math.sqrt(sum / length);
        // 转换为分贝（相对满幅值，偏移 90）
        if (rms > 0) {
            currentDecibel = 20 * Math.log10(rms / 32767.0) + 90;
        } else {
            currentDecibel = 0;
        }
        currentDecibel = Math.max(0, Math.min(120, currentDecibel));
    }
    
    /**
     * 阈值过滤：所有事件统一最低置信度 0.3。
     */
    private boolean shouldAcceptEvent(AudioAnalyzer.SoundEvent event) {
        // The bound is inclusive, so an event at exactly 0.30 is accepted.
        return event.confidence >= 0.30f;
    }
    
    /**
     * 处理检测到的声音事件
     */
    private void processSoundEvent(AudioAnalyzer.SoundEvent event) {
        // Called on the analysis thread for each accepted event, and once more on the stopping
        // thread for the analyzer's flushed final segment. The snore, cough and apnea branches
        // count and save for themselves; other types fall through to the generic save at the end.
        switch (event.type) {
            case SNORE:
                // snoreCount counts sessions, not single snores. For example snores at 0, 2 and 6
                // minutes form one session because each gap is at most 5 minutes; the very first
                // snore finds lastSnoreSessionEndTime at 0, so it opens a session, and the flush
                // of the empty previous best saves nothing.
                long now = System.currentTimeMillis();
                boolean newSession = (now - lastSnoreSessionEndTime) > SNORE_SESSION_GAP_MS;
                if (newSession) {
                    // 新会话开始：先保存上一个会话的最佳呼噜
                    finalizeSnoreSession();
                    currentSnoreSessionBest = event;
                    snoreCount.incrementAndGet();
                } else {
                    // 同一会话内：替换为更好的候选
                    if (isBetterSnore(event, currentSnoreSessionBest)) {
                        currentSnoreSessionBest = event;
                    }
                }
                lastSnoreSessionEndTime = now;
                Log.d(TAG, "检测到打呼噜 #" + snoreCount.get() + 
                    ", 置信度: " + String.format(Locale.getDefault(), "%.2f", event.confidence) +
                    (event.getSnoreLevelText().isEmpty() ? "" : ", 等级: " + event.getSnoreLevelText()) +
                    (newSession ? " [新会话]" : " [同一会话]"));
                // Tested on every snore event, so the vibration fires on each snore while the
                // session count stands at 10, 20 and so on.
                if (snoringIntervention && snoreCount.get() % 10 == 0) {
                    triggerSnoringIntervention();
                }
                break;
            case TALK:
                // 检查说梦话音频是否够长
                if (event.audioData == null || event.audioData.length < 1600 || 
                    event.durationMs < 100) {
                    Log.d(TAG, "说梦话跳过(音频太短): samples=" + 
                        (event.audioData != null ? event.audioData.length : 0) + 
                        " duration=" + event.durationMs + "ms");
                    break;
                }
                talkCount.incrementAndGet();
                Log.d(TAG, "检测到说梦话 #" +
                    talkCount.get() + ", 置信度: " + String.format(Locale.getDefault(), "%.2f", event.confidence));
                break;
            case COUGH:
                // 呼吸暂停待确认期间，咳嗽跳过
                if (pendingApneaPreAudio != null) {
                    Log.d(TAG, "咳嗽跳过 — 呼吸暂停待确认中(等待翻身校验)");
                    break;
                }
                // 咳嗽去重
                long nowCough = System.currentTimeMillis();
                long sinceLastCough = nowCough - lastCoughProcessedTime;
                // The 3000 ms debounce is measured from the last counted cough, so a merged cough
                // does not move the window forward.
                if (sinceLastCough < COUGH_PROCESS_DEBOUNCE_MS) {
                    Log.d(TAG, "咳嗽去重 — 距上次 " + sinceLastCough + "ms，合并");
                    break;
                }
                // 音频太短不计数
                if (event.audioData == null || event.audioData.length < 1600 ||
                    event.durationMs < 100) {
                    Log.d(TAG, "咳嗽跳过(音频太短): samples=" + 
                        (event.audioData != null ? event.audioData.length : 0) + 
                        " duration=" + event.durationMs + "ms");
                } else {
                    lastCoughProcessedTime = nowCough;
                    coughCount.incrementAndGet();
                    Log.d(TAG, "检测到咳嗽 #" +
                        coughCount.get() + ", 置信度: " + String.format(Locale.getDefault(), "%.2f", event.confidence));
                }
                // Reached for both the short and the counted case; saveCoughAudio applies its own
                // length check of 1600 samples but no duration check.
                saveCoughAudio(event);
                break;
            case APNEA:
                // A newer apnea replaces a pending one: both timers are cancelled, so only the
                // latest event is resolved.
                if (pendingApneaPreAudio != null) {
                    mainHandler.removeCallbacks(pendingApneaSaveTask);
                    mainHandler.removeCallbacks(pendingApneaMotionCheckTask);
                }
                pendingApneaTimestamp = event.timestamp;
                // Up to the latest 5 s of audio at detection time, fewer if the ring has not
                // filled yet.
                pendingApneaPreAudio = extractFromAudioRing(APNEA_PRE_SAMPLES);
                pendingApneaConfidence = event.confidence;
                pendingApneaDuration = event.durationMs;
                // With a motion detector the apnea is counted only if a turn follows within the 5
                // s check; without one it is counted now and saved after 3 s so post-event audio
                // can be added.
                if (motionDetector != null && motionDetector.isAvailable()) {
                    Log.d(TAG, "呼吸暂停待确认 — 等待5s内翻身运动...");
                    mainHandler.postDelayed(pendingApneaMotionCheckTask, 5000);
                } else {
                    apneaCount.incrementAndGet();
                    Log.d(TAG, "呼吸暂停 #" + apneaCount.get() +
                        ", 持续:" + event.durationMs + "ms" +
                        ", 置信度: " + String.format(Locale.getDefault(), "%.2f", event.confidence) +
                        " (无运动传感器，直接确认)");
                    mainHandler.postDelayed(pendingApneaSaveTask, APNEA_POST_DELAY_MS);
                }
                break;
            default:
                break;
        }
        // snore/cough/apnea 在各自逻辑中存档，其余事件在此保存
        if (recordingEnabled && !privacyCountOnly && currentRecordId != -1 
            && event.type != AudioAnalyzer.SoundType.SNORE 
            && event.type != AudioAnalyzer.SoundType.COUGH
            && event.type != AudioAnalyzer.SoundType.APNEA) {
            saveRecordingClip(event);
        }
        // Posted after every event that reaches here, including snores inside a session whose
        // count did not change.
        updateNotification();
    }
    
    /**
     * 异步保存录音片段。
     */
    private void saveRecordingClip(AudioAnalyzer.SoundEvent event) {
        // The 1600-sample and 100 ms minimum is checked before submission; the record id is read
        // again inside the task, so a task that runs after it changes uses the newer value.
        if (event == null || event.audioData == null) {
            Log.w(TAG, "保存录音跳过: event或audioData为null");
            return;
        }
        // 录音片段至少需要 0.1 秒（1600样本@16kHz）才有意义
        if (event.audioData.length < 1600 || event.durationMs < 100) {
            Log.w(TAG, "保存录音跳过: 音频太短 samples=" + event.audioData.length + 
                " duration=" + event.durationMs + "ms");
            return;
        }
        if (saveExecutor != null && !saveExecutor.isShutdown()) {
            saveExecutor.execute(() -> {
                try {
                    if (audioFileManager != null && currentRecordId != -1) {
                        String path = audioFileManager.saveRecordingClip(event, currentRecordId);
                        if (path != null) {
                            Log.d(TAG, "录音已保存: " + path);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "保存录音片段失败", e);
                }
            });
        } else {
            Log.w(TAG, "保存录音跳过: saveExecutor不可用");
        }
    }
    
    /**
     * 打呼噜会话结束，保存最佳候选到磁盘（一个会话仅一个录音文件）。
     */
    private void finalizeSnoreSession() {
        // The best candidate is cleared even when saving is disabled, so a later session never
        // inherits it.
        if (currentSnoreSessionBest != null && recordingEnabled && !privacyCountOnly
                && currentRecordId != -1) {
            saveRecordingClip(currentSnoreSessionBest);
        }
        currentSnoreSessionBest = null;
    }

    /**
     * Ranks snores: any level beats no level, then the higher level, then higher confidence, then
     * longer duration; an exact tie returns false, so the earlier candidate stays. For example
     * MEDIUM at 0.5 beats LIGHT at 0.9 because 2 is greater than 1.
     */
    private boolean isBetterSnore(AudioAnalyzer.SoundEvent candidate, AudioAnalyzer.SoundEvent current) {
        if (current == null) {
            return true;
        }
        if (candidate.snoreLevel == null && current.snoreLevel == null) {
            return candidate.confidence > current.confidence;
        }
        if (candidate.snoreLevel == null) {
            return false;
        }
        if (current.snoreLevel == null) {
            return true;
        }
        int candidateLevel = snoreLevelValue(candidate.snoreLevel);
        int currentLevel = snoreLevelValue(current.snoreLevel);
        if (candidateLevel != currentLevel) {
            return candidateLevel > currentLevel;
        }
        if (candidate.confidence != current.confidence) {
            return candidate.confidence > current.confidence;
        }
        return candidate.durationMs > current.durationMs;
    }

    /**
     * Any level other than the three named ones ranks as 0, below LIGHT.
     */
    private int snoreLevelValue(AudioAnalyzer.SnoreLevel level) {
        switch (level) {
            case HEAVY: return 3;
            case MEDIUM: return 2;
            case LIGHT: return 1;
            default: return 0;
        }
    }
    
    /**
     * 将音频数据追加到循环环形缓冲区
     */
    private synchronized void appendAudioRing(short[] buffer, int length) {
        // Writes up to the end of the array and wraps the rest to index 0, handling a single wrap,
        // so a chunk must not exceed the ring size. For example at position 158400 a 3200-sample
        // chunk writes 1600 samples at the end and 1600 at the start, leaving the position at
        // 1600.
        int toEnd = Math.min(length, AUDIO_RING_SAMPLES - audioRingPos);
        System.arraycopy(buffer, 0, audioRing, audioRingPos, toEnd);
        audioRingPos += toEnd;
        if (toEnd < length) {
            System.arraycopy(buffer, toEnd, audioRing, 0, length - toEnd);
            audioRingPos = length - toEnd;
        }
        if (audioRingPos >= AUDIO_RING_SAMPLES) {
            audioRingPos = 0;
        }
        audioRingCount = Math.min(AUDIO_RING_SAMPLES, audioRingCount + length);
    }

    private synchronized short[] extractFromAudioRing(int samples) {
        // Returns the latest min(samples, valid count) samples oldest first, or an empty array
        // when the ring is empty. For example with the position at 1600 and 3200 wanted, the start
        // is (1600 - 3200 + 160000) % 160000 = 158400: 1600 samples come from the end and 1600
        // from the start.
        int available = Math.min(samples, audioRingCount);
        short[] result = new short[available];
        int startPos = (audioRingPos - available + AUDIO_RING_SAMPLES) % AUDIO_RING_SAMPLES;
        int toEnd = Math.min(available, AUDIO_RING_SAMPLES - startPos);
        System.arraycopy(audioRing, startPos, result, 0, toEnd);
        if (toEnd < available) {
            System.arraycopy(audioRing, 0, result, toEnd, available - toEnd);
        }
        return result;
    }
    
    /**
     * Runs on the recording thread; the clip is cut from the ring at detection time, and the save
     * task builds an event with a fixed confidence of 0.6 and the nominal capture length as its
     * duration, even when the ring held fewer samples.
     */
    private void saveMotionAudio(AudioAnalyzer.SoundType type, long timestamp, int captureDurationMs) {
        if (!recordingEnabled || privacyCountOnly || currentRecordId == -1) return;
        if (saveExecutor == null || saveExecutor.isShutdown()) return;
        if (audioRingCount < MIN_AUDIO_RING_SAMPLES) return;
        final short[] clipData = extractFromAudioRing(captureDurationMs * 16);
        saveExecutor.execute(() -> {
            try {
                if (audioFileManager != null) {
                    AudioAnalyzer.SoundEvent motionEvent =
                        new AudioAnalyzer.SoundEvent(type, 0.6f, clipData, null, captureDurationMs);
                    audioFileManager.saveRecordingClip(motionEvent, currentRecordId);
                    Log.d(TAG, "运动事件录音已保存: " + type + ", " + captureDurationMs + "ms");
                }
            } catch (Exception e) {
                Log.e(TAG, "保存运动事件录音失败", e);
            }
        });
    }
    
    /**
     * Unlike saveRecordingClip, the record id and event fields are copied before submission, so
     * the write uses the values current when the cough was handled.
     */
    private void saveCoughAudio(AudioAnalyzer.SoundEvent event) {
        if (!recordingEnabled || privacyCountOnly ||
            currentRecordId == -1 || event.audioData == null ||
            event.audioData.length < 1600) {
            return;
        }
        if (saveExecutor == null || saveExecutor.isShutdown()) return;
        final short[] audioData = event.audioData;
        final float confidence = event.confidence;
        final int durationMs = event.durationMs;
        final long recId = currentRecordId;
        saveExecutor.execute(() -> {
            try {
                if (audioFileManager != null) {
                    AudioAnalyzer.SoundEvent coughEvent = new AudioAnalyzer.SoundEvent(
                        AudioAnalyzer.SoundType.COUGH, confidence,
                        audioData, null, durationMs);
                    String path = audioFileManager.saveRecordingClip(coughEvent, recId);
                    if (path != null) {
                        Log.d(TAG, "咳嗽录音已保存: " + path + ", 时长: " + durationMs + "ms");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "保存咳嗽录音失败", e);
            }
        });
    }
    
    /**
     * Runs on the main thread 5 s after a motion-capable apnea. A turn since the apnea's timestamp
     * confirms it, counts it and saves it with post audio; otherwise it becomes a cough, subject
     * to the same 3000 ms debounce, and only the 5 s pre-audio is saved as the cough clip.
     */
    private void finalizeApneaMotionCheck() {
        if (!isMonitoring) { pendingApneaPreAudio = null; return; }
        if (pendingApneaPreAudio == null) return;
        boolean hasMotion = motionDetector != null && motionDetector.hasTurnMotionSince(pendingApneaTimestamp);
        if (hasMotion) {
            apneaCount.incrementAndGet();
            Log.d(TAG, "呼吸暂停 #" + apneaCount.get() + " ✓ 运动确认 — 翻身伴随, 持续:" +
                pendingApneaDuration + "ms, 置信度: " + 
                String.format(Locale.getDefault(), "%.2f", pendingApneaConfidence));
            finalizeApneaSave();
        } else {
            long now = System.currentTimeMillis();
            // A downgraded apnea within 3 s of the last counted cough is dropped completely: no
            // counter moves and nothing is saved.
            if (now - lastCoughProcessedTime < COUGH_PROCESS_DEBOUNCE_MS) {
                Log.d(TAG, "呼吸暂停降级去重 — 距上次咳嗽 " + (now - lastCoughProcessedTime) + "ms，合并");
                pendingApneaPreAudio = null;
                pendingApneaConfidence = 0;
                pendingApneaDuration = 0;
                pendingApneaTimestamp = 0;
                return;
            }
            lastCoughProcessedTime = now;
            coughCount.incrementAndGet();
            Log.d(TAG, "呼吸暂停 ✗ 降级为咳嗽 #" + coughCount.get() + 
                " — 5s内无翻身, 置信度: " + String.format(Locale.getDefault(), "%.2f", pendingApneaConfidence));
            if (recordingEnabled && !privacyCountOnly && currentRecordId != -1) {
                if (saveExecutor != null && !saveExecutor.isShutdown()) {
                    final short[] fallbackAudio = pendingApneaPreAudio;
                    final float fallbackConfidence = pendingApneaConfidence;
                    final int fallbackDurationMs = pendingApneaDuration;
                    final long recId = currentRecordId;
                    saveExecutor.execute(() -> {
                        try {
                            if (audioFileManager != null) {
                                AudioAnalyzer.SoundEvent coughEvent = new AudioAnalyzer.SoundEvent(
                                    AudioAnalyzer.SoundType.COUGH, fallbackConfidence,
                                    fallbackAudio, null, fallbackDurationMs);
                                String path = audioFileManager.saveRecordingClip(coughEvent, recId);
                                if (path != null) {
                                    Log.d(TAG, "咳嗽录音(来自呼吸暂停降级)已保存: " + path);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "保存咳嗽录音失败(呼吸暂停降级)", e);
                        }
                    });
                }
            }
        }
        // Cleared on every path that gets here, including after finalizeApneaSave, which clears
        // the audio but leaves the timestamp set.
        pendingApneaPreAudio = null;
        pendingApneaConfidence = 0;
        pendingApneaDuration = 0;
        pendingApneaTimestamp = 0;
        updateNotification();
    }
    
    /**
     * Builds the clip from the saved pre-audio followed by the latest 3 s in the ring at the
     * moment this runs; with a full ring that is 80000 + 48000 = 128000 samples, logged as 8000
     * ms. Counting is done by the callers, so this method only writes.
     */
    private void finalizeApneaSave() {
        if (!isMonitoring) {
            pendingApneaPreAudio = null;
            return;
        }
        if (!recordingEnabled || privacyCountOnly || currentRecordId == -1) {
            pendingApneaPreAudio = null;
            return;
        }
        if (pendingApneaPreAudio == null) return;
        if (saveExecutor == null || saveExecutor.isShutdown()) {
            pendingApneaPreAudio = null;
            return;
        }
        short[] postAudio = extractFromAudioRing(APNEA_POST_SAMPLES);
        short[] preAudio = pendingApneaPreAudio;
        int preLen = preAudio.length;
        int postLen = postAudio != null ? postAudio.length : 0;
        int totalLen = preLen + postLen;
        short[] combined = new short[totalLen];
        System.arraycopy(preAudio, 0, combined, 0, preLen);
        if (postLen > 0) System.arraycopy(postAudio, 0, combined, preLen, postLen);
        final float conf = pendingApneaConfidence;
        final int dur = pendingApneaDuration;
        final long recId = currentRecordId;
        // Pending fields are cleared before the task is queued, so a new apnea can start
        // immediately and coughs are no longer blocked.
        pendingApneaPreAudio = null;
        pendingApneaConfidence = 0;
        pendingApneaDuration = 0;
        saveExecutor.execute(() -> {
            try {
                if (audioFileManager != null) {
                    AudioAnalyzer.SoundEvent apneaEvent = new AudioAnalyzer.SoundEvent(
                        AudioAnalyzer.SoundType.APNEA, conf, combined, null, dur);
                    String path = audioFileManager.saveRecordingClip(apneaEvent, recId);
                    if (path != null) {
                        Log.d(TAG, "呼吸暂停录音已保存: " + path +
                            ", 前" + preLen + "样本 + 后" + postLen + "样本 = " + 
                            totalLen + "样本 (" + (totalLen / 16) + "ms)");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "保存呼吸暂停录音失败", e);
            }
        });
    }
    
    /**
     * Posted to the main thread; a 200 ms pulse through VibrationEffect from API 26 and through
     * the millisecond overload below it.
     */
    private void triggerSnoringIntervention() {
        mainHandler.post(() -> {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(200);
                }
                Log.d(TAG, "触发打呼噜干预震动提醒");
            }
        });
    }
    
    /**
     * 释放 AudioRecord 资源，但保持 isMonitoring=true。用于重启流程。
     */
    private void releaseRecordingResourcesKeepState() {
        // Stops the recorder first so a blocked read returns, waits up to 1 s for the thread, then
        // releases. Executors, the wake lock, the analyzer, the ring and pending apnea state are
        // left in place for restartRecording.
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "AudioRecord stop failed", e);
            }
        }
        if (recordingThread != null) {
            try {
                recordingThread.join(THREAD_JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordingThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
    
    /**
     * Runs on the main thread and repeats the recorder setup from startMonitoring without touching
     * counters, start time, executors or the wake lock. Each setup failure, and any attempt once
     * the limit is reached, calls stopMonitoring.
     */
    private void restartRecording() {
        if (!isMonitoring) return;
        if (recordingRestartCount >= MAX_RECORDING_RESTARTS) {
            Log.e(TAG, "录音已重启 " + recordingRestartCount + " 次，超过最大限制，停止监测");
            stopMonitoring();
            return;
        }
        recordingRestartCount++;
        Log.w(TAG, "尝试重启录音 (" + recordingRestartCount + "/" + MAX_RECORDING_RESTARTS + ")");
        int minBufferSize = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        if (minBufferSize == AudioRecord.ERROR ||
            minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "重启失败：无法获取有效的缓冲区大小");
            stopMonitoring();
            return;
        }
        readBufferSizeSamples = Math.max(READ_CHUNK_SAMPLES, minBufferSize / 2 * 2);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "重启失败：缺少录音权限");
            stopMonitoring();
            return;
        }
        audioRecord = new AudioRecord(
            MediaRecorder.AudioSource.MIC,
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            readBufferSizeSamples * 2
        );
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "重启失败：AudioRecord 初始化失败");
            stopMonitoring();
            return;
        }
        audioRecord.startRecording();
        recordingThread = new Thread(this::recordLoop, "RecordingThread");
        recordingThread.start();
        Log.d(TAG, "录音已重启，缓冲区: " + readBufferSizeSamples + " 样本");
    }

    // 停止监测
    public void stopMonitoring() {
        isMonitoring = false;
        releaseRecordingResources();
        // 输出已保存的录音片段数量
        if (currentRecordId != -1 && audioFileManager != null) {
            Log.d(TAG, "监测结束，共保存 "
                + audioFileManager.getRecordingsForSleepRecord(currentRecordId).size() + " 个录音片段");
        }
        NotificationManager notificationManager = (NotificationManager) 
            getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        stopForeground(true);
        stopSelf();
    }
    
    /**
     * Order matters: timers are cancelled and the recorder and thread stopped first; the analysis
     * executor is drained so queued chunks are handled; the analyzer's open segment is flushed and
     * handled on this thread; the last snore session is saved. Only then are the analyzer closed
     * and the save executor drained, so those final writes are still accepted. Clearing the
     * session state stops a later null-intent start from resuming this night.
     */
    private void releaseRecordingResources() {
        mainHandler.removeCallbacks(pendingApneaSaveTask);
        mainHandler.removeCallbacks(pendingApneaMotionCheckTask);
        pendingApneaPreAudio = null;
        if (audioRecord != null) {
            try { audioRecord.stop(); } catch (IllegalStateException e) { Log.w(TAG, "AudioRecord stop failed", e); }
        }
        if (recordingThread != null) {
            try { recordingThread.join(THREAD_JOIN_TIMEOUT_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            recordingThread = null;
        }
        if (audioRecord != null) { audioRecord.release(); audioRecord = null; }
        if (analysisExecutor != null && !analysisExecutor.isShutdown()) {
            analysisExecutor.shutdown();
            try {
                if (!analysisExecutor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                    analysisExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                analysisExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        // 刷出 AudioAnalyzer 中尚未完成的活动片段（如最后一声打呼噜）
        if (audioAnalyzer != null) {
            AudioAnalyzer.SoundEvent endEvent = audioAnalyzer.finalizeActiveSegment();
            if (endEvent != null) {
                Log.d(TAG, "停止前结束活动片段: " + endEvent.type);
                processSoundEvent(endEvent);
            }
        }
        // 存档最后一个打呼噜会话
        finalizeSnoreSession();
        if (audioAnalyzer != null) audioAnalyzer.close();
        audioAnalyzer = null;
        if (motionDetector != null) motionDetector.stop();
        shutdownSaveExecutor();
        releaseWakeLock();
        clearSessionState();
    }
    
    /**
     * Waits up to 5 s for queued clip writes before forcing shutdown; interruption forces shutdown
     * at once and restores the thread's interrupt flag.
     */
    private void shutdownSaveExecutor() {
        if (saveExecutor != null && !saveExecutor.isShutdown()) {
            saveExecutor.shutdown();
            try {
                if (!saveExecutor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                    saveExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                saveExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Checks isHeld first, so a second release call, as from onDestroy after stopMonitoring, does
     * nothing.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); Log.d(TAG, "WakeLock 已释放"); }
            catch (RuntimeException e) { Log.w(TAG, "WakeLock 释放失败", e); }
        }
    }
    
    // 检查电池优化白名单状态
    private void checkBatteryOptimization() {
            // Only logs whether the app is exempt from battery optimization; it does not change
            // any setting or start any screen.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Log.d(TAG, "电池优化白名单已开启");
            } else {
                Log.w(TAG, "未加入电池优化白名单！长时间监测可能被系统杀死");
            Log.w(TAG, "请引导用户前往 设置 → 应用 → " + getString(R.string.app_name) + " → 电池 → 不限制");
    }
    }
    
    /**
     * 检查当前应用是否已加入电池优化白名单（静态工具方法）。
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Returns false when no PowerManager is available.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
    
    // Binder接口方法
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also after stopMonitoring, or a start that failed after taking the wake lock, threads
        // or recorder: a second release finds nothing left to free.
        isMonitoring = false;
        releaseRecordingResources();
    }
    
    /**
     * Channels exist only from API 26; low importance makes the ongoing notification show without
     * sound.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "奇境眠眠服务",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("后台睡眠声音监测");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
    
    /**
     * The tap intent reopens MainActivity with the active flag and record id; request code 0 with
     * FLAG_UPDATE_CURRENT makes each rebuild replace the extras of the same pending intent. The
     * counts are passed as format arguments in the order snore, talk, cough, turn, wake, apnea,
     * which must match the string resource.
     */
    private Notification getNotificationWithStats() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("monitoring_active", true);
        notificationIntent.putExtra("record_id", currentRecordId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        String contentText = getString(R.string.event_summary_format,
            snoreCount.get(), talkCount.get(), coughCount.get(), turnCount.get(), wakeCount.get(), apneaCount.get());
        
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.monitoring_in_progress))
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build();
    }
    
    private void updateNotification() {
        // Checked both before posting and inside the posted task, because a stop can happen in
        // between and the notification would otherwise be posted again after it was cancelled.
        if (!isMonitoring) return;
        mainHandler.post(() -> {
            if (isMonitoring) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, getNotificationWithStats());
                }
            }
        });
    }
    
    // 公共接口方法（供Activity调用）
    public int getSnoreCount() { return snoreCount.get(); }
    public int getTalkCount() { return talkCount.get(); }
    public int getTurnCount() { return turnCount.get(); }
    public int getWakeCount() { return wakeCount.get(); }
    public int getCoughCount() { return coughCount.get(); }
    public int getApneaCount() { return apneaCount.get(); }
    public double getCurrentDecibel() { return currentDecibel; }
    /**
     * Counted from startTime, which covers the whole night including time before a sticky restart.
     */
    public long getDurationMillis() { return System.currentTimeMillis() - startTime; }
    public long getCurrentRecordId() { return currentRecordId; }
    public boolean isMonitoring() { return isMonitoring; }
    
    /**
     * 综合睡眠评分（0-100）。5 维度加权：
     * <p>
     * 时长 30%（7-9h 最优，<5h 惩罚）<br>
     * 连续性 20%（起床次数 + 翻身频率惩罚）<br>
     * 质量 15%（打呼噜 + 说梦话 + 咳嗽密度，呼吸暂停次数）<br>
     * 稳定性 10%（起床次数）<br>
     * 睡眠效率 25%（有效时长占比）
     *
     * @return 0-100 分的整数评分
     */
    public int calculateSleepScore() {
        // Sums five parts with maxima 30, 20, 15, 10 and 25; every part is floored at 0, so the
        // result lies in 0..100. Duration is in whole minutes, and each per-hour rate uses integer
        // division.
        int durationMin = (int) (getDurationMillis() / 60000);
        int snore = snoreCount.get();
        int talk = talkCount.get();
        int turn = turnCount.get();
        int wake = wakeCount.get();
        int cough = coughCount.get();
        
        // 1. 时长分 30%：7-9h 最优，<5h 惩罚
        int durationScore;
        // 540 minutes falls into the first branch and scores 30. Under 300 minutes the score falls
        // from 15 by 1 per 20 minutes short: 200 minutes gives 15 - 100/20 = 10, and 0 minutes
        // gives 0; over 600 minutes gives 20.
        if (durationMin >= 420 && durationMin <= 540) {
            durationScore = 30;
        } else if (durationMin >= 360 && durationMin < 420) {
            durationScore = 25;
        } else if (durationMin >= 300 && durationMin < 360) {
            durationScore = 20;
        } else if (durationMin >= 540 && durationMin <= 600) {
            durationScore = 25;
        } else if (durationMin < 300) {
            durationScore = Math.max(0, 15 - (300 - durationMin) / 20);
        } else {
            durationScore = 20;
        }
        
        // 2. 连续性分 20%：起床次数 + 翻身频率惩罚
        int continuityScore = 20;
        // Zero wakes give 20, two give 16, three give 12 and five give 4. Turns add a penalty
        // above 5 per hour: 60 turns in 480 minutes is 7 per hour, costing (7 - 5) * 2 = 4, capped
        // at 8.
        if (wake <= 2) {
            continuityScore = 20 - wake * 2;
        } else {
            continuityScore = 16 - (wake - 2) * 4;
        }
        int turnPerHour = durationMin > 0 ? (turn * 60 / durationMin) : 0;
        if (turnPerHour > 5) {
            continuityScore -= Math.min(8, (turnPerHour - 5) * 2);
        }
        continuityScore = Math.max(0, continuityScore);
        
        // 3. 质量分 15%：打呼噜 + 说梦话密度
        int qualityScore = 15;
        // For example 40 snore sessions in 480 minutes is 5 per hour, costing (5 - 3) * 2 = 4 of
        // the 15 points; talk and cough rates take capped penalties the same way.
        int snorePerHour = durationMin > 0 ? (snore * 60 / durationMin) : 0;
        if (snorePerHour > 3) {
            qualityScore -= Math.min(8, (snorePerHour - 3) * 2);
        }
        int talkPerHour = durationMin > 0 ? (talk * 60 / durationMin) : 0;
        if (talkPerHour > 2) {
            qualityScore -= Math.min(7, (talkPerHour - 2) * 3);
        }
        // 咳嗽惩罚（频繁咳嗽影响睡眠质量）
        int coughPerHour = durationMin > 0 ? (cough * 60 / durationMin) : 0;
        if (coughPerHour > 2) {
            qualityScore -= Math.min(5, (coughPerHour - 2) * 2);
        }
        
        // 呼吸暂停惩罚（每次 -3 分，最多 -10 分）
        qualityScore -= Math.min(10, apneaCount.get() * 3);
        qualityScore = Math.max(0, qualityScore);
        
        // 4. 稳定性分 10%：起床次数（越少越好）
        int stabilityScore = 10;
        if (wake == 0) {
            stabilityScore = 10;
        } else if (wake <= 2) {
            stabilityScore = 8;
        } else if (wake <= 4) {
            stabilityScore = 5;
        } else {
            stabilityScore = Math.max(0, 5 - (wake - 4));
        }
        
        // 5. 睡眠效率分 25%：有效睡眠时长 / 总时长
        // 有效睡眠 = 总时长 - 入睡时间(30min) - 各类活动时间(起床×5 + 翻身/3)
        int estimatedActivity = wake * 5 + turn / 3;
        int effectiveSleepMin = Math.max(0, durationMin - 30 - estimatedActivity);
        float efficiency = durationMin > 0 ? (float) effectiveSleepMin / durationMin : 0;
        int efficiencyScore;
        if (efficiency >= 0.85f) {
            efficiencyScore = 25;
        } else if (efficiency >= 0.75f) {
            efficiencyScore = 20;
        } else if (efficiency >= 0.65f) {
            efficiencyScore = 15;
        } else if (efficiency >= 0.55f) {
            efficiencyScore = 10;
        } else {
            efficiencyScore = Math.max(0, (int)(efficiency * 20));
        }
        
        int total = durationScore + continuityScore + qualityScore + stabilityScore + efficiencyScore;
        
        Log.d(TAG, String.format(Locale.getDefault(),
            "睡眠评分 - 时长:%d 连续:%d 质量:%d 稳定:%d 效率:%d 总分:%d",
            durationScore, continuityScore, qualityScore, stabilityScore, efficiencyScore, total));
        
        return Math.min(100, total);
    }
}

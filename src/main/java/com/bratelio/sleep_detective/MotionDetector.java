/*
 * Turns accelerometer readings into TURN and WAKE motion events. start registers this listener on
 * a background HandlerThread. Each reading becomes a magnitude, with gravity filtered out on the
 * fallback sensor, and is stored with its wall-clock time in a 512-slot ring buffer guarded by
 * this object's lock. At most every 500 ms analyzeWindow runs: it checks for a wake first, then
 * for a turn, each scanning that buffer. Results go into a short list guarded by its own lock,
 * which the query methods read. A large handling spike, the gap since the last event and the wake
 * debounce each hold back analysis.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MotionDetector implements SensorEventListener {
    private static final String TAG = "MotionDetector";

    public enum MotionType { TURN, WAKE }

    /**
     * Immutable result; timestamp is the time of the peak sample for TURN and of the last
     * sustained sample for WAKE. Both detectors use the four-argument constructor, so peakCount is
     * 0.
     */
    public static class MotionEvent {
        public final MotionType type;
        public final float magnitude;
        public final long timestamp;
        public final int durationMs;
        public final int peakCount;

        MotionEvent(MotionType type, float magnitude, long timestamp, int durationMs) {
            this(type, magnitude, timestamp, durationMs, 0);
        }

        MotionEvent(MotionType type, float magnitude, long timestamp, int durationMs, int peakCount) {
            this.type = type;
            this.magnitude = magnitude;
            this.timestamp = timestamp;
            this.durationMs = durationMs;
            this.peakCount = peakCount;
        }
    }

    /**
     * Any sample at or below this magnitude counts as quiet in both quiet checks.
     */
    private static final float QUIET_THRESHOLD = 0.3f;
    private static final long ANALYSIS_INTERVAL_MS = 500;
    private static final int BUFFER_SIZE = 512;
    /**
     * Analysis is skipped until this long after the last event, and pending events older than this
     * are pruned.
     */
    private static final long GLOBAL_DEBOUNCE_MS = 5000;
    private static final long WAKE_DEBOUNCE_MS = 120000;

    private static final int WAKE_MIN_DURATION_MS = 2500;
    private static final float WAKE_HIGH_MAG = 0.8f;
    private static final float WAKE_SUSTAINED_THRESHOLD = 0.5f;
    private static final int WAKE_SEARCH_WINDOW_MS = 8000;
    /**
     * A sustained-motion run tolerates up to five consecutive samples below the sustained
     * threshold; the sixth ends it.
     */
    private static final int WAKE_MAX_GAP_SAMPLES = 5;

    private static final int TURN_WINDOW_MS = 2000;
    private static final float TURN_DELTA_MIN = 1.0f;
    private static final float TURN_DELTA_MAX = 5.0f;
    private static final int TURN_QUIET_BEFORE_MS = 2500;

    /**
     * A single sample this large is taken as the phone being handled and holds back analysis for
     * HANDLING_SUPPRESS_MS.
     */
    private static final float HANDLING_MAG_THRESHOLD = 8.0f;
    private static final long HANDLING_SUPPRESS_MS = 5000;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private HandlerThread sensorThread;
    private Handler sensorHandler;
    private boolean isListening = false;

    /**
     * Ring buffer: bufferPos is the next slot to write, so the newest sample sits at bufferPos -
     * 1, and bufferCount stops growing at 512. After 600 samples, bufferPos is 88 and the oldest
     * kept sample is in slot 88.
     */
    private final float[] magBuffer = new float[BUFFER_SIZE];
    private final long[] timeBuffer = new long[BUFFER_SIZE];
    private int bufferPos = 0;
    private int bufferCount = 0;

    /**
     * Newest events are at the end; the list holds at most 20 entries.
     */
    private final List<MotionEvent> pendingEvents = new ArrayList<>();
    private long lastAnyEventTime = 0;
    private long lastWakeTime = 0;
    private long lastAnalysisTime = 0;
    private long handlingSuppressUntil = 0;
    // Gravity as the plain accelerometer sees it, followed by a low-pass filter; null until its
    // first sample.
    private float[] gravity;

    /**
     * Prefers the linear-acceleration sensor, which already excludes gravity; accelerometer stays
     * null if there is no sensor service or no sensor, and start then does nothing.
     */
    public MotionDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            if (linearAcceleration != null) {
                accelerometer = linearAcceleration;
            } else {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        } else {
            accelerometer = null;
        }
    }

    public boolean isAvailable() { return accelerometer != null; }

    /** 使用 GAME 采样率 + 独立后台线程 */
    public void start() {
        // Resetting gravity makes the filter reseed from the next reading instead of carrying over
        // an old estimate.
        if (accelerometer == null || isListening || sensorManager == null) return;
        gravity = null;
        sensorThread = new HandlerThread("MotionSensorThread", 5);
        sensorThread.start();
        sensorHandler = new Handler(sensorThread.getLooper());
        // Passing the handler makes onSensorChanged run on the background looper rather than the
        // caller's thread.
        sensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_GAME, sensorHandler);
        isListening = true;
        Log.d(TAG, "运动检测已启动 (GAME rate, 后台线程)");
    }

    /**
     * Calling this twice is harmless: the flag and the null checks make the second call do
     * nothing. The buffer and the events are kept, so a later start resumes with old samples.
     */
    public void stop() {
        if (isListening && sensorManager != null) {
            sensorManager.unregisterListener(this);
            isListening = false;
            Log.d(TAG, "运动检测已停止");
        }
        if (sensorThread != null) {
            sensorThread.quitSafely();
            sensorThread = null;
            sensorHandler = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (accelerometer.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The fallback sensor includes gravity (about 9.8): it is taken off, so magnitudes
            // compare with the thresholds as linear acceleration does.
            if (gravity == null) gravity = new float[] {x, y, z};
            // Each reading moves the estimate 10% toward itself. The first reading seeds the
            // estimate with itself, so its magnitude comes out as 0.
            for (int i = 0; i < 3; i++) gravity[i] = 0.9f * gravity[i] + 0.1f * event.values[i];
            x -= gravity[0];
            y -= gravity[1];
            z -= gravity[2];
        }
        float mag = (float) Math.sqrt(x*x + y*y + z*z);

        synchronized (this) {
            magBuffer[bufferPos] = mag;
            // Wall-clock milliseconds, not event.timestamp; every window below compares against
            // these values.
            timeBuffer[bufferPos] = System.currentTimeMillis();
            bufferPos = (bufferPos + 1) % BUFFER_SIZE;
            if (bufferCount < BUFFER_SIZE) bufferCount++;
        }

        // Checked before the throttle so that every sample, not only analyzed ones, can extend the
        // suppression.
        if (mag >= HANDLING_MAG_THRESHOLD) {
            handlingSuppressUntil = System.currentTimeMillis() + HANDLING_SUPPRESS_MS;
            Log.d(TAG, "检测到手持操作，抑制运动事件 5s");
        }

        long now = System.currentTimeMillis();
        // Readings 200 ms apart after an analysis at t=1000 are skipped until one arrives at
        // t>=1500.
        if (now - lastAnalysisTime < ANALYSIS_INTERVAL_MS) return;
        lastAnalysisTime = now;
        analyzeWindow(now);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void analyzeWindow(long now) {
        // Needs at least 30 buffered samples before any detection.
        if (bufferCount < 30) return;
        if (now < handlingSuppressUntil) return;
        if (now - lastAnyEventTime < GLOBAL_DEBOUNCE_MS) return;

        // 清理过期事件
        synchronized (pendingEvents) {
            // Walks backward so a removal does not shift entries not yet visited.
            for (int i = pendingEvents.size() - 1; i >= 0; i--) {
                if (now - pendingEvents.get(i).timestamp > GLOBAL_DEBOUNCE_MS) {
                    pendingEvents.remove(i);
                }
            }
        }

        // 优先检测起床，检测到后跳过翻身
        // 防止起床动作中混杂的起伏被当作多次翻身
        if (now - lastWakeTime >= WAKE_DEBOUNCE_MS) {
            // A wake found here ends the pass, so the motion inside a getting-up episode is not
            // also reported as turns.
            MotionEvent wake = detectWake(now);
            if (wake != null) {
                lastWakeTime = now;
                addEvent(wake);
                return;
            }
        }

        // 翻身检测：2s 窗口内峰谷差 1~5
        MotionEvent turn = detectTurn(now);
        if (turn != null) addEvent(turn);
    }

    /**
     * When the list exceeds 20 entries the oldest is dropped. The debounce clock takes the event's
     * own timestamp, which is earlier than the analysis time.
     */
    private void addEvent(MotionEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.add(event);
            if (pendingEvents.size() > 20) pendingEvents.remove(0);
        }
        lastAnyEventTime = event.timestamp;
    }

    // ── 翻身检测：2s 窗口内峰谷差 1~5 ──────────────────────────────
    private MotionEvent detectTurn(long now) {
        // Scans newest to oldest over the last TURN_WINDOW_MS, tracking the peak, its time, the
        // minimum and the oldest sample time.
        float maxMag = 0, minMag = Float.MAX_VALUE;
        long maxTime = 0, firstTime = 0;
        int count = 0;
        synchronized (this) {
            for (int i = 0; i < bufferCount; i++) {
                // Steps back from the newest slot with wraparound: with bufferPos 3 and i 5, idx
                // is (3-1-5+512)%512 = 509.
                int idx = (bufferPos - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
                long t = timeBuffer[idx];
                if (now - t > TURN_WINDOW_MS) break;
                count++;
                if (firstTime == 0 || t < firstTime) { firstTime = t; }
                if (magBuffer[idx] > maxMag) { maxMag = magBuffer[idx]; maxTime = t; }
                if (magBuffer[idx] < minMag) { minMag = magBuffer[idx]; }
            }
        }

        // The 2 s window must hold at least 30 samples.
        if (count < 30) return null;
        float delta = maxMag - minMag;
        // The peak-to-trough swing must lie within 1 to 5. A swing from 0.1 to 2.4 (2.3) passes;
        // one reaching 6.0 is rejected.
        if (delta < TURN_DELTA_MIN || delta > TURN_DELTA_MAX) return null;
        // The 2.5 s just before the window, [now-4500, now-2000], must be mostly quiet.
        if (!isQuietBefore(now - TURN_WINDOW_MS, TURN_QUIET_BEFORE_MS)) return null;

        // 额外检查：翻身后必须恢复安静
        if (!isQuietRecent(now, 1200)) return null;

        // Duration runs from the oldest window sample to the peak, and is at least 300 ms.
        int durationMs = (maxTime > firstTime) ? (int) (maxTime - firstTime) : 0;
        return new MotionEvent(MotionType.TURN, delta, maxTime, Math.max(300, durationMs));
    }

    // ── 起床检测：最近 400 个样本内，≥2.5s 连续持续性晃动 ───────────
    private MotionEvent detectWake(long now) {
        synchronized (this) {
            // Looks at up to the 400 newest samples and needs at least 60.
            int samples = Math.min(bufferCount, 400);
            if (samples < 60) return null;

            int persistStartIdx = -1, persistEndIdx = -1;
            float persistPeak = 0;
            int persistDuration = 0;
            int bestStart = -1, bestEnd = -1;
            float bestPeak = 0;
            int gap = 0;
            for (int i = 0; i < samples; i++) {
                // Offset i counts from the oldest of those samples, so the scan runs forward in
                // time.
                int idx = (bufferPos - samples + i + BUFFER_SIZE) % BUFFER_SIZE;
                float mag = magBuffer[idx];
                if (mag >= WAKE_SUSTAINED_THRESHOLD) {
                    if (persistStartIdx < 0) persistStartIdx = i;
                    persistPeak = Math.max(persistPeak, mag);
                    persistEndIdx = i;
                    gap = 0;
                } else if (persistStartIdx >= 0) {
                    gap++;
                    // When a run closes, it counts only if its peak reached WAKE_HIGH_MAG. Among
                    // qualifying runs, the longest measured in time is kept.
                    if (gap > WAKE_MAX_GAP_SAMPLES) {
                        if (persistPeak >= WAKE_HIGH_MAG && persistEndIdx >= persistStartIdx) {
                            int dur = (int)(timeAtOffset(now, persistEndIdx, samples)
                                    - timeAtOffset(now, persistStartIdx, samples));
                            if (dur > persistDuration) {
                                persistDuration = dur;
                                bestStart = persistStartIdx;
                                bestEnd = persistEndIdx;
                                bestPeak = persistPeak;
                            }
                        }
                        // Clears run state so the next sustained sample starts a fresh run.
                        persistStartIdx = -1; persistEndIdx = -1; persistPeak = 0; gap = 0;
                    }
                } else gap = 0;
            }
            // 末尾持续晃动
            if (persistStartIdx >= 0 && persistEndIdx >= persistStartIdx
                    && persistPeak >= WAKE_HIGH_MAG) {
                // A run still open at the newest sample has no gap to close it, so it is scored
                // here the same way.
                int dur = (int)(timeAtOffset(now, persistEndIdx, samples)
                        - timeAtOffset(now, persistStartIdx, samples));
                if (dur > persistDuration) {
                    persistDuration = dur;
                    bestStart = persistStartIdx;
                    bestEnd = persistEndIdx;
                    bestPeak = persistPeak;
                }
            }

            // The best run must last at least 2500 ms from its first to its last sustained sample.
            if (bestStart >= 0 && persistDuration >= WAKE_MIN_DURATION_MS) {
                // 峰值须达到高幅阈值
                if (bestPeak < WAKE_HIGH_MAG) return null;
                // The 2.5 s before the run's first sample must be quiet; otherwise the run is
                // treated as part of ongoing activity.
                long startTs = timeAtOffset(now, bestStart, samples);
                long endTs = timeAtOffset(now, bestEnd, samples);
                // 2.5s 安静：持续晃动前不能有活动
                if (!isQuietBefore(startTs, WAKE_MIN_DURATION_MS)) return null;
                Log.d(TAG, String.format(Locale.getDefault(),
                        "起床检测 — 持续:%dms, 最大幅度:%.2f", persistDuration, bestPeak));
                // Stamped at the run's last sustained sample.
                return new MotionEvent(MotionType.WAKE, bestPeak, endTs,
                        Math.max(WAKE_MIN_DURATION_MS, persistDuration));
            }
            return null;
        }
    }

    /**
     * Maps an offset from the oldest of the newest samples entries to its stored time, using the
     * same index formula as the scan in detectWake.
     */
    private long timeAtOffset(long referenceNow, int offsetFromOldest, int samples) {
        int idx = (bufferPos - samples + offsetFromOldest + BUFFER_SIZE) % BUFFER_SIZE;
        return timeBuffer[idx];
    }

    // ── 安静检测 ──────────────────────────────────────────────────
    // 检查 [end - durationMs, end] 区间是否安静
    private boolean isQuietBefore(long end, int durationMs) {
        // Scans newest back to start and counts only samples no later than end. It needs at least
        // 30 samples, at least 80% of them quiet: 32 quiet out of 40 gives 0.8 and passes.
        int quietCount = 0, totalCount = 0;
        long start = end - durationMs;
        synchronized (this) {
            for (int i = 0; i < bufferCount; i++) {
                int idx = (bufferPos - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
                long t = timeBuffer[idx];
                if (t < start) break;
                if (t <= end) {
                    totalCount++;
                    if (magBuffer[idx] <= QUIET_THRESHOLD) quietCount++;
                }
            }
        }
        return totalCount >= 30 && (float) quietCount / totalCount >= 0.8f;
    }

    /**
     * Same 80% rule over the last durationMs, but it needs only 15 samples, since the window
     * detectTurn passes is 1.2 s.
     */
    private boolean isQuietRecent(long now, int durationMs) {
        int quietCount = 0, totalCount = 0;
        long start = now - durationMs;
        synchronized (this) {
            for (int i = 0; i < bufferCount; i++) {
                int idx = (bufferPos - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
                if (timeBuffer[idx] < start) break;
                totalCount++;
                if (magBuffer[idx] <= QUIET_THRESHOLD) quietCount++;
            }
        }
        return totalCount >= 15 && (float) quietCount / totalCount >= 0.8f;
    }

    // ── 查询方法 ─────────────────────────────────────────────────
    public boolean hasTurnMotionSince(long since) {
        // since is inclusive. Only events still in the list count, so anything pruned or pushed
        // out by the 20-entry cap is missed.
        synchronized (pendingEvents) {
            for (MotionEvent e : pendingEvents)
                if (e.type == MotionType.TURN && e.timestamp >= since) return true;
        }
        return false;
    }

    public boolean hasWakeMotionSince(long since) {
        synchronized (pendingEvents) {
            for (MotionEvent e : pendingEvents)
                if (e.type == MotionType.WAKE && e.timestamp >= since) return true;
        }
        return false;
    }

    /**
     * Returns the TURN with the greatest timestamp at or after since, or null. On equal timestamps
     * the strict comparison keeps the one earlier in the list.
     */
    public MotionEvent getLatestTurnSince(long since) {
        MotionEvent latest = null;
        synchronized (pendingEvents) {
            for (MotionEvent e : pendingEvents)
                if (e.type == MotionType.TURN && e.timestamp >= since)
                    if (latest == null || e.timestamp > latest.timestamp) latest = e;
        }
        return latest;
    }

    /**
     * Same selection as getLatestTurnSince, for WAKE events.
     */
    public MotionEvent getLatestWakeSince(long since) {
        MotionEvent latest = null;
        synchronized (pendingEvents) {
            for (MotionEvent e : pendingEvents)
                if (e.type == MotionType.WAKE && e.timestamp >= since)
                    if (latest == null || e.timestamp > latest.timestamp) latest = e;
        }
        return latest;
    }
}

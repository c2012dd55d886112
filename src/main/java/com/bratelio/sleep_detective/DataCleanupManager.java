/*
 * Deletes sleep records and audio recordings older than a retention period chosen in shared
 * preferences, and reports storage totals. cleanupIfNeeded rate-limits performCleanup to once per
 * 24 hours using a timestamp saved in the same preferences. performCleanup derives a cutoff from
 * the retention setting, removes expired database rows with their recordings, sweeps remaining
 * files by the same cutoff and stamps the cleanup time. The database helper and file manager are
 * shared by every method, and after close() every public method returns an empty or failing
 * result.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 数据清理管理器
 * 
 * 功能：
 * 1. 根据用户设置的存储期清理过期数据
 * 2. 清理过期睡眠记录
 * 3. 清理对应的录音文件
 * 4. 提供存储统计信息
 */
public class DataCleanupManager {

    private static final String TAG = "DataCleanupManager";
    
    // 清理间隔时间（24小时）
    private static final long CLEANUP_INTERVAL = TimeUnit.DAYS.toMillis(1);
    
    // SharedPreferences键名
    private static final String PREFS_NAME = "sleep_detective_prefs";
    private static final String KEY_LAST_CLEANUP_TIME = "last_cleanup_time";
    /**
     * Only read here. It holds one of the STORAGE_* constants, defaults to STORAGE_30_DAYS, and
     * any other value is treated as 30 days.
     */
    private static final String KEY_STORAGE_DURATION = "storage_duration";

    // 存储期选项（默认30天）
    public static final int STORAGE_7_DAYS = 0;
    public static final int STORAGE_30_DAYS = 1;
    public static final int STORAGE_FOREVER = 2;

    private Context context;
    private SharedPreferences prefs;
    private SleepDatabaseHelper dbHelper;
    private AudioFileManager audioFileManager;

    /**
     * Preferences, database helper and file manager are all built from the passed context; only
     * the copy kept in the field is switched to the application context.
     */
    public DataCleanupManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.dbHelper = SleepDatabaseHelper.getInstance(context);
        this.audioFileManager = new AudioFileManager(context);
    }

    /**
     * 释放资源
     */
    public void close() {
        // Singleton — do NOT close
        this.dbHelper = null;
        this.audioFileManager = null;
    }

    /**
     * 检查是否需要清理（距离上次清理超过24小时）
     * 如果需要清理则执行清理
     * 
     * @return 清理结果，如果不需要清理则返回 success 为 false 的结果
     */
    public CleanupResult cleanupIfNeeded() {
        // A missing timestamp reads as 0, so the first call on a fresh install always goes on to
        // clean.
        long lastCleanupTime = prefs.getLong(KEY_LAST_CLEANUP_TIME, 0);
        long currentTime = System.currentTimeMillis();

        // Example: last run at 10:00, now 09:00 the next day gives 23 hours, which is below the
        // interval, so the call is skipped. A clock moved backwards gives a negative gap and is
        // skipped too.
        if (currentTime - lastCleanupTime < CLEANUP_INTERVAL) {
            Log.d(TAG, "距离上次清理时间太短，跳过清理");
            // success=false here means "skipped", not an error.
            return new CleanupResult(false, 0, 0, 0);
        }

        return performCleanup();
    }

    /**
     * 强制执行数据清理
     * 
     * @return 清理结果，包含删除的记录数和文件数
     */
    public CleanupResult performCleanup() {
        // Both helpers are null only after close(), so nothing is touched and the run reports
        // failure.
        if (dbHelper == null || audioFileManager == null) {
            return new CleanupResult(false, 0, 0, 0);
        }

        int storageDuration = prefs.getInt(KEY_STORAGE_DURATION, STORAGE_30_DAYS);
        
        // 如果是永久存储，不清理
        if (storageDuration == STORAGE_FOREVER) {
            Log.d(TAG, "设置为永久存储，跳过清理");
            // Stamping the time even with nothing deleted keeps cleanupIfNeeded from re-reading
            // the setting for another 24 hours.
            updateLastCleanupTime();
            return new CleanupResult(true, 0, 0, 0);
        }

        // 计算清理的日期阈值
        long cutoffTime = calculateCutoffTime(storageDuration);
        
        Log.d(TAG, "清理" + formatDuration(storageDuration) + "之前的数据，截止时间: " + cutoffTime);

        // 清理数据库
        int deletedRecords = cleanupDatabase(cutoffTime);

        // 清理音频文件
        int deletedFiles = audioFileManager.cleanOldRecordings(cutoffTime);

        // 获取清理后的统计信息
        long remainingSize = audioFileManager.getTotalRecordingsSize();

        // 更新上次清理时间
        updateLastCleanupTime();

        CleanupResult result = new CleanupResult(true, deletedRecords, deletedFiles, remainingSize);
        Log.d(TAG, "清理完成: " + result);

        return result;
    }

    /**
     * 计算清理截止时间
     * 
     * @param storageDuration 存储期常量
     * @return 截止时间戳
     */
    private long calculateCutoffTime(int storageDuration) {
        // The cutoff is relative to the current moment, time of day included. Calendar.add carries
        // across month and year boundaries, so 7 days back from the third day of a year lands in
        // the previous year.
        Calendar cal = Calendar.getInstance();
        
        switch (storageDuration) {
            case STORAGE_7_DAYS:
                cal.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case STORAGE_30_DAYS:
                cal.add(Calendar.DAY_OF_YEAR, -30);
                break;
            // Unreachable from performCleanup, which returns early for this value; it falls back
            // to 30 days like the default.
            case STORAGE_FOREVER:
                // 永久存储时不应该到这里，但以防万一
                cal.add(Calendar.DAY_OF_YEAR, -30);
                break;
            default:
                cal.add(Calendar.DAY_OF_YEAR, -30);
                break;
        }
        
        return cal.getTimeInMillis();
    }

    /**
     * 格式化存储期为可读字符串
     * 
     * @param storageDuration 存储期常量
     * @return 格式化后的字符串
     */
    private String formatDuration(int storageDuration) {
        switch (storageDuration) {
            case STORAGE_7_DAYS:
                return "7天";
            case STORAGE_30_DAYS:
                return "30天";
            case STORAGE_FOREVER:
                return "永久";
            default:
                return "未知";
        }
    }

    /**
     * 清理数据库记录
     * 
     * @param cutoffTime 截止时间
     * @return 删除的记录数
     */
    private int cleanupDatabase(long cutoffTime) {
        // Loads every record and filters in memory; only startTime strictly before the cutoff is
        // deleted, so a record starting exactly at the cutoff is kept.
        int deleted = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            List<SleepRecord> allRecords = dbHelper.getAllRecords();
            for (SleepRecord record : allRecords) {
                if (record.startTime < cutoffTime) {
                    // 先删除关联的录音文件
                    audioFileManager.deleteRecordingsForSleepRecord(record.id);
                    // 再删除数据库记录
                    dbHelper.deleteRecord(record.id);
                    deleted++;
                }
            }
            // Reached only if the whole loop finishes; any exception skips it, so endTransaction
            // rolls back.
            db.setTransactionSuccessful();
            Log.d(TAG, "已删除 " + deleted + " 条过期睡眠记录");
        } catch (Exception e) {
            Log.e(TAG, "清理数据库失败", e);
            // Rolled back: no record was deleted.
            deleted = 0;
        } finally {
            db.endTransaction();
        }
        return deleted;
    }

    /**
     * 更新上次清理时间
     */
    private void updateLastCleanupTime() {
        // apply() writes asynchronously, so the stamp is visible in memory at once but reaches
        // disk later.
        prefs.edit().putLong(KEY_LAST_CLEANUP_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * 删除单个睡眠记录及其关联文件
     * 
     * @param recordId 记录ID
     * @return 是否删除成功
     */
    public boolean deleteSleepRecord(long recordId) {
        if (dbHelper == null || audioFileManager == null) {
            return false;
        }

        // Recordings are removed before the row. An exception from either call makes the method
        // return false, even if the file deletion already happened.
        try {
            // 删除关联的录音文件
            audioFileManager.deleteRecordingsForSleepRecord(recordId);

            // 删除数据库记录
            dbHelper.deleteRecord(recordId);
            
            Log.d(TAG, "已删除睡眠记录及其录音: " + recordId);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "删除睡眠记录失败: " + recordId, e);
            return false;
        }
    }

    /**
     * 获取存储统计信息
     * 
     * @return 存储统计信息
     */
    public StorageStats getStorageStats() {
        // A closed manager yields all-zero stats, including storageDurationDays 0, which matches
        // none of the normal values.
        if (dbHelper == null || audioFileManager == null) {
            return new StorageStats();
        }

        StorageStats stats = new StorageStats();

        // 获取记录数量
        List<SleepRecord> allRecords = dbHelper.getAllRecords();
        // Counts every stored record, expired or not, since this does not apply the cutoff.
        stats.recordCount = allRecords.size();

        // 计算总睡眠时间
        long totalSleepTime = 0;
        for (SleepRecord record : allRecords) {
            totalSleepTime += record.getDurationMillis();
        }
        stats.totalSleepTimeMs = totalSleepTime;

        // 获取录音总大小
        stats.recordingsSizeBytes = audioFileManager.getTotalRecordingsSize();

        // 获取存储期设置
        stats.storageDurationDays = getStorageDurationDays();

        return stats;
    }

    /**
     * 获取存储期天数（用于统计显示）
     */
    private int getStorageDurationDays() {
        // -1 stands for permanent storage; unknown values map to 30, matching calculateCutoffTime.
        int duration = prefs.getInt(KEY_STORAGE_DURATION, STORAGE_30_DAYS);
        switch (duration) {
            case STORAGE_7_DAYS:
                return 7;
            case STORAGE_FOREVER:
                return -1;  // 永久
            case STORAGE_30_DAYS:
            default:
                return 30;
        }
    }

    /**
     * 清理结果数据类
     */
    public static class CleanupResult {
        /**
         * success is true whenever a cleanup actually ran, even if the database step failed and
         * reported 0 deleted records.
         */
        public final boolean success;
        public final int deletedRecords;
        public final int deletedFiles;
        public final long remainingSizeBytes;

        public CleanupResult(boolean success, int deletedRecords, int deletedFiles, long remainingSizeBytes) {
            this.success = success;
            this.deletedRecords = deletedRecords;
            this.deletedFiles = deletedFiles;
            this.remainingSizeBytes = remainingSizeBytes;
        }

        @Override
        public String toString() {
            // Bytes are shown in binary megabytes: 5,242,880 bytes prints as 5.00MB. The default
            // locale decides the decimal separator.
            return String.format(Locale.getDefault(), 
                "CleanupResult{success=%s, deletedRecords=%d, deletedFiles=%d, remainingSize=%.2fMB}",
                success, deletedRecords, deletedFiles, remainingSizeBytes / (1024.0 * 1024.0));
        }
    }

    /**
     * 存储统计信息数据类
     */
    public static class StorageStats {
        /**
         * Plain mutable holder filled by getStorageStats. storageDurationDays is 7, 30, -1 for
         * permanent, or 0 when the manager was closed.
         */
        public int recordCount;
        public long totalSleepTimeMs;
        public long recordingsSizeBytes;
        public int storageDurationDays;

        /**
         * 获取格式化的总睡眠时间
         */
        public String getFormattedTotalSleepTime() {
            // Hours are not wrapped at 24. Example: 5,400,000 ms gives 1 hour and 90 % 60 = 30
            // minutes.
            long hours = totalSleepTimeMs / 3600000;
            long minutes = (totalSleepTimeMs / 60000) % 60;
            return String.format(Locale.getDefault(), "%d小时%d分钟", hours, minutes);
        }

        /**
         * 获取格式化的录音大小
         */
        public String getFormattedRecordingsSize() {
            // Below 1024 bytes the raw count is shown, so 1023 stays "1023 B", while 1536 becomes
            // "1.50 KB" and anything from 1,048,576 up is in MB.
            if (recordingsSizeBytes < 1024) {
                return recordingsSizeBytes + " B";
            } else if (recordingsSizeBytes < 1024 * 1024) {
                return String.format(Locale.getDefault(), "%.2f KB", recordingsSizeBytes / 1024.0);
            } else {
                return String.format(Locale.getDefault(), "%.2f MB", recordingsSizeBytes / (1024.0 * 1024.0));
            }
        }
    }
}

/*
 * Uploads every locally unsynced sleep record to the server in one batch request and reports the
 * outcome through SyncCallback. uploadUnsyncedRecords checks login and loads the unsynced records
 * from SleepDatabaseHelper. It gives any record without a clientId a new random UUID, saved at
 * once, and converts each record to a ServerSleepRecord. It then enqueues the asynchronous sync
 * call. Each path calls the callback at most once: either from the early checks or from Retrofit's
 * onResponse or onFailure.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.util.Log;

import com.bratelio.sleep_detective.network.ApiClient;
import com.bratelio.sleep_detective.network.ApiResult;
import com.bratelio.sleep_detective.network.ServerSleepRecord;
import com.bratelio.sleep_detective.network.SyncRecordsRequest;
import com.bratelio.sleep_detective.network.TokenManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 数据同步管理器
 * 负责多次睡眠录音的批量上传
 */
public class SyncManager {

    private static final String TAG = "SyncManager";
    private final Context context;
    private final SleepDatabaseHelper dbHelper;

    public SyncManager(Context context) {
        // Keeps the application context, which outlives any Activity that creates this manager and
        // is read again inside the asynchronous response.
        this.context = context.getApplicationContext();
        this.dbHelper = SleepDatabaseHelper.getInstance(context);
    }

    /**
     * 同步未上传的记录到服务器
     */
    public void uploadUnsyncedRecords(SyncCallback callback) {
        // Without a login it fails before reading the database or sending anything.
        if (!TokenManager.getInstance(context).isLoggedIn()) {
            Log.w(TAG, "uploadUnsyncedRecords: user not logged in");
            if (callback != null) callback.onFailure("请先登录");
            return;
        }

        List<SleepRecord> unsyncedRecords = dbHelper.getUnsyncedRecords();
        // An empty list counts as success with 0 records, and no request is made.
        if (unsyncedRecords.isEmpty()) {
            Log.d(TAG, "uploadUnsyncedRecords: no unsynced records");
            if (callback != null) callback.onSuccess(0);
            return;
        }

        Log.d(TAG, "uploadUnsyncedRecords: uploading " + unsyncedRecords.size() + " records");

        // Convert to server format
        List<ServerSleepRecord> serverRecords = new ArrayList<>();
        List<SleepRecord> recordsToSync = new ArrayList<>();
        // Times are sent in Asia/Shanghai wall-clock time without an offset, whatever the device
        // zone; epoch 0 formats as 1970-01-01T08:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));

        for (SleepRecord record : unsyncedRecords) {
            // The new clientId is saved before the upload, so a retry after a failed request
            // reuses the same id instead of creating another.
            if (record.clientId == null || record.clientId.isEmpty()) {
                record.clientId = UUID.randomUUID().toString();
                dbHelper.saveClientId(record.id, record.clientId);
            }
            recordsToSync.add(record);
            ServerSleepRecord serverRecord = new ServerSleepRecord();
            serverRecord.clientId = record.clientId;
            serverRecord.startTime = sdf.format(new Date(record.startTime));
            serverRecord.endTime = sdf.format(new Date(record.endTime));
            // Integer division truncates: 5,399,000 ms is 89.98 minutes and is sent as 89.
            serverRecord.durationMinutes = (int) (record.getDurationMillis() / 60000);
            serverRecord.score = record.score;
            serverRecord.snoreCount = record.snoreCount;
            serverRecord.talkCount = record.talkCount;
            serverRecord.turnCount = record.turnCount;
            serverRecord.wakeCount = record.wakeCount;
            serverRecord.coughCount = record.coughCount;
            serverRecord.apneaCount = record.apneaCount;
            // Every record is sent with privacy 0.
            serverRecord.privacy = 0;
            serverRecords.add(serverRecord);
        }

        // Captured before the call so the callback reports how many records were sent.
        int totalCount = recordsToSync.size();

        SyncRecordsRequest request = new SyncRecordsRequest(serverRecords);
        ApiClient.getInstance().getService().syncRecords(request).enqueue(new Callback<ApiResult<Void>>() {
            @Override
            public void onResponse(Call<ApiResult<Void>> call, Response<ApiResult<Void>> response) {
                // Success needs an HTTP 2xx, a body, and the body's own success flag; a 200 with a
                // failed business result takes the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // updateClientId runs for the sent records only after the server confirms the
                    // batch.
                    for (SleepRecord record : recordsToSync) {
                        dbHelper.updateClientId(record.id, record.clientId);
                    }
                    Log.i(TAG, "uploadUnsyncedRecords: success, " + totalCount + " records synced");
                    if (callback != null) callback.onSuccess(totalCount);
                } else {
                    int httpCode = response.code();
                    // Without a body, the business code falls back to the HTTP code and the
                    // message to the HTTP reason phrase.
                    int bizCode = response.body() != null ? response.body().code : httpCode;
                    String bizMsg = response.body() != null ? response.body().message : response.message();
                    Log.w(TAG, "uploadUnsyncedRecords: server error httpCode=" + httpCode
                            + " bizCode=" + bizCode + " msg=" + bizMsg);
                    
                    // 提取友好错误消息
                    String errorMsg = bizMsg;
                    if (errorMsg == null || errorMsg.isEmpty()) {
                        errorMsg = "同步失败(错误码:" + httpCode + ")";
                    }
                    
                    // 特别处理 401/403 认证错误
                    if (httpCode == 401 || httpCode == 403) {
                        if (!TokenManager.getInstance(context).isLoggedIn()) {
                            errorMsg = "登录已过期，请重新登录";
                        } else {
                            errorMsg = "网络不稳定，数据将在网络恢复后自动同步";
                        }
                    }
                    
                    if (callback != null) callback.onFailure(errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiResult<Void>> call, Throwable t) {
                Log.e(TAG, "uploadUnsyncedRecords: network failure", t);
                // The exception text is passed to the caller as is, with a generic message when it
                // is null or empty.
                String errorMsg = t.getMessage();
                
                // 提取友好错误消息
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = "网络连接失败，请检查网络";
                }
                
                if (callback != null) callback.onFailure(errorMsg);
            }
        });
    }

    /**
     * Overload with no callback, so results only reach the log.
     */
    public void uploadUnsyncedRecords() {
        uploadUnsyncedRecords(null);
    }

    /**
     * onSuccess receives the number of records sent (0 when none were pending); onFailure receives
     * a message meant for display.
     */
    public interface SyncCallback {
        void onSuccess(int syncedCount);
        void onFailure(String message);
    }
}

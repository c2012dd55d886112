/*
 * Uploads a finished sleep record and its audio clips to the anonymous sync endpoints, keyed by a
 * persistent device id, and can ask the server to attach this device's anonymous records to the
 * logged-in user. upload starts a background thread that posts the record as a JSON map with a
 * blocking call. Only a success reply leads to the multipart audio upload, which uses the server's
 * record id. mergeToUser runs on its own thread, and failures throughout are logged rather than
 * returned.
 */
package com.bratelio.sleep_detective.network;

import android.content.Context;
import android.util.Log;

import com.bratelio.sleep_detective.AudioFileManager;
import com.bratelio.sleep_detective.SleepRecord;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * 匿名同步管理器
 * 以匿名方式上传睡眠记录数据到服务端
 */
public class AnonymousSyncManager {

    private static final String TAG = "AnonymousSync";

    private final Context context;
    private final AudioFileManager audioFileManager;
    private final String deviceId;
    private final TokenManager tokenManager;

    public AnonymousSyncManager(Context context) {
        this.context = context.getApplicationContext();
        this.audioFileManager = new AudioFileManager(context);
        // The device id is read once here, so every upload and merge from this instance sends the
        // same value.
        this.deviceId = DeviceIdManager.getInstance(context).getDeviceId();
        this.tokenManager = TokenManager.getInstance(context);
    }

    /**
     * 上传睡眠记录到服务端（异步，带音频文件）
     * 已登录时附带用户ID
     */
    public void upload(SleepRecord record) {
        // A new thread per call, because doUpload makes blocking execute calls that must stay off
        // the main thread; calls are not queued, so two uploads can run at once.
        new Thread(() -> doUpload(record)).start();
    }

    private void doUpload(SleepRecord record) {
        // A fresh UUID on every attempt, so uploading the same record twice sends two different
        // clientIds.
        String clientId = UUID.randomUUID().toString();
        boolean isLoggedIn = tokenManager.isLoggedIn();
        Log.d(TAG, "Uploading record: clientId=" + clientId + " deviceId=" + deviceId + " loggedIn=" + isLoggedIn);

        // Times are sent as Asia/Shanghai wall-clock text with no offset; for example, epoch 0
        // becomes 1970-01-01T08:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));

        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", deviceId);
        body.put("clientId", clientId);
        body.put("startTime", sdf.format(new Date(record.startTime)));
        body.put("endTime", sdf.format(new Date(record.endTime)));
        // Integer division truncates; for example, 5,399,999 ms gives 89 minutes, not 90.
        body.put("durationMinutes", (int) (record.getDurationMillis() / 60000));
        body.put("score", record.score);
        body.put("snoreCount", record.snoreCount);
        body.put("talkCount", record.talkCount);
        body.put("turnCount", record.turnCount);
        body.put("wakeCount", record.wakeCount);
        body.put("coughCount", record.coughCount);
        body.put("apneaCount", record.apneaCount);
        body.put("privacy", 0);

        // 已登录用户自动传 userId
        if (isLoggedIn) {
            // Only uploads made while logged in carry userId; the others are identified by
            // deviceId alone.
            body.put("userId", tokenManager.getUserId());
        }

        try {
            Response<ApiResult<AnonymousUploadResponse>> response = ApiClient.getInstance()
                    .getService().uploadAnonymousRecord(body).execute();

            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                // The server's record id addresses the audio upload, while the local record.id is
                // used only to find the clip files.
                long serverRecordId = response.body().data.recordId;
                Log.i(TAG, "Record uploaded, serverId=" + serverRecordId);

                // 上传关联的音频文件
                uploadAudioFiles(serverRecordId, record.id);
            } else {
                // Logs the envelope code when a body was parsed, else the HTTP status; for
                // example, a 500 with no parsed body logs code=500.
                Log.w(TAG, "Record upload failed: code=" + (response.body() != null ? response.body().code : response.code()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Record upload error", e);
        }
    }

    /**
     * 上传关联的音频文件
     */
    private void uploadAudioFiles(long serverRecordId, long localRecordId) {
        List<AudioFileManager.RecordingClip> recordings =
                audioFileManager.getRecordingsForSleepRecord(localRecordId);
        if (recordings.isEmpty()) {
            Log.d(TAG, "No audio files for record " + localRecordId);
            return;
        }

        Log.d(TAG, "Uploading " + recordings.size() + " audio files for record " + serverRecordId);

        // deviceId is sent again as a text/plain form part beside the files.
        RequestBody deviceIdBody = RequestBody.create(this.deviceId, MediaType.parse("text/plain"));
        List<MultipartBody.Part> parts = new ArrayList<>();
        for (AudioFileManager.RecordingClip clip : recordings) {
            File file = new File(clip.filePath);
            // Clips whose files are missing on disk are skipped silently, so the request may carry
            // fewer parts than recordings found.
            if (file.exists()) {
                RequestBody fileBody = RequestBody.create(file, MediaType.parse("audio/wav"));
                // Each file becomes a form part named files with its own file name, labelled
                // audio/wav whatever its actual content.
                parts.add(MultipartBody.Part.createFormData("files", file.getName(), fileBody));
            }
        }

        // If every clip file was missing, no request is made.
        if (parts.isEmpty()) return;

        try {
            Response<ApiResult<Map<String, Object>>> response = ApiClient.getInstance()
                    .getService().uploadAnonymousAudio(serverRecordId, deviceIdBody, parts).execute();

            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                Object count = response.body().data != null ? response.body().data.get("uploadedCount") : null;
                // Gson decodes numbers in a Map<String,Object> as Double, so the Number check
                // handles that; -1 is logged when the count is absent or not a number.
                Log.i(TAG, "Audio files uploaded: " + (count instanceof Number ? ((Number) count).intValue() : -1));
            } else {
                Log.w(TAG, "Audio upload failed: code=" + (response.body() != null ? response.body().code : response.code()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Audio upload error", e);
        }
    }

    /**
     * 手动触发匿名数据合并到用户账户
     */
    public void mergeToUser() {
        // Requires a login and a positive user id; otherwise it returns at once with nothing
        // logged.
        if (!tokenManager.isLoggedIn()) return;
        long userId = tokenManager.getUserId();
        if (userId <= 0) return;

        new Thread(() -> {
            try {
                Log.d(TAG, "Merging anonymous data to user: userId=" + userId + " deviceId=" + deviceId);
                Response<ApiResult<Map<String, Object>>> response = ApiClient.getInstance()
                        .getService().mergeAnonymousToUser(userId, deviceId).execute();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Object count = response.body().data != null ? response.body().data.get("mergedCount") : null;
                    // Here a missing or non-numeric mergedCount logs as 0, unlike the -1 used for
                    // audio.
                    Log.i(TAG, "Anonymous data merged: " + (count instanceof Number ? ((Number) count).intValue() : 0) + " records");
                } else {
                    Log.w(TAG, "Merge failed: code=" + (response.body() != null ? response.body().code : response.code()));
                }
            } catch (Exception e) {
                Log.e(TAG, "Merge error", e);
            }
        }).start();
    }
}

/*
 * Checks a remote JSON file for a newer build, offers it in a dialog, downloads the APK through
 * the system DownloadManager and hands it to the package installer. checkUpdate parses the
 * response into UpdateInfo and reports through UpdateCheckCallback, and showUpdateDialog either
 * records a put-off versionCode in SharedPreferences or calls downloadApk. downloadApk enqueues
 * the download, shows a progress dialog and starts a 500 ms poll on a main-thread Handler, while a
 * completion BroadcastReceiver watches the same download id. Whichever path first confirms success
 * sets installTriggered, waits one second, locates the file and calls installApk. installApk
 * checks the package name, signing certificates and install permission before it starts the
 * installer, and destroy, which the dialog's Cancel also calls, stops polling, closes the dialog
 * and unregisters the receiver.
 */
package com.bratelio.sleep_detective.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.bratelio.sleep_detective.BuildConfig;
import com.bratelio.sleep_detective.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 应用更新管理器 —— OkHttp + DownloadManager 实现。
 *
 * <p>检查服务器版本信息，显示更新弹窗，使用 DownloadManager 下载 APK 并触发安装。
 * 下载通过监听 DownloadManager 进度并回调 UI 更新进度条。
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    /**
     * Read once, when the class is initialised, from the JVM system property sleep.update_url; the
     * constant default applies only when that property is unset.
     */
    private static final String UPDATE_URL = System.getProperty("sleep.update_url", "https://updates.example/update.json");
    private static final String PREFS_NAME = "update_prefs";
    /**
     * Holds the versionCode the user put off with Later. checkUpdate stays silent for exactly that
     * code unless the server marks it forced, so any higher code is offered again.
     */
    private static final String KEY_IGNORED_VERSION = "ignored_version_code";

    /** 回调接口：检查结果回报。 */
    public interface UpdateCheckCallback {
        /**
         * When the network is down, onError is called on the caller's own thread. The other calls
         * are made from OkHttp's callback thread, so an implementation must post any UI work to
         * the main thread itself.
         */
        void onNewVersion(UpdateInfo info);
        void onNoUpdate();
        void onError(String message);
    }

    /** 进度回调接口：下载过程中的进度更新。 */
    public interface DownloadProgressCallback {
        /** @param percent 下载进度 0~100，-1 表示失败 */
        void onProgress(int percent);
    }

    /**
     * The application context, so this object never holds on to an Activity. Dialogs use the
     * Activity context that callers pass into showUpdateDialog and downloadApk.
     */
    private final Context context;
    private final OkHttpClient httpClient;
    private final DownloadManager downloadManager;
    /**
     * Bound to the main looper, so the poll, the delayed install and the receiver's work all run
     * on one thread. removeCallbacksAndMessages(null) clears every post at once, including a
     * pending delayed install.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays -1 until the first enqueue and is then overwritten by each new download. The poll, the
     * receiver and every cursor query filter on it.
     */
    private long downloadId = -1;
    /**
     * Created and registered lazily in downloadApk. It is set back to null after unregistering, so
     * the next download registers a fresh one.
     */
    private DownloadCompleteReceiver receiver;
    /**
     * Set on each download and used by getDownloadedApkFile as a last resort when the
     * DownloadManager row gives no usable file.
     */
    private String apkFileName;

    // 下载进度相关
    private boolean isDownloading = false;
    /**
     * Rebuilt by each showProgressDialog and nulled by dismissProgressDialog, which is why
     * updateProgressDialog checks the two views for null.
     */
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Receives each changed value from 0 to 100, or -1 on failure, always on the main thread.
     * destroy clears it.
     */
    private DownloadProgressCallback progressCallback;
    /** 上一次轮询的进度值，用于判断进度是否有变化。 */
    private int lastProgress = -1;
    /** 标记安装是否已触发，防止 BroadcastReceiver 和轮询竞争导致双重安装。 */
    private boolean installTriggered = false;

    public UpdateManager(Context context) {
        this.context = context.getApplicationContext();
        // These timeouts cover only the version check; the APK itself is fetched by
        // DownloadManager, not by this client.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** 获取当前应用的版本号（VERSION_CODE）。 */
    public int getCurrentVersionCode() {
        try {
            // If the package lookup throws, the build-time constant is returned instead, so the
            // method never fails.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get version code", e);
        }
        return BuildConfig.VERSION_CODE;
    }

    /** 获取当前应用的版本名（如 "v0.3.0"）。 */
    public String getCurrentVersionName() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Adds the prefix to the raw name, so versionName 0.3.0 is returned as v0.3.0. The
            // server's name in the dialog is shown as the server sends it.
            return "v" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get version name", e);
        }
        return "v" + BuildConfig.VERSION_NAME;
    }

    /**
     * 检查更新。
     *
     * @param callback 回调
     */
    public void checkUpdate(UpdateCheckCallback callback) {
        // The check is skipped before any request when there is no network. isNetworkAvailable
        // also counts a network that is still connecting.
        if (!isNetworkAvailable()) {
            callback.onError(context.getString(R.string.update_network_error));
            return;
        }

        Request request = new Request.Builder().url(UPDATE_URL).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Check update failed", e);
                callback.onError(context.getString(R.string.update_network_error));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Any non-2xx status, such as 404, is reported as the same network error as a
                // connection failure.
                if (!response.isSuccessful()) {
                    callback.onError(context.getString(R.string.update_network_error));
                    if (response.body() != null) {
                        response.close();
                    }
                    return;
                }
                // try-with-resources closes the body on every return path below, including the
                // invalid-data ones.
                try (ResponseBody body = response.body()) {
                    if (body == null) {
                        callback.onError(context.getString(R.string.update_network_error));
                        return;
                    }
                    // Reads the whole response into memory. A body can be read only once, so the
                    // same string is used for both parsing and the warning log.
                    String jsonStr = body.string();
                    UpdateInfo info;
                    try {
                        // Gson leaves fields that are absent from the JSON at 0 or null, and it
                        // returns null for an empty body. The check below catches both cases.
                        info = new Gson().fromJson(jsonStr, UpdateInfo.class);
                    } catch (JsonParseException e) {
                        // Malformed JSON or a field of the wrong type: invalid, as below.
                        info = null;
                    }
                    // Bad server data is reported as no update, not as an error, so the user just
                    // sees the app as current. For example, versionCode 0 or an empty downloadUrl
                    // ends here.
                    if (info == null || info.versionCode <= 0
                            || info.downloadUrl == null || info.downloadUrl.isEmpty()
                            || info.versionName == null || info.versionName.isEmpty()) {
                        Log.w(TAG, "Invalid update info: " + jsonStr);
                        callback.onNoUpdate();
                        return;
                    }
                    Log.d(TAG, "Server version: " + info.versionName
                            + " (code=" + info.versionCode + ")"
                            + ", local: " + getCurrentVersionName()
                            + " (code=" + getCurrentVersionCode() + ")");
                    // Only a strictly higher code counts. With server 12 and local 12, or server
                    // 11 and local 12, onNoUpdate is called.
                    if (info.versionCode > getCurrentVersionCode()) {
                        SharedPreferences prefs = context.getSharedPreferences(
                                PREFS_NAME, Context.MODE_PRIVATE);
                        // The default 0 can never match a valid code, because the check above
                        // requires versionCode to be above 0.
                        int ignoredCode = prefs.getInt(KEY_IGNORED_VERSION, 0);
                        // Suppresses only the exact code that was put off. If 12 was put off and
                        // the server then offers 13, the dialog appears again; forceUpdate shows
                        // 12 even though it was put off.
                        if (info.versionCode == ignoredCode && !info.forceUpdate) {
                            callback.onNoUpdate();
                        } else {
                            callback.onNewVersion(info);
                        }
                    } else {
                        callback.onNoUpdate();
                    }
                }
            }
        });
    }

    /**
     * 显示更新弹窗。
     *
     * @param activity    Activity 实例
     * @param info        更新信息
     * @param onConfirm   用户点击"立即更新"时的回调
     */
    public void showUpdateDialog(Context activity, UpdateInfo info,
                                  Runnable onConfirm) {
        // A null updateLog leaves only the version line followed by two blank lines.
        String message = activity.getString(R.string.update_new_version, info.versionName)
                + "\n\n" + (info.updateLog != null ? info.updateLog : "");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_dialog_title))
                .setMessage(message)
                .setCancelable(!info.forceUpdate);

        builder.setPositiveButton(R.string.update_dialog_update_now,
                (dialog, which) -> {
                    dialog.dismiss();
                    // onConfirm runs before the download starts. The download starts whether or
                    // not a callback was given.
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                    downloadApk(activity, info);
                });

        if (!info.forceUpdate) {
            builder.setNegativeButton(R.string.update_dialog_later,
                    (dialog, which) -> {
                        dialog.dismiss();
                        SharedPreferences prefs = context.getSharedPreferences(
                                PREFS_NAME, Context.MODE_PRIVATE);
                        // apply writes asynchronously, but the in-memory value is visible at once
                        // to the next checkUpdate in this process.
                        prefs.edit().putInt(KEY_IGNORED_VERSION, info.versionCode).apply();
                    });
        }

        builder.show();
    }

    /**
     * 使用 DownloadManager 下载 APK 并安装。
     *
     * @param context  Context
     * @param info     更新信息
     */
    public void downloadApk(Context context, UpdateInfo info) {
        // The public entry point checks again, because it can be called without going through
        // checkUpdate's validation. Its toasts use the application context.
        if (info == null || info.downloadUrl == null || info.downloadUrl.isEmpty()) {
            Log.e(TAG, "downloadApk: invalid update info or missing downloadUrl");
            Toast.makeText(this.context, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isNetworkAvailable()) {
            Toast.makeText(this.context, R.string.update_network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // 注册广播接收
        if (receiver == null) {
            receiver = new DownloadCompleteReceiver();
            // From API 33 a dynamically registered receiver must declare its export state.
            // Exported lets the completion broadcast reach it from outside the app's process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(receiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                        Context.RECEIVER_EXPORTED);
            } else {
                this.context.registerReceiver(receiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }

        // 显示进度弹窗
        showProgressDialog(context);

        // The name embeds the server's version name, so versionName 0.4.0 gives
        // cloud_sleep_0.4.0.apk. The fallback lookup in getDownloadedApkFile rebuilds the same
        // path.
        apkFileName = "cloud_sleep_" + info.versionName + ".apk";

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.downloadUrl));
        request.setTitle(this.context.getString(R.string.app_name) + " " + info.versionName);
        request.setDescription(this.context.getString(R.string.update_downloading));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // Saved in the app-specific external Downloads directory, the same directory
        // getDownloadedApkFile checks last.
        request.setDestinationInExternalFilesDir(this.context, Environment.DIRECTORY_DOWNLOADS, apkFileName);
        // A new id replaces the old one. An earlier download that is still running is no longer
        // polled or matched by the receiver.
        downloadId = downloadManager.enqueue(request);

        // 启动进度轮询
        isDownloading = true;
        // Both flags must be reset before polling starts. A leftover true would make the first
        // poll and the receiver return at once.
        installTriggered = false;
        lastProgress = -1;
        startProgressPolling();
    }

    /** 显示下载进度弹窗。 */
    private void showProgressDialog(Context context) {
        // An earlier progress dialog is closed first, so that a second download never leaves two
        // stacked dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // 创建进度条
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        // Converts 16 dp to pixels. At density 2.0 the padding is 32 px, and the text's top
        // padding is half that, 16 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, 0);

        // 创建进度文字
        progressText = new TextView(context);
        progressText.setText(this.context.getString(R.string.update_downloading) + " 0%");
        progressText.setTextSize(14);
        progressText.setTextColor(context.getResources().getColor(R.color.text_secondary, null));
        progressText.setGravity(Gravity.CENTER);
        progressText.setPadding(padding, padding / 2, padding, padding);

        // 布局
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(progressBar);
        layout.addView(progressText);

        // It can't be cancelled by Back or an outside tap; only its Cancel button or the install
        // path closes it.
        progressDialog = new AlertDialog.Builder(context)
                .setTitle(this.context.getString(R.string.update_dialog_title))
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // Cancel ends the download as well: DownloadManager drops it, and without the
                    // receiver no completion installs it.
                    downloadManager.remove(downloadId);
                    destroy();
                })
                .create();
        progressDialog.show();
    }

    /** 更新进度弹窗的进度。 */
    private void updateProgressDialog(int progress) {
        // Views are null once the dialog has been dismissed, for example when the receiver
        // finishes after destroy, so the update is then skipped.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (progressText != null) {
            progressText.setText(context.getString(R.string.update_downloading) + " " + progress + "%");
        }
    }

    /** 关闭进度弹窗并停止轮询。 */
    private void dismissProgressDialog() {
        // Clearing the flag and every handler post stops the poll. Called from destroy during the
        // one-second delay, it also cancels the pending install.
        isDownloading = false;
        progressHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            // Any exception from dismiss is swallowed, so the three fields below are always reset.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
                // 忽略 dismiss 时可能抛出的异常
            }
        }
        progressDialog = null;
        progressBar = null;
        progressText = null;
    }

    /** 每 500ms 轮询一次下载进度。 */
    private void startProgressPolling() {
        // The first poll is posted to run as soon as the main thread is free; later ones
        // reschedule themselves.
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stops a run that was already queued when a download ended or the receiver
                // started the install.
                if (!isDownloading || installTriggered) return;
                int progress = queryDownloadProgress();
                // UI and callback are touched only when the value changes. A poll that repeats the
                // same value, such as 42 and then 42 again, only reschedules.
                if (progress >= 0 && progress != lastProgress) {
                    lastProgress = progress;
                    // 回调到 UI
                    updateProgressDialog(progress);
                    if (progressCallback != null) {
                        progressCallback.onProgress(progress);
                    }
                    // 如果下载完成，触发安装
                    if (progress >= 100 && verifyDownloadComplete()) {
                        // 下载完成，关闭弹窗并触发安装（双重验证后才触发）
                        isDownloading = false;
                        // A value of 100 means the status is successful, because the query caps
                        // anything else at 99; verifyDownloadComplete then checks the byte counts
                        // too. Setting the flag now makes the receiver's onReceive return early.
                        installTriggered = true;
                        updateProgressDialog(100);
                        // The one-second delay lets the dialog show 100% before it closes. The
                        // runnable dismisses the dialog, finds the file and then unregisters the
                        // receiver.
                        progressHandler.postDelayed(() -> {
                            dismissProgressDialog();
                            File apkFile = getDownloadedApkFile();
                            if (apkFile != null && apkFile.length() > 0) {
                                installApk(apkFile);
                            } else {
                                Toast.makeText(UpdateManager.this.context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                            }
                            // 取消注册广播接收器，防止后续重复触发
                            try {
                                // The receiver may already have unregistered itself, so any
                                // exception here is ignored.
                                UpdateManager.this.context.unregisterReceiver(receiver);
                            } catch (Exception ignored) { /* 忽略已注销的异常 */ }
                            // A later download registers a new one.
                            receiver = null;
                        }, 1000);
                    }
                } else if (progress < 0) {
                    // 下载失败
                    dismissProgressDialog();
                    // Reached only for STATUS_FAILED. The return skips rescheduling, and
                    // dismissProgressDialog has already removed any other queued posts.
                    Toast.makeText(UpdateManager.this.context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                    if (progressCallback != null) {
                        progressCallback.onProgress(-1);
                    }
                    return;
                }
                // Reschedules every 500 ms while the download is still active and no install has
                // started.
                if (isDownloading && !installTriggered) {
                    progressHandler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * 二次验证：通过 DownloadManager 查询确认下载真正完成。
     * 检查状态为成功且 bytes_so_far 不小于 total_size。
     */
    private boolean verifyDownloadComplete() {
        // Returns true only if the row exists, its status is successful and, when the size is
        // known, downloaded bytes are not below the total.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            // A missing status column gives -1, which is never successful, so the check fails.
            int status = statusIndex >= 0 ? cursor.getInt(statusIndex) : -1;
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                cursor.close();
                return false;
            }
            int bytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            long downloaded = bytesIndex >= 0 ? cursor.getLong(bytesIndex) : 0;
            long total = totalIndex >= 0 ? cursor.getLong(totalIndex) : 0;
            cursor.close();
            Log.d(TAG, "verifyDownloadComplete: downloaded=" + downloaded + ", total=" + total);
            // 如果获取到总大小且下载量不足，说明未完成
            if (total > 0 && downloaded < total) {
                // For example, 6,999,999 of 7,000,000 fails here. An unknown size, reported as -1
                // or 0, passes on the successful status alone.
                return false;
            }
            return true;
        }
        if (cursor != null) cursor.close();
        // No row for this id, such as after the download was removed, counts as not complete.
        return false;
    }

    /** 查询 DownloadManager 当前下载进度。返回 0~100 或 -1 表示错误。 */
    private int queryDownloadProgress() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // Successful and failed are returned directly. Pending, paused and running downloads fall
        // through to the byte calculation.
        if (cursor != null && cursor.moveToFirst()) {
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = statusIndex >= 0 ? cursor.getInt(statusIndex) : -1;
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                cursor.close();
                return 100;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                cursor.close();
                return -1;
            }
            int bytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            long downloaded = bytesIndex >= 0 ? cursor.getLong(bytesIndex) : 0;
            long total = totalIndex >= 0 ? cursor.getLong(totalIndex) : 0;
            cursor.close();
            if (total > 0) {
                // Multiplying in long before dividing avoids int overflow on large files. Integer
                // division truncates, so 6,999,999 of 7,000,000 bytes gives 99, not 100. Example:
                // 3,500,000 of 7,000,000 gives 50. Until the status is successful it stays at 99,
                // so the first 100 is the one that the install check can confirm.
                return (int) Math.min(99, downloaded * 100 / total);
            }
            // 无法确定总大小也有有效下载量，至少返回 1% 表示进度已开始
            if (downloaded > 0) {
                return 1;
            }
            // Reports 0 when nothing has been received yet and the size is unknown, which keeps
            // polling without showing an error.
            return 0;
        }
        if (cursor != null) cursor.close();
        // A missing row also reports 0, not -1, so polling goes on instead of showing the failure
        // toast.
        return 0;
    }

    /** 获取下载的 APK 文件，优先从 DownloadManager Cursor 获取实际路径。 */
    private File getDownloadedApkFile() {
        // 首先尝试从 DownloadManager 获取实际本地路径
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            if (uriIndex >= 0) {
                String localUri = cursor.getString(uriIndex);
                Log.d(TAG, "COLUMN_LOCAL_URI: " + localUri);
                if (localUri != null) {
                    Uri uri = Uri.parse(localUri);
                    // 如果是 file:// Uri，直接从路径获取
                    if ("file".equals(uri.getScheme())) {
                        File file = new File(uri.getPath());
                        Log.d(TAG, "Cursor file path: " + file.getAbsolutePath()
                                + ", exists=" + file.exists() + ", size=" + file.length());
                        if (file.exists() && file.length() > 0) {
                            cursor.close();
                            return file;
                        }
                    }
                    // 如果是 content:// Uri，复制到缓存以获取真实文件路径
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        // Copies into external cache, or internal cache if that is unavailable, so
                        // that installApk gets a real File to check.
                        if (in != null) {
                            File outDir = context.getExternalCacheDir();
                            if (outDir == null) outDir = context.getCacheDir();
                            // A fixed name means each copy overwrites the previous update.apk.
                            File outFile = new File(outDir, "update.apk");
                            try (FileOutputStream out = new FileOutputStream(outFile)) {
                                byte[] buf = new byte[8192];
                                int len;
                                // read returns -1 at end of stream, and the loop ends on that.
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                            }
                            Log.d(TAG, "Copied from content URI to cache: " + outFile.getAbsolutePath()
                                    + ", size=" + outFile.length());
                            if (outFile.exists() && outFile.length() > 0) {
                                cursor.close();
                                return outFile;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to resolve content URI", e);
                    }
                }
            }
            cursor.close();
        }
        if (cursor != null) cursor.close();

        // 回退到按目录+文件名直接查找
        if (apkFileName != null) {
            // getExternalFilesDir returns null when external storage is unavailable, and then this
            // step is skipped.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                File file = new File(dir, apkFileName);
                Log.d(TAG, "Fallback direct path: " + file.getAbsolutePath()
                        + ", exists=" + file.exists() + ", size=" + file.length());
                if (file.exists() && file.length() > 0) {
                    return file;
                }
            }
        }
        // null tells both install paths to show the download-failed toast.
        return null;
    }

    /**
     * 设置下载进度回调。
     *
     * @param callback 进度回调，null 可取消
     */
    public void setProgressCallback(DownloadProgressCallback callback) {
        this.progressCallback = callback;
    }

    /** 触发 APK 安装。 */
    public void installApk(File apkFile) {
        // 1. 诊断输出
        Log.d(TAG, "installApk called, file=" + apkFile.getAbsolutePath()
                + ", exists=" + apkFile.exists() + ", size=" + apkFile.length());

        // Checks run in order: existence, parseable archive, same package and signer, install
        // permission; each failure shows a toast and returns.
        if (!apkFile.exists()) {
            Log.e(TAG, "APK file not found: " + apkFile.getAbsolutePath());
            Toast.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // 2. 验证 APK 文件有效性
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo returns null when the file can't be parsed as an APK, as with a
        // truncated download.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(
                apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            Log.e(TAG, "APK archive validation failed: " + apkFile.getAbsolutePath()
                    + " (file may be corrupted or not a valid APK)");
            Toast.makeText(context, R.string.update_install_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Log.d(TAG, "APK validated: packageName=" + packageInfo.packageName
                + ", versionCode=" + packageInfo.versionCode
                + ", versionName=" + packageInfo.versionName);
        // The APK must have this app's own package name and must pass hasSameSigner.
        if (!context.getPackageName().equals(packageInfo.packageName)
                || !hasSameSigner(apkFile)) {
            Log.e(TAG, "APK package or signing certificate does not match this app: "
                    + packageInfo.packageName);
            Toast.makeText(context, R.string.update_install_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // 3. 检查安装权限 (Android O+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the user's permission to install unknown apps, the settings page for this
            // package is opened and the method returns without installing.
            if (!pm.canRequestPackageInstalls()) {
                Log.w(TAG, "REQUEST_INSTALL_PACKAGES permission not granted");
                Toast.makeText(context, R.string.update_install_permission, Toast.LENGTH_LONG).show();
                try {
                    Intent permIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.getPackageName()));
                    permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(permIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open unknown app sources settings", e);
                }
                return;
            }
        }

        // 4. 优先使用 DownloadManager 原生 content:// URI
        Uri nativeUri = getDownloadManagerContentUri();
        if (nativeUri != null) {
            Log.d(TAG, "Using DownloadManager native URI: " + nativeUri);
            if (tryInstallWithUri(nativeUri)) {
                return;
            }
        }

        // 5. 回退到 FileProvider content:// URI
        Uri apkUri;
        // The authority must match a FileProvider declared in the manifest whose configured paths
        // cover the file's directory; getUriForFile throws IllegalArgumentException otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", apkFile);
            Log.d(TAG, "Fallback FileProvider URI: " + apkUri);
        } else {
            // Android 7.0 以下使用 file:// URI
            apkUri = Uri.fromFile(apkFile);
            Log.d(TAG, "Pre-Nougat file URI: " + apkUri);
        }

        if (tryInstallWithUri(apkUri)) {
            return;
        }

        // 6. 所有安装方式均失败
        Log.e(TAG, "All install methods failed");
        // Reached only when every URI tried failed to start both installer intents.
        Toast.makeText(context, R.string.update_install_failed, Toast.LENGTH_LONG).show();
    }

    /** 检查 APK 的签名证书是否与当前已安装应用一致。 */
    @SuppressWarnings("deprecation")
    private boolean hasSameSigner(File apkFile) {
        PackageManager pm = context.getPackageManager();
        try {
            Signature[] apkSigners;
            Signature[] appSigners;
            // From API 28, signingInfo is used. With one signer the APK's full certificate history
            // is used, so an update signed with a rotated key still lists the old certificate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null
                        || installed.signingInfo == null) {
                    return false;
                }
                apkSigners = archive.signingInfo.hasMultipleSigners()
                        ? archive.signingInfo.getApkContentsSigners()
                        : archive.signingInfo.getSigningCertificateHistory();
                // The installed app is compared by its current content signers.
                appSigners = installed.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                // On older releases an unreadable archive fails the check at once.
                if (archive == null) return false;
                apkSigners = archive.signatures;
                appSigners = installed.signatures;
            }
            if (apkSigners == null || apkSigners.length == 0
                    || appSigners == null || appSigners.length == 0) {
                return false;
            }
            // Every installed signer must appear in the APK's list. Installed {A} against APK {A,
            // B} passes; against APK {B} it fails.
            return Arrays.asList(apkSigners).containsAll(Arrays.asList(appSigners));
        } catch (Exception e) {
            Log.e(TAG, "Failed to read APK signing certificates", e);
            // Any failure while reading certificates counts as a mismatch, which blocks the
            // install.
            return false;
        }
    }

    /**
     * 从 DownloadManager 查询下载完成的原生 content:// URI（优先于 FileProvider）。
     */
    private Uri getDownloadManagerContentUri() {
        // Before any download has been enqueued, the id is -1 and no query is made.
        if (downloadId < 0) return null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            if (uriIndex >= 0) {
                String localUri = cursor.getString(uriIndex);
                cursor.close();
                if (localUri != null && localUri.startsWith("content://")) {
                    return Uri.parse(localUri);
                }
            } else {
                cursor.close();
            }
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * 尝试通过指定的 URI 发起安装请求。
     * 先用 ACTION_VIEW，失败则回退到 ACTION_INSTALL_PACKAGE。
     * @return true 表示安装请求已发送
     */
    private boolean tryInstallWithUri(Uri apkUri) {
        // 尝试 ACTION_VIEW（标准安装方式）
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context is the application context, not an Activity. The
        // read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
            Log.d(TAG, "Install via ACTION_VIEW succeeded: " + apkUri);
            // true means only that startActivity did not throw; the user may still cancel the
            // installer.
            return true;
        } catch (Exception e) {
            Log.w(TAG, "ACTION_VIEW failed for " + apkUri + ": " + e.getMessage());
        }

        // 回退到 ACTION_INSTALL_PACKAGE
        try {
            // Second attempt with the dedicated install action, on the same URI and with the same
            // flags.
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setData(apkUri);
            context.startActivity(installIntent);
            Log.d(TAG, "Install via ACTION_INSTALL_PACKAGE succeeded: " + apkUri);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "ACTION_INSTALL_PACKAGE failed for " + apkUri + ": " + e.getMessage());
        }
        return false;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // getActiveNetworkInfo returns null with no active network. Connecting counts as
        // available, so a request may still fail later and go to onFailure.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /** 清理资源。 */
    public void destroy() {
        // Safe to call more than once: the handler clear, dialog dismissal and null checks
        // tolerate state that is already cleaned up.
        isDownloading = false;
        progressHandler.removeCallbacksAndMessages(null);
        // Also nulls the progress views, so a late receiver call can't update a dialog that is
        // gone.
        dismissProgressDialog();
        progressCallback = null;
        if (receiver != null) {
            try {
                // Throws IllegalArgumentException when the receiver was already unregistered by
                // the install path.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // 已注销
            }
            receiver = null;
        }
    }

    /** DownloadManager 下载完成广播接收器（备用路径，主要使用轮询+verifyDownloadComplete）。 */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches only this manager's current download id, and returns early once an install
            // has started, so only one path installs.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != downloadId || installTriggered) return;

            Log.d(TAG, "Broadcast received, download may be complete");
            // 使用 verifyDownloadComplete 验证下载真正完成后再安装
            if (verifyDownloadComplete()) {
                // Taking over from the poll: setting the flags and clearing the handler stops
                // further polls before the delayed install runs.
                isDownloading = false;
                installTriggered = true;
                updateProgressDialog(100);
                progressHandler.removeCallbacksAndMessages(null);
                progressHandler.postDelayed(() -> {
                    dismissProgressDialog();
                    File apkFile = getDownloadedApkFile();
                    if (apkFile != null && apkFile.length() > 0) {
                        installApk(apkFile);
                    } else {
                        // Uses the context passed to onReceive for the toast, since this receiver
                        // is an inner class with its own parameter named context.
                        Toast.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                    }
                }, 1000);
            }
            // 取消注册广播接收器，防止轮询和广播竞争导致双重安装
            try {
                // Unregisters even when verification failed, leaving the poll as the only path to
                // completion for this download.
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
                // 已注销
            }
            // A later download registers a new one.
            if (receiver == this) receiver = null;
        }
    }
}

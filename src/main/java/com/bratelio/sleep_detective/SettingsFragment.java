/*
 * Shows the settings screen: four boolean toggles and a storage-duration index are read from a
 * private SharedPreferences file, shown in the view, and written back the moment the user changes
 * them. After a local write, syncSettingToServer pushes the same key/value to the server when the
 * user is logged in; failures are only logged, so the local value stands. Picking a storage
 * duration other than forever starts a background cleanup, and the clear-data entry loads
 * statistics on a worker thread before asking for confirmation and deleting records and
 * recordings. Work from background threads and network callbacks posts back through runOnUiThread
 * and checks isAdded first. onViewCreated must run before any handler, because it assigns prefs
 * and the managers that onDestroyView later closes.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.bratelio.sleep_detective.network.ApiClient;
import com.bratelio.sleep_detective.network.ApiResult;
import com.bratelio.sleep_detective.network.SyncSettingsRequest;
import com.bratelio.sleep_detective.network.TokenManager;
import com.bratelio.sleep_detective.update.UpdateInfo;
import com.bratelio.sleep_detective.update.UpdateManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no state between views other than what is in SharedPreferences; each onViewCreated
 * rebuilds the managers and reloads every switch from prefs.
 */
public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";
    private static final String PREFS_NAME = "sleep_detective_prefs";
    private static final String KEY_RECORDING_ENABLED = "recording_enabled";
    private static final String KEY_SNORING_INTERVENTION = "snoring_intervention";
    private static final String KEY_PRIVACY_COUNT_ONLY = "privacy_count_only";
    private static final String KEY_IMPROVEMENT_SUGGESTIONS = "improvement_suggestions";
    /**
     * The stored int is used directly as the dialog's checked position and as the index into the
     * label array, and the code compares it with DataCleanupManager constants, so those constants
     * are treated as positions 0 to 2.
     */
    private static final String KEY_STORAGE_DURATION = "storage_duration"; // 0=7days, 1=30days, 2=forever

    /**
     * Assigned in onViewCreated and read by every listener and dialog callback, so none of them
     * may run before the view is created.
     */
    private SharedPreferences prefs;
    private SwitchCompat switchRecording;
    private SwitchCompat switchSnoringIntervention;
    private SwitchCompat switchPrivacy;
    private SwitchCompat switchSuggestions;
    private TextView tvStorage;
    private TextView tvLanguageValue;
    /**
     * Created per view and closed and nulled in onDestroyView; the cleanup thread and the stats
     * thread read this field when they run.
     */
    private DataCleanupManager dataCleanupManager;
    private AudioFileManager audioFileManager;
    /**
     * Created lazily on the first manual update check and destroyed with the view, so each new
     * view starts without one.
     */
    private UpdateManager updateManager;
    private TextView tvStorageStats;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Prefs are opened before the switches are set up because the saved values decide each
        // switch's initial state.
        prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        dataCleanupManager = new DataCleanupManager(requireContext());
        audioFileManager = new AudioFileManager(requireContext());
        
        // 初始化控件
        switchRecording = view.findViewById(R.id.switch_recording);
        switchSnoringIntervention = view.findViewById(R.id.switch_snoring);
        switchPrivacy = view.findViewById(R.id.switch_privacy);
        switchSuggestions = view.findViewById(R.id.switch_suggestions);
        tvStorage = view.findViewById(R.id.tv_storage_value);
        tvLanguageValue = view.findViewById(R.id.tv_language_value);
        
        TextView tvApplicationVersionValue = view.findViewById(R.id.tv_version_update_value);
        if (tvApplicationVersionValue != null) {
            // The version label comes from the build configuration, with a "v" prefix, for example
            // version name 1.2.0 shows as "v1.2.0".
            tvApplicationVersionValue.setText("v" + BuildConfig.VERSION_NAME);
        }

        
        // 加载保存的设置
        boolean recordingEnabled = prefs.getBoolean(KEY_RECORDING_ENABLED, true);
        boolean snoringInterventionEnabled = prefs.getBoolean(KEY_SNORING_INTERVENTION, false);
        boolean privacyEnabled = prefs.getBoolean(KEY_PRIVACY_COUNT_ONLY, false);
        boolean suggestionsEnabled = prefs.getBoolean(KEY_IMPROVEMENT_SUGGESTIONS, true);
        
        // States are restored before the listeners are attached, so loading saved values does not
        // write prefs again, call the server or show toasts.
        switchRecording.setChecked(recordingEnabled);
        switchSnoringIntervention.setChecked(snoringInterventionEnabled);
        switchPrivacy.setChecked(privacyEnabled);
        switchSuggestions.setChecked(suggestionsEnabled);
        
        updateStorageText();
        
        // 设置监听器
        switchRecording.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_RECORDING_ENABLED, isChecked).apply();
            syncSettingToServer(KEY_RECORDING_ENABLED, String.valueOf(isChecked));
            showToast(getString(isChecked ? R.string.recording_enabled_msg : R.string.recording_disabled_msg));
        });
        
        switchSnoringIntervention.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_SNORING_INTERVENTION, isChecked).apply();
            syncSettingToServer(KEY_SNORING_INTERVENTION, String.valueOf(isChecked));
            showToast(getString(isChecked ? R.string.snoring_intervention_enabled_msg : R.string.snoring_intervention_disabled_msg));
        });
        
        switchPrivacy.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_PRIVACY_COUNT_ONLY, isChecked).apply();
            syncSettingToServer(KEY_PRIVACY_COUNT_ONLY, String.valueOf(isChecked));
            showToast(getString(isChecked ? R.string.privacy_enabled_msg : R.string.privacy_disabled_msg));
        });
        
        switchSuggestions.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_IMPROVEMENT_SUGGESTIONS, isChecked).apply();
            syncSettingToServer(KEY_IMPROVEMENT_SUGGESTIONS, String.valueOf(isChecked));
            showToast(getString(isChecked ? R.string.suggestions_enabled_msg : R.string.suggestions_disabled_msg));
        });
        
        // 存储时长选择
        view.findViewById(R.id.item_storage).setOnClickListener(v -> showStorageDialog());
        
        // 清除数据
        view.findViewById(R.id.item_clear_data).setOnClickListener(v -> showClearDataDialog());
        
        // 权限管理
        view.findViewById(R.id.item_permissions).setOnClickListener(v -> openPermissionSettings());
        
        // 版本与更新
        view.findViewById(R.id.item_version_update).setOnClickListener(v -> checkForUpdate());
        
        // 关于应用
        view.findViewById(R.id.item_about).setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), AboutActivity.class));
        });

        // 使用帮助
        view.findViewById(R.id.item_help).setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), HelpActivity.class));
        });

        // 语言设置
        updateLanguageText();
        view.findViewById(R.id.item_language).setOnClickListener(v -> showLanguageDialog());

    }
    
    /**
     * Any saved value other than LANG_EN, including an unknown string, shows the Chinese label.
     */
    private void updateLanguageText() {
        String lang = LocaleHelper.getSavedLanguage(requireContext());
        if (LocaleHelper.LANG_EN.equals(lang)) {
            tvLanguageValue.setText(R.string.language_en);
        } else {
            tvLanguageValue.setText(R.string.language_cn);
        }
    }

    /**
     * The dialog selects English when the saved value is LANG_EN and Chinese otherwise; a tap
     * saves the choice through LocaleHelper and recreates the activity so its resources reload in
     * the new language.
     */
    private void showLanguageDialog() {
        if (!isAdded() || getContext() == null) return;
        String currentLang = LocaleHelper.getSavedLanguage(requireContext());
        // 0 = 中文, 1 = English
        int selectedIndex = LocaleHelper.LANG_EN.equals(currentLang) ? 1 : 0;
        String[] options = {getString(R.string.language_cn), getString(R.string.language_en)};

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.language_select_title)
                .setSingleChoiceItems(options, selectedIndex, (dialog, which) -> {
                    String lang = which == 1 ? LocaleHelper.LANG_EN : LocaleHelper.LANG_CN;
                    LocaleHelper.setLanguage(requireContext(), lang);
                    dialog.dismiss();
                    // If the fragment has lost its activity by the time of the tap, the language
                    // is still saved but nothing is recreated, so it applies on the next launch.
                    if (getActivity() != null) {
                        Toast.makeText(getContext(), R.string.language_changed, Toast.LENGTH_SHORT).show();
                        getActivity().recreate();
                    }
                })
                .show();
    }

    private void updateStorageText() {
        // Falls back to the 30-day constant when nothing has been saved yet.
        int duration = prefs.getInt(KEY_STORAGE_DURATION, DataCleanupManager.STORAGE_30_DAYS); // 默认30天
        String[] options;
        // When the fragment is not attached, getString cannot be used, so fixed Chinese labels
        // stand in for the resources.
        if (isAdded() && getContext() != null) {
            options = new String[]{
                getString(R.string.storage_7_days), 
                getString(R.string.storage_30_days), 
                getString(R.string.storage_forever)
            };
        } else {
            options = new String[]{"7天", "30天", "永久"};
        }
        // The stored index is clamped into the label range before use: a stored 5 becomes 2 and
        // shows the forever label, and a stored -1 becomes 0 and shows the 7-day label.
        int safeDuration = Math.max(0, Math.min(options.length - 1, duration));
        tvStorage.setText(options[safeDuration]);
    }
    
    private void showStorageDialog() {
        // 防御性检查，确保Fragment仍然附加到Context
        if (!isAdded() || getContext() == null) {
            return;
        }
        
        String[] options = {getString(R.string.storage_7_days), getString(R.string.storage_30_days), getString(R.string.storage_forever)};
        // The saved index is the initially checked item, so the labels must stay in the same order
        // as the stored values.
        int currentSelection = prefs.getInt(KEY_STORAGE_DURATION, DataCleanupManager.STORAGE_30_DAYS);
        
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.data_storage_duration)
            .setSingleChoiceItems(options, currentSelection, (dialog, which) -> {
                // The order is save, sync, refresh the label, dismiss, then clean up; picking 7
                // days (which = 0) differs from STORAGE_FOREVER, so a cleanup starts right after
                // the new limit is stored.
                prefs.edit().putInt(KEY_STORAGE_DURATION, which).apply();
                syncSettingToServer(KEY_STORAGE_DURATION, String.valueOf(which));
                updateStorageText();
                dialog.dismiss();
                
                // 根据选择执行清理
                if (which != DataCleanupManager.STORAGE_FOREVER) { // 不是永久保存
                    performCleanup();
                }
            })
            .show();
    }
    
    /**
     * Runs the cleanup on a new thread so disk and database work stays off the main thread; the
     * result toast appears only when the cleanup reports success and the fragment is still
     * attached, and any exception is only printed.
     */
    private void performCleanup() {
        new Thread(() -> {
            try {
                DataCleanupManager.CleanupResult result = dataCleanupManager.performCleanup();
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    requireActivity().runOnUiThread(() -> {
                        // isAdded is checked again on the UI thread because the fragment can
                        // detach between posting the task and the task running.
                        if (isAdded() && result.success) {
                            String message = getString(R.string.data_cleaned_format,
                                result.deletedRecords, result.deletedFiles);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
    
    /**
     * The statistics are read on a worker thread and the dialog is built on the UI thread; nothing
     * is deleted until the positive button calls clearAllData.
     */
    private void showClearDataDialog() {
        // 先获取统计信息
        new Thread(() -> {
            DataCleanupManager.StorageStats stats = dataCleanupManager.getStorageStats();
            
            // 检查Fragment是否仍然附加
            if (!isAdded() || getActivity() == null) {
                return;
            }
            
            requireActivity().runOnUiThread(() -> {
                // 再次检查，确保在UI线程中仍然附加
                if (!isAdded()) {
                    return;
                }
                
                // The arguments must stay in the order of clear_data_dialog_message: record count,
                // formatted sleep time, then formatted recordings size.
                String message = getString(R.string.clear_data_dialog_message,
                    stats.recordCount, stats.getFormattedTotalSleepTime(), stats.getFormattedRecordingsSize());
                
                new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.clear_all_data)
                    .setMessage(message)
                    .setPositiveButton(R.string.clear_local_data, (dialog, which) -> {
                        clearAllData();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            });
        }).start();
    }
    
    /**
     * Deletes every database record first and then the recording files, all on a new thread, and
     * reports back only if the fragment is still attached.
     */
    private void clearAllData() {
        // 使用后台线程执行清除操作，避免在UI线程中执行可能导致ANR的IO操作
        new Thread(() -> {
            // 清除所有数据库记录
            SleepDatabaseHelper db = SleepDatabaseHelper.getInstance(requireContext());
            db.deleteAllRecords();
            
            // 清除所有录音文件（删除所有文件）
            long currentTime = System.currentTimeMillis();
            // The current time is passed as the cutoff for cleaning recordings, which per the
            // comment above removes all recording files.
            audioFileManager.cleanOldRecordings(currentTime);
            
            // 检查Fragment是否仍然附加，并在UI线程中更新UI
            if (isAdded()) {
                requireActivity().runOnUiThread(() -> {
                    if (isAdded()) {
                        showToast(getString(R.string.all_data_cleared));
                        Toast.makeText(getContext(), R.string.all_data_cleared, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
    
    /**
     * Opens the system app-details page for this package, where the user can grant or revoke the
     * app's permissions.
     */
    private void openPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + requireContext().getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * A manual check clears the ignored version so a version the user dismissed earlier is offered
     * again, drops any progress callback from an earlier check, shows a checking toast and then
     * waits for one of the three callbacks.
     */
    private void checkForUpdate() {
        if (!isAdded() || getContext() == null) {
            return;
        }

        try {
            if (updateManager == null) {
                updateManager = new UpdateManager(requireContext());
            }

            // Clear ignored version so manual check always shows the update
            SharedPreferences updatePrefs = requireContext().getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
            updatePrefs.edit().remove("ignored_version_code").apply();

            // Remove any progress callback from a previous check
            updateManager.setProgressCallback(null);

            showToast(getString(R.string.update_checking));

            // Each callback posts to the UI thread and checks isAdded both before posting and
            // inside the posted task, since the answer can arrive after the user has left the
            // screen.
            updateManager.checkUpdate(new UpdateManager.UpdateCheckCallback() {
                @Override
                public void onNewVersion(UpdateInfo updateInfo) {
                    if (isAdded() && getActivity() != null) {
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            updateManager.showUpdateDialog(requireActivity(), updateInfo, null);
                        });
                    }
                }

                @Override
                public void onNoUpdate() {
                    if (isAdded() && getActivity() != null) {
                        requireActivity().runOnUiThread(() -> {
                            if (isAdded()) {
                                showToast(getString(R.string.update_no_update));
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    if (isAdded() && getActivity() != null) {
                        requireActivity().runOnUiThread(() -> {
                            if (isAdded()) {
                                showToast(error);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while setting up or starting the check end up here; errors
            // reported later arrive through onError instead.
            Log.e(TAG, "checkForUpdate failed", e);
            if (isAdded()) {
                showToast(getString(R.string.update_network_error));
            }
        }
    }

    private void syncSettingToServer(String key, String value) {
        // Logged-out users skip the sync silently. The setting has already been written to prefs,
        // so it stays local.
        // Kept for the answer, which may come after the user has left this screen.
        TokenManager tokenManager = TokenManager.getInstance(requireContext());
        // The map holds one entry per call, all values as strings; for example choosing 7 days
        // sends storage_duration with the value "0".
        if (!tokenManager.isLoggedIn()) return;
        Map<String, String> settings = new HashMap<>();
        settings.put(key, value);
        ApiClient.getInstance().getService()
                .syncSettings(new SyncSettingsRequest(settings))
                .enqueue(new Callback<ApiResult<Void>>() {
                    @Override
                    public void onResponse(Call<ApiResult<Void>> call,
                                           Response<ApiResult<Void>> response) {
                        // A sync counts as successful only when the HTTP call succeeds, the body
                        // is present and the body reports success; any other result is just logged
                        // and the local value is kept.
                        if (response.isSuccessful() && response.body() != null
                                && response.body().isSuccess()) {
                            // synced ok
                        } else {
                            // The logged code is the body's own code when a body exists, otherwise
                            // the HTTP status.
                            int httpCode = response.code();
                            Log.w("SettingsSync", "syncSettingToServer failed: key=" + key
                                    + " httpCode=" + httpCode + " code="
                                    + (response.body() != null ? response.body().code : response.code()));
                            // Auth failure: only logged, settings stay local
                            if (httpCode == 401 || httpCode == 403) {
                                if (!tokenManager.isLoggedIn()) {
                                    Log.w("SettingsSync", "Auth expired, tokens already cleared");
                                } else {
                                    Log.w("SettingsSync", "Auth required, will retry on next request");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResult<Void>> call, Throwable t) {
                        // Network failures are logged with the key only, and the setting is not
                        // resent later by this method.
                        Log.w("SettingsSync", "syncSettingToServer network error: key=" + key, t);
                    }
                });
    }

    /**
     * Toasts go through the host's showToast, so the host activity must be a MainActivity or the
     * cast throws ClassCastException; when the fragment has no activity, no toast is shown.
     */
    private void showToast(String message) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showToast(message);
        }
    }
    
    /**
     * Releases the per-view managers after the view is torn down; they are nulled so the next
     * onViewCreated and the next update check create fresh instances.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dataCleanupManager != null) {
            dataCleanupManager.close();
            dataCleanupManager = null;
        }
        // 清理其他引用
        audioFileManager = null;
        // 清理 UpdateManager
        if (updateManager != null) {
            updateManager.destroy();
            updateManager = null;
        }
    }
}

/*
 * Keeps the user's points balance in step between the server and local storage. refreshBalance and
 * earnPoints call the server asynchronously through ApiClient and, on a successful reply with
 * data, pass the new balance to updateCache. updateCache sets both the in-memory value and the
 * shared preferences entry that getCachedBalance reads back. Neither network method contacts the
 * server unless TokenManager reports a login.
 */
package com.bratelio.sleep_detective.mall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bratelio.sleep_detective.network.ApiClient;
import com.bratelio.sleep_detective.network.ApiResult;
import com.bratelio.sleep_detective.network.TokenManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 积分业务管理器
 * <p>
 * 支持从服务端获取余额、入账积分、本地缓存。
 */
public class PointsManager {

    private static final String TAG = "PointsManager";
    private static final String PREFS_NAME = "points_prefs";
    private static final String KEY_BALANCE = "balance";

    private final Context context;
    /**
     * -1 marks that preferences have not been read yet; any non-negative value counts as loaded.
     */
    private int cachedBalance = -1;

    public PointsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 获取缓存的积分余额（不发起网络请求） */
    public int getCachedBalance() {
        // Loads once, lazily; with no stored entry the balance reads as 0, so a fresh install
        // returns 0 without any network call.
        if (cachedBalance < 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            cachedBalance = prefs.getInt(KEY_BALANCE, 0);
        }
        return cachedBalance;
    }

    /**
     * 从服务端获取最新积分余额
     */
    public void refreshBalance(final Runnable onDone) {
        // When logged out, onDone still runs, synchronously on the caller's thread, so onDone runs
        // on every path through this method.
        if (!TokenManager.getInstance(context).isLoggedIn()) {
            if (onDone != null) onDone.run();
            return;
        }
        ApiClient.getInstance().getService().getPointsBalance().enqueue(
            new Callback<ApiResult<PointsBalance>>() {
                @Override
                public void onResponse(Call<ApiResult<PointsBalance>> call,
                                       Response<ApiResult<PointsBalance>> response) {
                    // The cache changes only when the HTTP call succeeds, a body exists, its code
                    // is 0 and data is present; otherwise the old value stays.
                    if (response.isSuccessful() && response.body() != null
                            && response.body().isSuccess() && response.body().data != null) {
                        updateCache(response.body().data.balance);
                    }
                    // Runs whether or not the cache changed, so the callback signals completion,
                    // not success.
                    if (onDone != null) onDone.run();
                }

                @Override
                public void onFailure(Call<ApiResult<PointsBalance>> call, Throwable t) {
                    Log.w(TAG, "刷新积分余额失败", t);
                    if (onDone != null) onDone.run();
                }
            }
        );
    }

    /**
     * 积分入账
     */
    public void earnPoints(int amount, String description, long relatedId) {
        // When logged out, nothing is sent and there is no callback, so the caller is not told of
        // the skip.
        if (!TokenManager.getInstance(context).isLoggedIn()) {
            Log.d(TAG, "未登录，跳过积分入账");
            return;
        }
        EarnPointsRequest req = new EarnPointsRequest(amount, description, relatedId);
        ApiClient.getInstance().getService().earnPoints(req).enqueue(
            new Callback<ApiResult<EarnPointsResult>>() {
                @Override
                public void onResponse(Call<ApiResult<EarnPointsResult>> call,
                                       Response<ApiResult<EarnPointsResult>> response) {
                    if (response.isSuccessful() && response.body() != null
                            && response.body().isSuccess() && response.body().data != null) {
                        EarnPointsResult result = response.body().data;
                        // The server's balance replaces the cache even when alreadyEarned is true,
                        // so a repeated request still corrects a stale local value.
                        updateCache(result.balance);
                        if (!result.alreadyEarned) {
                            Log.d(TAG, "积分入账成功: +" + result.earned + ", 余额: " + result.balance);
                        } else {
                            Log.d(TAG, "今日已完成积分入账");
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiResult<EarnPointsResult>> call, Throwable t) {
                    // Failures are only logged; the amount is not queued or retried here.
                    Log.w(TAG, "积分入账失败", t);
                }
            }
        );
    }

    /** 更新积分余额缓存 */
    public void updateCache(int balance) {
        // Memory is set at once while apply writes preferences asynchronously, so getCachedBalance
        // sees the new value immediately.
        this.cachedBalance = balance;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_BALANCE, balance).apply();
    }
}

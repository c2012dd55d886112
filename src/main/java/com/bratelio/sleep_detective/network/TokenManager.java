/*
 * Stores the login tokens, their absolute expiry time and the user profile in one private
 * SharedPreferences file, and coordinates token refreshes across threads. A single process-wide
 * instance is built lazily from the application context. Login results go through saveTokens,
 * later refreshes go through updateAccessToken or updateTokens, and clearTokens wipes everything.
 * A caller that wins setRefreshing(true) performs the refresh and must then call
 * setRefreshing(false). Other threads block in waitForRefresh until they are woken or the wait
 * times out.
 */
package com.bratelio.sleep_detective.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Token 管理器 — 存储和检索 tokens
 */
public class TokenManager {
    private static final String PREFS_NAME = "auth_prefs";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NICKNAME = "user_nickname";
    private static final String KEY_USER_AVATAR_URL = "user_avatar_url";
    private static final String KEY_USER_PHONE = "user_phone";

    private final SharedPreferences prefs;
    private final AtomicBoolean isRefreshing = new AtomicBoolean(false);
    private final Object refreshLock = new Object();
    /**
     * The field is volatile so the double-checked locking in getInstance hands other threads a
     * fully constructed object.
     */
    private static volatile TokenManager instance;

    private TokenManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TokenManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TokenManager.class) {
                if (instance == null) {
                    instance = new TokenManager(context);
                }
            }
        }
        return instance;
    }

    /** 保存登录信息（tokens + user info） */
    public void saveTokens(LoginResponse response) {
        // expiresIn is in seconds and 1000L keeps the product in long arithmetic. For example,
        // 7200 s gives now + 7,200,000 ms.
        long expiresAt = System.currentTimeMillis() + (response.expiresIn * 1000L);
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, response.accessToken)
                .putString(KEY_REFRESH_TOKEN, response.refreshToken)
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .apply();

        // A response without a user leaves the previously stored profile untouched.
        if (response.user != null) {
            saveUserInfo(response.user);
        }
    }

    /** 保存用户信息 */
    public void saveUserInfo(LoginResponse.UserInfo user) {
        prefs.edit()
                .putLong(KEY_USER_ID, user.id)
                .putString(KEY_USER_PHONE, user.phone)
                .putString(KEY_USER_NICKNAME, user.nickname)
                .putString(KEY_USER_AVATAR_URL, user.avatarUrl != null ? user.avatarUrl : "")
                .apply();
    }

    /** 获取 access token（如果未登录返回null） */
    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    /** 获取 refresh token */
    public String getRefreshToken() {
        return prefs.getString(KEY_REFRESH_TOKEN, null);
    }

    /** 判断是否已登录 */
    public boolean isLoggedIn() {
        // Only checks that an access token exists, not whether it is still valid.
        return getAccessToken() != null;
    }

    /** 判断 access token 是否已过期（提前1分钟判定） */
    public boolean isTokenExpired() {
        long expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0);
        // The token counts as expired 60 s early. For example, with expiresAt = 1,000,000 it
        // reports expired once now passes 940,000. With no stored value, expiresAt is 0, so it
        // always reports expired.
        return System.currentTimeMillis() > expiresAt - 60_000L;
    }

    /** 获取当前登录用户ID */
    public long getUserId() {
        return prefs.getLong(KEY_USER_ID, 0);
    }

    /** 获取用户昵称 */
    public String getUserNickname() {
        return prefs.getString(KEY_USER_NICKNAME, "");
    }

    /** 获取用户头像URL */
    public String getUserAvatarUrl() {
        return prefs.getString(KEY_USER_AVATAR_URL, "");
    }

    /** 获取用户手机号 */
    public String getUserPhone() {
        return prefs.getString(KEY_USER_PHONE, "");
    }

    /** 清除所有token和用户信息（登出时调用） */
    public void clearTokens() {
        // Removes every key in the file, both tokens and profile.
        prefs.edit().clear().apply();
    }

    /** 是否正在刷新 token */
    public boolean isRefreshing() {
        return isRefreshing.get();
    }

    /** 设置刷新状态 — 开始刷新时返回是否抢到刷新权，结束刷新时唤醒等待者 */
    public boolean setRefreshing(boolean refreshing) {
        if (refreshing) {
            // This is an atomic test-and-set: only one caller gets true and should refresh, while
            // the rest get false.
            return isRefreshing.compareAndSet(false, true);
        } else {
            // The flag is cleared before notifying so woken waiters see the refresh as finished.
            // notifyAll needs refreshLock's monitor held.
            isRefreshing.set(false);
            synchronized (refreshLock) {
                refreshLock.notifyAll();
            }
            return true;
        }
    }

    /** 等待正在进行的刷新完成 */
    public void waitForRefresh() throws InterruptedException {
        synchronized (refreshLock) {
            // Returns after at most 10 s even if the refresh is still running. Callers re-check
            // isRefreshing() or the token. Checked under the lock that the notify takes, so a
            // refresh that ended before this point is not waited for.
            if (isRefreshing.get()) refreshLock.wait(10_000);
        }
    }

    /** 只更新 access token 和过期时间（refresh_token 不变） */
    public void updateAccessToken(String accessToken, long expiresIn) {
        // The stored refresh token is kept, and the expiry is recomputed from now as in
        // saveTokens.
        long expiresAt = System.currentTimeMillis() + (expiresIn * 1000L);
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .apply();
    }

    /** 同时更新 access token 和 refresh token */
    public void updateTokens(String accessToken, String refreshToken, long expiresIn) {
        long expiresAt = System.currentTimeMillis() + (expiresIn * 1000L);
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .apply();
    }
}

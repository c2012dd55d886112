/*
 * Builds one shared Retrofit service over OkHttp on the first getInstance call, with the
 * configured timeouts, a basic request log and an interceptor that handles bearer tokens. The
 * interceptor leaves public paths alone. When a stored login has expired, one thread refreshes it
 * through a separate client while other threads wait. Each request then goes out with the current
 * access token, or without one if none remains or the refresh hit a network error. Token handling
 * depends on init having supplied a context.
 */
package com.bratelio.sleep_detective.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * API 客户端（单例）
 * 封装 Retrofit + OkHttp，提供统一的服务调用入口
 */
public class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built client.
     */
    private static volatile ApiClient instance;
    private final ApiService service;
    /**
     * Read by the static interceptor class; while null, before init runs, no token is added.
     */
    private static Context appContext;

    private ApiClient() {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(new AuthInterceptor());

        // 输出基础请求日志
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(
                s -> Log.d(TAG, s));
        // BASIC logs request and response lines only, without headers or bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpBuilder.addInterceptor(loggingInterceptor);

        OkHttpClient httpClient = httpBuilder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConfig.BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit requires BASE_URL to end with a slash; the relative paths in ApiService resolve
        // against it.
        service = retrofit.create(ApiService.class);
    }

    /**
     * 初始化（需在 Application 或首次调用前设置 Context）
     */
    public static void init(Context context) {
        // getInstance works before this is called, but requests stay unauthenticated until the
        // context is set.
        appContext = context.getApplicationContext();
    }

    /**
     * 获取单例实例
     */
    public static ApiClient getInstance() {
        // The first, unsynchronized check avoids locking once the client is built, and the second
        // stops two threads that both saw null from building two clients.
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * 获取 API 服务
     */
    public ApiService getService() {
        return service;
    }

    // ==================== 认证拦截器 ====================

    /**
     * 自动添加认证 Token 到请求头，并处理 Token 过期自动刷新
     */
    private static class AuthInterceptor implements Interceptor {

        /**
         * Lacks this interceptor and the logger, so the refresh call cannot re-enter intercept.
         */
        private OkHttpClient refreshClient;

        private OkHttpClient getRefreshClient() {
            if (refreshClient == null) {
                // 刷新 Token 用独立客户端，避免递归拦截
                refreshClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
            }
            return refreshClient;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            String url = originalRequest.url().encodedPath();

            // 公共接口不需要认证
            if (url.startsWith("/api/auth/") || url.startsWith("/api/sounds") || url.startsWith("/api/sync/anonymous")) {
                return chain.proceed(originalRequest);
            }

            if (appContext == null) return chain.proceed(originalRequest);
            TokenManager tokenManager = TokenManager.getInstance(appContext);
            if (!tokenManager.isLoggedIn()) {
                return chain.proceed(originalRequest);
            }

            boolean refreshFailed = false;
            // Token 过期自动刷新（带竞态保护）
            if (tokenManager.isTokenExpired()) {
                // A true return from setRefreshing(true) means this thread performs the refresh;
                // any other thread waits in waitForRefresh below.
                if (tokenManager.setRefreshing(true)) {
                    // 我们获得了刷新权限
                    try {
                        String refreshToken = tokenManager.getRefreshToken();
                        if (refreshToken != null) {
                            // Built by hand with Gson and refreshClient rather than through
                            // ApiService, joining BASE_URL's trailing slash to the relative path.
                            String json = new Gson().toJson(new RefreshTokenRequest(refreshToken));
                            Request refreshRequest = new Request.Builder()
                                    .url(ApiConfig.BASE_URL + "api/auth/refresh-token")
                                    .post(RequestBody.create(json, MediaType.parse("application/json")))
                                    .build();
                            Response refreshResponse = getRefreshClient()
                                    .newCall(refreshRequest).execute();
                            // A non-2xx status clears the login; a 2xx whose envelope fails or
                            // lacks data also clears it below.
                            if (refreshResponse.isSuccessful() && refreshResponse.body() != null) {
                                // 解析响应体
                                String body = refreshResponse.body().string();
                                ApiResult<LoginResponse> result = new Gson().fromJson(body,
                                        new TypeToken<ApiResult<LoginResponse>>() {}.getType());
                                if (result != null && result.isSuccess() && result.data != null) {
                                    tokenManager.updateTokens(result.data.accessToken,
                                            result.data.refreshToken, result.data.expiresIn);
                                    Log.d(TAG, "Token refreshed successfully");
                                } else {
                                    Log.w(TAG, "Token refresh response invalid, clearing tokens");
                                    tokenManager.clearTokens();
                                }
                            } else {
                                // Token 被服务器拒绝（过期/无效），清除本地登录态
                                Log.w(TAG, "Token refresh rejected (HTTP " + refreshResponse.code()
                                        + "), clearing tokens to force re-login");
                                tokenManager.clearTokens();
                            }
                            if (refreshResponse.body() != null) refreshResponse.close();
                        } else {
                            // 本地有 Token 但没有 refreshToken，需要清除
                            Log.w(TAG, "Access token expired but no refresh token, clearing tokens");
                            tokenManager.clearTokens();
                        }
                    } catch (Exception e) {
                        // 网络/IO 异常（非 HTTP 错误），保留本地 Token 等待后续重试
                        Log.w(TAG, "Token refresh network error — keeping tokens, will retry on next request", e);
                        // A network or parse failure keeps the stored tokens but sends this
                        // request without Authorization, so the next request, still seeing an
                        // expired token, tries the refresh again.
                        refreshFailed = true;
                    } finally {
                        // Reset in finally so a refresh that throws does not leave the flag set
                        // for later requests.
                        tokenManager.setRefreshing(false);
                    }
                } else {
                    // 其他线程正在刷新，等待完成
                    try {
                        // Afterwards the waiting thread reads whatever tokens the refresher left,
                        // possibly none; an interrupt restores the interrupt flag and the request
                        // continues with the current token.
                        tokenManager.waitForRefresh();
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // Token 被清除或刷新出错时不附着 Authorization 头
            String accessToken = tokenManager.getAccessToken();
            // refreshFailed is local to the thread that refreshed; a waiting thread attaches
            // whatever access token remains afterwards.
            if (accessToken == null || refreshFailed) {
                return chain.proceed(originalRequest);
            }

            // header replaces any Authorization already on the request rather than adding a second
            // one.
            Request authenticatedRequest = originalRequest.newBuilder()
                    .header("Authorization", "Bearer " + accessToken)
                    .build();
            return chain.proceed(authenticatedRequest);
        }
    }
}

/*
 * Declares the Retrofit endpoints behind ApiClient.getService, each relative to the configured
 * base URL and returning an ApiResult envelope. Paths under api/auth, api/sounds and
 * api/sync/anonymous pass through the interceptor without a token, while the others may carry one.
 * PointsManager uses these calls with enqueue, and AnonymousSyncManager uses them with blocking
 * execute.
 */
package com.bratelio.sleep_detective.network;

import com.bratelio.sleep_detective.mall.CreateOrderRequest;
import com.bratelio.sleep_detective.mall.EarnPointsRequest;
import com.bratelio.sleep_detective.mall.EarnPointsResult;
import com.bratelio.sleep_detective.mall.MallOrder;
import com.bratelio.sleep_detective.mall.MallProduct;
import com.bratelio.sleep_detective.mall.PointsBalance;
import com.bratelio.sleep_detective.mall.PointsRecord;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * API 接口定义
 */
public interface ApiService {

    // ==================== 认证 ====================

    @POST("api/auth/send-code")
    Call<ApiResult<Void>> sendCode(@Body SendCodeRequest request);

    @POST("api/auth/login")
    Call<ApiResult<LoginResponse>> login(@Body LoginRequest request);

    /**
     * ApiClient's interceptor posts the token refresh directly with its own client rather than
     * through this method.
     */
    @POST("api/auth/refresh-token")
    Call<ApiResult<LoginResponse>> refreshToken(@Body RefreshTokenRequest request);

    // ==================== 用户 ====================

    @GET("api/user/profile")
    Call<ApiResult<LoginResponse.UserInfo>> getProfile();

    @PUT("api/user/profile")
    Call<ApiResult<LoginResponse.UserInfo>> updateProfile(@Body UpdateProfileRequest request);

    // ==================== 记录同步 ====================

    @GET("api/sync/records")
    Call<ApiResult<List<ServerSleepRecord>>> getRecords(
            @Query("start") String start,
            @Query("end") String end);

    /**
     * All records in the request body go in one POST; reading them back uses the start and end
     * query strings of getRecords.
     */
    @POST("api/sync/records")
    Call<ApiResult<Void>> syncRecords(@Body SyncRecordsRequest request);

    // ==================== 设置同步 ====================

    @GET("api/sync/settings")
    Call<ApiResult<Map<String, String>>> getSettings();

    @POST("api/sync/settings")
    Call<ApiResult<Void>> syncSettings(@Body SyncSettingsRequest request);

    // ==================== 音效 ====================

    @GET("api/sounds")
    Call<ApiResult<PageResult<ServerSleepAidSound>>> getSounds(
            @Query("page") int page,
            @Query("pageSize") int pageSize,
            @Query("category") String category,
            @Query("keyword") String keyword);

    // ==================== 积分商城 ====================

    @GET("api/mall/products")
    Call<ApiResult<PageResult<MallProduct>>> getMallProducts(
            @Query("page") int page,
            @Query("pageSize") int pageSize);

    @GET("api/mall/orders")
    Call<ApiResult<PageResult<MallOrder>>> getMallOrders(
            @Query("status") Integer status,
            @Query("page") int page,
            @Query("pageSize") int pageSize);

    @POST("api/mall/orders")
    Call<ApiResult<MallOrder>> createMallOrder(@Body CreateOrderRequest request);

    @GET("api/mall/orders/{id}")
    Call<ApiResult<MallOrder>> getMallOrderDetail(@Path("id") long orderId);

    // ==================== 积分 ====================

    @GET("api/points/balance")
    Call<ApiResult<PointsBalance>> getPointsBalance();

    @GET("api/points/records")
    Call<ApiResult<PageResult<PointsRecord>>> getPointsRecords(
            @Query("page") int page,
            @Query("pageSize") int pageSize);

    /**
     * Used by PointsManager.earnPoints; the reply carries the new balance and the alreadyEarned
     * flag.
     */
    @POST("api/points/earn")
    Call<ApiResult<EarnPointsResult>> earnPoints(@Body EarnPointsRequest request);

    // ==================== 匿名同步 ====================

    @POST("api/sync/anonymous/record")
    Call<ApiResult<AnonymousUploadResponse>> uploadAnonymousRecord(@Body Map<String, Object> body);

    /**
     * Multipart: deviceId is a text part and files is a list of prebuilt parts, each named files
     * by AnonymousSyncManager; recordId must be the server id returned by uploadAnonymousRecord.
     */
    @Multipart
    @POST("api/sync/anonymous/record/{recordId}/audio")
    Call<ApiResult<Map<String, Object>>> uploadAnonymousAudio(
            @Path("recordId") long recordId,
            @Part("deviceId") RequestBody deviceId,
            @Part List<MultipartBody.Part> files);

    /**
     * userId goes in the path and deviceId in the query string; the path sits under the anonymous
     * prefix, so no token is attached.
     */
    @POST("api/sync/anonymous/merge/{userId}")
    Call<ApiResult<Map<String, Object>>> mergeAnonymousToUser(
            @Path("userId") long userId,
            @Query("deviceId") String deviceId);

}

/*
 * Reply to login and refresh-token; AuthInterceptor passes its tokens and expiresIn to
 * TokenManager.updateTokens, and UserInfo is also the reply type of the profile calls.
 */
package com.bratelio.sleep_detective.network;

/** 登录响应 */
public class LoginResponse {
    public String accessToken;
    public String refreshToken;
    public long expiresIn;
    public UserInfo user;

    public static class UserInfo {
        public long id;
        public String phone;
        public String nickname;
        public String avatarUrl;
    }
}

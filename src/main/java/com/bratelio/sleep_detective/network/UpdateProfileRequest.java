package com.bratelio.sleep_detective.network;

/** 更新资料请求：为 null 的字段不发送，服务器保留原值 */
public class UpdateProfileRequest {
    public String nickname;
    public String avatarUrl;

    public UpdateProfileRequest(String nickname, String avatarUrl) {
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }
}

/*
 * Phone number and code posted as the body of the login call.
 */
package com.bratelio.sleep_detective.network;

/** 登录请求 */
public class LoginRequest {
    public String phone;
    public String code;

    public LoginRequest(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }
}

/*
 * Wraps one refresh token string, set once by the constructor.
 */
package com.bratelio.sleep_detective.network;

public class RefreshTokenRequest {
    public String refreshToken;

    public RefreshTokenRequest(String refreshToken) { this.refreshToken = refreshToken; }
}

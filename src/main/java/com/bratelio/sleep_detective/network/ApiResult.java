/*
 * Envelope for every ApiService reply; isSuccess treats only code 0 as success.
 */
package com.bratelio.sleep_detective.network;

/**
 * 通用响应封装
 */
public class ApiResult<T> {
    public int code;
    public String message;
    public T data;

    public boolean isSuccess() {
        return code == 0;
    }
}

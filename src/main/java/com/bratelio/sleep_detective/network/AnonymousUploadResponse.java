/*
 * Data holder whose two public fields carry an anonymous upload's result.
 */
package com.bratelio.sleep_detective.network;

/** 匿名上传响应 */
public class AnonymousUploadResponse {
    public long recordId;
    public String clientId;
}

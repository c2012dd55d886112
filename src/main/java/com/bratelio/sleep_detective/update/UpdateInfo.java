/*
 * Version data filled by Gson; downloadUrl is read from either a downloadUrl key or an apkUrl key.
 */
package com.bratelio.sleep_detective.update;

import com.google.gson.annotations.SerializedName;

/**
 * 在线更新 — 服务器返回的版本信息
 */
public class UpdateInfo {

    public int versionCode;

    public String versionName;

    @SerializedName(value = "downloadUrl", alternate = {"apkUrl"})
    public String downloadUrl;

    public String updateLog;

    public boolean forceUpdate;
}

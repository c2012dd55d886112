/*
 * Gives the app one stable device id, kept in private shared preferences so it survives restarts;
 * AnonymousSyncManager sends it with uploads and merges. A lazily built single instance holds the
 * preferences, and the id is loaded or created on the first request, then kept in memory.
 */
package com.bratelio.sleep_detective.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备唯一标识管理器（单例）
 * 首次调用 getDeviceId() 时生成 UUID 并持久化，后续直接返回缓存值。
 */
public class DeviceIdManager {

    private static final String PREFS_NAME = "device_prefs";
    private static final String KEY_DEVICE_ID = "device_id";

    private static volatile DeviceIdManager instance;

    private final SharedPreferences prefs;
    private String deviceId;

    private DeviceIdManager(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static DeviceIdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceIdManager.class) {
                if (instance == null) {
                    instance = new DeviceIdManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so two threads asking at once cannot each create and store a different UUID;
     * apply writes asynchronously, but the in-memory copy is returned in the meantime.
     */
    public synchronized String getDeviceId() {
        if (deviceId != null) return deviceId;

        deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}

package com.bratelio.sleep_detective.network;

/**
 * API 配置
 * 服务器地址和超时设置
 */
public class ApiConfig {
    /** 服务器基础地址（系统属性 sleep.base_url 可改指其他服务器） */
    public static final String BASE_URL = System.getProperty("sleep.base_url", "https://sleep.example/");

    /** 连接超时（秒） */
    public static final int CONNECT_TIMEOUT_SECONDS = 15;

    /** 读取超时（秒） */
    public static final int READ_TIMEOUT_SECONDS = 30;

    /** 写入超时（秒） */
    public static final int WRITE_TIMEOUT_SECONDS = 30;
}

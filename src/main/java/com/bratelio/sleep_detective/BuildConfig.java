package com.bratelio.sleep_detective;

/**
 * 构建配置常量。
 *
 * <p>正式版构建:{@link #DEFAULT_LANGUAGE_ENGLISH} = false(默认中文)。</p>
 */
public final class BuildConfig {
    /** 默认语言是否为英文(true=英文,false=中文)。 */
    public static final boolean DEFAULT_LANGUAGE_ENGLISH = false;

    public static final String VERSION_NAME = "0.3.0";
    public static final int VERSION_CODE = 30;
    public static final String APPLICATION_ID = "com.bratelio.sleep_detective";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}

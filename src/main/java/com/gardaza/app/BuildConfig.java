package com.gardaza.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.gardaza.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 142;
    public static final String VERSION_NAME = "1.0.79";
}

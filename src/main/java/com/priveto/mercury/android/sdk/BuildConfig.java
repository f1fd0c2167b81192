package com.priveto.mercury.android.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.priveto.mercury.android.sdk";

  public static final String BUILD_TYPE = "release";

  public static final String APP_RELEASE_DATE = "20260104184638_9002bcc8";

  public static final String SDK_VERSION_NAME = "0.2.3";

  public static final int SDK_VERSION_CODE = 103;
}

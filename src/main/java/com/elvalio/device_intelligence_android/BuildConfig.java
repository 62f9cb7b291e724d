package com.elvalio.device_intelligence_android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.elvalio.device_intelligence_android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.7";
}

package com.norlabex.myweather;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norlabex.myweather";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3120;
  public static final String VERSION_NAME = "3.12";
}

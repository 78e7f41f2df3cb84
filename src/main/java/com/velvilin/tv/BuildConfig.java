package com.velvilin.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvilin.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "amazon";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.4.9";
  public static final boolean IN_APP_UPDATES_ENABLED = false;
}

package com.galbetra.weddingplanner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galbetra.weddingplanner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 28750885;
  public static final String VERSION_NAME = "1.0.4.20240830.1";
}

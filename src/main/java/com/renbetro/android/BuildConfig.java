package com.renbetro.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renbetro.game";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "renbeTroProd";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.40";
}

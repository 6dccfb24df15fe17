package com.pribeza.ballisticsarc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pribeza.ballisticsarc";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4194687;
  public static final String VERSION_NAME = "7.2.12";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
}

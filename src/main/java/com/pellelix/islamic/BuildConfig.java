package com.pellelix.islamic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pellelix.islamic";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.5";
  public static final int VERSION_CODE = 38;
}

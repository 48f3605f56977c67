package com.velrolor.auth;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velrolor.auth";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "UnionSign_MiJiuLing";
  public static final int VERSION_CODE = 178;
  public static final String VERSION_NAME = "1.7.8";
}

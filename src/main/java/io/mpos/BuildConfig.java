package io.mpos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.mpos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 22100;
  public static final String VERSION_NAME = "2.21.0";
  // Fields from build type: release
  public static final boolean DEBUG_BUILD = false;
}

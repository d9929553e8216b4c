package com.evranix.rentalpsku;

public final class BuildConfig {
  // Fields from default config.
  public static final String APPLICATION_ID = "com.evranix.rentalpsku";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.4";
  public static final boolean DEBUG = false;
}

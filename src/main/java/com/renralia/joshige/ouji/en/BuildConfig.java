package com.renralia.joshige.ouji.en;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renralia.joshige.ouji.en";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.0.0";
}

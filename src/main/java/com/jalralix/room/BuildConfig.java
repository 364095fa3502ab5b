package com.jalralix.room;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.jalralix.room";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
}

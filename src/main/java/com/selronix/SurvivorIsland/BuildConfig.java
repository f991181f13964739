package com.selronix.SurvivorIsland;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selronix.SurvivorIsland";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "171";
  public static final int VERSION_CODE = 171;
}

package com.dralevia.faxi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dralevia.faxi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "faxi";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "5.1";
}

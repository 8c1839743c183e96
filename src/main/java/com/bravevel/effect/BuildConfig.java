package com.bravevel.effect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.bravevel.effect";
  public static final String BUILD_TYPE = "release";
}

package com.gallador.bubblegenius;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String FLAVOR = "deploy";

  public static final String APPLICATION_ID = "com.gallador.bubblegenius";

  public static final int VERSION_CODE = 1596617934;

  public static final String VERSION_NAME = "1.56.1";
}

package com.evvonia.vertex.lite;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.evvonia.vertex.lite";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 46;

  public static final String VERSION_NAME = "1.0.43";

  public static final String CLOUD_API_BASE = System.getProperty("vertex.cloud.base", "https://api.player-cloud.example");

  public static final String CLOUD_API_STAGING = System.getProperty("vertex.cloud.staging", "https://staging.player-cloud.example");

  public static final boolean EDGE_LITE = true;
}

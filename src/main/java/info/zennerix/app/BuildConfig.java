package info.zennerix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "info.zennerix.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 117;
  public static final String VERSION_NAME = "1.17";
  public static final String SITE_URL = "https://app.example/";
}

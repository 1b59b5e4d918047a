package com.milerex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.milerex.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.0";
  public static final int VERSION_CODE = 1;
  public static final String WEB_API_ORIGIN = "https://api.example";
  public static final String WEB_REMOTE_ORIGIN = "https://h5.test.invalid";
  public static final String WEB_REMOTE_ENTRY_PATH = "/index.html";
  public static final String DEV_FEEDBACK_ORIGIN = "";
}

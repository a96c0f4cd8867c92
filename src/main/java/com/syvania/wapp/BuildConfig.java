package com.syvania.wapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.syvania.xjpz2207";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 794;
  public static final String VERSION_NAME = "1.0_794";
  public static final String APP_HOME_URL = "https://app.example/client-api/redirect";
  public static final String APP_NAME = "xjpz2207";
  public static final String WECHAT_APPID = "WECHAT_APP_ID_PLACEHOLDER";
}

package com.weldalia.mykifamily;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldalia.mykifamily";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 22090603;
  public static final String VERSION_NAME = "220906.03@9b95457-master";
}

package com.baidu.fangmi;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}

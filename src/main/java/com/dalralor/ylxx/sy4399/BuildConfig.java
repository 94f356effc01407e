package com.dalralor.ylxx.sy4399;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

package com.dalralor.x1;

/**
 * Settings handed to the native game; implemented in the library "game" that X1 loads.
 */
public class JniHelp {
  public static native void nativeSetBasePath(String path);
  public static native void nativeSetAssetMetaURL(String url);
  public static native void nativeSetServerListURL(String url);
}

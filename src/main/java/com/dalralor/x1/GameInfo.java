/*
 * Holds process-wide static state: the activity in front, and the player's server id, uid and
 * name, which FileUtil and ChannelSdk read back. Nothing is ever reset, so each value lasts until
 * the next setter call.
 */
package com.dalralor.x1;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * What the client knows of the running game: the activity in front and the player.
 */
public class GameInfo {

  private static Activity sCurrentActivity;
  private static int sServerId;
  private static String sUid;
  private static String sPlayerName;

  public static Activity getCurrentActivity() {
    return sCurrentActivity;
  }

  public static void setCurrentActivity(Activity activity) {
    sCurrentActivity = activity;
  }

  public static int getServerId() {
    return sServerId;
  }

  public static void setServerId(int serverId) {
    sServerId = serverId;
  }

  public static String getUid() {
    return sUid;
  }

  public static void setUid(String uid) {
    sUid = uid;
  }

  public static String getPlayerName() {
    return sPlayerName;
  }

  public static void setPlayerName(String name) {
    sPlayerName = name;
  }

  /**
   * sCurrentActivity must already be set, and the method answers 0 when the package manager does
   * not know this package.
   */
  public static int getVersionCode() {
    try {
      return sCurrentActivity.getPackageManager()
          .getPackageInfo(sCurrentActivity.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return 0;
    }
  }
}

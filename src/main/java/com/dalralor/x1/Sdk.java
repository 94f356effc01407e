/*
 * Defines the contract that each platform integration implements and that SdkProxy loads by class
 * name. Results can come back as Handler messages whose what is one of the five-digit codes and
 * whose arg1 is a result code such as kVersionUpToDate. Game-event and lifecycle hooks have empty
 * bodies, so a subclass overrides only the ones it needs.
 */
package com.dalralor.x1;

import android.content.Intent;
import android.os.Handler;

import java.util.Map;

public abstract class Sdk {

  public static final int kCheckVersion = 10000;
  public static final int kInitFinished = 10001;

  /**
   * These are the arg1 values for a kCheckVersion message; SdkProxy sends kNewVersionAvailable
   * when the user declines or abandons an update.
   */
  public static final int kVersionUpToDate      = 0;
  public static final int kNewVersionAvailable  = 1;

  public static final int kLoginComplete  = 20000;
  /**
   * These values overlap the version codes, so only the message's what tells them apart.
   */
  public static final int kLoginSucceed   = 0;
  public static final int kLoginFailed    = 1;
  public static final int kLoginCanceled  = 2;

  public abstract int getPlatformId(); 
  public abstract boolean init(Handler handler);
  public abstract boolean hasVersionUpdate(); // 是否自带版本检测逻辑
  public abstract String getVersionUpdateUrl(); // 自带版本检测逻辑时, 返回空, 否则返回版本检测地址
  public abstract void checkVersion(Handler handler);
  public abstract void login(Handler handler);
  public abstract void charge(String chargeInfo);
  public abstract boolean hasUserCenter(); // 是否自带用户中心
  public abstract void openUserCenter();
  public abstract void onDestroy();
  public abstract String getResourceUrl();
  public abstract String getServerListUrl();
  public abstract boolean canBackToLogin();  // 游戏是否可返回登陆界面
  public abstract void prepareForRelogin(); // 为重新登陆做准备

  //
  // game events
  //
  public void onLoginToGame(int zoneId, Map<String, String> data) {};
  public void onCreateRole(int zoneId, Map<String, String> data) {};
  public void onLevelChanged(int level) {};
  public void onNameChanged(String newName) {};
  public void onChargeReceived(int num) {}

  public void onEvent(String name, Map<String, String> args) {};

  //
  // activity lifecycle
  //
  public void onStart() {};
  public void onRestart() {};
  public void onResume() {};
  public void onStop() {};
  public void onPause() {};
  public void onActivityResult(int requestCode, int resultCode, Intent data) {};
}

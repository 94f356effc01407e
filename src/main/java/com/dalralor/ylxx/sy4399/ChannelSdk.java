/*
 * Adapts the channel's SdkService to the Sdk hooks. init reads the manifest's meta-data into
 * mSettings and creates the service, and each later method either reads a setting from that bundle
 * or forwards to the service. Login results travel back as a kLoginComplete message on the
 * caller's Handler, with the result code in arg1. init must succeed first, or mSettings and
 * mService stay null.
 */
package com.dalralor.ylxx.sy4399;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalralor.x1.GameInfo;
import com.dalralor.x1.Sdk;
import com.ssjjsy.sdk.SdkService;

/**
 * This channel's Sdk, named by the manifest's sdk_interface_class. It has no version check of
 * its own; its ids and URLs are the manifest's meta-data.
 */
public class ChannelSdk extends Sdk {

  private Bundle mSettings;
  private SdkService mService;

  @Override
  public boolean init(Handler handler) {
    try {
      // When the package is missing, init answers false and leaves mService unset, so no other
      // method can work after that.
      mSettings = GameInfo.getCurrentActivity().getPackageManager().getApplicationInfo(
          GameInfo.getCurrentActivity().getPackageName(), PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return false;
    }
    mService = new SdkService(GameInfo.getCurrentActivity());
    return true;
  }

  @Override
  public int getPlatformId() {
    // Bundle.getInt gives 0 when the manifest has no platform_id.
    return mSettings.getInt("platform_id");
  }

  @Override
  public boolean hasVersionUpdate() {
    return false;
  }

  @Override
  public String getVersionUpdateUrl() {
    return mSettings.getString("version_update_url");
  }

  @Override
  public void checkVersion(Handler handler) {
    // never called: hasVersionUpdate() is false, so SdkProxy runs its own check.
  }

  @Override
  public void login(final Handler handler) {
    mService.signIn(new SdkService.SignInListener() {
      @Override
      public void onSignedIn(String uid, String token) {
        Bundle data = new Bundle();
        // The game gets the platform id as auth and "uid:token" as args; for uid u1 and token t,
        // args is u1:t.
        data.putInt("auth", getPlatformId());
        data.putString("args", uid + ":" + token);
        sendLoginResult(handler, kLoginSucceed, data);
      }

      @Override
      public void onFailed(String reason) {
        Log.e("x1", "login failed: " + reason);
        sendLoginResult(handler, kLoginFailed, null);
      }

      @Override
      public void onCancelled() {
        sendLoginResult(handler, kLoginCanceled, null);
      }
    });
  }

  private void sendLoginResult(Handler handler, int result, Bundle data) {
    // arg1 carries kLoginSucceed, kLoginFailed or kLoginCanceled, and arg2 is unused. Failed and
    // cancelled logins carry no data bundle.
    Message msg = handler.obtainMessage(kLoginComplete, result, 0);
    if (data != null) {
      msg.setData(data);
    }
    handler.sendMessage(msg);
  }

  @Override
  public void charge(String chargeInfo) {
    mService.pay(chargeInfo, GameInfo.getServerId(), GameInfo.getUid(), GameInfo.getPlayerName(),
        new SdkService.PayListener() {
          @Override
          public void onPayResult(boolean paid) {
            // The payment outcome is only logged, and nothing is sent to the game or to a handler.
            Log.i("x1", "charge " + (paid ? "paid" : "not paid"));
          }
        });
  }

  @Override
  public boolean hasUserCenter() {
    return true;
  }

  @Override
  public void openUserCenter() {
    mService.showUserCenter();
  }

  @Override
  public void onDestroy() {
    mService.release();
  }

  @Override
  public String getResourceUrl() {
    return mSettings.getString("resource_url");
  }

  @Override
  public String getServerListUrl() {
    return mSettings.getString("server_list_url");
  }

  @Override
  public boolean canBackToLogin() {
    return true;
  }

  @Override
  public void prepareForRelogin() {
    mService.signOut();
  }
}

// Stand-in for the channel vendor's sign-in, payment and user-centre service, which can't be
// had here. Sign-in answers signed in as this device's guest, with a fresh token each time it
// signs in; payment answers unpaid; the user centre is a plain dialog naming the account.
package com.ssjjsy.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import java.util.Random;
import java.util.UUID;

public class SdkService {

  public interface SignInListener {
    void onSignedIn(String uid, String token);
    void onFailed(String reason);
    void onCancelled();
  }

  public interface PayListener {
    void onPayResult(boolean paid);
  }

  private final String mGuestId = "guest" + (100000 + new Random().nextInt(900000));
  private Activity mActivity;
  private String mToken;
  private AlertDialog mUserCenter;

  public SdkService(Activity activity) {
    mActivity = activity;
  }

  // Answers the account that is signed in, or signs the guest in afresh.
  public void signIn(SignInListener listener) {
    if (mToken == null) {
      mToken = UUID.randomUUID().toString();
    }
    listener.onSignedIn(mGuestId, mToken);
  }

  public void signOut() {
    mToken = null;
  }

  public void pay(String info, int serverId, String uid, String playerName, PayListener listener) {
    Log.i("sdk", "pay " + info + " server " + serverId + " uid " + uid + " name " + playerName
        + ": not paid");
    listener.onPayResult(false);
  }

  public void showUserCenter() {
    mUserCenter = new AlertDialog.Builder(mActivity)
        .setTitle("User centre")
        .setMessage(mToken == null ? "Not signed in" : "Account: " + mGuestId)
        .show();
  }

  public void release() {
    if (mUserCenter != null) {
      mUserCenter.dismiss();
    }
    mActivity = null;
  }
}

// Stand-in for the vendor's WeChat callback activity: it takes the intent that WeChat sends,
// logs what it carries and closes, as the real one does once it has handed the result on.
package com.ssjjsy.sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WXEventHandlerActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handle(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handle(intent);
  }

  private void handle(Intent intent) {
    Log.i("wxapi", "WeChat callback: " + intent.getExtras());
    finish();
  }
}

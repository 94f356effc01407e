/*
 * Runs the Cocos2d-x game activity and bridges it to the SDK proxy, the native engine and Lua
 * scripts. onCreate keeps the screen on, creates the message handler, publishes this instance,
 * initializes SdkProxy with that handler, then passes the resource directory and SDK URLs to
 * native code. Each lifecycle callback is forwarded to SdkProxy after the base class runs. SDK
 * results arrive as Messages on LocalHandler, which turns version-check and login outcomes into
 * Lua events or ends the process. Image picking goes through startActivityForResult and always
 * reports back to Lua with a path or an empty string.
 */
package com.dalralor.x1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

import com.dalralor.ylxx.sy4399.R;

public class X1 extends Cocos2dxActivity{
    private LocalHandler mHandler;	
	static {
        // Runs when the class is initialized, so the native library is loaded before any JniHelp
        // native call in onCreate.
        System.loadLibrary("game");
	}
	
	/**
	 * Assigned in onCreate and read through theActivity(); it is null until the first onCreate.
	 */
	private static X1 theActivity;
	
	public Handler getHandler() { return mHandler; }

	static X1 theActivity() { return theActivity; } 
    
	@Override public void onCreate(Bundle savedInstanceState)
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The handler and static instance are set before super.onCreate, so both exist while the
		// base class sets up.
		mHandler = new LocalHandler(this);
		theActivity = this;
		GameInfo.setCurrentActivity(this);
		super.onCreate(savedInstanceState);
		Log.i("x1", "before sdk init ...");
		// SdkProxy.init must run before the getInstance() calls below, which read the resource and
		// server-list URLs.
		SdkProxy.init(mHandler);
		Log.i("x1", "sdk init done.");		
		JniHelp.nativeSetBasePath(FileUtil.getResourceDir());
		JniHelp.nativeSetAssetMetaURL(SdkProxy.getInstance().getResourceUrl());		
		JniHelp.nativeSetServerListURL(SdkProxy.getInstance().getServerListUrl());		
	}
	
	@Override protected void onResume() {
		super.onResume();
		SdkProxy.getInstance().onResume();
	}
	@Override protected void onPause() {
		super.onPause();
		SdkProxy.getInstance().onPause();
	}
	@Override protected void onRestart() {
		super.onRestart();
		SdkProxy.getInstance().onRestart();
	}
	@Override protected void onStop() {
		super.onStop();
		SdkProxy.getInstance().onStop();
	}
	@Override protected void onStart() {
		super.onStart();
		SdkProxy.getInstance().onStart();
	}
	
	/**
	 * Request code that separates picker results from the results forwarded to SdkProxy in
	 * onActivityResult.
	 */
	public final static int RESULT_PICK_IMAGE = 10000000; 
	public void pickImage(){
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
		startActivityForResult(intent, RESULT_PICK_IMAGE);
	}
	/**
	 * Every picker outcome sends EVENT_PICK_IMAGE_DONE once; a cancelled pick, a missing Uri, an
	 * empty cursor or an absent DATA column all send "".
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_PICK_IMAGE) {
            if (resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = selectedImage == null ? null : getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                String picturePath = null;
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // getColumnIndex returns -1 when the DATA column is not present, and
                    // moveToFirst is false on an empty cursor.
                    if (cursor.moveToFirst() && columnIndex != -1) {
                        picturePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
                
                Channel.sendMessageToLua("EVENT_PICK_IMAGE_DONE", picturePath == null ? "" : picturePath);
            }
            else {
                Channel.sendMessageToLua("EVENT_PICK_IMAGE_DONE", "");
            }
		}else{
			SdkProxy.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	} 	

	private void onVersionCheckDone() {
		Channel.sendMessageToLua("EVENT_VERSION_CHECK_DONE", "");
	}
	private void onLoginSucceed(Bundle data) {
		// For auth 1 and args "abc" the payload is "auth=1&args=abc"; a missing "args" key is
		// concatenated as "null".
		Channel.sendMessageToLua("EVENT_LOGIN_SUCCEED", "auth=" + data.getInt("auth") + "&args=" + data.getString("args"));
	}	

	private static class LocalHandler extends Handler {
		/**
		 * Weak, so a pending message does not keep a destroyed activity alive; messages arriving
		 * after it is collected are dropped.
		 */
		private WeakReference<X1> self;
		LocalHandler(X1 theActivity) { self = new WeakReference<X1>(theActivity); }
		@Override public void handleMessage (Message msg) {
			final X1 thiz = self.get();
			if (thiz == null) return;
			switch (msg.what) {
				case Sdk.kCheckVersion:
					Log.i("x1","version check done");
					// A newer version ends the activity and the whole process instead of raising
					// the Lua event.
					if (msg.arg1 == Sdk.kNewVersionAvailable) {
						//--exit
						Log.i("x1","new version available");
						thiz.finish();
						System.exit(0);
						break;						
					} else {
						thiz.onVersionCheckDone();
					}
					break;
				case Sdk.kLoginComplete:{
					Log.i("x1","login completed");
					// A kLoginComplete with any arg1 other than cancel, failed or succeed does
					// nothing.
					if (msg.arg1 == Sdk.kLoginCanceled) {
						Log.i("x1","login canceled");
						//--exit
						thiz.finish();
						System.exit(0);
						break;						
					}
					else if (msg.arg1 == Sdk.kLoginFailed) {
						Log.i("x1","login failed");
						// Both confirm and dismissing the dialog call login again, so its result
						// arrives as another kLoginComplete message. Only cancel exits.
						new AlertDialog.Builder(thiz)
						.setMessage(R.string.login_error)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								SdkProxy.getInstance().login(LocalHandler.this);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								// Cancel is the only dialog choice that exits.
								thiz.finish();
								System.exit(0);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {								
								SdkProxy.getInstance().login(LocalHandler.this);
							}
						}).show();
						break;						
					} 
					else if (msg.arg1 == Sdk.kLoginSucceed){
						Log.i("x1","login succeed");
						thiz.onLoginSucceed(msg.getData());
						break;
					}
				}
			} // end switch
		} // end handleMessage
	} // end LocalHandler
}

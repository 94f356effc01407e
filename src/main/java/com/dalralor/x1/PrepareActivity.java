/*
 * Installs bundled data once before the game starts. onCreate checks an INSTALL_DONE flag in this
 * activity's private preferences; if the flag is unset, an InstallTask copies two asset files, off
 * the UI thread, to the paths FileUtil gives. On success the flag is saved and X1 is started; on
 * failure a dialog ends the process. The flag is written only after both copies succeed, so a
 * failed or interrupted install runs again on the next launch.
 */
package com.dalralor.x1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrepareActivity extends Activity
{
  private static final String PKG_NAME = "a1.xpkg";
  private static final String LIST_NAME = "version_default.list";

  private void onInstallFailed() {
    fatalError(R.string.install_fatal_error);
  }

  private void onInstallSucceed() {
    // getPreferences reads a preferences file private to this activity, the same one onCreate
    // checks.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("INSTALL_DONE", true);
    editor.commit();

    jumpToGameActivity();
  }

  private void jumpToGameActivity() {
    Intent i = new Intent();
    i.setClass(this, X1.class);
    startActivity(i);
    // Finishing removes this screen from the back stack, so pressing Back in X1 does not return
    // here.
    finish();
  }

  private void fatalError(int messageId) {
    new AlertDialog.Builder(this).setMessage(messageId)
    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        PrepareActivity.this.finish();
        // Ends the whole process once the user confirms, not just this activity.
        System.exit(0);
      }
    })
    .show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.prepare_activity);

    GameInfo.setCurrentActivity(this);

    // check if our installing is done
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    boolean isInstallDone = settings.getBoolean("INSTALL_DONE", false);
    if (!isInstallDone) {
      new InstallTask().execute(0);
    } else {
      jumpToGameActivity();
    }
  }

  private class InstallTask extends AsyncTask<Integer, Integer, Boolean> {
    private long mStart;

    private boolean copyTo(String from, String to) {
      try {
        InputStream is = getAssets().open(from);
        OutputStream os = new FileOutputStream(new File(to));

        try {
          // Copies through a 512 KiB buffer; an IOException from open, read or write makes the
          // method return false.
          byte buf[] = new byte[512 * 1024];
          int rd;
          while ((rd = is.read(buf)) != -1) {
            os.write(buf, 0, rd);
          }
        } finally {
          is.close();
          os.close();
        }
        
        return true;

      } catch (IOException e) {
        e.printStackTrace();
      } 
      return false;
    }
    
    @Override
    protected void onPreExecute() {
      mStart = System.currentTimeMillis();
      Log.i("x1", "install begin ...");
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
      // && short-circuits, so the list file is copied only after the package copy has succeeded.
      return copyTo(PKG_NAME, FileUtil.getPkgPath())
          && copyTo(LIST_NAME, FileUtil.getDefaultVersionPath());
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // mStart is set in onPreExecute, so the logged duration covers both copies.
      long duration = System.currentTimeMillis() - mStart;
      Log.i("x1", "install completed, " + duration + "ms");
      if (result) {
        onInstallSucceed();
      } else {
        onInstallFailed();
      }
    }

  }
}

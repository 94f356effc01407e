/*
 * Locates the game's files under the current activity's storage, and offers two file services: an
 * MD5 hex digest, and handing an APK to the system installer. Every path method goes through
 * getResourceDir, so GameInfo.setCurrentActivity must have been called before any of them.
 */
package com.dalralor.x1;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtil {

  private static final String PKG_FILE = "a1.xpkg";
  private static final String DEFAULT_VERSION_FILE = "version_default.list";

  //
  // The game's files (package, version list, downloaded APKs) live here.
  //
  public static String getResourceDir() {
    // getExternalFilesDir returns null when external storage is unavailable, and the internal
    // files directory is then used instead, so the two path getters can point to different places
    // on different runs.
    File dir = GameInfo.getCurrentActivity().getExternalFilesDir(null);
    if (dir == null) {
      dir = GameInfo.getCurrentActivity().getFilesDir();
    }
    return dir.getAbsolutePath();
  }

  public static String getPkgPath() {
    return getResourceDir() + "/" + PKG_FILE;
  }

  public static String getDefaultVersionPath() {
    return getResourceDir() + "/" + DEFAULT_VERSION_FILE;
  }

  //
  // Lower-case hex MD5 of a file, "" when it can't be read. buffer may be null.
  //
  public static String md5DigestOf(String fileName, byte[] buffer) {
    if (buffer == null) {
      buffer = new byte[8192];
    }
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      InputStream is = new FileInputStream(fileName);
      try {
        int rd;
        // A read may fill less than the buffer, so only the rd bytes just read go into the digest.
        while ((rd = is.read(buffer)) != -1) {
          md.update(buffer, 0, rd);
        }
      } finally {
        is.close();
      }

      StringBuilder sb = new StringBuilder();
      for (byte b : md.digest()) {
        // b & 0xff keeps a negative byte such as -1 from widening to ffffffff, so it prints as ff
        // and the result is always 32 characters long.
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  public static void installApk(String fileName) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(new File(fileName)),
        "application/vnd.android.package-archive");
    // The installer is started in a task of its own rather than on top of the game's activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    GameInfo.getCurrentActivity().startActivity(intent);
  }
}

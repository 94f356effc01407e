package com.dalralor.x1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app under Robolectric as Android would. The app's System.exit is trapped and
 * thrown as Exit, so a test sees it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  static class Exit extends SecurityException {
    final int status;
    Exit(int status) { this.status = status; }
  }

  private SecurityManager mPrevious;

  @Before
  public void trapExit() {
    mPrevious = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission perm) {}
      @Override public void checkExit(int status) { throw new Exit(status); }
    });
  }

  @After
  public void restoreExit() {
    System.setSecurityManager(mPrevious);
  }

  /** Launches the app from its launcher intent. */
  static PrepareActivity launch() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(PrepareActivity.class, launcher).setup().get();
  }

  static X1 startX1() {
    return Robolectric.buildActivity(X1.class).setup().get();
  }

  /** What reached the native game, one line a call. */
  static List<String> game() {
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
      lines.add(item.msg);
    }
    return lines;
  }

  /** Runs the main looper, 100 ms of its clock at a time, until done holds. */
  static void waitFor(BooleanSupplier done) {
    for (int i = 0; !done.getAsBoolean(); i++) {
      if (i == 300) {
        fail("timed out");
      }
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String message(AlertDialog d) {
    return String.valueOf(shadowOf(d).getMessage());
  }

  static void click(AlertDialog d, int which) {
    d.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The status the app exits with while running what. */
  static int exitStatus(Runnable what) {
    try {
      what.run();
    } catch (Exit e) {
      return e.status;
    }
    fail("the app did not exit");
    return -1;
  }
}

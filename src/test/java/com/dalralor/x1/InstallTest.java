/*
 * Covers PrepareActivity's first-run copy of a1.xpkg and version_default.list from the assets into
 * the external files directory, and the fatal dialog when that copy fails. It also checks the
 * settings X1 hands the native game at start, and that every id in both R classes resolves to its
 * resource name.
 */
package com.dalralor.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.content.DialogInterface;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The first-run install from the launcher, and the game's start. */
public class InstallTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();
  private final File dir = app.getExternalFilesDir(null);

  private void assertOpensGame(PrepareActivity prepare) {
    // PrepareActivity finishes once the install is done; the next activity it started shows which
    // screen follows.
    waitFor(prepare::isFinishing);
    assertEquals(X1.class.getName(),
        shadowOf(prepare).getNextStartedActivity().getComponent().getClassName());
  }

  private byte[] asset(String name) throws Exception {
    InputStream is = app.getAssets().open(name);
    byte[] data = new byte[is.available()];
    is.read(data);
    is.close();
    return data;
  }

  @Test
  public void firstLaunchInstallsAssetsLaterLaunchGoesStraightToGame() throws Exception {
    assertOpensGame(launch());
    for (String name : new String[] {"a1.xpkg", "version_default.list"}) {
      assertTrue(Arrays.equals(asset(name), Files.readAllBytes(new File(dir, name).toPath())));
    }

    // Deleting the package after the first run must not start a fresh copy: the second launch goes
    // straight to X1 and the file stays absent, so the install is judged done by something other
    // than the package's presence.
    new File(dir, "a1.xpkg").delete();
    assertOpensGame(launch());
    assertFalse(new File(dir, "a1.xpkg").exists());
  }

  @Test
  public void failedCopyShowsFatalErrorAndConfirmExits() {
    // A directory in the package's place makes the copy fail.
    new File(dir, "a1.xpkg").mkdirs(); // the package can't be written over a directory
    PrepareActivity prepare = launch();
    waitFor(() -> dialog() != null);
    assertEquals(app.getString(R.string.install_fatal_error), message(dialog()));
    // The failure keeps PrepareActivity open, and only the dialog's OK ends the app, with status
    // 0.
    assertFalse(prepare.isFinishing());

    assertEquals(0, exitStatus(() -> click(dialog(), DialogInterface.BUTTON_POSITIVE)));
  }

  @Test
  public void gameStartsWithTheManifestsSdkAndHandsItsSettingsToTheGame() {
    startX1();
    // The three settings arrive in this order. basePath is the directory FileUtil.getResourceDir
    // gives, and the two URLs and platform id 1 come from the manifest's meta-data.
    assertEquals(Arrays.asList("basePath " + dir.getAbsolutePath(),
        "assetMetaURL http://localhost:8765/asset_meta",
        "serverListURL http://localhost:8765/server_list"), game());
    assertEquals(1, SdkProxy.getInstance().getPlatformId());
  }

  @Test
  public void everyIdOfBothRClassesNamesItsResource() throws Exception {
    Resources res = app.getResources();
    for (Class<?> r : new Class<?>[] {R.class, com.dalralor.ylxx.sy4399.R.class}) {
      for (Class<?> type : r.getDeclaredClasses()) {
        for (Field f : type.getFields()) {
          // Each field of each nested class, such as string.login_error, must map back to
          // "package:string/login_error", so the two R classes must agree on every id.
          assertEquals(app.getPackageName() + ":" + type.getSimpleName() + "/" + f.getName(),
              res.getResourceName(f.getInt(null)));
        }
      }
    }
  }
}

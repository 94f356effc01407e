/*
 * Runs SdkProxy's own version check and APK update against a local HttpServer. /version serves
 * versionFile, or a 404 when it is null. /app.apk serves 200000 seeded random bytes, honours the
 * start of a Range header and records every Range header it gets. serve() points the manifest's
 * version_update_url at the server before X1 starts, so the proxy reads it. The tests answer the
 * dialogs, then read the game log, the saved file and the started install intent.
 */
package com.dalralor.x1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The version check and APK update, against an HTTP server on this machine. */
public class VersionCheckTest extends AppTestBase {

  /**
   * DONE ends with a space because the completion event carries no argument text.
   */
  private static final String DONE = "lua EVENT_VERSION_CHECK_DONE ";

  private final byte[] apk = new byte[200000];
  private final List<String> ranges = new ArrayList<String>();
  private String versionFile;
  private HttpServer server;
  private String base;
  private X1 x1;

  @Before
  public void serve() throws Exception {
    // Seed 1 makes the APK bytes, and so their MD5, the same on every run.
    new Random(1).nextBytes(apk);
    // Port 0 lets the system pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/version", ex -> {
      reply(ex, 200, versionFile == null ? null : versionFile.getBytes("UTF-8"));
    });
    server.createContext("/app.apk", ex -> {
      String range = ex.getRequestHeaders().getFirst("Range");
      ranges.add(range);
      // A header "bytes=1000-200000" gives a from of 1000, and the reply is a 206 with the
      // remaining 199000 bytes.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
      reply(ex, range == null ? 200 : 206, Arrays.copyOfRange(apk, from, apk.length));
    });
    server.start();
    base = "http://localhost:" + server.getAddress().getPort();

    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.putString("version_update_url", base + "/version");
    x1 = startX1();
  }

  private static void reply(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
    // A null body sends a 404 with length -1, which HttpServer treats as no response body.
    ex.sendResponseHeaders(body == null ? 404 : status, body == null ? -1 : body.length);
    if (body != null) {
      OutputStream os = ex.getResponseBody();
      os.write(body);
      os.close();
    }
    ex.close();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private String md5(byte[] data) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
      // %02x formats a negative byte by adding 256, so the output matches FileUtil's b & 0xff
      // digest.
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  /** Serves a version file for a newer version and runs the check up to its dialog. */
  private void checkNewVersion(String url, String cksum) {
    // version=1 counts as not newer in the test below, so version=2 is taken as newer and the
    // update dialog appears.
    versionFile = "version=2&url=" + url + "&cksum=" + cksum;
    SdkProxy.getInstance().checkVersion(x1.getHandler());
    waitFor(() -> dialog() != null && message(dialog()).equals(text(R.string.new_version_msg)));
  }

  private String text(int id) {
    return x1.getString(id);
  }

  @Test
  public void notNewerNoAnswerOrMalformedEndTheCheck() {
    // Each answer tests one case: version 1 is not newer, null gets a 404, "garbage" has no
    // fields, and "two" is not a number. Every case must still send DONE so the script can go on.
    String[] answers = {"version=1&url=" + base + "/app.apk&cksum=x", null, "garbage",
        "version=two&url=x&cksum=y"};
    for (String answer : answers) {
      versionFile = answer;
      int before = game().size();
      SdkProxy.getInstance().checkVersion(x1.getHandler());
      waitFor(() -> game().size() > before);
      assertEquals(DONE, game().get(before));
    }
  }

  @Test
  public void confirmedUpdateDownloadsChecksAndInstallsTheApk() throws Exception {
    checkNewVersion(base + "/app.apk", md5(apk));
    assertEquals(0, exitStatus(() -> {
      click(dialog(), DialogInterface.BUTTON_POSITIVE);
      // The install intent is followed by an exit with status 0, and waitFor keeps the looper
      // running until that exit.
      waitFor(() -> false);
    }));
    // The download is saved in the resource directory, with the checksum as its file name.
    File file = new File(FileUtil.getResourceDir(), md5(apk));
    assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    Intent install = shadowOf(x1).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(Uri.fromFile(file), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test
  public void cancelledUpdateExits() throws Exception {
    checkNewVersion(base + "/app.apk", md5(apk));
    assertEquals(0, exitStatus(() -> click(dialog(), DialogInterface.BUTTON_NEGATIVE)));
  }

  @Test
  public void corruptApkAsksToRetryAndRetryDownloadsItAfresh() throws Exception {
    File file = new File(FileUtil.getResourceDir(), md5(apk));
    // A file of zeros already lying under the checksum name has the full length but the wrong MD5,
    // so the first attempt ends in the retry dialog.
    Files.write(file.toPath(), new byte[apk.length]);
    checkNewVersion(base + "/app.apk", md5(apk));
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> message(dialog()).equals(text(R.string.notify_download_error)));
    // No progress dialog may still be showing once the error dialog is up.
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      assertFalse(shown instanceof ProgressDialog && shown.isShowing());
    }

    assertEquals(0, exitStatus(() -> {
      click(dialog(), DialogInterface.BUTTON_POSITIVE);
      waitFor(() -> false);
    }));
    assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void badUrlOrChecksumIsFatal() throws Exception {
    // Three bad answers: a URL with no scheme, a blank checksum, and a checksum that would name a
    // file outside the resource directory. Each must end in download_fatal_error and exit status
    // 1.
    String[][] cases = {{"nowhere", md5(apk)}, {base + "/app.apk", " "},
        {base + "/app.apk", "../outside"}};
    for (String[] c : cases) {
      checkNewVersion(c[0], c[1]);
      click(dialog(), DialogInterface.BUTTON_POSITIVE);
      waitFor(() -> message(dialog()).equals(text(R.string.download_fatal_error)));
      assertEquals(1, exitStatus(() -> click(dialog(), DialogInterface.BUTTON_POSITIVE)));
    }
    // An empty ranges list shows that no bad case ever requested the APK.
    assertTrue(ranges.isEmpty());
  }

  @Test
  public void downloadResumesAPartialFileWithRange() throws Exception {
    File file = new File(FileUtil.getResourceDir(), "partial");
    Files.write(file.toPath(), Arrays.copyOf(apk, 1000));
    assertTrue(NetUtil.httpDownload(new URL(base + "/app.apk"), file,
        (downloaded, total) -> { }));
    // Resuming a 1000-byte partial file asks for bytes from 1000 up to the full length, and the
    // file then equals the served APK.
    assertEquals("bytes=1000-" + apk.length, ranges.get(ranges.size() - 1));
    assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void downloadThatCannotAskTheSizeFails() throws Exception {
    File file = new File(FileUtil.getResourceDir(), "none");
    // An ftp URL gives no way to ask the size, so httpDownload must answer false rather than
    // throw.
    assertFalse(NetUtil.httpDownload(new URL("ftp://localhost/app.apk"), file,
        (downloaded, total) -> { }));
  }
}

/*
 * Tests X1's image picker, NetUtil's network status and the wxapi entry activity under
 * Robolectric. The picker tests register a fake media provider under MediaStore's authority, start
 * X1, answer the started ACTION_PICK intent through the shadow, and read the answer from the game
 * log. Indices 3 and 4 hold the answers because X1 sends three setting lines first.
 */
package com.dalralor.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Picking an image, the network status and the WeChat entry. */
public class DeviceTest extends AppTestBase {

  /** The media provider, with one image, 1. */
  public static class Images extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(columns);
      // Only the row id 1 yields a row, holding the single requested column; any other id gives an
      // empty cursor, which exercises the missing-row path.
      if (uri.getLastPathSegment().equals("1")) {
        c.addRow(new Object[] {"/sdcard/DCIM/cat.jpg"});
      }
      return c;
    }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void pickedImageSendsItsPathAndCancelSendsNone() {
    Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
    X1 x1 = startX1();
    Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    // The same picked URI is answered once with RESULT_OK and once with RESULT_CANCELED; the
    // cancelled answer must give an empty path even though its intent carries data.
    for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
      x1.pickImage();
      Intent pick = shadowOf(x1).getNextStartedActivity();
      assertEquals(Intent.ACTION_PICK, pick.getAction());
      assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
      shadowOf(x1).receiveResult(pick, result, new Intent().setData(picked));
    }
    assertEquals("lua EVENT_PICK_IMAGE_DONE /sdcard/DCIM/cat.jpg", game().get(3));
    // An empty path is still sent, as the event name followed by a space, so the script gets an
    // answer either way.
    assertEquals("lua EVENT_PICK_IMAGE_DONE ", game().get(4));
  }

  @Test
  public void pickWithoutUriOrRowSendsNoPath() {
    Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
    X1 x1 = startX1();
    Uri gone = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2");
    // An intent with no data, and one pointing at id 2, which has no row, must both end in the
    // same empty path.
    for (Intent data : new Intent[] {new Intent(), new Intent().setData(gone)}) {
      x1.pickImage();
      shadowOf(x1).receiveResult(shadowOf(x1).getNextStartedActivity(), Activity.RESULT_OK, data);
    }
    assertEquals("lua EVENT_PICK_IMAGE_DONE ", game().get(3));
    assertEquals("lua EVENT_PICK_IMAGE_DONE ", game().get(4));
  }

  @Test
  public void networkStatusIsWifiMobileOrNone() {
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Each row is {wifi up, mobile up}. Both up must report kNetworkWifi, so wifi wins; only
    // mobile up gives kNetwork3G; neither up gives kNetworkNone.
    boolean[][] networks = {{true, true}, {false, true}, {false, false}};
    int[] status = {NetUtil.kNetworkWifi, NetUtil.kNetwork3G, NetUtil.kNetworkNone};
    for (int i = 0; i < status.length; i++) {
      for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
        // Index 0 of a row is read for TYPE_WIFI and index 1 for TYPE_MOBILE, whatever the
        // constants' values are.
        boolean up = networks[i][type == ConnectivityManager.TYPE_WIFI ? 0 : 1];
        // A network that is up is marked available and CONNECTED, and one that is down is marked
        // unavailable and DISCONNECTED, so either check would agree.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, up,
            up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
      }
      assertEquals(status[i], NetUtil.getNetworkStatus(activity));
    }
  }

  @Test
  public void weChatEntryHandlesItsCallback() {
    Context app = RuntimeEnvironment.getApplication();
    Intent callback = new Intent().setClassName(app, "com.dalralor.ylxx.sy4399.wxapi.WXEntryActivity")
        .putExtra("wx_result", "ok");
    // Resolving the explicit component shows that the manifest declares the entry activity under
    // the channel's wxapi package, not only that the class exists.
    assertNotNull(app.getPackageManager().resolveActivity(callback, 0));
    Activity entry = Robolectric.buildActivity(
        com.dalralor.ylxx.sy4399.wxapi.WXEntryActivity.class, callback).setup().get();
    // The entry activity must finish itself after logging the callback's extras, in which
    // wx_result=ok appears.
    assertTrue(entry.isFinishing());
    assertTrue(ShadowLog.getLogsForTag("wxapi").get(0).msg.contains("wx_result=ok"));
  }
}

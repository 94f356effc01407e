/*
 * Drives the channel's Sdk the way the game's script does, through SdkProxy.getInstance(). It
 * checks what reaches the native game (read from the "game" log tag), which dialogs appear and
 * when the app exits. Each test starts X1 first, which creates the proxy. Where hooks matter,
 * NotingSdk is swapped in through initWith so the test can record which hooks the proxy calls.
 */
package com.dalralor.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;

import com.dalralor.ylxx.sy4399.ChannelSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The channel SDK as the game's script reaches it through SdkProxy. */
public class ChannelSdkTest extends AppTestBase {

  /** The channel's Sdk, noting which of its hooks are called. */
  public static class NotingSdk extends ChannelSdk {
    /**
     * The list is static, so it outlives instances and tests; each test that reads it clears it
     * right after initWith.
     */
    static final List<String> calls = new ArrayList<String>();
    @Override public void onLoginToGame(int zoneId, Map<String, String> d) { calls.add("enter " + zoneId); }
    @Override public void onCreateRole(int zoneId, Map<String, String> d) { calls.add("role " + zoneId); }
    @Override public void onLevelChanged(int level) { calls.add("level " + level); }
    @Override public void onNameChanged(String name) { calls.add("name " + name); }
    @Override public void onChargeReceived(int num) { calls.add("gold " + num); }
    /**
     * Records the event name and its parsed arguments, with the Map printed as {key=value}.
     */
    @Override public void onEvent(String name, Map<String, String> args) { calls.add(name + " " + args); }
    @Override public void onStart() { calls.add("start"); }
    @Override public void onRestart() { calls.add("restart"); }
    @Override public void onResume() { calls.add("resume"); }
    @Override public void onStop() { calls.add("stop"); }
    @Override public void onPause() { calls.add("pause"); }
    @Override public void onActivityResult(int code, int result, Intent data) { calls.add("result " + code); }
  }

  /** The proxy that the last started X1 made. */
  private static SdkProxy sdk() {
    return SdkProxy.getInstance();
  }

  /** Logs in as the game's script does; answers what reached the game. */
  private String login(X1 x1) {
    // Counting the lines before the call lets the helper return exactly the first new line,
    // whatever was logged earlier.
    int before = game().size();
    sdk().login(x1.getHandler());
    waitFor(() -> game().size() > before);
    return game().get(before);
  }

  private void loginAnswers(X1 x1, int result) {
    // Posts a login result straight onto X1's handler as if the SDK had answered, so a test can
    // fail or cancel a login without the service.
    Message.obtain(x1.getHandler(), Sdk.kLoginComplete, result, 0).sendToTarget();
  }

  @Test
  public void loginSendsAuthAndArgsToTheGame() {
    assertTrue(login(startX1()).matches("lua EVENT_LOGIN_SUCCEED auth=1&args=guest\\d+:[-0-9a-f]+"));
  }

  @Test
  public void failedLoginRetriesOnConfirmOrDismissAndExitsOnCancel() {
    X1 x1 = startX1();
    loginAnswers(x1, Sdk.kLoginFailed);
    waitFor(() -> dialog() != null && dialog().isShowing());
    assertEquals(x1.getString(R.string.login_error), message(dialog()));
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    // X1 sends three setting lines at start, so a fourth line shows that confirming the error
    // dialog ran the login again.
    waitFor(() -> game().size() == 4);

    loginAnswers(x1, Sdk.kLoginFailed);
    waitFor(() -> dialog().isShowing());
    // cancel() dismisses the dialog without pressing a button, and it too retries the login, which
    // gives the fifth line.
    dialog().cancel();
    waitFor(() -> game().size() == 5);
    assertTrue(game().get(4).startsWith("lua EVENT_LOGIN_SUCCEED"));

    loginAnswers(x1, Sdk.kLoginFailed);
    waitFor(() -> dialog().isShowing());
    // Only the negative button ends the app, with status 0, which AppTestBase traps as Exit.
    assertEquals(0, exitStatus(() -> click(dialog(), DialogInterface.BUTTON_NEGATIVE)));
  }

  @Test
  public void cancelledLoginExits() {
    X1 x1 = startX1();
    loginAnswers(x1, Sdk.kLoginCanceled);
    // waitFor(() -> false) keeps the looper running until the exit fires; a timeout would fail the
    // test instead of yielding Exit.
    assertEquals(0, exitStatus(() -> waitFor(() -> false)));
  }

  @Test
  public void chargeAsksThePaymentWithThePlayer() {
    startX1();
    // EVENT_ENTER_GAME stores the server id, uid and name in GameInfo, and charge then passes them
    // to SdkService.pay, as the expected log line shows.
    sdk().onEvent("EVENT_ENTER_GAME", "server_id=7&uid=u1&name=Bob");
    sdk().charge("item=60");
    waitFor(() -> !ShadowLog.getLogsForTag("sdk").isEmpty());
    assertEquals("pay item=60 server 7 uid u1 name Bob: not paid",
        ShadowLog.getLogsForTag("sdk").get(0).msg);
  }

  @Test
  public void userCentreShowsTheAccountAndBackToLoginSignsOut() {
    X1 x1 = startX1();
    String first = login(x1);
    // A second login without signing out returns the same account; after prepareForRelogin it must
    // differ.
    assertEquals(first, login(x1));

    assertTrue(sdk().hasUserCenter());
    sdk().openUserCenter();
    waitFor(() -> dialog() != null);
    // The account is the part of args before the colon: "auth=1&args=guest7:ab" gives guest7.
    assertEquals("Account: " + first.replaceAll(".*args=(\\w+):.*", "$1"), message(dialog()));

    assertTrue(sdk().canBackToLogin());
    sdk().prepareForRelogin();
    assertNotEquals(first, login(x1));
  }

  @Test
  public void gameEventsReachTheSdkAndKeepThePlayer() {
    X1 x1 = startX1();
    sdk().initWith(NotingSdk.class.getName(), x1.getHandler());
    NotingSdk.calls.clear();
    sdk().onEvent("EVENT_ENTER_GAME", "server_id=3&uid=u9&name=Ann");
    sdk().onEvent("EVENT_CREATE_ROLE", "server_id=4&uid=u8&name=Ben");
    sdk().onEvent("EVENT_LEVEL_CHANGED", "level=12");
    sdk().onEvent("EVENT_NAME_CHANGED", "name=Cid");
    sdk().onEvent("EVENT_CHARGE_RECEIVED", "gold=300");
    // "bad" has no '=' and "a=b=c" has two, so both are dropped with a "parseEventArg error" log.
    // Only id=5 reaches onEvent, and the count of 2 below follows from this.
    sdk().onEvent("EVENT_GUILD", "id=5&bad&a=b=c");
    assertEquals(Arrays.asList("enter 3", "role 4", "level 12", "name Cid", "gold 300",
        "EVENT_GUILD {id=5}"), NotingSdk.calls);
    // The player fields keep the latest values: CREATE_ROLE overwrote server 3 and u9 with 4 and
    // u8, and NAME_CHANGED replaced Ben with Cid.
    assertEquals(4, GameInfo.getServerId());
    assertEquals("u8", GameInfo.getUid());
    assertEquals("Cid", GameInfo.getPlayerName());
    assertEquals(2, ShadowLog.getLogsForTag("x1").stream()
        .filter(l -> l.msg.startsWith("parseEventArg error")).count());
  }

  @Test
  public void lifecycleReachesTheSdk() {
    ActivityController<X1> controller = Robolectric.buildActivity(X1.class).create();
    X1 x1 = controller.get();
    sdk().initWith(NotingSdk.class.getName(), x1.getHandler());
    NotingSdk.calls.clear();
    // restart() runs onRestart and then onStart again, which is why "start" appears twice in the
    // expected list.
    controller.start().resume().pause().stop().restart();
    x1.onActivityResult(5, Activity.RESULT_OK, null);
    assertEquals(Arrays.asList("start", "resume", "pause", "stop", "restart", "start",
        "result 5"), NotingSdk.calls);

    sdk().openUserCenter();
    waitFor(() -> dialog() != null && dialog().isShowing());
    sdk().onDestroy();
    // The test expects onDestroy, through the service's release, to close the user centre dialog
    // it had opened.
    assertTrue(!dialog().isShowing());
  }
}

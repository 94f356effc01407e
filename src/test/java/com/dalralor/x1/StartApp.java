package com.dalralor.x1;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would: from its launcher intent, through the install into X1, then
 * what the game's script does first: the version check and, once it is done, the login. Prints
 * what the screens show and what reached the game; a dialog is answered with its OK button.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

  private int mShown;
  private AlertDialog mDialog;

  @Test
  public void start() {
    PrepareActivity prepare = launch();
    System.out.println("[screen] " + prepare.getClass().getSimpleName() + ": "
        + ((TextView) prepare.findViewById(R.id.textView2)).getText());
    waitFor(prepare::isFinishing);

    Intent next = shadowOf(prepare).getNextStartedActivity();
    X1 x1 = Robolectric.buildActivity(X1.class, next).setup().get();
    System.out.println("[screen] " + next.getComponent().getShortClassName());
    try {
      SdkProxy.getInstance().checkVersion(x1.getHandler());
      waitFor(() -> show("lua EVENT_VERSION_CHECK_DONE "));
      SdkProxy.getInstance().login(x1.getHandler());
      waitFor(() -> show("lua EVENT_LOGIN_SUCCEED"));
    } catch (Exit e) {
      Intent started = shadowOf(x1).getNextStartedActivity();
      if (started != null) {
        System.out.println("[screen] " + started.getAction() + " " + started.getData());
      }
      System.out.println("[app] exits with " + e.status);
    }
  }

  /** Prints what is new on screen and in the game; true once the game got that line. */
  private boolean show(String awaited) {
    boolean got = false;
    List<String> lines = game();
    for (; mShown < lines.size(); mShown++) {
      System.out.println("[game] " + lines.get(mShown));
      got |= lines.get(mShown).startsWith(awaited);
    }
    if (dialog() != null && dialog() != mDialog && dialog().isShowing()) {
      mDialog = dialog();
      System.out.println("[dialog] " + shadowOf(mDialog).getTitle() + ": " + message(mDialog));
      if (mDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
        System.out.println("[dialog] -> OK");
        click(mDialog, DialogInterface.BUTTON_POSITIVE);
      }
    }
    return got;
  }
}

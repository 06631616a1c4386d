package com.veldeno.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veldeno.stubs.DriverServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Each job as the driver does it on the launched screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public final class DriverActivityTest {
  private ActivityController<DriverActivity> controller;

  @Before public void start() throws Exception { DriverServer.start(); }
  @After public void stop() { if (controller != null) controller.destroy(); DriverServer.stop(); }

  @Test public void activatesThenSignsIn() {
    launch();
    click("Sign in");
    until("Enter your driver ID and password.");
    type("Invite code", "INV-2048"); type("New password", "fresh-pass"); click("Activate");
    until("Your driver ID is D103");
    assertEquals("D103", field("Driver ID").getText().toString());
    type("Password", "fresh-pass"); click("Sign in");
    until("Signed in: Sami Nasser (D103)");
  }

  @Test public void acceptsThenDeliversOnlySigned() {
    signIn();
    click("Accept");
    until("J1 · 12 Harbour Street · accepted");
    click("Deliver"); click("Submit delivery");
    until("The recipient must sign first.");
    final View pad = find(controller.get().getWindow().getDecorView(), SignaturePad.class);
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
      final float at = action == MotionEvent.ACTION_DOWN ? 5 : 90;
      pad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at, at, 0));
    }
    click("Submit delivery");
    until("J1 · 12 Harbour Street · delivered");
  }

  @Test public void keepsAnUnsentUpdateForTheNextRefresh() throws Exception {
    signIn();
    final String live = System.getProperty("driver.endpoint");
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      System.setProperty("driver.endpoint", "http://127.0.0.1:" + closed.getLocalPort() + "/driver.php");
    }
    click("Decline");
    until("will be sent on the next refresh");
    System.setProperty("driver.endpoint", live);
    click("Refresh");
    until("J1 · 12 Harbour Street · declined");
  }

  @Test public void reopensSignedInThenSignsOut() {
    signIn();
    controller.destroy(); launch();
    until("Signed in: Omar Haddad (D101)");
    click("Sign out");
    until("Signed out.");
    field("Driver ID");
  }

  @Test public void switchesToArabic() {
    launch();
    click("العربية");
    type("رمز الدعوة", "INV-0000"); type("كلمة المرور الجديدة", "fresh-pass"); click("تفعيل");
    until("رمز الدعوة غير معروف أو مستخدم.");
    click("English");
    until("Sign in");
  }

  @Test public void startsAndEndsTheShift() {
    final Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    signIn();
    click("Start shift");
    final Intent started = shadowOf(application).getNextStartedService();
    final ServiceController<ShiftService> service = Robolectric.buildService(ShiftService.class, started).create().startCommand(0, 1);
    try {
      assertTrue(ShiftService.running);
      click("End shift");
      assertEquals(ShiftService.STOP, shadowOf(application).getNextStartedService().getAction());
      until("Start shift");
    } finally { service.destroy(); }
  }

  private void launch() { controller = Robolectric.buildActivity(DriverActivity.class).setup(); }
  private void signIn() {
    launch();
    type("Driver ID", "D101"); type("Password", "road-101"); click("Sign in");
    until("J1 · 12 Harbour Street · pending");
  }

  /** Lets the background thread finish and its results reach the screen, until the text shows. */
  private void until(String text) {
    for (int tries = 0; tries < 400 && !screen(root()).contains(text); tries++) {
      shadowOf(Looper.getMainLooper()).idle(); LockSupport.parkNanos(10_000_000);
    }
    assertTrue(screen(root()), screen(root()).contains(text));
  }
  private View root() { return controller.get().getWindow().getDecorView(); }
  private static String screen(View view) {
    final StringBuilder text = new StringBuilder();
    if (view instanceof EditText) text.append(((EditText) view).getHint()).append('\n');
    if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(screen(((ViewGroup) view).getChildAt(i)));
    return text.toString();
  }
  private void click(String text) { until(text); find(root(), text).performClick(); }
  private EditText field(String hint) { return (EditText) find(root(), hint); }
  private void type(String hint, String value) { field(hint).setText(value); }
  /** The first view whose text or hint is the given string, or that is of the given class. */
  private static View find(View view, Object match) {
    if (view instanceof TextView && (match.equals(((TextView) view).getText().toString())
      || match.equals(String.valueOf(((TextView) view).getHint())))) return view;
    if (match.equals(view.getClass())) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      final View found = find(((ViewGroup) view).getChildAt(i), match);
      if (found != null) return found;
    }
    return null;
  }
}

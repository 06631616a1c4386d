package com.veldeno.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veldeno.stubs.DriverServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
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
    final ViewGroup rows = (ViewGroup) list().getChildAt(list().getChildCount() - 1);
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE}) {
      rows.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action * 90 + 5, 40, 0));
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
    final ServiceController<ShiftService> service =
      Robolectric.buildService(ShiftService.class, shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
    assertTrue(ShiftService.running);
    click("End shift");
    assertEquals(ShiftService.STOP, shadowOf(application).getNextStartedService().getAction());
    service.destroy();
  }

  private void launch() { controller = Robolectric.buildActivity(DriverActivity.class).setup(); }
  private void signIn() {
    launch();
    type("Driver ID", "D101"); type("Password", "road-101"); click("Sign in");
    until("J1 · 12 Harbour Street · pending");
  }
  private ViewGroup list() {
    final ViewGroup scroll = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    return (ViewGroup) scroll.getChildAt(0);
  }
  private EditText field(String hint) {
    for (int index = 0;; index++) {
      final View view = list().getChildAt(index);
      if (view instanceof EditText && hint.equals(((EditText) view).getHint().toString())) return (EditText) view;
    }
  }
  private void type(String hint, String text) { field(hint).setText(text); }
  /** The views showing the text, once the background thread's results have reached the screen. */
  private ArrayList<View> until(String text) {
    final ArrayList<View> found = new ArrayList<>();
    for (int tries = 0; tries < 400 && found.isEmpty(); tries++) {
      shadowOf(Looper.getMainLooper()).idle(); LockSupport.parkNanos(10_000_000);
      controller.get().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    }
    assertFalse(text, found.isEmpty());
    return found;
  }
  private void click(String text) { until(text).get(0).performClick(); }
}

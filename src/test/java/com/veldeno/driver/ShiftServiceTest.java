package com.veldeno.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.veldeno.stubs.DriverServer;

import java.lang.reflect.Method;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public final class ShiftServiceTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private final SessionStore store = new SessionStore(application);
  private ServiceController<ShiftService> controller;

  @Before public void serve() throws Exception { DriverServer.start(); }
  @After public void end() { if (controller != null) controller.destroy(); DriverServer.stop(); }

  @Test public void stopsWithoutASessionBeforeTheForeground() {
    final ShiftService service = start();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test public void announcesEachPendingJobOnceUntilStopped() throws Exception {
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    new DriverApi(store).signIn("D101", "road-101"); store.setArabic(true);
    final ShiftService service = start();
    assertTrue(ShiftService.running);
    assertEquals("دوام سائق PLUS مفعّل",
      shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    final NotificationManager manager = application.getSystemService(NotificationManager.class);
    final ShadowNotificationManager notifications = shadowOf(manager);
    until(() -> notifications.getNotification("J1", 83) != null);
    assertNull(notifications.getNotification("J2", 83));
    // Dismissed, then the next poll runs: the job is not announced again.
    manager.cancel("J1", 83);
    final Method poll = ShiftService.class.getDeclaredMethod("poll");
    poll.setAccessible(true); poll.invoke(service);
    assertNull(notifications.getNotification("J1", 83));
    assertFalse(shadowOf(service).isStoppedBySelf());
    controller.withIntent(new Intent(application, ShiftService.class).setAction(ShiftService.STOP)).startCommand(0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test public void stopsWhenTheServerDoesNotKnowTheSession() throws Exception {
    store.session(new JSONObject().put("cookie", "PHPSESSID=unknown").put("csrf", "none"));
    final ShiftService service = start();
    until(() -> shadowOf(service).isStoppedBySelf());
  }

  private ShiftService start() {
    controller = Robolectric.buildService(ShiftService.class).create().startCommand(0, 1);
    return controller.get();
  }
  private static void until(BooleanSupplier done) {
    for (int tries = 0; tries < 400 && !done.getAsBoolean(); tries++) LockSupport.parkNanos(10_000_000);
    assertTrue(done.getAsBoolean());
  }
}

/*
 * Runs as a foreground service during a driver's shift. On start it needs a stored session, shows
 * an ongoing notification with an end-shift action, and polls the job list on one background
 * thread. Each job whose assignment_status is "pending" and whose id this instance has not yet
 * seen raises one high-importance notification. The service stops on the STOP action, on a 401 or
 * 419 reply, or on a system timeout, and onDestroy clears the running flag and cancels polling.
 */
package com.veldeno.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShiftService extends Service {
  static final String STOP = "com.veldeno.driver.STOP_SHIFT";
  private static final String SHIFT_CHANNEL = "driver_shift";
  private static final String OFFER_CHANNEL = "driver_offer";
  private static final int SHIFT = 82;
  /**
   * Process-wide guard against a second start; set only after startForeground succeeds.
   */
  static volatile boolean running;
  private ScheduledExecutorService schedule;
  private SessionStore store;
  /**
   * In memory only and touched only by the poll thread; a new service instance starts empty, so
   * still-pending jobs are announced again.
   */
  private final Set<String> announced = new HashSet<>();

  @Override public int onStartCommand(Intent intent, int flags, int start) {
    // Sent by the notification's end-shift action.
    if (intent != null && STOP.equals(intent.getAction())) {
      stopSelf(); return START_NOT_STICKY;
    }
    // Repeated starts while running do nothing, keeping the first schedule and store.
    if (running) return START_NOT_STICKY;
    store = new SessionStore(this);
    // Without a session it stops before ever going to the foreground.
    if (store.session() == null) { stopSelf(); return START_NOT_STICKY; }
    channels();
    final Notification notification = build(SHIFT_CHANNEL)
      .setSmallIcon(R.drawable.ic_notice)
      .setContentTitle(local("PLUS Driver is on shift", "دوام سائق PLUS مفعّل"))
      .setContentText(local("Monitoring assignments", "متابعة الإسنادات"))
      .setContentIntent(open())
      .addAction(R.drawable.ic_notice, local("End shift", "إنهاء الدوام"),
        PendingIntent.getService(this, 5, new Intent(this, ShiftService.class).setAction(STOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
      .setOngoing(true).build();
    // From API 29 the foreground type is passed explicitly as data sync.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(SHIFT, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else startForeground(SHIFT, notification);
    running = true;
    schedule = Executors.newSingleThreadScheduledExecutor();
    // With a fixed delay, the next poll starts 12 seconds after the previous one ends, so a slow
    // request pushes later polls back rather than overlapping.
    schedule.scheduleWithFixedDelay(this::poll, 0, 12, TimeUnit.SECONDS);
    return START_NOT_STICKY;
  }

  private void poll() {
    try {
      // A new DriverApi each time re-reads the stored session, so sign-out or sign-in is seen on
      // the next poll.
      final JSONArray jobs = new DriverApi(store).jobs(false);
      for (int index = 0; index < jobs.length(); index++) {
        final JSONObject row = jobs.getJSONObject(index);
        if (!"pending".equals(row.optString("assignment_status"))) continue;
        final String id = row.getString("id");
        // add returns false for ids already seen. Tagging by id gives each job its own
        // notification, and a repeat for the same job would replace it.
        if (announced.add(id)) notifyOffer(id);
      }
    } catch (DriverApi.Failure exception) {
      // An exception escaping a fixed-delay task would cancel all later runs, so every other error
      // is swallowed and the next poll retries.
      if (exception.status == 401 || exception.status == 419) stopSelf();
    } catch (Exception ignored) {}
  }

  private void notifyOffer(String id) {
    // The id is already marked as announced, so a job skipped here for lack of permission is not
    // offered again by this instance.
    if (Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    final Notification.Builder builder = build(OFFER_CHANNEL).setSmallIcon(R.drawable.ic_notice)
      .setContentTitle(local("New delivery assignment", "إسناد توصيل جديد"))
      .setContentText(local("Open PLUS Driver to respond.", "افتح تطبيق السائق للرد."))
      .setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_MESSAGE)
      .setContentIntent(open()).setAutoCancel(true);
    // Before API 26 there are no channels, so sound, vibration and priority are set on the
    // notification itself.
    if (Build.VERSION.SDK_INT < 26) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
      .setPriority(Notification.PRIORITY_HIGH);
    getSystemService(NotificationManager.class).notify(id, 83, builder.build());
  }

  private PendingIntent open() {
    // Reuses an existing activity instance instead of stacking a new one.
    return PendingIntent.getActivity(this, 1, new Intent(this, DriverActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void channels() {
    // Channels exist only from API 26.
    if (Build.VERSION.SDK_INT < 26) return;
    final NotificationManager manager = getSystemService(NotificationManager.class);
    final NotificationChannel shift = new NotificationChannel(SHIFT_CHANNEL,
      local("Active shift", "الدوام النشط"), NotificationManager.IMPORTANCE_LOW);
    final NotificationChannel offer = new NotificationChannel(OFFER_CHANNEL,
      local("Delivery assignments", "إسنادات التوصيل"), NotificationManager.IMPORTANCE_HIGH);
    offer.enableVibration(true);
    offer.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
    offer.setVibrationPattern(new long[] {0, 230, 100, 250});
    manager.createNotificationChannel(shift); manager.createNotificationChannel(offer);
  }
  private Notification.Builder build(String channel) {
    return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, channel)
      : new Notification.Builder(this);
  }
  /**
   * Reads the stored preference on every call, so a language change shows in the next
   * notification.
   */
  private String local(String en, String ar) { return store.isArabic() ? ar : en; }
  @Override public IBinder onBind(Intent intent) { return null; }
  /**
   * Called when the system's foreground time limit for this service type runs out.
   */
  @Override public void onTimeout(int startId, int type) { stopSelf(); }
  @Override public void onDestroy() {
    // shutdownNow also interrupts a poll that is in progress.
    running = false; if (schedule != null) schedule.shutdownNow(); super.onDestroy();
  }
}

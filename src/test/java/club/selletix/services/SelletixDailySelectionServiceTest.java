/*
 * Runs the daily selection job, id 1000, against the local ApiServer: a good answer is stored in
 * the daily_selection preference and posted as one notification, a failed answer stores and
 * notifies nothing, and an I/O failure removes the last retrieval time and asks for a reschedule.
 * retrieveDailySelection is also called directly to map when retrieval is throttled or turned off.
 */
package club.selletix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import apphost.AppHost;

import club.selletix.AppTestBase;

import java.util.List;

import org.junit.Test;

public class SelletixDailySelectionServiceTest extends AppTestBase {

  /**
   * One hour in milliseconds, 60 × 60 × 1000.
   */
  private static final long HOUR = 3600000L;

  private List<Notification> notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  @Test
  public void dailySelectionJobStoresSelectionAndNotifies() throws Exception {
    // runJob hands back the job service, whose shadow records whether jobFinished asked for a
    // reschedule; false means the job completed.
    assertFalse(shadowOf(AppHost.runJob(1000)).getIsRescheduleNeeded());

    // The selected profile ids are expected joined with semicolons.
    assertEquals("12;34", preferences.getString("daily_selection", null));
    List<Notification> notifications = notifications();
    assertEquals(1, notifications.size());
    Notification notification = notifications.get(0);
    assertEquals("Today's selection", notification.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Your profiles of the day are ready"));
    // The small icon must resolve by name to the app's notification_icon drawable.
    assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
    // ApiServer answers any /pictures/ path with picture.png, so the large icon is expected to
    // load.
    assertTrue(notification.getLargeIcon() != null);
  }

  @Test
  public void retrievalIsThrottledAndCanBeTurnedOff() {
    long now = System.currentTimeMillis();
    // With the last retrieval 19 hours ago and no stored selection, retrieval is still refused.
    preferences.edit().putLong("SelletixJobService.LastDailySelectionTime", now - 19 * HOUR).commit();
    assertFalse(SelletixDailySelectionService.retrieveDailySelection(app, null, null));
    // Twenty-one hours is not enough once a selection is stored.
    preferences.edit().putString("daily_selection", "12;34").putLong("SelletixJobService.LastDailySelectionTime", now - 21 * HOUR).commit();
    assertFalse(SelletixDailySelectionService.retrieveDailySelection(app, null, null));
    preferences.edit().putLong("SelletixJobService.LastDailySelectionTime", now - 73 * HOUR).commit();
    // Even 73 hours later, retrieval stays off while the daily selection permission setting is
    // false.
    preferences.edit().putBoolean("settings.permissions.daily_selection", false).commit();
    assertFalse(SelletixDailySelectionService.retrieveDailySelection(app, null, null));
    preferences.edit().putBoolean("settings.permissions.daily_selection", true).remove("AKSApiServerUrl").commit();
    // The result is true even with no server URL stored, so it does not depend on reaching the
    // server.
    assertTrue(SelletixDailySelectionService.retrieveDailySelection(app, null, null));
    preferences.edit().remove("daily_selection").putLong("SelletixJobService.LastDailySelectionTime", now - 21 * HOUR).commit();
    // Without a stored selection, 21 hours is enough.
    assertTrue(SelletixDailySelectionService.retrieveDailySelection(app, null, null));
  }

  @Test
  public void failedAnswerStoresNothing() throws Exception {
    // ApiServer only answers GetDailySelection for a device_id other than "0", so this makes the
    // single request fail.
    preferences.edit().putLong("device_id", 0L).commit();
    assertFalse(shadowOf(AppHost.runJob(1000)).getIsRescheduleNeeded());
    // One request shows a failed answer is not retried within the same run.
    assertEquals(1, server.requests.size());
    assertFalse(preferences.contains("daily_selection"));
    assertTrue(notifications().isEmpty());
  }

  @Test
  public void ioFailureClearsTheTimeAndAsksForRetry() throws Exception {
    // With the server stopped the connection fails, so the job asks for a reschedule and removes
    // the stored last retrieval time.
    server.stop();
    assertTrue(shadowOf(AppHost.runJob(1000)).getIsRescheduleNeeded());
    assertFalse(preferences.contains("SelletixJobService.LastDailySelectionTime"));
  }
}

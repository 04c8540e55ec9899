/*
 * Checks which job ids SelletixJobScheduler leaves pending: 1000 for the daily selection, 2000 and
 * 4000 from the two location synch calls, 5000 for the ping, and that cancelling the location
 * synch removes only 2000 and 4000. It also checks that a package-replaced broadcast schedules
 * nothing, while boot schedules 1000, 2000 and 5000 and registers one location update request.
 */
package club.selletix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import club.selletix.AppTestBase;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SelletixJobSchedulerTest extends AppTestBase {

  @Test
  public void scheduleAndCancelLeaveTheRightJobsPending() {
    JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // a pending job is kept as it is, not replaced
    jobScheduler.schedule(new JobInfo.Builder(1000, new ComponentName(app, SelletixJobService.class)).setMinimumLatency(5).build());
    SelletixJobScheduler.scheduleDailySelectionJob(app);
    SelletixJobScheduler.scheduleSynchLocationsJob(app);
    SelletixJobScheduler.scheduleImmediateSynchLocationsJob(app);
    SelletixJobScheduler.schedulePingJob(app);
    assertEquals(new HashSet<Integer>(Arrays.asList(1000, 2000, 4000, 5000)), pendingJobIds());
    // 1000 is still the one-shot job scheduled by hand above, so scheduleDailySelectionJob did not
    // replace it.
    assertFalse(jobScheduler.getPendingJob(1000).isPeriodic());
    assertTrue(jobScheduler.getPendingJob(5000).isPeriodic());

    SelletixJobScheduler.cancelSynchLocationsJob(app);
    assertEquals(new HashSet<Integer>(Arrays.asList(1000, 5000)), pendingJobIds());
    SelletixJobScheduler.cancelAllJobs(app);
    assertTrue(pendingJobIds().isEmpty());
  }

  @Test
  public void bootSchedulesDailyJobsAndStartsLocationUpdates() {
    // Called directly with MY_PACKAGE_REPLACED, the receiver schedules nothing; idling the main
    // looper lets any posted work run first.
    new SelletixJobScheduler().onReceive(app, new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(pendingJobIds().isEmpty());

    // Boot goes through sendBroadcast rather than a direct call, so this also tests that the
    // receiver is registered for it.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(new HashSet<Integer>(Arrays.asList(1000, 2000, 5000)), pendingJobIds());
    assertEquals(1, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdatePendingIntents().size());
  }
}

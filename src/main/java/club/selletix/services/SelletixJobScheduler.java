package club.selletix.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import club.selletix.error.SelletixErrorReport;

import java.util.List;

/**
 * Schedules the jobs that SelletixJobService runs and, after boot, restarts location updates and the
 * daily jobs. JobScheduler needs API 21, so every method does nothing below that.
 */
public class SelletixJobScheduler
  extends BroadcastReceiver
{
  /**
   * These ids must match the literal values that SelletixJobService.onStartJob compares.
   */
  public static final int DAILY_SELECTION_JOB_ID = 1000;
  public static final int IMMEDIATE_SYNCH_LOCATIONS_JOB_ID = 4000;
  public static final int PING_JOB_ID = 5000;
  public static final int SYNCH_LOCATIONS_JOB_ID = 2000;
  private static final String TAG = "SelletixJobScheduler";

  /**
   * Returns the pending job with this id, or null if there is none.
   */
  private static JobInfo getPendingJob(JobScheduler jobScheduler, int jobId)
  {
    List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
    for (int i = pendingJobs.size() - 1; i >= 0; i--)
    {
      JobInfo jobInfo = pendingJobs.get(i);
      if (jobInfo.getId() == jobId) {
        return jobInfo;
      }
    }
    return null;
  }

  public static void cancelAllJobs(Context context)
  {
    if (Build.VERSION.SDK_INT >= 21)
    {
      Log.v(TAG, "cancelAllJobs");
      ((JobScheduler)context.getSystemService("jobscheduler")).cancelAll();
    }
  }

  public static void cancelSynchLocationsJob(Context context)
  {
    if (Build.VERSION.SDK_INT >= 21)
    {
      Log.v(TAG, "cancelSynchLocationsJob");
      JobScheduler jobScheduler = (JobScheduler)context.getSystemService("jobscheduler");
      jobScheduler.cancel(2000);
      jobScheduler.cancel(4000);
    }
  }

  public static void scheduleDailySelectionJob(Context context)
  {
    if (Build.VERSION.SDK_INT < 21) {
      return;
    }
    JobScheduler jobScheduler = (JobScheduler)context.getSystemService("jobscheduler");
    // An existing job is kept, so repeated calls never reset its period or constraints.
    if (getPendingJob(jobScheduler, 1000) != null)
    {
      Log.v(TAG, "scheduleDailySelectionJob - already scheduled");
      return;
    }
    ComponentName serviceName = new ComponentName(context, SelletixJobService.class);
    // network type 1 = any network
    JobInfo.Builder builder = new JobInfo.Builder(1000, serviceName).setPersisted(true).setRequiredNetworkType(1);
    if (Build.VERSION.SDK_INT >= 24) {
      // Runs every 24 hours (86400000 ms). From API 24 it has a 6-hour flex window at the end of
      // each period.
      builder = builder.setPeriodic(86400000L, 21600000L);
    } else {
      builder = builder.setPeriodic(86400000L);
    }
    if (Build.VERSION.SDK_INT >= 26) {
      builder = builder.setRequiresBatteryNotLow(true);
    }
    if (Build.VERSION.SDK_INT >= 28) {
      builder = builder.setEstimatedNetworkBytes(2048L, 256L);
    }
    // 1 is JobScheduler.RESULT_SUCCESS. Anything else means the job was not scheduled.
    if (jobScheduler.schedule(builder.build()) != 1)
    {
      Log.e(TAG, "scheduleDailySelectionJob - failed");
      return;
    }
    Log.v(TAG, "scheduleDailySelectionJob - succeed");
  }

  public static void scheduleImmediateSynchLocationsJob(Context context)
  {
    if (Build.VERSION.SDK_INT < 21) {
      return;
    }
    JobScheduler jobScheduler = (JobScheduler)context.getSystemService("jobscheduler");
    if (getPendingJob(jobScheduler, 4000) != null)
    {
      Log.v(TAG, "scheduleImmediateSynchLocationsJob - already scheduled");
      return;
    }
    ComponentName serviceName = new ComponentName(context, SelletixJobService.class);
    // A one-shot job with no delay. It is not persisted, so a reboot drops it.
    JobInfo.Builder builder = new JobInfo.Builder(4000, serviceName).setMinimumLatency(0L).setRequiredNetworkType(1);
    if (Build.VERSION.SDK_INT >= 28) {
      builder = builder.setEstimatedNetworkBytes(128L, 1024L);
    }
    if (jobScheduler.schedule(builder.build()) != 1)
    {
      Log.e(TAG, "scheduleImmediateSynchLocationsJob - failed");
      return;
    }
    Log.v(TAG, "scheduleImmediateSynchLocationsJob - succeed");
  }

  public static void schedulePingJob(Context context)
  {
    if (Build.VERSION.SDK_INT < 21) {
      return;
    }
    JobScheduler jobScheduler = (JobScheduler)context.getSystemService("jobscheduler");
    if (getPendingJob(jobScheduler, 5000) != null)
    {
      Log.v(TAG, "schedulePingJob - already scheduled");
      return;
    }
    ComponentName serviceName = new ComponentName(context, SelletixJobService.class);
    JobInfo.Builder builder = new JobInfo.Builder(5000, serviceName).setPersisted(true).setRequiredNetworkType(1);
    if (Build.VERSION.SDK_INT >= 24) {
      // Runs every 24 hours with a 12-hour flex window.
      builder = builder.setPeriodic(86400000L, 43200000L);
    } else {
      builder = builder.setPeriodic(86400000L);
    }
    if (Build.VERSION.SDK_INT >= 26) {
      builder = builder.setRequiresBatteryNotLow(true);
    }
    if (Build.VERSION.SDK_INT >= 28) {
      builder = builder.setEstimatedNetworkBytes(1024L, 256L);
    }
    if (jobScheduler.schedule(builder.build()) != 1)
    {
      Log.e(TAG, "schedulePingJob - failed");
      return;
    }
    Log.v(TAG, "schedulePingJob - succeed");
  }

  public static void scheduleSynchLocationsJob(Context context)
  {
    if (Build.VERSION.SDK_INT < 21) {
      return;
    }
    JobScheduler jobScheduler = (JobScheduler)context.getSystemService("jobscheduler");
    if (getPendingJob(jobScheduler, 2000) != null)
    {
      Log.v(TAG, "scheduleSynchLocationsJob - already scheduled");
      return;
    }
    ComponentName serviceName = new ComponentName(context, SelletixJobService.class);
    // Runs every 30 minutes (1800000 ms) with no flex window.
    JobInfo.Builder builder = new JobInfo.Builder(2000, serviceName).setPeriodic(1800000L).setPersisted(true).setRequiredNetworkType(1);
    if (Build.VERSION.SDK_INT >= 26) {
      builder = builder.setRequiresBatteryNotLow(true);
    }
    if (Build.VERSION.SDK_INT >= 28) {
      builder = builder.setEstimatedNetworkBytes(128L, 4096L);
    }
    if (jobScheduler.schedule(builder.build()) != 1)
    {
      Log.e(TAG, "scheduleSynchLocationsJob - failed");
      return;
    }
    Log.v(TAG, "scheduleSynchLocationsJob - succeed");
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    try
    {
      // Only boot completion is handled. Scheduling again is harmless because ids that are already
      // pending are skipped.
      if ((intent != null) && (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")))
      {
        Log.i(TAG, "ACTION_BOOT_COMPLETED received");
        SelletixLocationService.startLocationUpdates(context, false);
        scheduleDailySelectionJob(context);
        schedulePingJob(context);
      }
    }
    catch (Throwable e)
    {
      // A failure here is logged and reported instead of escaping the receiver.
      Log.e(TAG, "Exception", e);
      SelletixErrorReport.sendErrorReport(context, e);
    }
  }
}

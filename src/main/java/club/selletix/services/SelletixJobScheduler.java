/*
 * Registers four JobScheduler jobs that SelletixJobService runs, and acts as the boot receiver.
 * Each schedule method first looks for a pending job with the same id and returns unchanged when
 * one exists, so repeated calls keep the existing timing. Otherwise it builds a JobInfo with the
 * constraints the running API level supports and schedules it. The ids are shared with
 * SelletixJobService, which picks the work to run by id.
 */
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
   * SelletixJobService.onStartJob dispatches on these ids.
   */
  public static final int DAILY_SELECTION_JOB_ID = 1000;
  /**
   * The one-shot location job has its own id, so it can be pending next to the periodic
   * SYNCH_LOCATIONS job.
   */
  public static final int IMMEDIATE_SYNCH_LOCATIONS_JOB_ID = 4000;
  public static final int PING_JOB_ID = 5000;
  public static final int SYNCH_LOCATIONS_JOB_ID = 2000;
  private static final String TAG = "SelletixJobScheduler";

  /**
   * Searches this app's pending jobs by id and returns null when none matches.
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

  /**
   * Cancels every job scheduled by this app, whatever its id.
   */
  public static void cancelAllJobs(Context context)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      Log.v(TAG, "cancelAllJobs");
      ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
    }
  }

  public static void cancelSynchLocationsJob(Context context)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      Log.v(TAG, "cancelSynchLocationsJob");
      JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      // Both the periodic and the one-shot location jobs are cancelled.
      jobScheduler.cancel(SYNCH_LOCATIONS_JOB_ID);
      jobScheduler.cancel(IMMEDIATE_SYNCH_LOCATIONS_JOB_ID);
    }
  }

  public static void scheduleDailySelectionJob(Context context)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // A pending job keeps its schedule; it is not updated, even if the parameters below differ.
    if (getPendingJob(jobScheduler, DAILY_SELECTION_JOB_ID) != null)
    {
      Log.v(TAG, "scheduleDailySelectionJob - already scheduled");
      return;
    }
    ComponentName serviceName = new ComponentName(context, SelletixJobService.class);
    // setPersisted keeps the job across reboots, which needs the RECEIVE_BOOT_COMPLETED
    // permission.
    JobInfo.Builder builder = new JobInfo.Builder(DAILY_SELECTION_JOB_ID, serviceName).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // From API 24 the job runs once every 24 hours (86400000 ms) within a 6-hour (21600000 ms)
      // flex window at the end of the period; earlier releases get no flex.
      builder = builder.setPeriodic(86400000L, 21600000L);
    } else {
      builder = builder.setPeriodic(86400000L);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = builder.setRequiresBatteryNotLow(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Estimates about 2048 bytes downloaded and 256 uploaded per run.
      builder = builder.setEstimatedNetworkBytes(2048L, 256L);
    }
    // Anything but RESULT_SUCCESS means the job was not scheduled.
    if (jobScheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS)
    {
      Log.e(TAG, "scheduleDailySelectionJob - failed");
      return;
    }
    Log.v(TAG, "scheduleDailySelectionJob - succeed");
  }

  public static void scheduleImmediateSynchLocationsJob(Context context)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (getPendingJob(jobScheduler, IMMEDIATE_SYNCH_LOCATIONS_JOB_ID) != null)
    {
      Log.v(TAG, "scheduleImmediateSynchLocationsJob - already scheduled");
      return;
    }
    ComponentName serviceName = new ComponentName(context, SelletixJobService.class);
    // A minimum latency of 0 makes the job eligible at once once a network is available; it is not
    // persisted, so it is lost at reboot.
    JobInfo.Builder builder = new JobInfo.Builder(IMMEDIATE_SYNCH_LOCATIONS_JOB_ID, serviceName).setMinimumLatency(0L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder = builder.setEstimatedNetworkBytes(128L, 1024L);
    }
    if (jobScheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS)
    {
      Log.e(TAG, "scheduleImmediateSynchLocationsJob - failed");
      return;
    }
    Log.v(TAG, "scheduleImmediateSynchLocationsJob - succeed");
  }

  public static void schedulePingJob(Context context)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (getPendingJob(jobScheduler, PING_JOB_ID) != null)
    {
      Log.v(TAG, "schedulePingJob - already scheduled");
      return;
    }
    ComponentName serviceName = new ComponentName(context, SelletixJobService.class);
    JobInfo.Builder builder = new JobInfo.Builder(PING_JOB_ID, serviceName).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Same 24-hour period as the daily selection, but with a 12-hour (43200000 ms) flex window.
      builder = builder.setPeriodic(86400000L, 43200000L);
    } else {
      builder = builder.setPeriodic(86400000L);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = builder.setRequiresBatteryNotLow(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder = builder.setEstimatedNetworkBytes(1024L, 256L);
    }
    if (jobScheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS)
    {
      Log.e(TAG, "schedulePingJob - failed");
      return;
    }
    Log.v(TAG, "schedulePingJob - succeed");
  }

  public static void scheduleSynchLocationsJob(Context context)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (getPendingJob(jobScheduler, SYNCH_LOCATIONS_JOB_ID) != null)
    {
      Log.v(TAG, "scheduleSynchLocationsJob - already scheduled");
      return;
    }
    ComponentName serviceName = new ComponentName(context, SelletixJobService.class);
    // Runs every 30 minutes (1800000 ms) on every API level, with no flex value.
    JobInfo.Builder builder = new JobInfo.Builder(SYNCH_LOCATIONS_JOB_ID, serviceName).setPeriodic(1800000L).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = builder.setRequiresBatteryNotLow(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder = builder.setEstimatedNetworkBytes(128L, 4096L);
    }
    if (jobScheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS)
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
      // Only the boot broadcast is handled; other intents are ignored.
      if ((intent != null) && (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)))
      {
        Log.i(TAG, "ACTION_BOOT_COMPLETED received");
        // Restarts location updates and schedules the daily and ping jobs, which does nothing when
        // the system has already restored them as persisted pending jobs.
        SelletixLocationService.startLocationUpdates(context, false);
        scheduleDailySelectionJob(context);
        schedulePingJob(context);
      }
    }
    catch (Throwable e)
    {
      // Errors are logged and reported, and are not thrown out of onReceive.
      Log.e(TAG, "Exception", e);
      SelletixErrorReport.sendErrorReport(context, e);
    }
  }
}

/*
 * Runs the work for each job id defined in SelletixJobScheduler. onStartJob hands the job to the
 * matching service, whose return value tells the system whether work continues in the background
 * with jobFinished called later. Unknown ids and exceptions end the job at once with false, and
 * exceptions are also reported.
 */
package club.selletix.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import club.selletix.error.SelletixErrorReport;

public class SelletixJobService
  extends JobService
{
  private static final String TAG = "SelletixJobService";

  @Override
  public boolean onStartJob(JobParameters jobParameters)
  {
    try
    {
      if (jobParameters.getJobId() == SelletixJobScheduler.DAILY_SELECTION_JOB_ID)
      {
        Log.v(TAG, "daily_selection_job");
        return SelletixDailySelectionService.retrieveDailySelection(this, this, jobParameters);
      }
      if (jobParameters.getJobId() == SelletixJobScheduler.SYNCH_LOCATIONS_JOB_ID)
      {
        Log.v(TAG, "synch_locations_job");
        return SelletixLocationService.synchLocations(this, this, jobParameters, null);
      }
      if (jobParameters.getJobId() == SelletixJobScheduler.IMMEDIATE_SYNCH_LOCATIONS_JOB_ID)
      {
        Log.v(TAG, "immediate_synch_locations_job");
        // Both location ids run the same sync; only their scheduling differs.
        return SelletixLocationService.synchLocations(this, this, jobParameters, null);
      }
      if (jobParameters.getJobId() == SelletixJobScheduler.PING_JOB_ID)
      {
        Log.v(TAG, "ping_job");
        return SelletixPingService.ping(this, this, jobParameters);
      }
      Log.w(TAG, "Unknown job");
    }
    catch (Throwable e)
    {
      Log.e(TAG, "Exception", e);
      SelletixErrorReport.sendErrorReport(this, e);
    }
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters)
  {
    Log.w(TAG, "onStopJob - JobId: " + jobParameters.getJobId());
    // Returning true asks the system to reschedule a job that was stopped before it finished.
    return true;
  }
}

/*
 * Sends a POST ping, at most once per time window, to a server whose URL, token and attribution id
 * come from default shared preferences. ping checks and stamps a last-ping time in those
 * preferences, then starts PingJobTask. The task reads those values on the UI thread and posts
 * them form-encoded in the background. Back on the UI thread it clears the stamp after an I/O
 * failure and tells the JobService the job is finished.
 */
package club.selletix.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import club.selletix.error.SelletixErrorReport;

import com.pelrizo.util.ALHttpClient;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class SelletixPingService {

  private static final String TAG = "SelletixPingService";

  public static boolean ping(Context context, JobService jobService, JobParameters jobParameters) {
    Log.v(TAG, "Ping");

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    long lastpingtime = preferences.getLong("SelletixJobService.LastPingTime", 0);

    // Skips unless 72,000,000 ms (20 hours) have passed. For example, a stamp 10 hours old gives
    // 36,000,000, which is below the limit, so false is returned and no task starts. A missing
    // stamp reads as 0, so the first call always proceeds.
    if (System.currentTimeMillis() - lastpingtime < 72000000) {
      Log.w(TAG, "Ping - Job was already done not so long ago");
      return false;
    }

    // The time is stamped before the request runs, so a repeat call inside the window is refused;
    // onPostExecute removes the stamp if the request hits an I/O error.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong("SelletixJobService.LastPingTime", System.currentTimeMillis());
    editor.commit();

    new PingJobTask(context, jobService, jobParameters).execute();

    return true;
  }

  private static class PingJobTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private JobService mJobService;
    private JobParameters mJobParameters;
    private String mToken;
    private String mAttributionId;
    private String mAKSApiServerURL;

    public PingJobTask(Context context, JobService jobService, JobParameters jobParameters) {
      mContext = context;
      mJobService = jobService;
      mJobParameters = jobParameters;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

      // These fields are filled by onPreExecute, which AsyncTask runs before doInBackground. With
      // neither a token nor an attribution id, or with no server URL, nothing is sent, and true
      // means the job counts as done.
      if ((mToken.equals("")) && (mAttributionId.equals(""))) return true;
      if (mAKSApiServerURL.equals("")) return true;

      HttpURLConnection mHttpURLConnection = null;
      try {
        /***************************************************************/
        /* prepare the params */
        HashMap<String, String> mParamHashMap = new HashMap<String, String>();
        mParamHashMap.put("method", "Ping");
        mParamHashMap.put("output_format", "JSON");
        mParamHashMap.put("token", mToken);
        mParamHashMap.put("attribution_id", mAttributionId);
        String mParam = ALHttpClient.HTTPEncodeParamNameValues(mParamHashMap);

        /**************************************************************/
        /* Open connection */
        URL mURL = new URL(mAKSApiServerURL);
        mHttpURLConnection = (HttpURLConnection) mURL.openConnection();
        mHttpURLConnection.setConnectTimeout(60000);
        mHttpURLConnection.setReadTimeout(60000);

        /**************************************************************/
        /* Set the method to POST */
        mHttpURLConnection.setDoOutput(true);
        mHttpURLConnection.setRequestMethod("POST");
        mHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        mHttpURLConnection.setUseCaches(false);

        /**************************************************************/
        /* Get the output stream */
        OutputStream mOutputStream = mHttpURLConnection.getOutputStream();

        /**************************************************************/
        /* Write the params */
        DataOutputStream mDataOutputStream = new DataOutputStream(mOutputStream);
        mDataOutputStream.writeBytes(mParam);
        mDataOutputStream.flush();
        mDataOutputStream.close();

        /**************************************************************/
        /* Get the server response */
        mHttpURLConnection.getResponseCode();

      }
      catch (IOException e) {
        // Only I/O failures return false, which makes onPostExecute clear the stamp and ask for a
        // reschedule.
        Log.e(TAG, "IOException", e);
        return false;
      }
      catch (Throwable e) {
        // Other failures are reported and fall through to true, so the stamp stays and no rerun is
        // requested.
        Log.e(TAG, "Exception", e);
        SelletixErrorReport.sendErrorReport(mContext, e);
      }
      finally {
        // releases the connection and its streams, on success and on error
        if (mHttpURLConnection != null) mHttpURLConnection.disconnect();
      }

      return true;
    }

    @Override
    protected void onPreExecute() {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
      mToken = preferences.getString("token", "");
      mAttributionId = preferences.getString("attribution_id", "");
      mAKSApiServerURL = preferences.getString("AKSApiServerUrl", "");
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (!result) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("SelletixJobService.LastPingTime");
        editor.commit();
      }
      // The second argument of jobFinished is needsReschedule, so a failed ping asks the scheduler
      // to run the job again; without a JobService nothing is reported.
      if (mJobService != null) mJobService.jobFinished(mJobParameters, !result);
    }

  }
}

/*
 * Fetches the user's daily profile selection from the server and shows it as a local notification,
 * as the work of a scheduled job. retrieveDailySelection checks the opt-out setting and a time
 * gate kept in shared preferences, records the new attempt time, then starts
 * DailySelectionJobTask. The task reads the token, device id and server URL in onPreExecute and
 * posts GetDailySelection in doInBackground. It then stores the profile ids under daily_selection
 * and hands a notification to ALFirebaseMessagingService. onPostExecute clears the attempt time
 * after an I/O failure so the gate opens again, and tells the JobService the job is finished.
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

import com.pelrizo.firebase.messaging.ALFirebaseMessagingService;
import com.pelrizo.util.ALHttpClient;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelletixDailySelectionService
{
  private static final String TAG = "SelletixDailySelectionService";

  /**
   * Returns the value for JobService.onStartJob: true when the task was started and will call
   * jobFinished later, false when the job ends here.
   */
  public static boolean retrieveDailySelection(Context context, JobService jobService, JobParameters jobParameters)
  {
    Log.v(TAG, "retrieveDailySelection");
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    // The selection is enabled unless this setting is stored as false.
    if (!preferences.getBoolean("settings.permissions.daily_selection", true))
    {
      Log.w(TAG, "retrieveDailySelection - permission denied");
      return false;
    }
    // Defaults to 0 when the job never ran, so either time gate passes on the first run.
    long lastTime = preferences.getLong("SelletixJobService.LastDailySelectionTime", 0L);
    // A stored daily_selection means a selection is still waiting for the user.
    if (preferences.contains("daily_selection"))
    {
      // a pending selection is only replaced after 3 days
      if (System.currentTimeMillis() - lastTime < 259200000L)
      {
        Log.w(TAG, "retrieveDailySelection - Job was already done and not yet view by the user");
        return false;
      }
    }
    // otherwise wait at least 20 hours between two retrievals
    else if (System.currentTimeMillis() - lastTime < 72000000L)
    {
      Log.w(TAG, "retrieveDailySelection - Job was already done not so long ago");
      return false;
    }
    SharedPreferences.Editor editor = preferences.edit();
    // The time is saved before the request, so another start during the request is held back by
    // the gate; onPostExecute removes it again if the request failed with an IOException.
    editor.putLong("SelletixJobService.LastDailySelectionTime", System.currentTimeMillis());
    editor.commit();
    new DailySelectionJobTask(context, jobService, jobParameters).execute();
    return true;
  }

  private static class DailySelectionJobTask
    extends AsyncTask<Void, Void, Boolean>
  {
    private String mAKSApiServerURL;
    private Context mContext;
    private String mDeviceID;
    private JobService mJobService;
    private JobParameters mJobParameters;
    private String mToken;

    /**
     * Only keeps the references; the preferences are read later in onPreExecute.
     */
    public DailySelectionJobTask(Context context, JobService jobService, JobParameters jobParameters)
    {
      this.mContext = context;
      this.mJobService = jobService;
      this.mJobParameters = jobParameters;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      // Missing credentials end the task as a success, so jobFinished does not ask for a
      // reschedule.
      if ((this.mToken.equals("")) || (this.mDeviceID.equals("")) || (this.mAKSApiServerURL.equals(""))) {
        return true;
      }
      HttpURLConnection connection = null;
      try
      {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("method", "GetDailySelection");
        paramMap.put("output_format", "JSON");
        paramMap.put("token", this.mToken);
        paramMap.put("device_id", this.mDeviceID);
        String postData = ALHttpClient.HTTPEncodeParamNameValues(paramMap);
        connection = (HttpURLConnection)new URL(this.mAKSApiServerURL).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setUseCaches(false);
        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
        outputStream.writeBytes(postData);
        outputStream.flush();
        outputStream.close();
        // Any status other than 200 also ends as a success, without a retry.
        if (connection.getResponseCode() != 200) {
          return true;
        }
        InputStream inputStream = connection.getInputStream();
        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (;;)
        {
          // Reads the body in 1024-byte chunks until read returns -1 at end of stream.
          int read = inputStream.read(buffer);
          if (read == -1) {
            break;
          }
          responseBytes.write(buffer, 0, read);
        }
        JSONObject response = new JSONObject(responseBytes.toString("UTF-8"));
        // Anything but stat "ok" ends the task without storing or notifying.
        if (!response.optString("stat").equals("ok")) {
          return true;
        }
        JSONArray profiles = response.optJSONArray("profiles");
        // Profile ids are joined with a trailing ";", e.g. ids 12 and 34 give "12;34;".
        String profileIds = "";
        String largeIconUrl = "";
        if (profiles != null)
        {
          for (int i = 0; i < profiles.length(); i++)
          {
            JSONObject profile = profiles.getJSONObject(i);
            String id = profile.optString("id");
            // Profiles without an id are skipped and cannot provide the large icon.
            if (!id.equals(""))
            {
              profileIds = profileIds + id + ";";
              // the first profile with a picture provides the large icon
              if (largeIconUrl.equals(""))
              {
                JSONObject mainPicture = profile.optJSONObject("main_picture");
                if (mainPicture != null) {
                  largeIconUrl = mainPicture.optString("src_url_small");
                }
              }
            }
          }
        }
        // When no id was found, the previous stored selection is kept and no notification is
        // shown.
        if (!profileIds.equals(""))
        {
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.mContext.getApplicationContext()).edit();
          // Drops the trailing ";", so "12;34;" is stored as "12;34".
          editor.putString("daily_selection", profileIds.substring(0, profileIds.length() - 1));
          editor.commit();
          String packageName = this.mContext.getPackageName();
          // The strings are looked up by name; if one is missing, getIdentifier gives 0 and
          // getString throws, which the Throwable handler below logs and reports.
          int resId = this.mContext.getResources().getIdentifier("selletix_notification_dailyselection_title", "string", packageName);
          String title = this.mContext.getResources().getString(resId);
          resId = this.mContext.getResources().getIdentifier("selletix_notification_dailyselection_text", "string", packageName);
          // 128525 is the heart-eyes emoji
          String text = this.mContext.getResources().getString(resId) + " " + new String(Character.toChars(128525));
          // The notification settings are passed as string data entries of a RemoteMessage built
          // here and handed to ALFirebaseMessagingService.notify.
          RemoteMessage.Builder builder = new RemoteMessage.Builder("ALFirebaseMessagingService@gcm.googleapis.com").addData("notification", "1").addData("notification.tag", "t8_p0").addData("notification.text", text).addData("notification.title", title).addData("notification.onlyalertonce", "1").addData("notification.smallicon", "notification_icon").addData("notification.ticker", text).addData("notification.vibrate", "0").addData("notification.priority", "1").addData("type", "8");
          // The large icon is only added when some profile had a main picture.
          if (!largeIconUrl.equals("")) {
            builder = builder.addData("notification.largeicon", largeIconUrl);
          }
          RemoteMessage message = builder.build();
          ALFirebaseMessagingService.notify(this.mContext, message);
        }
        return true;
      }
      catch (IOException e)
      {
        // Network errors return false, which onPostExecute turns into a retry.
        Log.e(TAG, "IOException", e);
        return false;
      }
      catch (Throwable e)
      {
        // Other errors, such as bad JSON, are reported and count as a success, so they are not
        // retried.
        Log.e(TAG, "Exception", e);
        SelletixErrorReport.sendErrorReport(this.mContext, e);
        return true;
      }
      finally
      {
        // releases the connection and its streams, on success and on error
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      if (!result)
      {
        // allow a retry at the next run
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.mContext.getApplicationContext()).edit();
        // Removing the time resets the gate in retrieveDailySelection to 0, so the next run is not
        // held back.
        editor.remove("SelletixJobService.LastDailySelectionTime");
        editor.commit();
      }
      if (this.mJobService != null) {
        // needsReschedule is true only after an IOException; the null check allows running the
        // task without a job.
        this.mJobService.jobFinished(this.mJobParameters, !result);
      }
    }

    @Override
    protected void onPreExecute()
    {
      // Runs on the thread that called execute, before doInBackground.
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext.getApplicationContext());
      this.mToken = preferences.getString("token", "");
      // An unset device id stays empty, so doInBackground ends the job without a request.
      this.mDeviceID = preferences.contains("device_id") ? Long.toString(preferences.getLong("device_id", 0L)) : "";
      this.mAKSApiServerURL = preferences.getString("AKSApiServerUrl", "");
    }
  }
}

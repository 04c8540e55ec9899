/*
 * Sends an error report as a form-encoded POST with method ReportError to the server URL stored in
 * the default shared preferences. Both public entry points hand off to SendErrorReportTask: one
 * takes ready strings, the other first turns a Throwable into its message and stack trace. The
 * task's constructor reads the token, server URL, app version and Build fields on the calling
 * thread, and doInBackground only sends them. Failures are only logged; the caller gets no result
 * and nothing is retried.
 */
package club.selletix.error;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelrizo.util.ALHttpClient;

import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class SelletixErrorReport
{
  private static final String TAG = "SelletixErrorReport";

  /**
   * Creates the task and calls execute(), so the request runs in the background and this method
   * returns before the report is sent.
   */
  public static void sendErrorReport(Context context, String exception, String fullReport)
  {
    new SendErrorReportTask(context, exception, fullReport).execute();
  }

  public static void sendErrorReport(Context context, Throwable throwable)
  {
    // A null throwable sends nothing.
    if (throwable == null) {
      return;
    }
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    // The full stack trace, including causes, is printed into the StringWriter and becomes the
    // full_report text.
    throwable.printStackTrace(printWriter);
    printWriter.flush();
    // getMessage() can be null, and then the exception field is left out of the JSON, because
    // JSONObject.put with a null value removes the key.
    sendErrorReport(context, throwable.getMessage(), stringWriter.toString());
  }

  private static class SendErrorReportTask extends AsyncTask<Void, Void, Boolean>
  {
    private String mAKSApiServerURL;
    private String mAndroidVersion;
    private String mAppVersion;
    private int mAndroidSdk;
    private String mBrand;
    private String mDevice;
    private String mException;
    private String mFull_report;
    private String mHardware;
    private String mManufacturer;
    private String mModel;
    private String mProduct;
    private String mToken;

    public SendErrorReportTask(Context context, String exception, String fullReport)
    {
      this.mException = exception;
      this.mFull_report = fullReport;
      // All values are read here, when the task is created, so doInBackground only uses the
      // fields.
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
      this.mToken = preferences.getString("token", "");
      // An empty server URL makes doInBackground skip the request entirely.
      this.mAKSApiServerURL = preferences.getString("AKSApiServerUrl", "");
      try
      {
        // If the package info cannot be found, the app version is sent as an empty string instead
        // of failing.
        this.mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        this.mAppVersion = "";
      }
      this.mAndroidVersion = Build.VERSION.RELEASE;
      this.mAndroidSdk = Build.VERSION.SDK_INT;
      this.mBrand = Build.BRAND;
      this.mDevice = Build.DEVICE;
      this.mHardware = Build.HARDWARE;
      this.mManufacturer = Build.MANUFACTURER;
      this.mModel = Build.MODEL;
      this.mProduct = Build.PRODUCT;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      HttpURLConnection connection = null;
      try
      {
        // Without a server URL nothing is sent, and the task still returns true.
        if (!this.mAKSApiServerURL.equals(""))
        {
          HashMap<String, String> paramMap = new HashMap<String, String>();
          paramMap.put("method", "ReportError");
          // The token is optional; a report from a user with no stored token is sent without it.
          if (!this.mToken.equals("")) {
            paramMap.put("token", this.mToken);
          }
          // The body is one form field, errors, holding the JSON {"error":{...}} with the message,
          // the trace, the app version and the device fields.
          JSONObject errors = new JSONObject();
          JSONObject error = new JSONObject();
          error.put("exception", this.mException);
          error.put("full_report", this.mFull_report);
          error.put("app_version", this.mAppVersion);
          error.put("platform", "android");
          error.put("android_version", this.mAndroidVersion);
          error.put("android_sdk", this.mAndroidSdk);
          error.put("brand", this.mBrand);
          error.put("device", this.mDevice);
          error.put("hardware", this.mHardware);
          error.put("manufacturer", this.mManufacturer);
          error.put("model", this.mModel);
          error.put("product", this.mProduct);
          errors.put("error", error);
          paramMap.put("errors", errors.toString());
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
          // Reading the response code completes the request; the response body and the status are
          // not checked.
          connection.getResponseCode();
        }
      }
      catch (Throwable e)
      {
        // Any failure, including JSON or network errors, is only logged.
        Log.e(TAG, "Exception", e);
      }
      finally
      {
        // releases the connection and its streams, on success and on error
        if (connection != null) {
          connection.disconnect();
        }
      }
      // Always true; the task has no onPostExecute, so the value is never read.
      return true;
    }
  }
}

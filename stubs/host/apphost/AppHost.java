// Starts the app in Robolectric, its host here, and does the host's part (the Android system's and
// the FireMonkey side's) and no more: `mvn -B test -Dtest=AppHost`. Its static helpers run a job as
// JobScheduler does and write the preferences that the FireMonkey side writes.
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import apiserver.ApiServer;

import club.selletix.services.SelletixJobService;

import com.facebook.FacebookSdk;
import com.pelrizo.facebook.ALFacebookShareLinkDialog;
import com.pelrizo.firebase.iid.ALFirebaseInstanceIdService;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

  /** Runs the main looper until done holds, for at most 20 seconds. */
  public static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
    throw new AssertionError("timed out");
  }

  /** What the FireMonkey side writes once the user is logged in. */
  public static void writeFireMonkeyPreferences(Context context, String apiServerUrl) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("AKSApiServerUrl", apiServerUrl)
        .putString("token", "fmx-session-token")
        .putString("attribution_id", "fmx-attribution-id")
        .putLong("device_id", 4242L)
        .putInt("id_universe", 1)
        .putLong("id_club", 7L)
        .putString("client_app_version", "1.0")
        .putString("client_platform", "android")
        .putBoolean("settings.show_geoposition", true)
        .commit();
  }

  /** Creates and shows the activity that intent names, as the system does when it is started. */
  public static Activity startActivity(Intent intent) throws ClassNotFoundException {
    return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
  }

  public static Set<Integer> pendingJobIds(Context context) {
    Set<Integer> ids = new TreeSet<Integer>();
    for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) ids.add(job.getId());
    return ids;
  }

  /** The parameters that JobScheduler hands to a job. */
  public static JobParameters jobParameters(int jobId) {
    return new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null);
  }

  /**
   * Runs job jobId as JobScheduler does: onStartJob, then, while it answered true, waits for
   * jobFinished. Returns the service, whose shadow tells whether a reschedule was asked for, or
   * null when onStartJob answered false.
   */
  public static SelletixJobService runJob(int jobId) throws Exception {
    final SelletixJobService service = Robolectric.buildService(SelletixJobService.class).create().get();
    if (!service.onStartJob(jobParameters(jobId))) return null;
    await(() -> shadowOf(service).getIsJobFinished());
    return service;
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ApiServer server = ApiServer.start(0);
    System.out.println("host: API server at " + server.getUrl());
    writeFireMonkeyPreferences(app, server.getUrl());
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity launchScreen = startActivity(launch);
    Intent started = shadowOf(app).getNextStartedActivity();
    System.out.println("host: launched " + launch.getComponent().getShortClassName() + ", it started " + started.getComponent().getClassName() + (launchScreen.isFinishing() ? " and finished" : ""));
    Activity fmxActivity = startActivity(started);

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    System.out.println("host: after boot, jobs pending " + pendingJobIds(app));

    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        System.out.println("host: local broadcast " + intent.getAction() + " " + intent.getExtras());
      }
    }, new IntentFilter("club.selletix.services.action.LOCATION_CHANGED"));
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(48.8584);
    fix.setLongitude(2.2945);
    fix.setAccuracy(25);
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("host: after a location fix, jobs pending " + pendingJobIds(app));

    for (JobInfo job : jobScheduler.getAllPendingJobs()) {
      SelletixJobService service = runJob(job.getId());
      System.out.println("host: job " + job.getId() + (service == null ? " ended at once" : " finished, reschedule " + shadowOf(service).getIsRescheduleNeeded()));
      // The real JobScheduler drops a one-off job once it has run, and queues it again under its
      // backoff policy when jobFinished asks for a reschedule. runJob calls the service directly
      // and never goes through the scheduler, so here each one-off job is cancelled by hand
      // whatever the reschedule flag says, and that flag is only printed. Periodic jobs stay
      // pending.
      if (!job.isPeriodic()) jobScheduler.cancel(job.getId());
    }
    System.out.println("host: jobs pending " + pendingJobIds(app));
    for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      System.out.println("host: notification \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", large icon " + (notification.getLargeIcon() != null));
    }
    System.out.println("host: daily_selection " + PreferenceManager.getDefaultSharedPreferences(app).getString("daily_selection", null));

    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        System.out.println("host: local broadcast " + intent.getAction() + " token " + intent.getStringExtra("token"));
      }
    }, new IntentFilter(ALFirebaseInstanceIdService.ACTION_TOKENREFRESHED));
    Robolectric.buildService(ALFirebaseInstanceIdService.class).create().get().onTokenRefresh();
    shadowOf(Looper.getMainLooper()).idle();

    // FacebookInitProvider does this on a device; Robolectric creates no providers
    FacebookSdk.sdkInitialize(app);
    if (ALFacebookShareLinkDialog.canShow()) {
      ALFacebookShareLinkDialog.show(fmxActivity, Uri.parse("https://example.com/profiles/12"), "My selection of the day");
      Intent share = shadowOf(app).getNextStartedActivity();
      System.out.println("host: Facebook share started " + share.getComponent().getClassName() + " " + share.getExtras());
    }
    System.out.println("host: the API server received " + server.requests.size() + " requests, kept " + server.pings.size() + " pings, " + server.errors.size() + " error reports, positions " + server.positions);
    server.stop();
  }
}

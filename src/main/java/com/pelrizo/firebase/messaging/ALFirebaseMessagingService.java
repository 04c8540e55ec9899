package com.pelrizo.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Shows the notification that a message's "notification.*" data describe.
 */
public class ALFirebaseMessagingService {

  private static final String TAG = "ALFirebaseMessagingService";
  private static final String CHANNEL_ID = "ALFirebaseMessagingService";

  /**
   * Posts the notification under notification.tag. smallicon is a drawable's name, largeicon a
   * picture URL that is downloaded (no large icon when that fails), onlyalertonce and vibrate are
   * "0" or "1", and priority is a Notification priority. A tap opens the app through its launch
   * intent. Does network I/O, so it must not run on the main thread.
   */
  public static void notify(Context context, RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    String text = data.get("notification.text");
    boolean vibrate = "1".equals(data.get("notification.vibrate"));

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
      channel.enableVibration(vibrate);
      notificationManager.createNotificationChannel(channel);
    }

    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setContentTitle(data.get("notification.title"))
        .setContentText(text)
        .setTicker(data.get("notification.ticker"))
        .setSmallIcon(context.getResources().getIdentifier(data.get("notification.smallicon"), "drawable", context.getPackageName()))
        .setOnlyAlertOnce("1".equals(data.get("notification.onlyalertonce")))
        .setPriority(Integer.parseInt(data.get("notification.priority")))
        .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        .setAutoCancel(true);
    if (vibrate) builder.setVibrate(new long[]{0, 250, 250, 250});

    String largeIconUrl = data.get("notification.largeicon");
    if (largeIconUrl != null) {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(largeIconUrl).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        InputStream inputStream = connection.getInputStream();
        Bitmap largeIcon = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        builder.setLargeIcon(largeIcon);
      }
      catch (Throwable e) {
        Log.w(TAG, "notify - large icon not loaded", e);
      }
    }

    notificationManager.notify(data.get("notification.tag"), 0, builder.build());
  }

}

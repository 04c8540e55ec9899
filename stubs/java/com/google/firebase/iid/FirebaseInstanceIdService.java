// Stand-in for Firebase's FirebaseInstanceIdService (Firebase is not served here): a service whose
// onTokenRefresh the host calls when the device's token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

  @Override
  public void onCreate() {
    super.onCreate();
    FirebaseInstanceId.getInstance().setContext(getApplicationContext());
  }

  public void onTokenRefresh() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}

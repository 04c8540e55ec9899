/*
 * Rebroadcasts each refreshed Firebase instance ID token to the app's own receivers as a local
 * broadcast with action ACTION_TOKENREFRESHED, carrying the token in the "token" extra.
 */
package com.pelrizo.firebase.iid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ALFirebaseInstanceIdService extends FirebaseInstanceIdService {

  public static final String ACTION_TOKENREFRESHED = "com.pelrizo.firebase.iid.FirebaseInstanceId.tokenRefreshed";

  @Override
  public void onTokenRefresh() {
    Intent i = new Intent(ACTION_TOKENREFRESHED);
    i.putExtra("token", FirebaseInstanceId.getInstance().getToken());
    try {
      // Any failure while broadcasting is ignored, so the callback never throws.
      LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
    catch (Throwable e){}
  }

}

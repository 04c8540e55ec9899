/*
 * Calls onTokenRefresh on a created ALFirebaseInstanceIdService and checks that exactly one local
 * ACTION_TOKENREFRESHED broadcast arrives, its token extra equal to FirebaseInstanceId's current
 * token.
 */
package com.pelrizo.firebase.iid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ALFirebaseInstanceIdServiceTest {

  @Test
  public void tokenRefreshIsBroadcastLocally() {
    Application app = RuntimeEnvironment.getApplication();
    final List<String> tokens = new ArrayList<String>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        tokens.add(intent.getStringExtra("token"));
      }
    }, new IntentFilter(ALFirebaseInstanceIdService.ACTION_TOKENREFRESHED));

    Robolectric.buildService(ALFirebaseInstanceIdService.class).create().get().onTokenRefresh();
    // LocalBroadcastManager delivers on the main looper, so idling it runs the receiver before the
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, tokens.size());
    assertEquals(FirebaseInstanceId.getInstance().getToken(), tokens.get(0));
  }
}

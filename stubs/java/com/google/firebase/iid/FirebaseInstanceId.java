// Stand-in for Firebase's FirebaseInstanceId (Firebase is not served here): the device's token is
// made once from random bytes and kept in the app's preferences once a context is known.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {

  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
  private Context mContext;
  private String mToken;

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  synchronized void setContext(Context context) {
    mContext = context;
  }

  public synchronized String getToken() {
    SharedPreferences preferences = mContext == null ? null : mContext.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    if (mToken == null && preferences != null) mToken = preferences.getString("token", null);
    if (mToken == null) {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      mToken = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
    if (preferences != null && !preferences.contains("token")) preferences.edit().putString("token", mToken).commit();
    return mToken;
  }
}

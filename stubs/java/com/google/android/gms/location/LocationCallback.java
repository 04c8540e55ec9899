// Stand-in for Google Play services location (needs the Play services app, not on this device).
package com.google.android.gms.location;

public abstract class LocationCallback {

  public void onLocationResult(LocationResult result) {
  }
}

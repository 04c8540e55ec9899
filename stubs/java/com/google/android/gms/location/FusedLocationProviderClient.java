// Stand-in for Google Play services' fused location provider (needs the Play services app, not on
// this device): hands each request on to android.location.LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class FusedLocationProviderClient {

  private final LocationManager mLocationManager;

  FusedLocationProviderClient(Context context) {
    mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /** The priority picks the provider: balanced power is the network's accuracy, else GPS. */
  private static String getProvider(LocationRequest request) {
    return request.mPriority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
  }

  /** Each fix reaches pendingIntent in the KEY_LOCATION_CHANGED extra that LocationResult.extractResult reads. */
  public void requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
    mLocationManager.requestLocationUpdates(getProvider(request), request.mInterval, request.mSmallestDisplacement, pendingIntent);
  }

  /** Stops after the request's number of updates or its expiration duration, whichever comes first. */
  public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
    final int numUpdates = request.mNumUpdates;
    final LocationListener listener = new LocationListener() {
      private int mCount = 0;

      @Override
      public void onLocationChanged(Location location) {
        if (++mCount >= numUpdates) mLocationManager.removeUpdates(this);
        if (mCount <= numUpdates) callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
      }
    };
    mLocationManager.requestLocationUpdates(getProvider(request), request.mInterval, request.mSmallestDisplacement, listener, looper);
    if (request.mExpirationDuration != Long.MAX_VALUE) {
      new Handler(looper).postDelayed(new Runnable() {
        @Override
        public void run() {
          mLocationManager.removeUpdates(listener);
        }
      }, request.mExpirationDuration);
    }
  }

  public void removeLocationUpdates(PendingIntent pendingIntent) {
    mLocationManager.removeUpdates(pendingIntent);
  }

  /** The newest last known location of the enabled providers; null when there is none. */
  public Task<Location> getLastLocation() {
    try {
      Location last = null;
      for (String provider : mLocationManager.getProviders(true)) {
        Location location = mLocationManager.getLastKnownLocation(provider);
        if ((location != null) && ((last == null) || (location.getTime() > last.getTime()))) last = location;
      }
      return new Task<Location>(last, null);
    }
    catch (SecurityException e) {
      return new Task<Location>(null, e);
    }
  }
}

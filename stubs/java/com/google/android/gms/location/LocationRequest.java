// Stand-in for Google Play services location (needs the Play services app, not on this device):
// the parameters of a request, handed on to LocationManager by FusedLocationProviderClient.
package com.google.android.gms.location;

public class LocationRequest {

  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
  long mInterval = 3600000;
  long mFastestInterval = 600000;
  long mMaxWaitTime = 0;
  long mExpirationDuration = Long.MAX_VALUE;
  int mNumUpdates = Integer.MAX_VALUE;
  float mSmallestDisplacement = 0;

  public LocationRequest setPriority(int priority) {
    mPriority = priority;
    return this;
  }

  public LocationRequest setInterval(long millis) {
    mInterval = millis;
    return this;
  }

  public LocationRequest setFastestInterval(long millis) {
    mFastestInterval = millis;
    return this;
  }

  /** LocationManager delivers each fix at once, so no batching takes place. */
  public LocationRequest setMaxWaitTime(long millis) {
    mMaxWaitTime = millis;
    return this;
  }

  public LocationRequest setExpirationDuration(long millis) {
    mExpirationDuration = millis;
    return this;
  }

  public LocationRequest setNumUpdates(int numUpdates) {
    mNumUpdates = numUpdates;
    return this;
  }

  public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
    mSmallestDisplacement = smallestDisplacementMeters;
    return this;
  }
}

// Stand-in for Google Play services location (needs the Play services app, not on this device).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}

// Stand-in for Google Play services location (needs the Play services app, not on this device):
// the location(s) that LocationManager puts in the intent of a PendingIntent request.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationResult {

  private final List<Location> mLocations;

  LocationResult(List<Location> locations) {
    mLocations = Collections.unmodifiableList(locations);
  }

  /** Returns null when the intent carries no location. */
  public static LocationResult extractResult(Intent intent) {
    if (intent == null) return null;
    List<Location> locations = new ArrayList<Location>();
    // from API 31 a batch comes as KEY_LOCATIONS, beside its last location in KEY_LOCATION_CHANGED
    Parcelable[] batch = intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS);
    if (batch != null) {
      for (Parcelable location : batch) locations.add((Location) location);
    } else {
      Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
      if (location != null) locations.add(location);
    }
    return locations.isEmpty() ? null : new LocationResult(locations);
  }

  public List<Location> getLocations() {
    return mLocations;
  }

  public Location getLastLocation() {
    return mLocations.get(mLocations.size() - 1);
  }
}

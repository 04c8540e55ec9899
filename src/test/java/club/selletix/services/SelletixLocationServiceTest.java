/*
 * Drives SelletixLocationService through Robolectric's location manager and the local ApiServer.
 * Fixes are appended to locationservices.json as comma-terminated JSON records and broadcast
 * locally with the last geocoded place; job 2000 takes those records, reverse geocodes the last
 * known location unless a recent nearby result is cached, and posts them with UpdateGeoPosition.
 * Coordinates live in long preferences as raw double bits, and the helpers below write those keys.
 * Stopping updates cancels the synch jobs and deletes the file; an I/O failure puts the records
 * back.
 */
package club.selletix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import apphost.AppHost;

import club.selletix.AppTestBase;
import club.selletix.error.SelletixErrorReport;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class SelletixLocationServiceTest extends AppTestBase {

  /**
   * One accumulator record; each ends with a comma, so two records are simply concatenated and a
   * single one needs its trailing comma stripped before parsing.
   */
  private static final String RECORD = "{\"time\":\"1000\",\"latitude\":48.85,\"longitude\":2.35,\"accuracy\":10},";

  private File accumulator() {
    return new File(app.getFilesDir(), "locationservices.json");
  }

  private String accumulatorContent() throws Exception {
    return new String(Files.readAllBytes(accumulator().toPath()), "UTF-8");
  }

  private void writeAccumulator(String content) throws Exception {
    FileWriter writer = new FileWriter(accumulator());
    writer.write(content);
    writer.close();
  }

  private ShadowLocationManager locationManager() {
    return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
  }

  /**
   * Doubles are stored as their raw long bits, which Double.longBitsToDouble turns back exactly.
   */
  private void storeLastKnownLocation(double latitude, double longitude) {
    preferences.edit().putLong("SelletixLocationService.LastKnownLocationLatitude", Double.doubleToRawLongBits(latitude))
        .putLong("SelletixLocationService.LastKnownLocationLongitude", Double.doubleToRawLongBits(longitude)).commit();
  }

  /**
   * Fills the cached reverse geocoding: the position it was made for, the place found there, and
   * when it was made in epoch milliseconds.
   */
  private void storeLastReverseGeocoding(double latitude, double longitude, long time) {
    preferences.edit().putLong("SelletixLocationService.LastReverseGeocodingLatitude", Double.doubleToRawLongBits(latitude))
        .putLong("SelletixLocationService.LastReverseGeocodingLongitude", Double.doubleToRawLongBits(longitude))
        .putString("SelletixLocationService.LastReverseGeocodingCountry", "FR")
        .putString("SelletixLocationService.LastReverseGeocodingRegion", "Île-de-France")
        .putString("SelletixLocationService.LastReverseGeocodingCity", "Paris")
        .putLong("SelletixLocationService.LastReverseGeocodingTime", time).commit();
  }

  @Test
  public void startAndStopLocationUpdates() throws Exception {
    // Starting registers one NETWORK_PROVIDER update request and schedules synch job 2000.
    assertTrue(SelletixLocationService.startLocationUpdates(app, false));
    assertEquals(1, locationManager().getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).size());
    assertTrue(pendingJobIds().contains(2000));

    // An accumulated record and a pending immediate synch, 4000, make sure stopping clears the
    // file and every synch job, not only the updates.
    writeAccumulator(RECORD);
    SelletixJobScheduler.scheduleImmediateSynchLocationsJob(app);
    SelletixLocationService.stopLocationUpdates(app);
    assertTrue(locationManager().getLocationUpdatePendingIntents().isEmpty());
    assertFalse(pendingJobIds().contains(2000) || pendingJobIds().contains(4000));
    assertFalse(accumulator().exists());
  }

  @Test
  public void startIsRefusedWithoutSettingLocationOrPermission() {
    // Each guard alone refuses the start: the show_geoposition setting off, location disabled on
    // the device, fine location permission denied.
    preferences.edit().putBoolean("settings.show_geoposition", false).commit();
    assertFalse(SelletixLocationService.startLocationUpdates(app, false));
    preferences.edit().putBoolean("settings.show_geoposition", true).commit();
    locationManager().setLocationEnabled(false);
    assertFalse(SelletixLocationService.startLocationUpdates(app, false));
    locationManager().setLocationEnabled(true);
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertFalse(SelletixLocationService.startLocationUpdates(app, false));
    assertTrue(locationManager().getLocationUpdatePendingIntents().isEmpty());
  }

  @Test
  public void reportedLocationIsStoredAndBroadcast() throws Exception {
    // A fresh geocoding for 48.85, 2.35 is cached, so the broadcast for the fix below, about 4 km
    // away, carries its place.
    storeLastReverseGeocoding(48.85, 2.35, System.currentTimeMillis());
    final List<Intent> broadcasts = new ArrayList<Intent>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, new IntentFilter(SelletixLocationService.ACTION_LOCATION_CHANGED));
    SelletixLocationService.startLocationUpdates(app, false);
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(48.8584);
    fix.setLongitude(2.2945);
    fix.setTime(System.currentTimeMillis());
    locationManager().simulateLocation(fix);
    // Idling the main looper delivers the simulated fix to the service and the local broadcast to
    // the receiver.
    shadowOf(Looper.getMainLooper()).idle();

    // The trailing comma is removed so the single record parses as a JSON object.
    JSONObject record = new JSONObject(accumulatorContent().replaceAll(",$", ""));
    assertEquals(48.8584, record.getDouble("latitude"), 0);
    assertEquals(1, broadcasts.size());
    assertEquals(2.2945, broadcasts.get(0).getDoubleExtra("longitude", 0), 0);
    assertEquals("FR", broadcasts.get(0).getStringExtra("country"));
    assertEquals("Île-de-France", broadcasts.get(0).getStringExtra("region"));
    assertEquals("Paris", broadcasts.get(0).getStringExtra("city"));
    // A new fix also schedules the immediate synch job 4000.
    assertTrue(pendingJobIds().contains(4000));
    // The fix becomes the last known location, read back from its raw bits.
    assertEquals(48.8584, Double.longBitsToDouble(preferences.getLong("SelletixLocationService.LastKnownLocationLatitude", 0)), 0);
  }

  @Test
  public void synchGeocodesAndPostsTheLocations() throws Exception {
    writeAccumulator(RECORD + RECORD);
    storeLastKnownLocation(45.76, 4.84);
    // No cached geocoding exists, so the job asks for one at the last known location 45.76, 4.84,
    // not at the records' 48.85, 2.35.
    assertFalse(shadowOf(AppHost.runJob(2000)).getIsRescheduleNeeded());

    assertEquals("45.76", lastRequest("GetReverseGeocoding").get("latitude"));
    Map<String, String> update = lastRequest("UpdateGeoPosition");
    // Both accumulated records are posted in one locations array, with the place found for the
    // last known location.
    assertEquals(2, new JSONObject(update.get("geopositions")).getJSONArray("locations").length());
    assertEquals("4242", update.get("geopositions_src"));
    assertEquals("FR", update.get("geopositions_country"));
    assertEquals("Auvergne-Rhône-Alpes", update.get("geopositions_region"));
    assertEquals("Lyon", update.get("geopositions_city"));
    // the taken locations are gone; only the last known one, broadcast again with its new city, is back
    assertFalse(accumulatorContent().contains("48.85"));
    assertEquals("Lyon", preferences.getString("SelletixLocationService.LastReverseGeocodingCity", ""));
  }

  @Test
  public void ioFailurePutsTheLocationsBack() throws Exception {
    writeAccumulator(RECORD + RECORD);
    server.stop();
    // With the server stopped the job asks for a reschedule and writes the taken records back
    // unchanged, in order.
    assertTrue(shadowOf(AppHost.runJob(2000)).getIsRescheduleNeeded());
    assertEquals(RECORD + RECORD, accumulatorContent());
  }

  @Test
  public void recentNearbyGeocodingIsReused() throws Exception {
    writeAccumulator(RECORD);
    storeLastKnownLocation(48.8584, 2.2945);
    // The cache is an hour old and made at 48.86, 2.29, about 0.4 km from the last known 48.8584,
    // 2.2945 (0.0016° of latitude is 0.18 km, 0.0045° of longitude there is 0.33 km), so no
    // GetReverseGeocoding request is made and Paris is reused.
    storeLastReverseGeocoding(48.86, 2.29, System.currentTimeMillis() - 3600000L);
    AppHost.runJob(2000);

    assertNull(lastRequest("GetReverseGeocoding"));
    assertEquals("Paris", lastRequest("UpdateGeoPosition").get("geopositions_city"));
  }

  @Test
  public void failedGeocodingKeepsTheEarlierPlaceAndIsNotReported() throws Exception {
    writeAccumulator(RECORD);
    // Position 10, -30 is expected to have no place within ApiServer's max_place_distance_km, so
    // the lookup fails; cache time 0 keeps the cached place from being reused without asking.
    storeLastKnownLocation(10, -30);
    storeLastReverseGeocoding(48.86, 2.29, 0);
    AppHost.runJob(2000);
    // Reports go out one after another, so once this marker has arrived any report from the failed
    // geocoding would already be in errors.
    SelletixErrorReport.sendErrorReport(app, "marker", "");
    AppHost.await(() -> server.errors.size() > 0);

    assertTrue(lastRequest("GetReverseGeocoding") != null);
    assertEquals("marker", server.errors.get(0).getString("exception"));
    assertEquals(1, server.errors.size());
    // The failed lookup leaves the earlier cached place in use.
    assertEquals("Paris", lastRequest("UpdateGeoPosition").get("geopositions_city"));
  }

  @Test
  public void synchIsRefusedWhenGeolocationIsOff() throws Exception {
    preferences.edit().putBoolean("settings.show_geoposition", false).commit();
    // With show_geoposition off the synch job gives null from runJob.
    assertNull(AppHost.runJob(2000));
  }
}

package com.pelrizo.location;

import android.location.Address;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverse geocoding through an API server.
 */
public class ALGeocoder {

  private static final String TAG = "ALGeocoder";

  public enum ApiServerType {
    /** The app's own API server: the url already carries the credentials and method=GetReverseGeocoding. */
    CUSTOM
  }

  /**
   * Returns the country code, admin area and locality of the place at latitude / longitude, or
   * null when none was found. The answer's "stat" is appended to apiStatus ("ok" or "fail"); nothing
   * is appended when no answer was read. An empty language asks for none.
   */
  public static Address getFromLocation(String url, ApiServerType apiServerType, double latitude, double longitude, String language, StringBuilder apiStatus) throws JSONException {
    String response;
    HttpURLConnection connection = null;
    try {
      String query = "&latitude=" + Double.toString(latitude) + "&longitude=" + Double.toString(longitude);
      if ((language != null) && (!language.equals(""))) query += "&language=" + URLEncoder.encode(language, "UTF-8");
      connection = (HttpURLConnection) new URL(url + query).openConnection();
      connection.setConnectTimeout(60000);
      connection.setReadTimeout(60000);
      connection.setUseCaches(false);
      InputStream inputStream = connection.getInputStream();
      ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while ((read = inputStream.read(buffer)) != -1) responseBytes.write(buffer, 0, read);
      inputStream.close();
      response = responseBytes.toString("UTF-8");
    }
    catch (IOException e) {
      Log.w(TAG, "getFromLocation - no answer", e);
      return null;
    }
    finally {
      if (connection != null) connection.disconnect();
    }

    JSONObject json = new JSONObject(response);
    String stat = json.optString("stat");
    apiStatus.append(stat);
    if (!stat.equals("ok")) return null;

    Address address = new Address((language == null || language.equals("")) ? Locale.getDefault() : new Locale(language));
    address.setLatitude(latitude);
    address.setLongitude(longitude);
    address.setCountryCode(json.optString("country_code"));
    address.setAdminArea(json.optString("admin_area"));
    address.setLocality(json.optString("locality"));
    return address;
  }

}

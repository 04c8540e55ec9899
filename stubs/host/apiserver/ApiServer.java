// Stand-in for the app's API server, which cannot be had here: a small HTTP server on loopback that
// answers the methods the app calls (ReportError, Ping, GetDailySelection, UpdateGeoPosition,
// GetReverseGeocoding) from what each request carries, with the profiles and places of data.json.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {

  private final HttpServer mServer;
  private final JSONObject mData;
  private final byte[] mPicture;

  /** Every request handled, as its parameter map, in order. */
  public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
  /** The reported errors, the pings and the positions kept per geopositions_src. */
  public final List<JSONObject> errors = new CopyOnWriteArrayList<JSONObject>();
  public final List<Map<String, String>> pings = new CopyOnWriteArrayList<Map<String, String>>();
  public final Map<String, List<JSONObject>> positions = Collections.synchronizedMap(new HashMap<String, List<JSONObject>>());
  private final Map<String, Set<String>> mSentProfiles = new HashMap<String, Set<String>>();

  private ApiServer(int port) throws Exception {
    mData = new JSONObject(new String(read(ApiServer.class.getResourceAsStream("data.json")), StandardCharsets.UTF_8));
    mPicture = read(ApiServer.class.getResourceAsStream("picture.png"));
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception e) {
        System.out.println("api-server: " + e);
      } finally {
        exchange.close();
      }
    });
  }

  /** Starts listening on loopback, on port, or on a free port when it is 0. */
  public static ApiServer start(int port) throws Exception {
    ApiServer server = new ApiServer(port);
    server.mServer.start();
    return server;
  }

  public String getUrl() {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
  }

  public void stop() {
    mServer.stop(0);
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    in.close();
    return out.toByteArray();
  }

  private static void parseForm(String form, Map<String, String> params) {
    if (form == null || form.isEmpty()) return;
    for (String pair : form.split("&")) {
      int i = pair.indexOf('=');
      String name = i < 0 ? pair : pair.substring(0, i);
      String value = i < 0 ? "" : pair.substring(i + 1);
      params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
  }

  private void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    if (path.startsWith("/pictures/")) {
      System.out.println("api-server: GET " + path);
      exchange.getResponseHeaders().set("Content-Type", "image/png");
      exchange.sendResponseHeaders(200, mPicture.length);
      exchange.getResponseBody().write(mPicture);
      return;
    }
    Map<String, String> params = new HashMap<String, String>();
    parseForm(exchange.getRequestURI().getRawQuery(), params);
    parseForm(new String(read(exchange.getRequestBody()), StandardCharsets.US_ASCII), params);
    requests.add(params);
    String method = params.getOrDefault("method", "");
    String token = params.getOrDefault("token", "");
    JSONObject answer;
    if (method.equals("ReportError")) {
      JSONObject error = new JSONObject(params.get("errors")).getJSONObject("error");
      errors.add(error);
      answer = ok();
      log(method, "exception=" + error.optString("exception"), answer);
    } else if (method.equals("Ping") && !(token + params.getOrDefault("attribution_id", "")).isEmpty()) {
      params.put("time", Long.toString(System.currentTimeMillis()));
      pings.add(params);
      answer = ok();
      log(method, "token=" + token + " attribution_id=" + params.get("attribution_id"), answer);
    } else if (token.isEmpty()) {
      answer = fail();
      log(method, "no token", answer);
    } else if (method.equals("GetDailySelection") && !params.getOrDefault("device_id", "0").equals("0")) {
      answer = dailySelection(exchange, params.get("device_id"));
      log(method, "device_id=" + params.get("device_id") + " profiles=" + answer.getJSONArray("profiles").length(), answer);
    } else if (method.equals("UpdateGeoPosition")) {
      JSONArray locations = new JSONObject(params.get("geopositions")).optJSONArray("locations");
      List<JSONObject> kept = positions.computeIfAbsent(params.get("geopositions_src"), k -> new CopyOnWriteArrayList<JSONObject>());
      for (int i = 0; locations != null && i < locations.length(); i++) {
        JSONObject position = locations.getJSONObject(i);
        position.put("country", params.get("geopositions_country"));
        position.put("region", params.get("geopositions_region"));
        position.put("city", params.get("geopositions_city"));
        kept.add(position);
      }
      answer = ok();
      log(method, (locations == null ? 0 : locations.length()) + " positions in " + params.get("geopositions_country") + "/" + params.get("geopositions_region") + "/" + params.get("geopositions_city"), answer);
    } else if (method.equals("GetReverseGeocoding")) {
      answer = reverseGeocoding(Double.parseDouble(params.get("latitude")), Double.parseDouble(params.get("longitude")));
      log(method, params.get("latitude") + "," + params.get("longitude"), answer);
    } else {
      answer = fail();
      log(method, "unknown method", answer);
    }
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
  }

  private static JSONObject ok() throws Exception {
    return new JSONObject().put("stat", "ok");
  }

  private static JSONObject fail() throws Exception {
    return new JSONObject().put("stat", "fail");
  }

  private static void log(String method, String what, JSONObject answer) {
    System.out.println("api-server: " + method + " " + what + " -> " + answer.optString("stat"));
  }

  /** The next profiles_per_day profiles that this device was not sent yet. Device id "0" is no device and fails. */
  private synchronized JSONObject dailySelection(HttpExchange exchange, String deviceId) throws Exception {
    Set<String> sent = mSentProfiles.computeIfAbsent(deviceId, k -> new HashSet<String>());
    String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
    JSONArray all = mData.getJSONArray("profiles");
    JSONArray picked = new JSONArray();
    for (int i = 0; i < all.length() && picked.length() < mData.getInt("profiles_per_day"); i++) {
      String id = all.getJSONObject(i).getString("id");
      if (sent.add(id)) {
        picked.put(new JSONObject().put("id", id).put("name", all.getJSONObject(i).getString("name"))
            .put("main_picture", new JSONObject().put("src_url_small", base + "/pictures/" + id + ".png")));
      }
    }
    return ok().put("profiles", picked);
  }

  /** The nearest place within max_place_distance_km, by great-circle distance. */
  private JSONObject reverseGeocoding(double latitude, double longitude) throws Exception {
    JSONArray places = mData.getJSONArray("places");
    JSONObject nearest = null;
    double nearestKm = mData.getDouble("max_place_distance_km");
    for (int i = 0; i < places.length(); i++) {
      JSONObject place = places.getJSONObject(i);
      double dLat = Math.toRadians(place.getDouble("latitude") - latitude);
      double dLng = Math.toRadians(place.getDouble("longitude") - longitude);
      double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(place.getDouble("latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
      double km = 2 * 6371 * Math.asin(Math.sqrt(a));
      if (km <= nearestKm) {
        nearest = place;
        nearestKm = km;
      }
    }
    if (nearest == null) return fail();
    return ok().put("country_code", nearest.getString("country_code")).put("admin_area", nearest.getString("admin_area")).put("locality", nearest.getString("locality"));
  }
}

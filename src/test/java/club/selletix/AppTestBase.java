/*
 * Gives every test a fresh Robolectric application, its default SharedPreferences and an ApiServer
 * on a free loopback port, hands that server's URL to AppHost.writeFireMonkeyPreferences and
 * grants the internet and fine location permissions; the server is stopped after each test.
 * Subclasses inspect traffic through server.requests and lastRequest.
 */
package club.selletix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import apiserver.ApiServer;
import apphost.AppHost;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as the FireMonkey side leaves it after login, with the API server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  protected Application app;
  protected SharedPreferences preferences;
  protected ApiServer server;

  @Before
  public void startApp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    preferences = PreferenceManager.getDefaultSharedPreferences(app);
    // Port 0 lets ApiServer bind any free port, so the preferences must be written after the
    // start, from getUrl.
    server = ApiServer.start(0);
    AppHost.writeFireMonkeyPreferences(app, server.getUrl());
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  protected Set<Integer> pendingJobIds() {
    return AppHost.pendingJobIds(app);
  }

  protected Map<String, String> lastRequest(String method) {
    Map<String, String> found = null;
    // Keeps overwriting found, so the result is the latest request with that method, or null when
    // there is none.
    for (Map<String, String> request : server.requests) if (method.equals(request.get("method"))) found = request;
    return found;
  }
}

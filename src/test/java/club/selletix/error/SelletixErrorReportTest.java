/*
 * Checks what SelletixErrorReport sends to the local ApiServer: a Throwable arrives as a
 * ReportError request with the session token, its message unchanged and its stack trace, while a
 * report with no server URL is dropped and an empty stored token is left out of the form.
 */
package club.selletix.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;

import club.selletix.AppTestBase;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class SelletixErrorReportTest extends AppTestBase {

  @Test
  public void throwableIsReportedWithItsStackTrace() throws Exception {
    // The accented and non-ASCII message checks that form encoding and the server's UTF-8 URL
    // decoding round-trip it unchanged.
    SelletixErrorReport.sendErrorReport(app, new IllegalStateException("Île-de-France ✓"));
    // Sending happens off the test thread, so the test waits until the server has stored the
    // error.
    AppHost.await(() -> server.errors.size() == 1);

    Map<String, String> request = server.requests.get(0);
    assertEquals("ReportError", request.get("method"));
    assertEquals("fmx-session-token", request.get("token"));
    JSONObject error = server.errors.get(0);
    assertEquals("Île-de-France ✓", error.getString("exception"));
    assertTrue(error.getString("full_report").contains("at club.selletix.error.SelletixErrorReportTest.throwableIsReportedWithItsStackTrace"));
  }

  @Test
  public void noServerUrlSendsNothingAndEmptyTokenIsLeftOut() throws Exception {
    preferences.edit().remove("AKSApiServerUrl").commit();
    SelletixErrorReport.sendErrorReport(app, "first", "");
    preferences.edit().putString("AKSApiServerUrl", server.getUrl()).putString("token", "").commit();
    SelletixErrorReport.sendErrorReport(app, "second", "");
    // reports are sent one after the other, so the first is done once the second arrived
    AppHost.await(() -> server.errors.size() == 1);

    // A single request proves the first report, made with no server URL, never reached the server.
    assertEquals(1, server.requests.size());
    assertEquals("second", server.errors.get(0).getString("exception"));
    assertFalse(server.requests.get(0).containsKey("token"));
  }
}

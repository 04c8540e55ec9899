/*
 * Runs ping job 5000 against the local ApiServer: a first run posts one Ping with the stored token
 * and attribution id and an immediate second run gives null, an I/O failure asks for a reschedule
 * and removes the last ping time, and with neither value stored nothing is sent yet the time is
 * still recorded.
 */
package club.selletix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import apphost.AppHost;

import club.selletix.AppTestBase;

import java.util.Map;

import org.junit.Test;

public class SelletixPingServiceTest extends AppTestBase {

  @Test
  public void pingJobPostsOnceIn20Hours() throws Exception {
    assertFalse(shadowOf(AppHost.runJob(5000)).getIsRescheduleNeeded());
    // The second run right after the first gives null, and the server sees only the one ping.
    assertNull(AppHost.runJob(5000));

    assertEquals(1, server.pings.size());
    Map<String, String> ping = server.pings.get(0);
    assertEquals("Ping", ping.get("method"));
    assertEquals("fmx-session-token", ping.get("token"));
    assertEquals("fmx-attribution-id", ping.get("attribution_id"));
  }

  @Test
  public void ioFailureClearsTheTimeAndAsksForRetry() throws Exception {
    server.stop();
    assertTrue(shadowOf(AppHost.runJob(5000)).getIsRescheduleNeeded());
    assertFalse(preferences.contains("SelletixJobService.LastPingTime"));
  }

  @Test
  public void nothingIsSentWithoutTokenAndAttributionId() throws Exception {
    preferences.edit().remove("token").remove("attribution_id").commit();
    assertFalse(shadowOf(AppHost.runJob(5000)).getIsRescheduleNeeded());
    assertTrue(server.requests.isEmpty());
    // The run counts as done although nothing was sent.
    assertTrue(preferences.contains("SelletixJobService.LastPingTime"));
  }
}

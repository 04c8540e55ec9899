/*
 * Checks that running job id 3000 gives null from AppHost.runJob, and that onStopJob for job 1000
 * returns true, asking JobScheduler to run it again.
 */
package club.selletix.services;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;

import club.selletix.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelletixJobServiceTest extends AppTestBase {

  @Test
  public void unknownJobEndsAndStoppedJobIsRescheduled() throws Exception {
    assertNull(AppHost.runJob(3000));
    SelletixJobService service = Robolectric.buildService(SelletixJobService.class).create().get();
    assertTrue(service.onStopJob(AppHost.jobParameters(1000)));
  }
}

package club.selletix.services;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;

import apphost.AppHost;

import club.selletix.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelletixJobServiceTest extends AppTestBase {

  @Test
  public void unknownJobEndsAndStoppedJobIsRescheduled() throws Exception {
    assertNull(AppHost.runJob(3000));
    SelletixJobService service = Robolectric.buildService(SelletixJobService.class).create().get();
    assertTrue(service.onStopJob(new JobParameters(null, null, 1000, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null)));
  }
}

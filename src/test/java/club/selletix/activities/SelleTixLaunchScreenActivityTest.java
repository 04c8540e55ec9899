/*
 * Starts the activity behind the package's launch intent through AppHost and checks that it hands
 * over to FMXNativeActivity and finishes itself.
 */
package club.selletix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import apphost.AppHost;

import com.embarcadero.firemonkey.FMXNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelleTixLaunchScreenActivityTest {

  @Test
  public void launcherStartsFireMonkeyActivityAndFinishes() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity activity = AppHost.startActivity(launch);

    // getNextStartedActivity takes the earliest intent the shadow application recorded, so this is
    // the first activity the launcher started.
    assertEquals(FMXNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }
}

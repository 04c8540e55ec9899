/*
 * Initializes the Facebook SDK on the Robolectric application, sets up an FMXNativeActivity and
 * shows ALFacebookShareLinkDialog from it, then checks that the started FacebookActivity intent
 * carries the link and the quote.
 */
package com.pelrizo.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.embarcadero.firemonkey.FMXNativeActivity;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ALFacebookShareLinkDialogTest {

  @Test
  public void showStartsFacebookShareWithLinkAndQuote() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    // FacebookInitProvider does this on a device
    FacebookSdk.sdkInitialize(app);
    Activity activity = Robolectric.buildActivity(FMXNativeActivity.class).setup().get();

    assertTrue(ALFacebookShareLinkDialog.canShow());
    ALFacebookShareLinkDialog.show(activity, Uri.parse("https://example.com/p/12"), "Look at this");
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals("com.facebook.FacebookActivity", intent.getComponent().getClassName());
    // The share content travels in the METHOD_ARGS bundle under params, with the Uri given back as
    // the link string.
    Bundle params = intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
    assertEquals("https://example.com/p/12", params.getString("link"));
    assertEquals("Look at this", params.getString("quote"));
  }
}

/*
 * Starts FMXNativeActivity as soon as it is created, then finishes itself so it is not left on the
 * back stack.
 */
package club.selletix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.embarcadero.firemonkey.FMXNativeActivity;

public class SelleTixLaunchScreenActivity
  extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    startActivity(new Intent(this, FMXNativeActivity.class));
    finish();
  }
}

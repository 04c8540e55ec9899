// Stand-in for the FireMonkey runtime's activity, which hosts the app's Delphi side on a device.
// The runtime cannot be had here: this is a plain activity that the launch screen hands off to.
package com.embarcadero.firemonkey;

import android.app.Activity;

public class FMXNativeActivity extends Activity {
}

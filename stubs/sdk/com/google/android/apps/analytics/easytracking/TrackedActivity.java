// Stand-in for the Google Analytics SDK v1 EasyTracker's TrackedActivity: the outside SDK is not
// available here. It is a plain Activity; the app tracks its pages itself through EasyTracker.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}

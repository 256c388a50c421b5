// Stand-in for the Facebook SDK's AppEventsLogger: the outside SDK is not available here.
// It logs the app activation and sends nothing.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context, String appId) {
		Log.i("AppEventsLogger", "activate app " + appId + " in " + context.getClass().getSimpleName());
	}
}

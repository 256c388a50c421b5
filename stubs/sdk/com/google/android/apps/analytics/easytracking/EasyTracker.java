// Stand-in for the Google Analytics SDK v1 EasyTracker: the outside SDK is not available here.
// It logs each page view and event and sends nothing.
package com.google.android.apps.analytics.easytracking;

import android.util.Log;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker tracker;

	public static synchronized EasyTracker getTracker() {
		if (tracker == null) {
			tracker = new EasyTracker();
		}
		return tracker;
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}
}

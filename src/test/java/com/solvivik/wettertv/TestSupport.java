/*
 * Static helpers shared by the tests. They provide an application with permissions granted,
 * control of the network location provider through its shadow, and two ways of running the main
 * looper while requests are answered from other threads.
 */
package com.solvivik.wettertv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Shared by the tests and the start: the device's side of things, and waiting for the stand-in server. */
class TestSupport {

	/** The installer grants the manifest's permissions; Robolectric needs to be told. */
	static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION);
		return app;
	}

	static LocationManager networkLocation(boolean enabled) {
		// Each call switches the network provider on the same LocationManager and returns the
		// manager, so a caller can inspect its listeners.
		LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
		return lm;
	}

	/** A network fix at the given point, delivered to every listener. */
	static void fix(double lat, double lon) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// networkLocation(true) also enables the provider, so a fix is always delivered with the
		// provider on.
		shadowOf(networkLocation(true)).simulateLocation(fix);
	}

	/** ANXHTTPRequest answers on the main looper: idle it until the condition holds (at most 10 s). */
	static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked right after each idle, so one that already holds returns
		// without any sleep.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Lets every pending request finish and its answer run. */
	static void settle() throws Exception {
		// Thirty rounds of 50 ms come to about 1.5 s. Unlike waitUntil, there is no condition: it
		// always waits the full time.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

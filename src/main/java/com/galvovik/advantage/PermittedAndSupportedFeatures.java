/*
 * Decides per feature whether an ad may use it, by asking the PackageManager for hardware features
 * and the Context for granted permissions. Nothing is cached: each call takes a fresh
 * PackageManager, so the answer follows permissions granted or revoked at runtime.
 * isActionPermittedByUserAndNativePermission only forwards to getPermittedAndSupportedFeature.
 */
package com.galvovik.advantage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

/**
 * The features an ad may use on this device. A feature is available when the user permits it, the
 * app holds the Android permission it needs and the device has the hardware (or the app) for it.
 * The SDK has no setting through which the user could refuse a feature, so the user's part always
 * permits and the permission and the hardware decide.
 */
public class PermittedAndSupportedFeatures {

	public enum PermittedAndSupportedFeature {
		SMS, TEL, CALENDAR, STORE_PICTURE, INLINE_VIDEO, LOCATION, ROTATION, COMPASS, ACCELEROMETER, GYROSCOPE, CONTACT
	}

	/**
	 * Supplied by the constructor and never null-checked; every query goes through it.
	 */
	private final Context context;

	public PermittedAndSupportedFeatures(Context context) {
		this.context = context;
	}

	/**
	 * @param feature the feature
	 * @return true if the ad may use the feature on this device
	 */
	public boolean isActionPermittedByUserAndNativePermission(PermittedAndSupportedFeature feature) {
		return getPermittedAndSupportedFeature(feature);
	}

	/**
	 * @param feature the feature
	 * @return true if the feature is permitted and supported, checked anew on each call
	 */
	public boolean getPermittedAndSupportedFeature(PermittedAndSupportedFeature feature) {
		PackageManager pm = context.getPackageManager();
		switch (feature) {
		case SMS:
		case TEL:
			// both only open the messaging or dialer app, which needs no permission
			return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		// resolveActivity returns null when no installed activity handles the insert intent, so
		// the feature is false on devices without a calendar app.
		case CALENDAR:
			// Helper.addCalendarEvent opens the calendar's insert screen
			return new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).resolveActivity(pm) != null;
		case STORE_PICTURE:
			return granted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		case LOCATION:
			// Either the fine or the coarse permission is enough, but the device must also report
			// location hardware.
			return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)
					&& (granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION));
		case COMPASS:
			// The feature needs both a compass and an accelerometer, so a device with only one of
			// them gets false.
			return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		case ACCELEROMETER:
			return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		case GYROSCOPE:
			return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
		case CONTACT:
			return granted(Manifest.permission.WRITE_CONTACTS);
		default:
			// INLINE_VIDEO (the ad's web view plays it) and ROTATION (the display's rotation)
			return true;
		}
	}

	private boolean granted(String permission) {
		// checkCallingOrSelfPermission also counts a permission held by an IPC caller, not only by
		// this app.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}

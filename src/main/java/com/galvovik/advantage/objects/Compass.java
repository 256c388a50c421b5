/*
 * Immutable compass reading whose getters also derive text for the creative: the nearest compass
 * point from the heading and an accuracy word from the sensor status.
 */
package com.galvovik.advantage.objects;

import android.hardware.SensorManager;

/**
 * One compass reading: the heading in degrees clockwise from magnetic north (0-360), the heading
 * from true north, the sensor's accuracy, and the id of the watch (the start call) that produced
 * it.
 */
public class Compass {
	private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

	private final float heading, trueHeading;
	private final int accuracy;
	private final int watchID;

	/**
	 * @param accuracy one of SensorManager.SENSOR_STATUS_*, as reported by the magnetic field sensor
	 */
	public Compass(float heading, float trueHeading, int accuracy, int watchID) {
		this.heading = heading;
		this.trueHeading = trueHeading;
		this.accuracy = accuracy;
		this.watchID = watchID;
	}

	public float getHeading() { return heading; }

	public float getTrueHeading() { return trueHeading; }

	/**
	 * @return the nearest of the eight compass points, e.g. 100° gives "E"
	 */
	public String getDirection() {
		// The modulo folds the top of the range back to north; for example, 350° gives 350/45 =
		// 7.78, which rounds to 8, and 8 % 8 = 0 gives "N".
		return DIRECTIONS[Math.round(heading / 45f) % 8];
	}

	/**
	 * @return "high", "medium", "low" or "unreliable"
	 */
	public String getHeadingAccuracy() {
		// Any status other than the three accuracy constants maps to "unreliable", including
		// SENSOR_STATUS_UNRELIABLE.
		switch (accuracy) {
		case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: return "high";
		case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: return "medium";
		case SensorManager.SENSOR_STATUS_ACCURACY_LOW: return "low";
		default: return "unreliable";
		}
	}

	public int getWatchID() { return watchID; }
}

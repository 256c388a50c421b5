/*
 * Immutable location fix: the constructor sets all final fields and the getters only return them,
 * so a fix handed to a GeoLocationResultHandler cannot change afterwards.
 */
package com.galvovik.advantage.objects;

/**
 * One location fix: latitude and longitude in degrees, altitude in metres, accuracy in metres,
 * heading (bearing) in degrees, speed in m/s, and the id of the watch (the start call) that
 * produced it.
 */
public class GeoLocation {
	private final double latitude, longitude, altitude;
	private final float accuracy, heading, speed;
	private final int watchID;

	/**
	 * The arguments come as three doubles, then three floats, then the watch id, and accuracy,
	 * heading and speed share the float type, so swapping any two of them still compiles.
	 */
	public GeoLocation(double latitude, double longitude, double altitude, float accuracy, float heading, float speed, int watchID) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.heading = heading;
		this.speed = speed;
		this.watchID = watchID;
	}

	public double getLatitude() { return latitude; }

	public double getLongitude() { return longitude; }

	public double getAltitude() { return altitude; }

	public float getAccuracy() { return accuracy; }

	public float getHeading() { return heading; }

	public float getSpeed() { return speed; }

	public int getWatchID() { return watchID; }
}

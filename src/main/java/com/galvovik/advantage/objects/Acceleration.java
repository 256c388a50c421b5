/*
 * Immutable reading: the constructor sets every final field and the getters only return them, so a
 * value passed to a handler cannot change afterwards.
 */
package com.galvovik.advantage.objects;

/**
 * One accelerometer reading in m/s² along the device's x, y and z axes, with the id of the watch
 * (the start call) that produced it.
 */
public class Acceleration {
	private final float x, y, z;
	private final int watchID;

	public Acceleration(float x, float y, float z, int watchID) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.watchID = watchID;
	}

	public float getX() { return x; }

	public float getY() { return y; }

	public float getZ() { return z; }

	public int getWatchID() { return watchID; }
}

// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: the outside SDK is
// not available here. AdvertisingIdClient throws it, as Play services are not on this device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	/**
	 * This takes no arguments; the Play services class's constructor takes an int error code.
	 */
	public GooglePlayServicesNotAvailableException() {
		super("Google Play services are not available on this device");
	}
}

package com.galvovik.advantage.controller.resulthandler;

/**
 * Receives the results of a running location watch (Helper.startGeoLocation).
 */
public interface GeoLocationResultHandler {
	/**
	 * @param result a com.galvovik.advantage.objects.GeoLocation for each reading
	 */
	void onSuccess(Object result);

	/**
	 * @param result a String describing the failure
	 */
	void onError(Object result);
}

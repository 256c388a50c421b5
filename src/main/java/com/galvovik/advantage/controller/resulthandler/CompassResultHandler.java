package com.galvovik.advantage.controller.resulthandler;

/**
 * Receives the results of a running compass watch (Helper.startCompass).
 */
public interface CompassResultHandler {
	/**
	 * @param result a com.galvovik.advantage.objects.Compass for each reading
	 */
	void onSuccess(Object result);

	/**
	 * @param result a String describing the failure
	 */
	void onError(Object result);
}

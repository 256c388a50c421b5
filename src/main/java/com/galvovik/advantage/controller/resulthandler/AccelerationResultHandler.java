package com.galvovik.advantage.controller.resulthandler;

/**
 * Receives the results of a running acceleration watch (Helper.startAcceleration).
 */
public interface AccelerationResultHandler {
	/**
	 * @param result a com.galvovik.advantage.objects.Acceleration for each reading
	 */
	void onSuccess(Object result);

	/**
	 * @param result a String describing the failure
	 */
	void onError(Object result);
}

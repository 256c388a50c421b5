package com.galvovik.advantage.controller.resulthandler;

/**
 * Receives the results of a running gyroscope watch (Helper.startGyro).
 */
public interface GyroResultHandler {
	/**
	 * @param result a com.galvovik.advantage.objects.Gyro for each reading
	 */
	void onSuccess(Object result);

	/**
	 * @param result a String describing the failure
	 */
	void onError(Object result);
}

/*
 * Interface fields are implicitly public static final, so both values stay fixed at null.
 */
package com.solvivik.wettertv;

/**
 * Shared settings of the app's HTTP requests.
 */
public interface Constants {
	/**
	 * HTTP Basic credentials for the API. null sends none, as the API needs none.
	 */
	String apiuser = null;
	String apipw = null;
}

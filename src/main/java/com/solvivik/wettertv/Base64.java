/*
 * Decodes base64 bytes with Android's default flags and returns the raw bytes.
 */
package com.solvivik.wettertv;

/**
 * Decodes the base64 text of the photo API.
 */
public final class Base64 {

	public static byte[] decode(byte[] in) {
		return android.util.Base64.decode(in, android.util.Base64.DEFAULT);
	}
}

// Stand-in for Google Play services' AdvertisingIdClient: the outside SDK is not available here.
// Play services are not on this device, so there is never an advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		// This always throws, whatever the context. Play services' own version returns the
		// advertising id when Play services are installed.
		throw new GooglePlayServicesNotAvailableException();
	}

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}

// Stand-in for the spring mobile audience-measurement SDK: the outside SDK is not available here.
// It logs each committed measurement and sends nothing.
package de.spring.mobile;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SpringMobile {
	private final String siteId;
	private final String appName;

	public SpringMobile(String siteId, String appName, Context context) {
		this.siteId = siteId;
		this.appName = appName;
	}

	public void commit(Map<String, ?> data) {
		Log.i("SpringMobile", "commit " + siteId + "/" + appName + " " + data);
	}
}

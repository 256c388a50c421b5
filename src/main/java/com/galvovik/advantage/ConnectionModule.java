/*
 * Asks a license server for a License over HTTP GET, either for an app key or, when a Plugin is
 * given, for that plugin. The public entry checks the INTERNET permission and gathers the package
 * name, SDK version and OS name. It then hands them to a private overload that runs the request on
 * a single-thread executor and blocks on its Future until the request finishes. The response body
 * is parsed as JSON into a License. Every failure, from a missing permission to bad JSON, comes
 * back as a License carrying only an error text, never as a thrown exception.
 */
package com.galvovik.advantage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.galvovik.advantage.plugin.Plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The ConnectionModule represents the auth module of the SDK and is responsible for the connection to the license server.
 * 
 */
public class ConnectionModule {
	/**
	 * Base of every request URL; the endpoint path and query string are appended to it.
	 */
	private static String LICENSE_SERVER_URL = "http://license-server.example/";

	/**
	 * Makes a GET connection to the auth server, requesting a License object.
	 * 
	 * @param context
	 * @param licenseKey
	 * @return the License object on receiving date, otherwise an license error is set.
	 */
	protected static License requestLicense(Context context, String licenseKey) {
		// Without a plugin, the app-key endpoint is used.
		return requestLicense(context, licenseKey, null);
	}

	/**
	 * Makes a GET connection to the auth server, requesting a License object.
	 * 
	 * @param context
	 * @param licenseKey
	 * @return the License object on receiving date, otherwise an license error is set.
	 */
	protected static License requestLicense(Context context, String licenseKey, Plugin plugin) {
		License currentLicense = null;

		// Without this permission no request is tried; the returned License carries the error and
		// stays unauthenticated.
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
			Helper helper = new Helper(context);

			String packageName = context.getPackageName();
			// The package name doubles as the app name sent to the server.
			String appName = packageName;
			String sdkVersion = "";
			String osName = "android";

			if (helper != null)
				sdkVersion = helper.getVersion();
			currentLicense = requestLicense(appName, licenseKey, osName, sdkVersion, plugin);
		} else {
			currentLicense = new License();
			currentLicense.setError("requestLicense(): NO android.permission.INTERNET set.");
		}
		return currentLicense;
	}

	/**
	 * Configuring and executing a GET call to the auth server.
	 * 
	 * @param appName
	 * @param licenseKey
	 * @param osName
	 * @param sdkVersion
	 */
	private static License requestLicense(final String appName, final String licenseKey, final String osName,
			final String sdkVersion, final Plugin plugin) {
		// Replaced by the task's result; it is kept only if waiting on the Future fails, so that
		// failure is reported through its error.
		License returnLicense = new License();

		// One worker thread, but the caller still waits in future.get, so this method returns only
		// after the whole request is done.
		ExecutorService es = Executors.newFixedThreadPool(1);
		class TaskAsCallable implements Callable<License> {

			@Override
			public License call() {
				InputStream visitorInputStream = null;
				String error;

				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpParams myParams = httpClient.getParams();

					// Connect and per-read timeouts are 5000 ms each, so a silent server ends in
					// an IOException instead of an endless wait.
					int timeoutConnection = 5000;
					HttpConnectionParams.setConnectionTimeout(myParams, timeoutConnection);
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(myParams, timeoutSocket);
					httpClient.setParams(myParams);

					String auth_url = LICENSE_SERVER_URL;
					// Plugins use a different endpoint and add plugin_id, taken from
					// getProtocolName; a null getUniqueId aborts before any request is sent.
					if (plugin != null) // Authenticate as PLUGIN...
					{
						if (plugin.getUniqueId() != null) {
							auth_url += "get/authorizePlugin";
							// Values are concatenated as given, without URL encoding.
							auth_url += "?app_name=" + appName;
							auth_url += "&license_key=" + licenseKey;
							auth_url += "&os_name=" + osName;
							auth_url += "&sdk_version=" + sdkVersion;
							auth_url += "&plugin_id=" + plugin.getProtocolName();
						} else
							throw new NoPluginUniqueIdException("Could not validate license since pluginId is not set.");
					} else // Authenticate as AppId...
					{
						auth_url += "get/authorize";
						auth_url += "?app_name=" + appName;
						auth_url += "&license_key=" + licenseKey;
						auth_url += "&os_name=" + osName;
						auth_url += "&sdk_version=" + sdkVersion;
					}

					HttpGet httpget = new HttpGet(auth_url);
					HttpResponse httpResponse = httpClient.execute(httpget);
					HttpEntity visitorEntity = httpResponse.getEntity();
					visitorInputStream = visitorEntity.getContent();
					// Reads the body line by line as ISO-8859-1, adding a newline after each line
					// before parsing.
					BufferedReader visitorReaderStream = new BufferedReader(new InputStreamReader(visitorInputStream,
							"iso-8859-1"), 8);
					StringBuilder visitorSB = new StringBuilder();
					String visitorLine = null;

					while ((visitorLine = visitorReaderStream.readLine()) != null) {
						visitorSB.append(visitorLine + "\n");
					}

					JSONObject json = Helper.parseJSON(visitorSB.toString());
					visitorInputStream.close();

					// A null parse result is reported as a JSONException.
					if (json != null) {
						if (plugin != null) {
							boolean valid = false;

							try {
								// Only the "valid" value matters here: any text other than "true",
								// ignoring case, counts as false, and a missing key becomes a
								// JSONException.
								valid = Boolean.parseBoolean(json.getString("valid"));
							} catch (Exception e) {
								throw new JSONException(
										"Could not create JSONObject, or find a valid [\"valid\"=\"boolean\"] token. SubException="
												+ e.getMessage());
							}

							if (valid) {
								// A valid plugin license takes its ad server URL from the plugin
								// itself, with "&" as separator and an empty error, so
								// isAuthenticated accepts it.
								if (plugin.getAdServerUrl() != null && !plugin.getAdServerUrl().equals(""))
									return new License(plugin.getAdServerUrl(), "&", "", "", "");
								else
									throw new NoPluginAdServerUrlException(
											"License valid, but Plugin has invalid adserver url.");
							} else
								throw new PluginLicenseInvalidException("License for Plugin is invalid.");
						} else {
							// Copies five server fields; getString throws when any key is missing,
							// so a partial response yields an error License.
							License newLicense = new License(json.getString("adserver_url"),
									json.getString("adserver_separator"), json.getString("nocampaign"),
									json.getString("advantage_appid"), json.getString("ERROR"));

							return newLicense;
						}
					} else
						throw new JSONException("requestLicense(): response is null (JSONObject).");
				} catch (IOException ex) {
					// IO and JSON failures are prefixed with their kind; the others pass their
					// message through, which may be null.
					error = "IOException=" + ex.getMessage();
				} catch (JSONException ex) {
					error = "JSONException=" + ex.getMessage();
				} catch (NoPluginUniqueIdException ex) {
					error = ex.getMessage();
				} catch (NoPluginAdServerUrlException ex) {
					error = ex.getMessage();
				} catch (PluginLicenseInvalidException ex) {
					error = ex.getMessage();
				} catch (Exception ex) {
					error = ex.getMessage();
				}

				// Reached only after an exception was caught, because every successful path
				// returns earlier.
				return new License(error);
			}
		}

		// Submitting must come before shutdown, which refuses new tasks but lets this one finish.
		Future<License> future = es.submit(new TaskAsCallable());
		// Let the worker thread end once the submitted task is done
		es.shutdown();

		try {
			// Blocks until the task returns; an interruption or a task failure leaves the empty
			// License holding this error.
			returnLicense = future.get();
		} catch (Exception e) {
			returnLicense
					.setError("requestLicense(): Could not connect to license server. Exception=" + e.getMessage());
		}

		return returnLicense;
	}

}

/*
 * Exposes Java methods that web page JavaScript can call and turns each call into a named command
 * for the parent plugin. Most methods put their arguments into a new string map under
 * AdvantagePlugin's key constants and go through handleCommand, which forwards to the parent's
 * plugin functions object. The maps object is the exception: it picks between an address and a
 * coordinate form itself and calls the parent's toolbox directly. Stop commands send no map, while
 * adclose sends an empty one, so the handler must accept both.
 */
package com.galvovik.advantage.plugin.advantage;

import android.webkit.JavascriptInterface;

import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginJSBridge;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

public class AdvantagePluginJSBridge extends PluginJSBridge {

	/**
	 * Package-private, so only code in this package, such as AdvantagePlugin's constructor,
	 * creates a bridge; the stored parent is used by every command.
	 */
	AdvantagePluginJSBridge(Plugin _parentPlugin) {
		parentPlugin = _parentPlugin;
	}

	/**
	 * Looks up the handler on every call rather than caching it, so it always uses whatever the
	 * parent currently holds; params may be null, as the stop methods show.
	 */
	public void handleCommand(String command, HashMap<String, String> params) {
		parentPlugin.getPluginFunctions().handleCommand(command, params);
	}


	/** REGISTERED JAVASCRIPT COMMANDS **/

	@JavascriptInterface
	public void adopen(String url) {
		// Only the url key is set here, so the handler sees no width or height for this form.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.OPEN_URL, url);
		handleCommand(AdvantagePlugin.OPEN, params);
	}

	@JavascriptInterface
	public void adopen(String url, int width, int height) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.OPEN_URL, url);
		params.put(AdvantagePlugin.OPEN_WIDTH, String.valueOf(width));
		params.put(AdvantagePlugin.OPEN_HEIGHT, String.valueOf(height));
		handleCommand(AdvantagePlugin.OPEN, params);
	}

	@JavascriptInterface
	public void adclose() {
		// An empty map rather than null is sent, unlike the stop commands below.
		HashMap<String, String> params = new HashMap<String, String>();
		handleCommand(AdvantagePlugin.CLOSE, params);
	}
	
	@JavascriptInterface
	public void adopensafari(String url) {
		// Sends exactly the same command and key as adopenbrowser.
		adopenbrowser(url);
	}

	@JavascriptInterface
	public void adopenbrowser(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.OPEN_BROWSER_URL, url);
		handleCommand(AdvantagePlugin.OPEN_BROWSER, params);
	}

	@JavascriptInterface
	public void adaddcontact(String firstname, String lastname, String company, String phone, String email) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.ADD_CONTACT_FIRSTNAME, firstname);
		params.put(AdvantagePlugin.ADD_CONTACT_LASTNAME, lastname);
		params.put(AdvantagePlugin.ADD_CONTACT_COMPANY, company);
		params.put(AdvantagePlugin.ADD_CONTACT_PHONE, phone);
		params.put(AdvantagePlugin.ADD_CONTACT_EMAIL, email);
		handleCommand(AdvantagePlugin.ADD_CONTACT, params);
	}

	@JavascriptInterface
	public void adaddcalendar(String title, String date, String occurrence, String enddate, String reminder, String location, String timezone) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.ADD_CALENDAR_TITLE, title);
		params.put(AdvantagePlugin.ADD_CALENDAR_DATE, date);
		params.put(AdvantagePlugin.ADD_CALENDAR_OCCURRENCE, occurrence);
		params.put(AdvantagePlugin.ADD_CALENDAR_ENDDATE, enddate);
		params.put(AdvantagePlugin.ADD_CALENDAR_REMINDER, reminder);
		params.put(AdvantagePlugin.ADD_CALENDAR_LOCATION, location);
		params.put(AdvantagePlugin.ADD_CALENDAR_TIMEZONE, timezone);
		handleCommand(AdvantagePlugin.ADD_CALENDAR, params);
	}

	@JavascriptInterface
	public void adgooglemaps(String arg0, String arg1) {

		// Only logs and delegates, so both names give the same result.
		Log.l("adgooglemaps(): calling admaps(String arg0, String arg1)"); 
		admaps(arg0, arg1);

	}

	/**
	 * The second argument decides the form: admaps("Main St", "undefined") or admaps("Main St",
	 * "") uses the address form, while admaps("48.1", "11.5") passes latitude and longitude in
	 * that order.
	 */
	@JavascriptInterface
	public void admaps(String arg0, String arg1) {

		// check if we call open with (address) or (lat,lng)
		if (arg1 == null || arg1.equals("") || arg1.equals(AdvantagePlugin.UNDEFINED)) {
			// we call with (address) only
			String address = arg0;
			// Calls the toolbox directly instead of going through handleCommand, so the plugin
			// functions object never sees map requests.
			parentPlugin.getToolBox().admaps(address);
			Log.l("admaps(): " + "address=" + address); 
		} else {
			// we call with (lat, lng)
			String lat = arg0;
			String lng = arg1;
			parentPlugin.getToolBox().admaps(lat, lng);
			Log.l("admaps(): " + "lat=" + lat + ", lng=" + lng); 
		}
	}

	@JavascriptInterface
	public void adsms(String phone, String text) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.SEND_SMS_PHONE, phone);
		params.put(AdvantagePlugin.SEND_SMS_TEXT, text);
		handleCommand(AdvantagePlugin.SEND_SMS, params);
	}

	@JavascriptInterface
	public void JSBridge_getVersion(String onSuccess) {
		// onSuccess is stored as a plain string and passed on unchanged for the handler to use
		// when it replies.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.JS_ONSUCCESS, onSuccess);
		handleCommand(AdvantagePlugin.GET_VERSION, params);
	}

	@JavascriptInterface
	public void JSBridge_getConnection(String onSuccess) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.JS_ONSUCCESS, onSuccess);
		handleCommand(AdvantagePlugin.GET_CONNECTION, params);
	}

	@JavascriptInterface
	public void JSBridge_getRotation(String onSuccess) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.JS_ONSUCCESS, onSuccess);
		handleCommand(AdvantagePlugin.GET_ROTATION, params);
	}

	@JavascriptInterface
	public void JSBridge_getWebViewDimension(String onSuccess) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.JS_ONSUCCESS, onSuccess);
		handleCommand(AdvantagePlugin.GET_WEBVIEWDIMENSION, params);
	}

	@JavascriptInterface
	public void JSBridge_getAcceleration(String onSuccess, String onError, String options) {
		// Options arrive as one unparsed string; any parsing and any null checks on the callbacks
		// are left to the handler.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.JS_ONSUCCESS, onSuccess);
		params.put(AdvantagePlugin.JS_ONERROR, onError);
		params.put(AdvantagePlugin.JS_OPTIONS, options);
		handleCommand(AdvantagePlugin.GET_ACCE, params);
	}

	@JavascriptInterface
	public void JSBridge_stopAcceleration() {
		// A null map is passed rather than an empty one, so the handler must not read params for
		// stop commands.
		handleCommand(AdvantagePlugin.STOP_ACCE, null);
	}

	@JavascriptInterface
	public void JSBridge_getGyro(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.JS_ONSUCCESS, onSuccess);
		params.put(AdvantagePlugin.JS_ONERROR, onError);
		params.put(AdvantagePlugin.JS_OPTIONS, options);
		handleCommand(AdvantagePlugin.GET_GYRO, params);
	}

	@JavascriptInterface
	public void JSBridge_stopGyro() {
		handleCommand(AdvantagePlugin.STOP_GYRO, null);
	}

	@JavascriptInterface
	public void JSBridge_getCompass(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.JS_ONSUCCESS, onSuccess);
		params.put(AdvantagePlugin.JS_ONERROR, onError);
		params.put(AdvantagePlugin.JS_OPTIONS, options);
		handleCommand(AdvantagePlugin.GET_COMPASS, params);
	}

	@JavascriptInterface
	public void JSBridge_stopCompass() {
		handleCommand(AdvantagePlugin.STOP_COMPASS, null);
	}

	@JavascriptInterface
	public void JSBridge_getGeoLocation(String onSuccess, String onError, String options) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(AdvantagePlugin.JS_ONSUCCESS, onSuccess);
		params.put(AdvantagePlugin.JS_ONERROR, onError);
		params.put(AdvantagePlugin.JS_OPTIONS, options);
		handleCommand(AdvantagePlugin.GET_GEOLOCATION, params);
	}

	@JavascriptInterface
	public void JSBridge_stopGeoLocation() {
		handleCommand(AdvantagePlugin.STOP_GEOLOCATION, null);
	}
}

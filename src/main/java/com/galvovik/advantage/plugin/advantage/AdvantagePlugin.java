/*
 * Declares the names, parameter keys and JavaScript snippets shared by this plugin's bridge and
 * command handler, and builds a plugin instance from them. JavaScript calls reach
 * AdvantagePluginJSBridge, which packs arguments into a string map keyed by the parameter
 * constants below. It then passes the map with one of the command constants to the
 * AdvantagePluginFunctions object set up in the constructor. The command and key strings are
 * matched as exact text, so changing any value here changes what JavaScript and the handler must
 * send or look up.
 */
package com.galvovik.advantage.plugin.advantage;

import com.galvovik.advantage.plugin.Plugin;

/**
 * Holds constants only, apart from the constructor that wires the JavaScript bridge and the
 * command handler to this plugin.
 */
public class AdvantagePlugin extends Plugin {

	/** The JavaScript interface name for functions to communicate with its native functions **/
	public final static String JSI_NAME = "AdvantagePlugin";

	/** The protocol name for calls from JS to native */
	public final static String PROTOCOL_NAME = "advantage";

	/** The handle for this plugin in JavaScript */
	public final static String UNIQUE_ID = "new Advantage";

	// Supported native commands
	public final static String OPEN = "adopen";
	public final static String CLOSE = "adclose";
	public final static String OPEN_MAPS = "admaps";
	public final static String OPEN_BROWSER = "adopenbrowser";
	public final static String OPEN_BROWSER_SAFARI = "adopensafari";
	public final static String RESIZE = "adresize";
	public final static String ADD_CONTACT = "adaddcontact";
	public final static String ADD_CALENDAR = "adaddcalendar";
	public final static String SEND_SMS = "adsms";
	public final static String PLAY_VIDEO = "adopenvideo";
	public final static String STORE_PICTURE = "adstorepicture";
	/**
	 * The commands from here on are sent by the bridge's JSBridge_ methods; the get commands carry
	 * a success callback name, and the stop commands carry no parameter map at all.
	 */
	public final static String GET_VERSION = "getVersion";
	public final static String GET_WEBVIEWDIMENSION = "getWebviewDimension";
	public final static String GET_CONNECTION = "getConnection";
	public final static String GET_ROTATION = "getRotation";
	public final static String GET_ACCE = "getAcceleration";
	public final static String STOP_ACCE = "stopAcceleration";
	public final static String GET_GYRO = "getGyroscope";
	public final static String STOP_GYRO = "stopGyroscope";
	public final static String GET_COMPASS = "getCompass";
	public final static String STOP_COMPASS = "stopCompass";
	public final static String GET_GEOLOCATION = "getGeoLocation";
	public final static String STOP_GEOLOCATION = "stopGeoLocation";

	public final static String GET_MAXWEBVIEWDIMENSION = "getMaxWebviewDimension";
	public final static String GET_SUPPORTEDFEATURES = "getSupportedFeatures";

	/**
	 * The width and height keys receive decimal strings built by the bridge's three-argument
	 * adopen, for example 320 becomes "320".
	 */
	public static final String OPEN_HEIGHT = "height";
	public static final String OPEN_WIDTH = "width";
	public static final String USE_CUSTOME_CLOSE = "usecustomclose";
	public static final String NOT_VIEWABLE = "invisible";
	public static final String VIEWABLE = "visible";
	public static final String RESET_TO_DEFAULT = "reset2Default";

	// Parameter
	public final static String PLAY_VIDEO_URL = "videourl";
	/**
	 * Several keys share the same text, such as "url" and "phone", which does not clash because
	 * each command gets its own new map.
	 */
	public final static String OPEN_MAPS_ADDRESS = "address";
	public final static String OPEN_MAPS_LAT = "lat";
	public final static String OPEN_MAPS_LNG = "lng";
	public final static String OPEN_BROWSER_URL = "url";
	public final static String OPEN_URL = "url";
	public final static String STORE_PICTURE_URL = "url";

	public final static String SEND_SMS_TEXT = "text";
	public final static String SEND_SMS_PHONE = "phone";

	public final static String ADD_CONTACT_PHONE = "phone";
	public final static String ADD_CONTACT_LASTNAME = "lastname";
	public final static String ADD_CONTACT_FIRSTNAME = "firstname";
	public final static String ADD_CONTACT_COMPANY = "company";
	public final static String ADD_CONTACT_EMAIL = "email";
	public final static String ADD_CONTACT_URL = "url";

	public final static String ADD_CALENDAR_DATE = "date";
	public final static String ADD_CALENDAR_ENDDATE = "enddate";
	public final static String ADD_CALENDAR_OCCURRENCE = "occurence";
	public final static String ADD_CALENDAR_REMINDER = "reminder";
	public final static String ADD_CALENDAR_LOCATION = "location";
	public final static String ADD_CALENDAR_TIMEZONE = "timezone";
	public final static String ADD_CALENDAR_TITLE = "title";

	public final static String ONETIME = "onetime";
	public final static String EVERYDAY = "everyday";
	public final static String EVERYWEEK = "everyweek";

	public final static String EVERYMONTH = "everymonth";
	public final static String EVERYYEAR = "everyyear";
	public final static String WEEKDAYS = "weekdays";
	public final static String WEEKEND = "weekend";
	public final static String WEEKDAYSPLUS = "weekdaysplus";

	/**
	 * The bridge's admaps compares its second argument with this text and treats a match like an
	 * empty or null value, choosing the address-only form.
	 */
	public final static String UNDEFINED = "undefined";

	/**
	 * Format string for String.format: the event status replaces %s inside single quotes, so a
	 * status that itself contains a single quote would end the JavaScript string early.
	 */
	public final static String JS_FIRE_EVENT = "ADvantage_fireEvent('%s')";
	
	/**
	 * Script that defines ADvantage_fireEvent; it prefers _ADvantage.fireEvent when that exists
	 * and otherwise uses an Advantage instance created once when the script runs; any exception is
	 * caught and ignored, so a failed event delivery never reaches the page as an error.
	 */
	protected final static String ADVANTAGE_JS = "" + "var ADvantageObjectSDK;"
			// either using old or new Advantage.js instance
			+ "if(typeof(Advantage)==='function'){" + "ADvantageObjectSDK=new Advantage()}"
			+ "function ADvantage_fireEvent(evtStatus){"
			+ "try{" + "if(typeof(_ADvantage)=='object'&&typeof(_ADvantage.fireEvent)=='function')" + "{" + "_ADvantage.fireEvent(evtStatus,'SDK')" + "}" + "else if(typeof(Advantage)==='function')"
			+ "{" + "ADvantageObjectSDK.fireEvent(evtStatus,'SDK')" + "}" + "}" + "catch(e){}" + "}" + "";

	// genericJson attributes
	public final static String JS_ONSUCCESS = "onSuccess";
	public final static String JS_ONERROR = "onError";
	public final static String JS_OPTIONS = "options";

	// boolean values
	public final static String TRUE = "true";
	public final static String FALSE = "false";

	/**
	 * Passes the JavaScript handle, interface name and protocol name to the parent, then attaches
	 * a bridge and a command handler that both hold this instance.
	 */
	public AdvantagePlugin() {
		// initialize parent
		super(UNIQUE_ID, JSI_NAME, PROTOCOL_NAME);

		// Both objects receive this plugin before it is fully set up, but the bridge only looks up
		// the handler when a command arrives, so the handler must be set before JavaScript calls
		// in.
		setJSBridge(new AdvantagePluginJSBridge(this));
		setPluginFunctions(new AdvantagePluginFunctions(this));

	}

}

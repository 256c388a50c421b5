/*
 * Serves the ad plugins with static parsers for command URLs, property strings and JSON, with
 * builders of the JavaScript callback statements sent back to the page, and with native actions
 * started as intents. Device facts such as density, screen size and connection type are read from
 * system services on each call. Sensor and location watches are kept one per kind: each start
 * method first stops the running watch of its kind, registers a new listener and reports readings
 * or errors to the given result handler. The synchronized start and stop methods guard the
 * listener fields and the shared watch-id counter.
 */
package com.galvovik.advantage;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;

import com.galvovik.advantage.controller.resulthandler.AccelerationResultHandler;
import com.galvovik.advantage.controller.resulthandler.CompassResultHandler;
import com.galvovik.advantage.controller.resulthandler.GeoLocationResultHandler;
import com.galvovik.advantage.controller.resulthandler.GyroResultHandler;
import com.galvovik.advantage.objects.Acceleration;
import com.galvovik.advantage.objects.CalendarEvent;
import com.galvovik.advantage.objects.Compass;
import com.galvovik.advantage.objects.GeoLocation;
import com.galvovik.advantage.objects.Gyro;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.util.Constants;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device information, native actions (maps, SMS, contacts, calendar, pictures), the parsing of
 * what the ad's JavaScript sends, and the sensor and location watches of the ad plugins.
 */
public class Helper {
	private static final String VERSION = "1.0";
	private static final String BUILD_DATE = "2026-08-01";

	private final Context context;
	/**
	 * Created once per Helper, with the same context.
	 */
	private final PermittedAndSupportedFeatures permittedAndSupportedFeatures;

	// The running watches; null when stopped. Each start gets the next watch id.
	private int lastWatchId = 0;
	/**
	 * One listener per sensor kind; a start method replaces its own field after stopping the
	 * previous listener.
	 */
	private SensorEventListener accelerationListener, gyroListener, compassListener;
	private LocationListener geoLocationListener;
	/**
	 * Main-thread handler that holds the pending geolocation timeout; null when none is pending.
	 */
	private Handler geoLocationTimeout;

	public Helper(Context context) {
		this.context = context;
		this.permittedAndSupportedFeatures = new PermittedAndSupportedFeatures(context);
	}

	/** @return the JSON object, or null if the text is none */
	public static JSONObject parseJSON(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			Log.e("parseJSON(): Exception=" + e.getMessage());
			return null;
		}
	}

	/** @return the protocol of a command URL ("mraid" of "mraid://expand?url=..."), or null */
	public static String getProtocol(String url) {
		int end = (url == null) ? -1 : url.indexOf("://");
		// end must be above 0, so "://x", with an empty protocol, also gives null.
		return (end > 0) ? url.substring(0, end) : null;
	}

	/** @return the command of a command URL ("expand" of "mraid://expand?url=..."), or null */
	public static String getCommand(String url) {
		if (getProtocol(url) == null) return null;
		String command = url.substring(url.indexOf("://") + 3);
		int query = command.indexOf('?');
		if (query >= 0) command = command.substring(0, query);
		return command.length() > 0 ? command : null;
	}

	/** @return the URL-decoded query parameters of a command URL; empty if there are none */
	public static HashMap<String, String> getParameters(String url) {
		int query = (url == null) ? -1 : url.indexOf('?');
		return splitPairs(query < 0 ? null : url.substring(query + 1));
	}

	/** @return the decoded pairs of what mraid.returnInfo sends: "k=v&k=v", URI-encoded; empty for null */
	public HashMap<String, String> getHashMapFromPropertiesString(String properties) {
		return splitPairs(properties);
	}

	private static HashMap<String, String> splitPairs(String pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (pairs != null) {
			// "a=1&b&&c=x%20y" gives a→"1", b→"" and c→"x y"; the empty piece between && is
			// skipped.
			for (String pair : pairs.split("&")) {
				if (pair.length() > 0) {
					int eq = pair.indexOf('=');
					// Only the first '=' splits, so "k=a=b" gives k→"a=b"; a repeated key keeps
					// its last value.
					map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			// URLDecoder also turns '+' into a space.
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // a malformed escape is kept as sent
		}
	}

	/**
	 * @return each option of the JSON options object as a string; empty for null, "" or "undefined"
	 * @throws JSONException if the options are not a JSON object
	 */
	public HashMap<String, String> convertToOptionsList(String jsonOptions) throws JSONException {
		HashMap<String, String> options = new HashMap<String, String>();
		// null, "" and the JavaScript text "undefined" all yield an empty map without parsing.
		if (jsonOptions != null && jsonOptions.length() > 0 && !jsonOptions.equals("undefined")) {
			JSONObject json = new JSONObject(jsonOptions);
			for (Iterator<?> keys = json.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				options.put(key, json.getString(key));
			}
		}
		return options;
	}

	/**
	 * Builds the JavaScript statement that calls the page's success callback, e.g.
	 * <code>try{onVersion({"version":"1.0"},'getVersion')}catch(e){}</code>.
	 * @param eventCallbackName the name of the page's JavaScript function
	 * @param nativeCallbackName the name of the call that answers, passed as the second argument
	 * @param message the result as JSON
	 * @return the statement; "" if there is no callback to call
	 */
	public String createCallbackOnSuccess(String eventCallbackName, String nativeCallbackName, String message) {
		return callback(eventCallbackName, message, nativeCallbackName);
	}

	/**
	 * Builds the JavaScript statement that calls the page's error callback with
	 * <code>{"code":code,"message":message}</code>, e.g.
	 * <code>try{onFail({"code":"ErrorCodeX","message":"No gyroscope."},'getGyroscope')}catch(e){}</code>.
	 * @param eventCallbackName the name of the page's JavaScript function
	 * @param nativeCallbackName the name of the call that failed, passed as the second argument
	 * @param code the error code
	 * @param message the error message; may be null
	 * @return the statement; "" if there is no callback to call
	 */
	public String createCallbackOnError(String eventCallbackName, String nativeCallbackName, String code, String message) {
		// code and message pass through JSONObject.quote, so quotes and backslashes in them stay
		// valid JSON string content.
		return callback(eventCallbackName, "{\"code\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}", nativeCallbackName);
	}

	private static String callback(String function, String json, String nativeCallbackName) {
		// The "undefined" check covers an unset JavaScript argument passed on as text.
		if (function == null || function.length() == 0 || function.equals("undefined")) return "";
		// The try/catch keeps an exception thrown by the page's function inside the injected
		// statement.
		return "try{" + function + "(" + json + ",'" + nativeCallbackName + "')}catch(e){}";
	}

	public String getVersion() { return VERSION; }
	public String getBuildDate() { return BUILD_DATE; }
	public PermittedAndSupportedFeatures getPermittedAndSupportedFeatures() { return permittedAndSupportedFeatures; }
	/**
	 * Density of the context's resources, such as 2.0 where 1 dp is 2 px; Core divides by it for
	 * DIP sizes.
	 */
	public float getDensity() { return context.getResources().getDisplayMetrics().density; }

	/** @return a new Size of the whole screen, in px for PX and in dp otherwise */
	public Size getScreenSize(Core.SIZE_MEASURES target) {
		DisplayMetrics metrics = new DisplayMetrics();
		getDisplay().getMetrics(metrics);
		float density = (target == Core.SIZE_MEASURES.PX) ? 1 : metrics.density;
		// Pixels divided by density and truncated: 1080x1920 px at density 3 give 360x640.
		return new Size((int) (metrics.widthPixels / density), (int) (metrics.heightPixels / density));
	}

	/** @return the display's rotation in degrees: 0, 90, 180 or 270 */
	public int getRotation() {
		// Surface.ROTATION_0 to ROTATION_270 are 0 to 3
		return getDisplay().getRotation() * 90;
	}

	private Display getDisplay() { return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); }

	/** @return one of Constants.ConnectionType; UNKNOWN when offline or neither cell nor ethernet */
	public String getConnectionType() {
		NetworkInfo info = null;
		try {
			info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		} catch (SecurityException e) {
			// Without the network-state permission info stays null, and UNKNOWN is returned below.
			Log.w("getConnectionType(): no permission to read the network state.");
		}
		// Ethernet is checked first; any other network that is not mobile, Wi-Fi included, falls
		// to UNKNOWN on the next line.
		if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_ETHERNET) return Constants.ConnectionType.ETHERNET;
		if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) return Constants.ConnectionType.UNKNOWN;
		// The mobile subtype selects the generation; any subtype not listed reports the generic
		// CELL.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE: case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT: case TelephonyManager.NETWORK_TYPE_IDEN:
			return Constants.ConnectionType.CELL_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS: case TelephonyManager.NETWORK_TYPE_EVDO_0: case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B: case TelephonyManager.NETWORK_TYPE_HSDPA: case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA: case TelephonyManager.NETWORK_TYPE_EHRPD: case TelephonyManager.NETWORK_TYPE_HSPAP:
			return Constants.ConnectionType.CELL_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return Constants.ConnectionType.CELL_4G;
		default:
			return Constants.ConnectionType.CELL;
		}
	}

	/**
	 * Places the close area at the given position inside the RelativeLayout it shares with the ad
	 * web view (null means TOP_RIGHT). The close area keeps its size; earlier rules are dropped.
	 */
	public void setCustomCloseButtonAtPosition(View adWebView, CloseArea closeArea, ENUM.RESIZE_CUSTOM_CLOSE_POSITION position) {
		ViewGroup.LayoutParams old = closeArea.getLayoutParams();
		// A fresh LayoutParams keeps only width and height, which drops the rules set in Core.init
		// or by an earlier call.
		RelativeLayout.LayoutParams lp = (old == null)
				? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				: new RelativeLayout.LayoutParams(old.width, old.height);
		// TOP_/BOTTOM_ or neither (centred) vertically, _LEFT/_RIGHT or neither horizontally
		String name = (position == null) ? ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT.name() : position.name();
		// TOP_RIGHT, the value used for null, gives ALIGN_PARENT_TOP here and ALIGN_PARENT_RIGHT
		// on the next line.
		lp.addRule(name.startsWith("TOP") ? RelativeLayout.ALIGN_PARENT_TOP : name.startsWith("BOTTOM") ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_VERTICAL);
		lp.addRule(name.endsWith("LEFT") ? RelativeLayout.ALIGN_PARENT_LEFT : name.endsWith("RIGHT") ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL);
		closeArea.setLayoutParams(lp);
	}

	/**
	 * lat and lng go into the geo URI unencoded: "48.2" and "16.37" give
	 * geo:48.2,16.37?q=48.2,16.37.
	 */
	public void openGoogleMaps(String lat, String lng) { startMaps("geo:" + lat + "," + lng + "?q=" + lat + "," + lng); }

	/**
	 * The address is percent-encoded into the q parameter of geo:0,0.
	 */
	public void openGoogleMaps(String address) { startMaps("geo:0,0?q=" + Uri.encode(address)); }

	private void startMaps(String geoUri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
		} catch (Exception e) {
			// A failure, such as no app that handles the intent, is logged instead of thrown.
			Log.e("openGoogleMaps(): no maps app. Exception=" + e.getMessage());
		}
	}

	/** Opens the SMS app with the number and text filled in. */
	public void sendSms(String number, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
		intent.putExtra("sms_body", text);
		// Unlike the maps methods, a failure to start the SMS app is not caught here and reaches
		// the caller.
		startActivity(intent);
	}

	/**
	 * Inserts a contact into the contacts provider; null or empty values are left out.
	 * @throws SecurityException without the WRITE_CONTACTS permission
	 */
	public boolean addContact(String firstName, String lastName, String companyName, String phoneNumber, String emailAddress) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact comes first, with no account type or name; every data row refers back to
		// it as operation 0 of this batch.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		// A name row is written when either part is present; the other part may then be null.
		if (notEmpty(firstName) || notEmpty(lastName)) {
			ops.add(contactData(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName).build());
		}
		if (notEmpty(companyName)) {
			ops.add(contactData(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, companyName).build());
		}
		if (notEmpty(phoneNumber)) {
			ops.add(contactData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());
		}
		if (notEmpty(emailAddress)) {
			ops.add(contactData(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddress)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
		}
		// True when the provider returns one result per operation: a first name and a phone number
		// make 3 operations and need 3 results.
		return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops).length == ops.size();
	}

	/** @return an insert of a data row of the given kind for the raw contact inserted first */
	private static ContentProviderOperation.Builder contactData(String mimeType) {
		// withValueBackReference fills RAW_CONTACT_ID with the id produced by operation 0, the raw
		// contact insert.
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType);
	}

	private static boolean notEmpty(String s) { return s != null && s.length() > 0; }

	/** Opens the calendar's screen for a new event, filled in from the event. */
	public boolean addCalendarEvent(CalendarEvent event) {
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.Events.TITLE, event.title);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, event.description);
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.location);
		// One zone serves both dates; a date with its own offset overrides it inside parseDate.
		TimeZone zone = toTimeZone(event.timezone);
		long begin = parseDate(event.startdate, zone);
		long end = parseDate(event.enddate, zone);
		// -1 means the date could not be read, so that extra is left out.
		if (begin >= 0) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
		if (end >= 0) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
		// Without a timezone no zone extra is sent, and dates without an offset are read in the
		// device's zone.
		if (zone != null) intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, zone.getID());
		String rule = toRecurrenceRule(event.occurrence);
		if (rule != null) intent.putExtra(CalendarContract.Events.RRULE, rule);
		// Exceptions from starting the calendar reach the caller; once it has started the result
		// is always true.
		startActivity(intent);
		return true;
	}

	/** @param timezone an offset such as "+01:00" or a zone id such as "Europe/Vienna" */
	private static TimeZone toTimeZone(String timezone) {
		if (timezone == null || timezone.length() == 0) return null;
		// A leading sign marks an offset: "+01:00" becomes "GMT+01:00". TimeZone.getTimeZone falls
		// back to GMT for an id it does not know.
		return TimeZone.getTimeZone(timezone.startsWith("+") || timezone.startsWith("-") ? "GMT" + timezone : timezone);
	}

	/**
	 * @param date e.g. "2014-03-24T09:00:00+01:00", "2014-03-24T09:00", "2014-03-24 09:00" or "2014-03-24"
	 * @param zone the zone of a date without offset; null for the device's
	 * @return the time in ms, or -1 if the date cannot be read
	 */
	private static long parseDate(String date, TimeZone zone) {
		if (date == null || date.length() == 0) return -1;
		// Strips a trailing Z or an offset such as +01:00 or -0500; d is then shorter than date
		// exactly when one was found.
		String d = date.replaceFirst("(Z|[+-]\\d\\d:?\\d\\d)$", "");
		// "2014-03-24T09:00:00+01:00" leaves "2014-03-24T09:00:00", read in GMT+01:00, which is
		// 08:00 UTC.
		if (d.length() < date.length()) {
			// the date's own offset wins over the zone
			zone = toTimeZone(date.endsWith("Z") ? "GMT" : date.substring(d.length()));
		}
		// Most specific pattern first: parse reads from the start and ignores any text left over,
		// so "yyyy-MM-dd" tried first would accept a full date-time and drop its time.
		for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// With a null zone the formatter keeps the device's default zone.
			if (zone != null) format.setTimeZone(zone);
			try {
				// "2014-03-24T09:00" fails the first pattern, having no seconds, and matches the
				// second; "2014-03-24" gives midnight.
				return format.parse(d).getTime();
			} catch (ParseException e) {} // try the next pattern
		}
		return -1;
	}

	/** @return the iCalendar rule of an ADvantage occurrence ("everyday", ...) or an MRAID recurrence ({"frequency":"daily"}); null for none */
	private static String toRecurrenceRule(String occurrence) {
		String o = (occurrence == null) ? "" : occurrence;
		try {
			// A JSON object yields its frequency, or "" when it has none; any other text, such as
			// "everyday", fails to parse and is kept as it is.
			o = new JSONObject(o).optString("frequency");
		} catch (JSONException e) {} // not an MRAID recurrence object
		// Case is ignored: "Weekly" and {"frequency":"WEEKLY"} both give FREQ=WEEKLY.
		o = o.toLowerCase(Locale.US);
		if (o.equals("everyday") || o.equals("daily")) return "FREQ=DAILY";
		if (o.equals("everyweek") || o.equals("weekly")) return "FREQ=WEEKLY";
		if (o.equals("everymonth") || o.equals("monthly")) return "FREQ=MONTHLY";
		if (o.equals("everyyear") || o.equals("yearly")) return "FREQ=YEARLY";
		if (o.equals("weekdays")) return "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR";
		if (o.equals("weekend")) return "FREQ=WEEKLY;BYDAY=SA,SU";
		// Anything else, "" included, gives null, so no RRULE is sent.
		return null;
	}

	/**
	 * Stores a picture (an http(s) URL or a base64 "data:" URI) in the media store, off the UI thread;
	 * the outcome is logged.
	 * @return true if storing has started, false for an unusable uri
	 */
	public boolean storePicture(final String uri) {
		// Only http(s) URLs and data: URIs are accepted; anything else returns false before a
		// thread starts.
		if (uri == null || !(URLUtil.isNetworkUrl(uri) || uri.startsWith("data:"))) return false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap;
					if (uri.startsWith("data:")) {
						// Everything after the first comma is base64-decoded; the header before
						// it, such as the media type, is ignored.
						byte[] data = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					} else {
						InputStream in = new URL(uri).openStream();
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
					}
					// A bitmap that cannot be decoded, or an insert that returns null, is logged
					// as a failure; a network URL is stored as the description, a data URI gets
					// none.
					if (bitmap == null || MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Ad picture", uri.startsWith("data:") ? null : uri) == null) {
						Log.e("storePicture(): could not store the picture. uri=" + uri);
					} else {
						Log.i("storePicture(): picture stored. uri=" + uri);
					}
				} catch (Exception e) {
					Log.e("storePicture(): could not load the picture. Exception=" + e.getMessage());
				}
			}
		}).start();
		// True means only that the thread has started; the outcome never reaches the caller.
		return true;
	}

	private void startActivity(Intent intent) {
		// Needed because the context may be an application context, from which an activity can
		// start only in a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** A sensor listener that passes on at most one reading per interval in ms (0 = each reading). */
	private abstract class SensorWatch implements SensorEventListener {
		/**
		 * Taken when the watch is built, before register runs, so a start that finds no sensor
		 * still uses up an id.
		 */
		final int watchId = ++lastWatchId;
		private final int interval;
		/**
		 * -1 until the first reading, which therefore always passes.
		 */
		private long lastReading = -1;

		SensorWatch(int interval) { this.interval = interval; }

		@Override
		public void onSensorChanged(SensorEvent event) {
			long now = SystemClock.elapsedRealtime();
			// With interval 100, readings at 0, 40 and 110 ms pass the first and the third; with
			// interval 0 every reading passes.
			if (lastReading < 0 || now - lastReading >= interval) {
				lastReading = now;
				onReading(event);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		abstract void onReading(SensorEvent event);
	}

	private SensorManager getSensorManager() { return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE); }

	/** @return the listener, or null with nothing registered if a sensor is missing; interval 0 = the normal rate */
	private SensorEventListener register(SensorEventListener listener, int interval, int... types) {
		SensorManager sm = getSensorManager();
		for (int type : types) {
			Sensor sensor = sm.getDefaultSensor(type);
			// The interval in ms becomes a sampling period in microseconds: 200 becomes 200000.
			// Every listed sensor must exist and register; otherwise the listener is removed from
			// those already registered and null is returned.
			if (sensor == null || !sm.registerListener(listener, sensor, interval > 0 ? interval * 1000 : SensorManager.SENSOR_DELAY_NORMAL)) {
				sm.unregisterListener(listener);
				return null;
			}
		}
		return listener;
	}

	private SensorEventListener unregister(SensorEventListener listener) {
		if (listener != null) getSensorManager().unregisterListener(listener);
		// Always returns null, so callers clear their field in the same statement.
		return null;
	}

	public synchronized void startAcceleration(int interval, final AccelerationResultHandler resultHandler) {
		// Stopping first keeps at most one accelerometer listener per Helper.
		stopAcceleration();
		accelerationListener = register(new SensorWatch(interval) {
			@Override
			void onReading(SensorEvent event) {
				// x, y and z from values[0..2], tagged with this watch's id.
				resultHandler.onSuccess(new Acceleration(event.values[0], event.values[1], event.values[2], watchId));
			}
		}, interval, Sensor.TYPE_ACCELEROMETER);
		// A missing sensor is reported once through onError, and the field stays null.
		if (accelerationListener == null) resultHandler.onError("No accelerometer available.");
	}

	public synchronized void stopAcceleration() { accelerationListener = unregister(accelerationListener); }

	public synchronized void startGyro(int interval, final GyroResultHandler resultHandler) {
		stopGyro();
		gyroListener = register(new SensorWatch(interval) {
			@Override
			void onReading(SensorEvent event) {
				resultHandler.onSuccess(new Gyro(event.values[0], event.values[1], event.values[2], watchId));
			}
		}, interval, Sensor.TYPE_GYROSCOPE);
		if (gyroListener == null) resultHandler.onError("No gyroscope available.");
	}

	public synchronized void stopGyro() { gyroListener = unregister(gyroListener); }

	/**
	 * Reports the heading from the accelerometer and the magnetic field sensor. The true heading
	 * adds the magnetic declination at the last known location (none if no location is known).
	 */
	public synchronized void startCompass(int interval, final CompassResultHandler resultHandler) {
		stopCompass();
		// Read once at start; a location learnt later does not change the declination of this
		// watch.
		final float declination = getDeclination();
		compassListener = register(new SensorWatch(interval) {
			private float[] gravity, geomagnetic;
			private int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

			@Override
			public void onSensorChanged(SensorEvent event) {
				// The latest reading of each sensor is kept as a copy; accuracy follows the
				// magnetic sensor.
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					gravity = event.values.clone();
				} else {
					geomagnetic = event.values.clone();
					accuracy = event.accuracy;
				}
				// Nothing reaches the interval check until both sensors have reported at least
				// once.
				if (gravity != null && geomagnetic != null) super.onSensorChanged(event);
			}

			@Override
			void onReading(SensorEvent event) {
				float[] rotation = new float[9];
				float[] orientation = new float[3];
				// When getRotationMatrix cannot build a matrix it returns false, and that reading
				// is skipped.
				if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
					SensorManager.getOrientation(rotation, orientation);
					// The azimuth in radians becomes degrees in 0..360: -30 becomes 330.
					float heading = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
					// The true heading adds the declination and wraps again: 350 with a
					// declination of 15 gives 5.
					resultHandler.onSuccess(new Compass(heading, (heading + declination + 360) % 360, accuracy, watchId));
				}
			}
		}, interval, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		// A missing accelerometer or magnetic field sensor leads to this error.
		if (compassListener == null) resultHandler.onError("No compass available.");
	}

	public synchronized void stopCompass() { compassListener = unregister(compassListener); }

	private float getDeclination() {
		try {
			Location l = getLocationManager().getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (l != null) return new GeomagneticField((float) l.getLatitude(), (float) l.getLongitude(), (float) l.getAltitude(), l.getTime()).getDeclination();
		} catch (Exception e) {
			// Any failure, a missing location permission included, yields a declination of 0.
			Log.w("getDeclination(): no location. Exception=" + e.getMessage());
		}
		return 0;
	}

	private LocationManager getLocationManager() { return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); }

	/**
	 * Reports fixes of the best enabled provider (a fine one for enableHighAccuracy) at most every
	 * interval ms, at once a last known fix at most maximumAge ms old, and onError if no fix comes
	 * within timeout ms (0 = no limit).
	 */
	public synchronized void startGeoLocation(int interval, boolean enableHighAccuracy, int timeout, int maximumAge, final GeoLocationResultHandler resultHandler) {
		stopGeoLocation();
		// Taken before the provider check, so a start without a provider still uses an id.
		final int watchId = ++lastWatchId;
		LocationManager lm = getLocationManager();
		Criteria criteria = new Criteria();
		criteria.setAccuracy(enableHighAccuracy ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
		// true limits the choice to enabled providers; null when none fits the criteria.
		String provider = lm.getBestProvider(criteria, true);
		if (provider == null) {
			resultHandler.onError("No location provider enabled.");
			return;
		}
		// A one-element array, so the listener and the timeout Runnable, both anonymous classes,
		// can share a flag they set.
		final boolean[] fixed = {false};
		geoLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location l) {
				fixed[0] = true;
				resultHandler.onSuccess(new GeoLocation(l.getLatitude(), l.getLongitude(), l.getAltitude(), l.getAccuracy(), l.getBearing(), l.getSpeed(), watchId));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {
				// Reported as an error, but the watch stays registered.
				resultHandler.onError("Location provider " + provider + " disabled.");
			}
		};
		try {
			Location last = lm.getLastKnownLocation(provider);
			// A recent enough last fix is delivered at once, synchronously, and counts as a fix
			// for the timeout: with maximumAge 60000 a fix 30 s old is reported, one 90 s old is
			// not.
			if (last != null && System.currentTimeMillis() - last.getTime() <= maximumAge) geoLocationListener.onLocationChanged(last);
			// Minimum time interval ms, minimum distance 0; callbacks arrive on the main looper.
			lm.requestLocationUpdates(provider, interval, 0, geoLocationListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			// Without the permission the watch stays unregistered and only the error is reported.
			geoLocationListener = null;
			resultHandler.onError("Location not permitted: " + e.getMessage());
			return;
		}
		if (timeout > 0) {
			geoLocationTimeout = new Handler(Looper.getMainLooper());
			geoLocationTimeout.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Fires once and reports nothing if any fix, a delivered last known one
					// included, came first; it does not stop the watch.
					if (!fixed[0]) resultHandler.onError("Timeout: no location within " + timeout + " ms.");
				}
			}, timeout);
		}
	}

	public synchronized void stopGeoLocation() {
		if (geoLocationListener != null) {
			getLocationManager().removeUpdates(geoLocationListener);
			geoLocationListener = null;
		}
		if (geoLocationTimeout != null) {
			// Cancels a pending timeout, so the timeout of an earlier watch cannot fire after a
			// restart.
			geoLocationTimeout.removeCallbacksAndMessages(null);
			geoLocationTimeout = null;
		}
	}
}

/*
 * Tests the response cache of Utils.getUrlData by reaching its private map through reflection. A
 * fresh entry answers a GET, an entry five minutes old is fetched again, and a stale entry is
 * returned when the fetch fails. POST requests neither use nor fill the cache. The put and cache
 * helpers let a test plant entries and age them before calling getUrlData.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The five-minute cache of Utils.getUrlData that every screen's requests go through. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private static final String API = "http://api.weather-portal.example/de/api/";

	@Test
	public void freshGetFromCacheStaleOnlyOnFailure() throws Exception {
		TestSupport.app();
		String photo = API + "photos/?photo=101", missing = API + "photos/?photo=1";
		// The entry is kept so that its date can be aged in place.
		Cache entry = put(photo, "cached");
		assertEquals("cached", Utils.getUrlData(photo, "get", null));
		// Moving the date back five minutes makes the entry old enough to be fetched again, so the
		// server's answer with id 101 comes back instead.
		entry.date.add(Calendar.MINUTE, -5);
		assertEquals(101, new JSONObject(Utils.getUrlData(photo, "get", null)).getJSONObject("photo").getInt("photo_id"));

		// photo=1 gets no answer, and with nothing cached the call gives null.
		assertNull(Utils.getUrlData(missing, "get", null));
		// With a stale copy present, the failed fetch falls back to that copy.
		put(missing, "stale copy").date.add(Calendar.MINUTE, -5);
		assertEquals("stale copy", Utils.getUrlData(missing, "get", null));
	}

	@Test
	public void postIsAlwaysSentAndNotCached() throws Exception {
		TestSupport.app();
		String upload = API + "photoupload";
		put(upload, "{\"status\":true}");
		NameValuePair title = new BasicNameValuePair("weatherphoto_title", "Nebel");
		// The planted entry says true but the answer says false, so the POST went to the server
		// and ignored the cache.
		assertFalse(new JSONObject(Utils.getUrlData(upload, "post", Arrays.asList(title))).getBoolean("status"));
		cache().remove(upload);
		Utils.getUrlData(upload, "post", Arrays.asList(title));
		// After a POST with no prior entry, the cache still holds nothing for that URL.
		assertNull(Utils.checkCache(upload));
	}

	/** Puts an entry into the text cache (Utils keeps the map private). */
	private static Cache put(String url, String data) throws Exception {
		Cache entry = new Cache(data);
		cache().put(url, entry);
		return entry;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Cache> cache() throws Exception {
		// cacheMap is static, so get(null) reads it without an instance. The name must match the
		// field in Utils.
		Field map = Utils.class.getDeclaredField("cacheMap");
		map.setAccessible(true);
		return (Map<String, Cache>) map.get(null);
	}
}

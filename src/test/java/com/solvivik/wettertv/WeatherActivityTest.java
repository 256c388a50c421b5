/*
 * Tests the weather screen in several situations. The home tab picks its place from a network fix,
 * else the first saved place, else shows a hint. A second location lookup must survive the first
 * one's timeout. A place gets ten pages with navigation labels, symbols and buttons, can be made a
 * favourite, and links to warnings and bio weather. A failing place shows an error, and the bio
 * screen shows value rows. The helpers read the pager's pages from the private views list of
 * ViewPagerAdapter, so they depend on that field's name. Settings written through the Settings
 * application, such as gps and locations, are shared by every activity the test builds.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	@Test
	public void homeShowsNearestPlaceElseFirstSavedPlaceElseHint() throws Exception {
		Application app = TestSupport.app();
		// as TabView builds its home tab
		Intent home = new Intent(app, WeatherActivity.class).putExtra("home", true).putExtra("start", true);

		TestSupport.networkLocation(true);
		final WeatherActivity near = Robolectric.buildActivity(WeatherActivity.class, home).setup().get();
		// A fix at these coordinates is expected to show Salzburg on the first page once the
		// answer is back.
		TestSupport.fix(47.80, 13.04);
		assertTrue(TestSupport.waitUntil(() -> "Salzburg".equals(shownPlace(near))));

		// no position and no saved place
		TestSupport.networkLocation(false);
		// With the provider off and no saved place, the hint is checked right after setup, without
		// waiting.
		WeatherActivity none = Robolectric.buildActivity(WeatherActivity.class, home).setup().get();
		assertEquals(View.VISIBLE, none.findViewById(R.id.homeinfo).getVisibility());
		assertEquals(app.getString(R.string.please_select_location), text(none.findViewById(R.id.homeinfo), R.id.homeinfomsg));

		// GPS off in the settings, two saved places
		TestSupport.networkLocation(true);
		Settings settings = (Settings) app;
		// With gps off and two places saved, the home screen must show the first saved place,
		// Kitzbühel, even though the provider is on.
		settings.gps = false;
		settings.locations = new JSONArray("[{\"id\":502,\"name\":\"Kitzbühel\"},{\"id\":601,\"name\":\"Graz\"}]");
		settings.save();
		final WeatherActivity saved = Robolectric.buildActivity(WeatherActivity.class, home).setup().get();
		assertTrue(TestSupport.waitUntil(() -> "Kitzbühel".equals(shownPlace(saved))));
	}

	/** A refresh soon after a fix: the first lookup's ten-second timeout does not end the second one. */
	@Test
	public void refreshSoonAfterAFixKeepsLocating() throws Exception {
		Application app = TestSupport.app();
		TestSupport.networkLocation(true);
		final WeatherActivity home = Robolectric.buildActivity(WeatherActivity.class,
				new Intent(app, WeatherActivity.class).putExtra("home", true)).setup().get();
		// The sleeps below are measured from this moment, the start of the first lookup.
		long started = System.currentTimeMillis();
		TestSupport.fix(47.80, 13.04);
		assertTrue(TestSupport.waitUntil(() -> "Salzburg".equals(shownPlace(home))));
		// The refresh comes about 3 s after the first lookup began, well inside that lookup's ten
		// seconds.
		Thread.sleep(Math.max(0, started + 3000 - System.currentTimeMillis()));
		home.refresh(null);
		// Waiting until 11 s after the first lookup lets its timeout fall due while the second
		// lookup is still open, and idle then runs whatever is due.
		Thread.sleep(Math.max(0, started + 11000 - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		// The gps setting is still on after that timeout has run.
		assertTrue(((Settings) app).gps);
		TestSupport.fix(47.07, 15.44);
		// The new fix is still received and changes the shown place to Graz.
		assertTrue(TestSupport.waitUntil(() -> "Graz".equals(shownPlace(home))));
	}

	@Test
	public void placeShowsItsDaysAndOpensFavouriteWarningAndBio() throws Exception {
		ActivityController<WeatherActivity> controller = place(501);
		WeatherActivity weather = controller.get();
		JSONObject answer = weather.result;
		List<View> pages = pages(weather);
		// Page 0 holds the current conditions and pages 1 to 9 the first nine forecast entries.
		assertEquals(10, pages.size());
		LinearLayout nav = (LinearLayout) weather.findViewById(R.id.nav);
		assertEquals(answer.getJSONObject("current").getString("TT"), text(pages.get(0), R.id.tt));
		for (int p = 0; p < 10; p++) {
			JSONObject day = p == 0 ? answer.getJSONObject("current") : answer.getJSONArray("forecast").getJSONObject(p - 1);
			View page = pages.get(p);
			// Page p's label is nav child 2p; for example, page 3's label is child 6.
			TextView label = (TextView) nav.getChildAt(2 * p);
			assertEquals(View.VISIBLE, label.getVisibility());
			assertEquals(day.getString("time_nav"), label.getText().toString());
			assertEquals("Innsbruck", text(page, R.id.location));
			assertEquals(day.getString("time"), text(page, R.id.time));
			// The current page has one symbol, and each forecast page has four: morning,
			// afternoon, evening and night.
			for (int sym : p == 0 ? new int[] {R.id.sym} : new int[] {R.id.morning_sym, R.id.afternoon_sym, R.id.evening_sym, R.id.night_sym}) {
				assertNotNull(((ImageView) page.findViewById(sym)).getDrawable());
			}
			// warning, pollen and health buttons only up to the fourth day
			assertEquals(p <= 4 ? View.VISIBLE : View.GONE, page.findViewById(R.id.buttons).getVisibility());
		}

		Settings settings = (Settings) weather.getApplication();
		View fav = weather.findViewById(R.id.fav);
		assertEquals(View.VISIBLE, fav.getVisibility());
		fav.performClick();
		// Once the place is a favourite, the button hides.
		assertEquals(View.GONE, fav.getVisibility());
		settings.load();
		assertEquals(501, settings.locations.getJSONObject(0).getInt("id"));
		// the first favourite is for the home screen to take; this place's screen keeps its place
		assertTrue(settings.updateHome);
		// Pausing and resuming must neither clear updateHome nor change the place, which stays
		// 501.
		controller.pause().resume();
		assertTrue(settings.updateHome);
		assertEquals(View.VISIBLE, nav.getChildAt(0).getVisibility());
		assertEquals(501, weather.location);

		pages.get(0).findViewById(R.id.button_uwz).performClick();
		Intent link = shadowOf(weather).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(answer.getJSONObject("meta").getString("uwz_link"), link.getDataString());

		nav.getChildAt(6).performClick(); // page 3: the day after tomorrow
		pages.get(3).findViewById(R.id.button_pollen).performClick();
		Intent pollen = shadowOf(weather).getNextStartedActivity();
		assertEquals(BioWeatherActivity.class.getName(), pollen.getComponent().getClassName());
		assertEquals("pollen", pollen.getStringExtra("type"));
		assertEquals(501, new JSONObject(pollen.getStringExtra("location")).getInt("id"));
		// Forecast page 3 passes bio page 2 and page 0 passes 0, so a forecast page p of 1 or more
		// maps to p-1, and the current page also maps to 0.
		assertEquals(2, pollen.getIntExtra("page", -1));
		nav.getChildAt(0).performClick();
		pages.get(0).findViewById(R.id.button_health).performClick();
		Intent health = shadowOf(weather).getNextStartedActivity();
		assertEquals("health", health.getStringExtra("type"));
		assertEquals(0, health.getIntExtra("page", -1));
	}

	@Test
	public void placeWhoseWeatherFailsShowsTheError() throws Exception {
		// Location 1 is a place whose weather request fails, so the screen must show the error
		// text and hide the pager.
		Intent intent = new Intent(TestSupport.app(), WeatherActivity.class).putExtra("location", 1);
		final WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
		final View info = weather.findViewById(R.id.homeinfo);
		assertTrue(TestSupport.waitUntil(() -> info.getVisibility() == View.VISIBLE));
		assertEquals(weather.getString(R.string.sorry_an_error_occured), text(info, R.id.homeinfomsg));
		assertEquals(View.GONE, weather.findViewById(R.id.viewPager).getVisibility());
	}

	@Test
	public void bioPagesShowValuesAndLevels() throws Exception {
		WeatherActivity weather = place(501).get();
		((LinearLayout) weather.findViewById(R.id.nav)).getChildAt(4).performClick(); // page 2: tomorrow
		pages(weather).get(2).findViewById(R.id.button_health).performClick();
		final BioWeatherActivity bio = Robolectric.buildActivity(BioWeatherActivity.class,
				shadowOf(weather).getNextStartedActivity()).setup().get();
		// The bio screen loads its own answer; four pages means all of its days have been built.
		assertTrue(TestSupport.waitUntil(() -> pages(bio).size() == 4));
		// Opened from page 2, tomorrow, the bio pager starts on its page 1.
		assertEquals(1, ((ViewPager) bio.findViewById(R.id.viewPager)).getCurrentItem());
		JSONArray days = bio.result.getJSONArray("forecast");
		LinearLayout nav = (LinearLayout) bio.findViewById(R.id.nav);
		float density = bio.getResources().getDisplayMetrics().density;
		for (int d = 0; d < 4; d++) {
			JSONObject day = days.getJSONObject(d);
			View page = pages(bio).get(d);
			assertEquals(day.getString("time_nav"), ((TextView) nav.getChildAt(d)).getText().toString());
			assertEquals("Innsbruck", text(page, R.id.location));
			assertEquals(day.getString("time"), text(page, R.id.time));
			LinearLayout rows = (LinearLayout) page.findViewById(R.id.values);
			JSONArray values = day.getJSONArray("values");
			assertEquals(values.length(), rows.getChildCount());
			for (int v = 0; v < values.length(); v++) {
				JSONObject value = values.getJSONObject(v);
				View row = rows.getChildAt(v);
				ImageView level = (ImageView) row.findViewById(R.id.level);
				assertEquals(value.getString("name"), text(row, R.id.name));
				assertEquals(value.getString("level_text"), text(row, R.id.level_text));
				assertNotNull(level.getDrawable());
				// The level bar is level times 29 dp wide, rounded to pixels: level 3 at density
				// 1.5 gives (int)(130.5 + 0.5) = 131.
				assertEquals((int) (value.getInt("level") * 29 * density + 0.5f), level.getLayoutParams().width);
			}
		}
	}

	/** A place's weather as SearchActivity opens it, once loaded. */
	private static ActivityController<WeatherActivity> place(int id) throws Exception {
		Intent intent = new Intent(TestSupport.app(), WeatherActivity.class).putExtra("location", id);
		final ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class, intent).setup();
		// Ten pages means the place's answer has been applied.
		assertTrue(TestSupport.waitUntil(() -> pages(controller.get()).size() == 10));
		return controller;
	}

	/** The pager's pages in order, as the activity handed them to its ViewPagerAdapter. */
	@SuppressWarnings("unchecked")
	private static List<View> pages(Activity activity) throws Exception {
		// views is private and read by reflection, so renaming it breaks every helper here that
		// lists pages.
		Field views = ViewPagerAdapter.class.getDeclaredField("views");
		views.setAccessible(true);
		return (List<View>) views.get(((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter());
	}

	private static String shownPlace(Activity activity) throws Exception {
		List<View> pages = pages(activity);
		// Before any answer the page list is empty and null is returned, which the polling
		// conditions treat as not yet shown.
		return pages.isEmpty() ? null : text(pages.get(0), R.id.location);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

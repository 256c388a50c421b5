/*
 * Exercises the search screen's list: browsing into a region and back up, the places around a
 * simulated network fix, search by name or postcode, and answers that arrive after the text has
 * changed. The activity and its controller live in fields set by start, which every test calls
 * first. The list fills from network answers handled on the main looper, so checks go through
 * showsEventually, which polls and then compares the rows regardless of order.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search tab: browsing the levels, the places near a fix, and search by name and postcode. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * The controller is kept so that a test can drive the activity through pause, stop and
	 * destroy.
	 */
	private ActivityController<SearchActivity> controller;
	private SearchActivity search;

	/** As the search tab starts it, after the top level has answered. */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(SearchActivity.class, new Intent(TestSupport.app(), SearchActivity.class)).setup();
		search = controller.get();
		// The top level shows the GPS row and then one row per region.
		showsEventually("Aktueller Ort (GPS)", "Wien (Bundesland)", "Niederösterreich (Bundesland)",
				"Salzburg (Bundesland)", "Tirol (Bundesland)", "Steiermark (Bundesland)");
	}

	private List<String> rows() {
		ListAdapter adapter = ((ListView) search.findViewById(R.id.list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		// A list with no adapter yet counts as having no rows, so polling before the first answer
		// does not throw.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(String.valueOf(adapter.getItem(i)));
		}
		return rows;
	}

	private List<String> sortedRows() {
		List<String> rows = rows();
		Collections.sort(rows);
		return rows;
	}

	/** The rows, in any order. */
	private void showsEventually(String... expected) throws Exception {
		final List<String> want = new ArrayList<String>(Arrays.asList(expected));
		Collections.sort(want);
		// The result of waitUntil is ignored so that, on timeout, the assertion below fails and
		// reports both the expected and the actual rows.
		TestSupport.waitUntil(() -> sortedRows().equals(want));
		assertEquals(want, sortedRows());
	}

	private void tap(String row) {
		// Rows are clicked by their position among the current rows, so the row must already be
		// shown.
		shadowOf((ListView) search.findViewById(R.id.list)).performItemClick(rows().indexOf(row));
	}

	private void type(String text) {
		((EditText) search.findViewById(R.id.search)).setText(text);
	}

	private void assertOpensWeatherOf(int id) {
		Intent weather = shadowOf(search).getNextStartedActivity();
		assertEquals(WeatherActivity.class.getName(), weather.getComponent().getClassName());
		// 0 is what comes back when the intent carries no location extra.
		assertEquals(id, weather.getIntExtra("location", 0));
	}

	@Test
	public void browseDownAndUp() throws Exception {
		start();
		View up = search.findViewById(R.id.up);
		// The up button is gone at the top level and visible inside a region.
		assertEquals(View.GONE, up.getVisibility());

		tap("Wien (Bundesland)");
		showsEventually("Aktueller Ort (GPS)", "Wien Innere Stadt", "Wien Favoriten");
		assertEquals(View.VISIBLE, up.getVisibility());

		up.performClick();
		showsEventually("Aktueller Ort (GPS)", "Wien (Bundesland)", "Niederösterreich (Bundesland)",
				"Salzburg (Bundesland)", "Tirol (Bundesland)", "Steiermark (Bundesland)");
		assertEquals(View.GONE, up.getVisibility());

		tap("Niederösterreich (Bundesland)");
		// Tapping a place row, rather than a region, opens that place's weather instead of a
		// deeper level.
		showsEventually("Aktueller Ort (GPS)", "St. Pölten", "Baden", "Au am Leithaberge");
		tap("Baden");
		assertOpensWeatherOf(302);
	}

	@Test
	public void placesNearMe() throws Exception {
		// With the network provider off, the GPS row cannot locate and shows an alert.
		TestSupport.networkLocation(false);
		start();
		tap("Aktueller Ort (GPS)");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Ortung nicht möglich"));

		TestSupport.networkLocation(true);
		tap("Aktueller Ort (GPS)");
		TestSupport.fix(48.21, 16.37);
		// Around the fix the list holds only places, without the GPS row, and the nearest place
		// comes first.
		showsEventually("Wien Innere Stadt", "Wien Favoriten", "Baden", "Au am Leithaberge", "St. Pölten");
		assertEquals("Wien Innere Stadt", rows().get(0));
		assertEquals(View.VISIBLE, search.findViewById(R.id.gps_head_text).getVisibility());
		tap("Baden");
		assertOpensWeatherOf(302);

		// left while a lookup is out, the screen lets go of the location updates
		search.gps(null);
		controller.pause().stop().destroy();
		assertTrue(shadowOf(TestSupport.networkLocation(true)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void searchByNameAndPostcode() throws Exception {
		start();
		type("Wien");
		showsEventually("Wien (Bundesland)", "Wien Innere Stadt", "Wien Favoriten");
		// the text past the first three letters filters the answer already held
		type("Wien Fav");
		showsEventually("Wien Favoriten");

		// A number is matched as a postcode.
		type("1010");
		showsEventually("Wien Innere Stadt");
		tap("Wien Innere Stadt");
		assertOpensWeatherOf(201);

		// a space within the first three letters
		type("Au am Leithaberge");
		showsEventually("Au am Leithaberge");
		tap("Au am Leithaberge");
		assertOpensWeatherOf(303);

		// A query with no match shows a single message row.
		type("Xyz");
		showsEventually("Keine Ergebnisse gefunden");
	}

	/** Answers that come after the text has changed are kept under the query that asked for them. */
	@Test
	public void lateAnswersKeepTheirQuery() throws Exception {
		start();
		// Wie and Gra are typed with no wait in between, so their answers arrive after the text
		// has moved on. settle lets them land before Wien is typed, and Wien must still show only
		// its own rows.
		type("Wie");
		type("Gra");
		TestSupport.settle();
		type("Wien");
		showsEventually("Wien (Bundesland)", "Wien Innere Stadt", "Wien Favoriten");

		// shortened below three letters before the answer came
		type("Sal");
		// Sa is too short to search, so the answer for Sal arrives while the text no longer
		// matches it.
		type("Sa");
		TestSupport.settle();
		type("Salzburg");
		showsEventually("Salzburg (Bundesland)", "Salzburg");
	}
}

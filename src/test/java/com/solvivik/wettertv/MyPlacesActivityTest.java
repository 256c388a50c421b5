/*
 * Seeds saved places through the app's Settings, then drives MyPlacesActivity both as the My
 * Places tab and as a widget configure screen. The first test opens a place, adds one through the
 * search in selection mode, removes the first place, then checks the saved order and the home
 * flag. The second test binds a small and a large widget and checks the stored place, the activity
 * result and the name the widget shows.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The My Places tab, and the same screen as the widgets' configure screen. */
@RunWith(RobolectricTestRunner.class)
public class MyPlacesActivityTest {

	private Settings settings;

	/** Saved places as addFavorite stores them. */
	private void seed(String locations) throws Exception {
		// The application is cast to Settings, and the updateHome flag the activity sets is later
		// read on this object, so both share it.
		settings = (Settings) TestSupport.app();
		settings.load();
		settings.locations = new JSONArray(locations);
		settings.save();
	}

	private static List<String> rows(Activity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// String.valueOf turns a null item into "null" instead of throwing.
			rows.add(String.valueOf(adapter.getItem(i)));
		}
		return rows;
	}

	@Test
	public void listOpenAddDelete() throws Exception {
		seed("[{\"id\":201,\"name\":\"Wien Innere Stadt\"},{\"id\":601,\"name\":\"Graz\"}]");
		ActivityController<MyPlacesActivity> controller = Robolectric.buildActivity(MyPlacesActivity.class,
				new Intent(settings, MyPlacesActivity.class)).setup();
		MyPlacesActivity places = controller.get();
		assertEquals(Arrays.asList("Wien Innere Stadt", "Graz"), rows(places));

		// Row 1 is Graz, so its int id 601 must arrive as the location extra.
		shadowOf((ListView) places.findViewById(R.id.list)).performItemClick(1);
		Intent weather = shadowOf(places).getNextStartedActivity();
		assertEquals(WeatherActivity.class.getName(), weather.getComponent().getClassName());
		assertEquals(601, weather.getIntExtra("location", 0));

		// + opens the search in selection mode; a tapped place is added and the search closes
		places.findViewById(R.id.add).performClick();
		Intent add = shadowOf(places).getNextStartedActivity();
		assertTrue(add.getBooleanExtra("selection", false));
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, add).setup().get();
		((EditText) search.findViewById(R.id.search)).setText("Baden");
		// Search results arrive asynchronously, so the test polls until the only row is the typed
		// place.
		assertTrue(TestSupport.waitUntil(() -> rows(search).equals(Arrays.asList("Baden"))));
		shadowOf((ListView) search.findViewById(R.id.list)).performItemClick(0);
		assertTrue(search.isFinishing());
		// Pausing and resuming makes onResume rebuild the list from the settings the search
		// changed.
		controller.pause().resume();
		assertEquals(Arrays.asList("Wien Innere Stadt", "Graz", "Baden"), rows(places));

		// deleting the first place makes the next one home
		ListView list = (ListView) places.findViewById(R.id.list);
		// Clicks the delete icon of row 0 as the adapter builds it, which calls onRemove(0).
		list.getAdapter().getView(0, null, list).findViewById(R.id.ImageView02).performClick();
		assertEquals(Arrays.asList("Graz", "Baden"), rows(places));
		assertTrue(settings.updateHome);
		// Reloading from storage shows that the removal was saved, not only changed in memory; 302
		// is the id stored for the place added through the search.
		settings.load();
		assertEquals(601, settings.locations.getJSONObject(0).getInt("id"));
		assertEquals(302, settings.locations.getJSONObject(1).getInt("id"));
	}

	@Test
	public void configuresWidget() throws Exception {
		seed("[{\"id\":201,\"name\":\"Wien Innere Stadt\"}]");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(settings));
		// Index 0 is the small provider with widget id 1, and index 1 is the large one with id 2;
		// types[i] is the prefix MyPlacesActivity picks for that provider.
		Class<?>[] providers = {WidgetProviderSmall.class, WidgetProviderLarge.class};
		String[] types = {"widget_small", "widget_large"};
		for (int i = 0; i < 2; i++) {
			final int id = i + 1;
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = new ComponentName(settings, providers[i]);
			// Binding the id lets getAppWidgetInfo return the provider class that MyPlacesActivity
			// branches on.
			widgets.addBoundWidget(id, info);

			// The widget id extra is what switches the screen into configure mode.
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
					.setClass(settings, MyPlacesActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			MyPlacesActivity places = Robolectric.buildActivity(MyPlacesActivity.class, configure).setup().get();
			shadowOf((ListView) places.findViewById(R.id.list)).performItemClick(0);

			// The int id 201 is stored as the string "201".
			assertEquals("201", MyPlacesActivity.loadWidgetLocation(settings, id, types[i]));
			assertTrue(places.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(places).getResultCode());
			assertEquals(id, shadowOf(places).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			// The widget's views are filled by the provider's loader later, so the test polls
			// until the place name appears.
			assertTrue(TestSupport.waitUntil(() -> widgets.getViewFor(id) != null
					&& "Wien Innere Stadt".equals(((TextView) widgets.getViewFor(id).findViewById(R.id.location)).getText().toString())));
		}
	}
}

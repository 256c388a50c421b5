/*
 * Robolectric tests for the home-screen widget providers. Each test creates widget ids on the
 * shadow AppWidgetManager, stores a place for each id with MyPlacesActivity.saveWidgetLocation,
 * sends the host's update broadcast to the provider, and then polls the widget's view until its
 * weather, loading or error group becomes visible. Expected values are read back from the same
 * widget endpoint through Utils.getUrlData. This matters because the server's answer depends on
 * the current hour. Taps on the body or foot must start SplashActivity, with the widget's own
 * place id in the "location" extra.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 13: the home-screen widgets with their stored place, error view, refresh and tap. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * The small widget shows place 201, passes through its loading state after a refresh
	 * broadcast, and opens SplashActivity for 201 when the body is tapped.
	 */
	@Test
	public void smallShowsWeatherRefreshesAndOpensItsPlace() throws Exception {
		Application app = TestSupport.app();
		// createWidget binds a new id to the provider and its layout, and getViewFor later returns
		// the view built for that id.
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		int id = host.createWidget(WidgetProviderSmall.class, R.layout.widget_small);
		View view = configure(app, WidgetProviderSmall.class, id, "widget_small", "201");
		// The weather group appears only after the fetch completes, so the test polls rather than
		// asserting straight after the broadcast.
		assertTrue(TestSupport.waitUntil(() -> shown(view, R.id.weather)));
		// The expected temperature is fetched after the widget has shown, from the same widget
		// endpoint, because the answer changes with the hour of day.
		JSONObject answer = new JSONObject(Utils.getUrlData("http://api.forecast-service.example/de/api/widget/?id=201", "get", null, null, false));
		assertEquals("Wien Innere Stadt", text(view, R.id.location));
		assertEquals(answer.getJSONObject("current").getString("TT"), text(view, R.id.current_tt));

		// the refresh button's broadcast: loading at once, the weather again after the fetch
		app.sendBroadcast(new Intent(app, WidgetProviderSmall.class).setAction(WidgetProviderSmall.ACTION_WIDGET_REFRESH).putExtra("widgetid", id));
		// idle() runs the queued broadcast on the main looper, so the loading group can be checked
		// before the new fetch has come back.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(view, R.id.loading));
		// This advances the main looper's clock by 500 ms, so work posted with a delay of up to
		// that long also runs before polling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(TestSupport.waitUntil(() -> shown(view, R.id.weather)));

		view.findViewById(R.id.body).performClick();
		// getNextStartedActivity hands out each started intent once, so every click is followed by
		// exactly one read, in order.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(201, open.getIntExtra("location", 0));
	}

	/** Two large widgets each open their own place; a place the server does not know shows the error view. */
	@Test
	public void largeWidgetsOpenTheirOwnPlaceAndAFailingPlaceShowsTheError() throws Exception {
		Application app = TestSupport.app();
		// This creates three ids bound to the large provider. The third one is given a place the
		// server answers with 404.
		int[] ids = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(WidgetProviderLarge.class, R.layout.widget_large, 3);
		View graz = configure(app, WidgetProviderLarge.class, ids[0], "widget_large", "601");
		View salzburg = configure(app, WidgetProviderLarge.class, ids[1], "widget_large", "401");
		// Place 999 is unknown to the server, so its widget is expected to end on the error group.
		View unknown = configure(app, WidgetProviderLarge.class, ids[2], "widget_large", "999");
		// One wait covers all three widgets, because their fetches may finish in any order.
		assertTrue(TestSupport.waitUntil(() -> shown(graz, R.id.weather) && shown(salzburg, R.id.weather) && shown(unknown, R.id.error)));
		JSONObject answer = new JSONObject(Utils.getUrlData("http://api.forecast-host.example/de/api/widget/?id=601", "get", null, null, false));
		assertEquals("Graz", text(graz, R.id.location));
		// Index 4 is the fifth entry of the widget answer's forecast list, which the layout shows
		// as day5.
		assertEquals(answer.getJSONArray("forecast").getJSONObject(4).getString("TX"), text(graz, R.id.day5_tx));
		assertEquals("Salzburg", text(salzburg, R.id.location));
		// On error, the weather and loading groups must both be hidden, not just overlaid.
		assertTrue(!shown(unknown, R.id.weather) && !shown(unknown, R.id.loading));

		graz.findViewById(R.id.body).performClick();
		assertEquals(601, shadowOf(app).getNextStartedActivity().getIntExtra("location", 0));
		// The foot is a second tap target and must also open the widget's own place, 401 here, not
		// the place of the last widget configured.
		salzburg.findViewById(R.id.foot).performClick();
		assertEquals(401, shadowOf(app).getNextStartedActivity().getIntExtra("location", 0));
	}

	/** Stores the place as the configure screen does, then sends the host's update broadcast. */
	private static View configure(Application app, Class<? extends AppWidgetProvider> provider, int id, String type, String place) {
		MyPlacesActivity.saveWidgetLocation(app, id, type, place);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// The tests keep this one view and poll it for every later state of the widget.
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	/**
	 * This assumes the layout contains the id; a missing view makes findViewById return null and
	 * the test fail with a NullPointerException.
	 */
	private static boolean shown(View widget, int id) {
		return widget.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(View widget, int id) {
		// The cast assumes the id names a TextView in the widget layout.
		return ((TextView) widget.findViewById(id)).getText().toString();
	}
}

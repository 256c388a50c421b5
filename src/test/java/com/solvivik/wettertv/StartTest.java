/*
 * Covers the app start. The splash waits about a second and then starts the tab screen with the
 * place it was given. The tab screen builds five labelled tabs and, for a non-zero place, starts
 * that place's weather. A splash that is left early starts nothing. Runs with TabHostShadow so
 * that the labels can be read from the TabWidget.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TabWidget;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class StartTest {

	@Test
	public void splashOpensTabsAtTheWidgetsPlace() {
		Application app = TestSupport.app();
		// a widget tap starts the splash with its place
		Intent tap = new Intent(app, SplashActivity.class).putExtra("location", 501);
		long before = SystemClock.uptimeMillis();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
		// The main looper is idled up to 999 ms after the splash began, just short of the delay,
		// so nothing may have started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(before + 999 - SystemClock.uptimeMillis()));
		assertNull(shadowOf(splash).getNextStartedActivity());
		// One more second of idling carries the looper past the splash delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent tabs = shadowOf(splash).getNextStartedActivity();
		assertEquals(TabView.class.getName(), tabs.getComponent().getClassName());
		assertEquals(501, tabs.getIntExtra("location", 0));

		// back on the tabs leaves the app: the splash is gone
		assertTrue(splash.isFinishing());

		// The tab screen is built from the intent the splash started, so its location extra is
		// 501.
		TabView tabView = Robolectric.buildActivity(TabView.class, tabs).setup().get();
		TabWidget widget = tabView.getTabHost().getTabWidget();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < widget.getTabCount(); i++) {
			labels.add(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.label)).getText().toString());
		}
		assertEquals(Arrays.asList("Home", "Suche", "Meine Orte", "Media", "Extras"), labels);
		// A non-zero location makes the tab screen start that place's weather on top of the tabs.
		Intent place = shadowOf(tabView).getNextStartedActivity();
		assertEquals(WeatherActivity.class.getName(), place.getComponent().getClassName());
		assertEquals(501, place.getIntExtra("location", 0));

		// started from the launcher, the splash hands on 0 and the tabs open no place
		TabView plain = Robolectric.buildActivity(TabView.class, new Intent(app, TabView.class).putExtra("location", 0)).setup().get();
		assertNull(shadowOf(plain).getNextStartedActivity());

		// back pressed on the splash before the second is up: no tabs open after it
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class, tap).setup();
		// Destroying the splash before the delay must drop its pending start. Two seconds of
		// idling afterwards show that nothing was started.
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}
}

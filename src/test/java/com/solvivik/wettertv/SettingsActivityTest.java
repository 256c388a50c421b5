/*
 * Checks the extras screen. The GPS checkbox starts ticked; clicking it turns the setting off,
 * stores it and marks the home screen for an update. The buttons after the checkbox open fixed
 * pages in the browser and then the imprint screen, which loads its HTML from the app's assets.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the extras tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void gpsSwitchLinksAndImprint() throws Exception {
		Application app = TestSupport.app();
		SettingsActivity extras = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
		CheckBox gps = (CheckBox) extras.findViewById(R.id.gps);
		assertTrue(gps.isChecked());
		gps.performClick();
		Settings settings = (Settings) app;
		// updateHome is read straight after the click, without a reload.
		assertTrue(settings.updateHome);
		// load rereads the stored settings, which shows that the change was saved and not only
		// held in memory.
		settings.load();
		assertFalse(settings.gps);

		// The buttons below the switch, in layout order: website, news, blog, webcams, facebook, imprint.
		String[] pages = {"http://m.forecast.example/de/", "http://m.forecast.example/de/wetternews",
				"http://m.forecast.example/de/wetterblog", "http://m.forecast.example/de/webcams", "http://www.facebook.com/forecast.page"};
		ViewGroup buttons = (ViewGroup) gps.getParent();
		for (int i = 0; i < pages.length; i++) {
			// Child 0 of the parent is the checkbox itself, so the link buttons start at index 1.
			buttons.getChildAt(i + 1).performClick();
			Intent page = shadowOf(extras).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getDataString());
		}
		// The imprint button follows the five link buttons, at index pages.length + 1, which is 6.
		buttons.getChildAt(pages.length + 1).performClick();
		Intent imprint = shadowOf(extras).getNextStartedActivity();
		assertEquals(ImprintActivity.class.getName(), imprint.getComponent().getClassName());
		ImprintActivity shown = Robolectric.buildActivity(ImprintActivity.class, imprint).setup().get();
		assertEquals("file:///android_asset/imprint.html", shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadedUrl());
		// Opening the asset shows that the file the web view was pointed at exists, since open
		// throws when it is missing.
		shown.getAssets().open("imprint.html").close();
	}
}

/*
 * Drives the app's ad slots in Robolectric against a licence server that refuses every request.
 * The refusal lines logged under the SDK tag are counted to know how many ads were requested. The
 * first test checks that the banner and prestitial slots stay hidden and show no dialog, even
 * after closing. The second checks the per-day caps through a date stored in the preferences.
 * assertRefusals moves the main clock a second, waits for the network answers, then expects an
 * exact count.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 14: every ad asks the licence server, which refuses, so each slot ends in adError and stays hidden. */
@RunWith(RobolectricTestRunner.class)
public class AdvantageAdsTest {

	/**
	 * Matched exactly, so each refused request counts once.
	 */
	private static final String REFUSAL = "Advantage adError: Licence refused: this licence key is not valid.";

	@Test
	public void bannerAndPrestitialEndInTheRefusalAndStayHidden() throws Exception {
		Application app = TestSupport.app();
		TestSupport.networkLocation(false);
		// the app comes to the foreground (the counter is static, so earlier tests' screens count)
		Base.foregroundCounter = 0;
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
		// the banners of Base.onResume and SearchActivity.onResume (which closes the first while it loads) and the prestitial
		assertRefusals(3);
		View banner = search.findViewById(R.id.advantage_container);
		View interstitial = search.findViewById(R.id.advantage_container_interstitial);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, interstitial.getVisibility());
		// No dialog that was ever shown may still be showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}

		// closing after the error, and a slot that never asked for an ad
		search.advantageAds.closeAds();
		search.advantagePrestitial.closeAds();
		// This slot never requested an ad, so closeAds must cope with nothing being loaded.
		new AdvantageAds(search, "YOUR_AD_POSITION_ID", R.id.advantage_container).closeAds();
		TestSupport.settle();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, interstitial.getVisibility());
	}

	/** The prestitial shows once a day, the interstitial twice; a refused one is not requested. */
	@Test
	public void dailyCapsOfPrestitialAndInterstitial() throws Exception {
		Application app = TestSupport.app();
		// the app comes to the foreground (the counter is static, so earlier tests' screens count)
		Base.foregroundCounter = 0;
		ActivityController<MyPlacesActivity> places = Robolectric.buildActivity(MyPlacesActivity.class, new Intent(app, MyPlacesActivity.class)).setup();
		// back from the background the same day: no second prestitial
		places.pause().stop().start().resume();
		assertRefusals(1);

		// three interstitials as TabView asks for them; the third is not requested
		MyPlacesActivity activity = places.get();
		// The first two calls are requested and the third is over the cap, so the total goes from
		// 1 to 3, not to 4.
		for (int i = 0; i < 3; i++) {
			new AdvantageAds(activity, "YOUR_INTERSTITIAL_POSITION_ID", R.id.advantage_container_interstitial).showInterstitial(activity, null);
		}
		assertRefusals(3);

		// a new day allows it again
		activity.getSharedPreferences("ATWETTERTV", 0).edit().putString("interstitialLastShowDate", "2000-01-01 12:00:00").commit();
		new AdvantageAds(activity, "YOUR_INTERSTITIAL_POSITION_ID", R.id.advantage_container_interstitial).showInterstitial(activity, null);
		assertRefusals(4);
	}

	/** Interstitials are asked for a second after the call; then every request has had its answer. */
	private static void assertRefusals(long count) throws Exception {
		// idleFor moves Robolectric's main-thread clock forward and runs the delayed requests
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// waitUntil covers answers that arrive off the main thread; settle and the exact equality
		// then catch any extra request.
		TestSupport.waitUntil(() -> refusals() >= count);
		TestSupport.settle();
		assertEquals(count, refusals());
	}

	private static long refusals() {
		// Counts over this test's whole log, so each expected count is cumulative across the
		// test's steps.
		return ShadowLog.getLogsForTag("SolvivikAdvantage").stream().filter(l -> l.msg.equals(REFUSAL)).count();
	}
}

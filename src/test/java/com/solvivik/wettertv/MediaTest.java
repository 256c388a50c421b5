/*
 * Follows the media tab's screens by tapping list rows and building each next screen from the
 * intent the tap started. It checks the screen classes, the titles, the player's video address and
 * state, and that the radar row opens an ACTION_VIEW intent instead of an app screen.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Job 10: the media tab's videos. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Test
	public void countryVideoAndProvinceRadar() throws Exception {
		Activity media = Robolectric.buildActivity(MediaActivity.class, new Intent(TestSupport.app(), MediaActivity.class)).setup().get();
		// Row 1 of the media menu must start the photo screen, matching MediaActivity's second
		// entry.
		assertEquals(PhotosActivity.class.getName(), tap(media, 1).getComponent().getClassName());
		Activity selection = Robolectric.buildActivity(VideosSelectionActivity.class, tap(media, 0)).setup().get();
		Activity videos = Robolectric.buildActivity(VideosActivity.class, tap(selection, 0)).setup().get();
		assertEquals("Österreich", ((TextView) videos.findViewById(R.id.label)).getText().toString());

		Activity player = Robolectric.buildActivity(VideoActivity.class, tap(videos, 0)).setup().get();
		assertEquals("Wetterradar", ((TextView) player.findViewById(R.id.label)).getText().toString());
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
		assertEquals("http://api.forecast-host.example/incoming/rain_radar/austria/last_video.mp4", video.getVideoURIString());
		// START shows that VideoActivity called start during onCreate.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// Row 5 of the country list leads to the province list, whose row 6 yields a view intent
		// for a web address.
		Activity provinces = Robolectric.buildActivity(ProvinceVideosActivity.class, tap(videos, 5)).setup().get();
		Intent radar = tap(provinces, 6);
		assertEquals(Intent.ACTION_VIEW, radar.getAction());
		assertEquals("http://at.weather-portal.example/de/wetterradar/tirol", radar.getDataString());
	}

	/** Taps the row of the screen's list and returns the intent it starts. */
	private static Intent tap(Activity screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		// The row view is built from the adapter and passed to performItemClick, which calls the
		// screen's OnItemClickListener with row as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Null if the tap started nothing.
		return shadowOf(screen).getNextStartedActivity();
	}
}

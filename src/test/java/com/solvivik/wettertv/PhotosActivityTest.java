/*
 * Opens the photo viewer from the media list and walks through it. The first photo shown is the
 * newest, with the prev button hidden. Both the next button and a right-to-left swipe step to
 * older photos; both prev and a left-to-right swipe step back. The viewer exposes no id, so shown
 * reads each photo's id from the link the first share button starts. The second share button is
 * checked to carry the same encoded page link and id.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the weather photos, as the media tab opens them. */
@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest {

	/**
	 * This is the URL-encoded page link that both share links carry, followed directly by the
	 * photo id.
	 */
	private static final String LINK = "http%3A%2F%2Fat.weather-portal.example%2Fde%2Fwetterfotos%2F";

	@Test
	public void newestNextPrevByButtonAndSwipeAndShare() throws Exception {
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class, new Intent(TestSupport.app(), MediaActivity.class)).setup().get();
		ListView list = (ListView) media.findViewById(R.id.list);
		// Row 1 of the media list opens the photos. performItemClick only records the started
		// intent, which the next line builds the viewer from.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, shadowOf(media).getNextStartedActivity()).setup().get();

		int newest = shown(photos);
		assertNotNull(((ImageView) photos.findViewById(R.id.photo)).getDrawable());
		assertTrue(((TextView) photos.findViewById(R.id.description)).getText().length() > 0);
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.prev).getVisibility());
		View share = ((ViewGroup) photos.findViewById(R.id.share)).getChildAt(1);
		share.performClick();
		assertEquals("http://twitter.com/intent/tweet?text=" + LINK + newest, shadowOf(photos).getNextStartedActivity().getDataString());

		photos.findViewById(R.id.next).performClick();
		int older = shown(photos);
		// Ids fall with age, so stepping to an older photo must give a smaller id.
		assertTrue(older < newest);
		// A drag from x 300 to x 10 moves the finger left and shows the next older photo. The drag
		// from 10 to 300 further down goes back toward newer ones.
		swipe(photos, 300, 10);
		assertTrue(shown(photos) < older);
		photos.findViewById(R.id.prev).performClick();
		assertEquals(older, shown(photos));
		swipe(photos, 10, 300);
		assertEquals(newest, shown(photos));
	}

	/** Waits for the photo asked for and returns its id, read from the facebook share link. */
	private static int shown(PhotosActivity photos) throws Exception {
		assertTrue(TestSupport.waitUntil(() -> photos.pd == null));
		((ViewGroup) photos.findViewById(R.id.share)).getChildAt(0).performClick();
		String url = shadowOf(photos).getNextStartedActivity().getDataString();
		assertTrue(url, url.startsWith("http://www.facebook.com/sharer.php?u=" + LINK));
		// The id is everything after the last encoded slash. For a link ending in %2F4711,
		// lastIndexOf finds the %2F and the substring three characters later gives 4711.
		return Integer.parseInt(url.substring(url.lastIndexOf("%2F") + 3));
	}

	/**
	 * A down event and an up event 100 ms apart at height 50 are sent with no move events between
	 * them. The photo's touch handling therefore sees only the two ends of the gesture.
	 */
	private static void swipe(PhotosActivity photos, float fromX, float toX) {
		View photo = photos.findViewById(R.id.photo);
		long t = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
	}
}

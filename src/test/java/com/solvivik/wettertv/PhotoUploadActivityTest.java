/*
 * Drives the photo upload form from end to end against the HTTP server the run listener starts. It
 * opens the form from the photo viewer and checks that an incomplete form is refused with an
 * alert. It then sends two complete forms and checks that each becomes the newest entry of the
 * photo list. The helpers share no state: each looks up views by id on the activity it is given,
 * so they only work after that activity's setup. A send counts as finished when the form's pd
 * field is null again.
 */
package com.solvivik.wettertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: sending a photo, as the photo screen's upload button opens the form. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadActivityTest {

	@Test
	public void emptyFieldRefusedThenTwoUploadsBecomeNewest() throws Exception {
		// The second child of the prev button's parent is the upload button. Clicking it only
		// records the started intent, and the next line builds the form from that intent.
		PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, new Intent(TestSupport.app(), PhotosActivity.class)).setup().get();
		((ViewGroup) photos.findViewById(R.id.prev).getParent()).getChildAt(1).performClick();
		PhotoUploadActivity form = Robolectric.buildActivity(PhotoUploadActivity.class, shadowOf(photos).getNextStartedActivity()).setup().get();

		// Entry 0 of the type dialog and entry 4 of the category dialog are picked by index. The
		// next assertion pins which labels those indexes give, so reordering either list breaks
		// this test.
		choose((View) form.findViewById(R.id.typeLabel).getParent(), 0);
		choose((View) form.findViewById(R.id.categoryLabel).getParent(), 4);
		assertEquals("Unwetter / Sturm", text(form, R.id.typeLabel) + " / " + text(form, R.id.categoryLabel));
		// The name is left empty while every other field and a photo are set, so the refusal can
		// only come from the missing name.
		fill(form, "", "Sturmfront", "Über dem See");
		form.findViewById(R.id.send).performClick();
		assertEquals("Bitte füllen Sie das Formular vollständig aus.", alert());

		((EditText) form.findViewById(R.id.name)).setText("Anna");
		// send returns the id of the newest listed photo, so comparing two sends checks that each
		// accepted upload adds exactly one to the id.
		int first = send(form);
		// The list entry's description joins title, description and name in the form "title:
		// description (Foto: name)".
		assertEquals("Sturmfront: Über dem See (Foto: Anna)", newest().getString("description"));
		fill(form, "Ben", "Nebel", "Im Tal");
		assertEquals(first + 1, send(form));
	}

	/** Taps the form row and picks an entry of the dialog it opens. */
	private static void choose(View row, int item) {
		row.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Fills the text fields and picks a photo from the gallery. */
	private static void fill(PhotoUploadActivity form, String name, String title, String description) throws Exception {
		((EditText) form.findViewById(R.id.name)).setText(name);
		((EditText) form.findViewById(R.id.title)).setText(title);
		((EditText) form.findViewById(R.id.description)).setText(description);
		ViewGroup rows = (ViewGroup) form.findViewById(R.id.imageContainer).getParent();
		// The row that opens the image-source dialog is the sibling just before the image
		// container. Its entry 0 starts a gallery pick for a result.
		choose(rows.getChildAt(rows.indexOfChild(form.findViewById(R.id.imageContainer)) - 1), 0);
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		// An 800x600 PNG is made in memory. It is served through the shadow content resolver under
		// a URI made unique by nanoTime, so each fill hands the activity a new image to decode.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		// Delivering RESULT_OK with the URI as data completes the pick as if the gallery had
		// answered.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** Sends the form; returns the id of the newest photo after the success alert. */
	private static int send(PhotoUploadActivity form) throws Exception {
		form.findViewById(R.id.send).performClick();
		// waitUntil gives false after about ten seconds, so a hung upload fails here rather than
		// reading an older alert.
		assertTrue(TestSupport.waitUntil(() -> form.pd == null));
		assertEquals("Vielen Dank. Ihr Foto wird nach einer positiven Überprüfung ins Angebot übernommen", alert());
		return newest().getJSONObject("photo").getInt("photo_id");
	}

	/** The photo list's newest entry; a new query each time gets past the five-minute cache of GETs. */
	private static JSONObject newest() throws Exception {
		return new JSONObject(Utils.getUrlData("http://api.weather-portal.example/de/api/photos/?at=" + System.nanoTime(), "get", null));
	}

	private static String text(Activity form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	/**
	 * The latest dialog is read, and dialogs are not cleared between steps. If no new one opened,
	 * this returns the message of an earlier alert.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}

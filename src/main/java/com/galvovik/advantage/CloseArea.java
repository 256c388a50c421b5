/*
 * Builds a horizontal strip holding one fixed-size image button, starts it hidden, and lets
 * callers show or hide the strip and the button separately. Showing either one is skipped when
 * core is null or reports a custom close, while hiding always proceeds. Every visibility change
 * logs an exception instead of throwing it.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvovik.advantage.util.AdvantageColor;
import com.galvovik.advantage.util.Log;

/**
 * 
 * The CloseArea View holds an ImageView button and represents a close area to
 * close or hide the ADvantage ad or its parent/container.
 * 
 */
public class CloseArea extends LinearLayout {
	/**
	 * Consulted on every show call; when null, neither the area nor the button is ever shown.
	 */
	private Core core;
	private ImageView button;
	/**
	 * 0 means no image has been chosen yet; updateCloseIndicatorImage replaces it with the
	 * platform close drawable.
	 */
	private int imageId = 0;

	/**
	 * Default constructor.
	 */
	public CloseArea(Context context, Core _core) {
		super(context);
		core = _core;
		this.setBackgroundColor(AdvantageColor.CLOSEAREA);

		button = new ImageView(context);
		// Must follow the creation of button, since the update writes its image into it.
		updateCloseIndicatorImage();

		int dp = 50;
		// Converts 50 dp to pixels for the current screen so the button keeps its physical size,
		// e.g. 75 px at density 1.5; the cast below truncates any fraction.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
		button.setLayoutParams(new LinearLayout.LayoutParams((int) px, (int) px));
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.addView(button);
		// The area starts hidden until showCloseArea is called.
		hideCloseArea();
	}

	/**
	 * Set the close indicator image resource id (value should not be 0).
	 * 
	 * If no close indicator has been set, the system close drawable will be
	 * set.
	 * 
	 * If no image resource is available, the close indicator gets a plain
	 * background color instead.
	 * 
	 * @param _imageId
	 *            from the internal ADVANTAGE resources.
	 */
	protected void setCloseIndicator(int _imageId) {
		this.imageId = _imageId;
		// Passing 0 here falls back to the platform close drawable again.
		updateCloseIndicatorImage();
	}

	private void updateCloseIndicatorImage() {
		try {
			if (imageId == 0) {// No close indicator set
				imageId = android.R.drawable.ic_menu_close_clear_cancel;
			}
		} catch (Exception e) {
			Log.w("CloseArea.updateCloseIndicatorImage(): could not set image resource of CloseIndicator.");
			imageId = 0;
		}

		// The plain color fallback is used only when imageId is still 0 after the step above.
		if (imageId != 0)
			button.setImageResource(imageId);
		else {
			Log.w("CloseArea.updateCloseIndicatorImage(): No CloseIndicator image resource specified.");
			button.setBackgroundColor(AdvantageColor.CLOSEINDICATOR);
		}
	}

	/**
	 * Shows the close area.
	 */
	public void showCloseArea() {
		try {
			// Stays hidden while core reports a custom close; a later hideCloseArea always wins.
			if (core != null && !core.getUseCustomClose()) {
				this.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			Log.e("showCloseArea(): " + ex.getMessage());
		}
	}

	/**
	 * Hides the close area.
	 */
	public void hideCloseArea() {
		try {
			this.setVisibility(View.GONE);
		} catch (Exception ex) {
			Log.e("hideCloseArea(): " + ex.getMessage());
		}
	}

	/**
	 * Shows the close indicator.
	 */
	public void showCloseIndicator() {
		try {
			// Only the button's own visibility changes, so it stays unseen while the surrounding
			// area is GONE.
			if (core != null && !core.getUseCustomClose()) {
				button.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			Log.e("showCloseArea(): " + ex.getMessage());
		}
	}

	/**
	 * Hides the close indicator.
	 */
	public void hideCloseIndicator() {
		try {
			button.setVisibility(View.GONE);
		} catch (Exception ex) {
			Log.e("hideCloseIndicator(): " + ex.getMessage());
		}
	}

}

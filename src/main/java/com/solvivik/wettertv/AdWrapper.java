package com.solvivik.wettertv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A new LinearLayout that checks when it is attached to a ScrollView. In case
 * it is, it provides the original ScrollView content wrapper height when
 * establishing attachment. Then on every onSizeChanged it increases or
 * decreases the content wrapper size.
 * 
 */
public class AdWrapper extends LinearLayout {

	public interface OnSizeChangedListener {
		public void onSizeChanged(int pw, int ph, int oldpw, int oldph);
	}

	private OnSizeChangedListener onSizeChangedHandler;
	private int originalContentWrapperHeight;

	public AdWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdWrapper(Context context) {
		super(context);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		onSizeChangedHandler = listener;
	}

	/**
	 * Walks up to the nearest ScrollView ancestor. If a non-View parent comes first, it returns
	 * without resizing anything.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// look for parent scrollview
		ViewParent curParent = getParent();
		while (true) {
			if (curParent instanceof ScrollView) {
				break;
			}

			curParent = curParent.getParent();

			if (!(curParent instanceof View)) {
				return;
			}
		}

		ScrollView sv = (ScrollView) curParent;
		View svChild = sv.getChildAt(0);

		// The first nonzero height of the scroll content becomes the fixed baseline. Zero means
		// not yet recorded, so a content height of 0 is read again on the next change.
		if (originalContentWrapperHeight == 0) {
			originalContentWrapperHeight = svChild.getHeight();
		}

		int scrollViewHeight = sv.getHeight();
		int spaceToAdd = getSpaceToAdd(scrollViewHeight, originalContentWrapperHeight, h);
		int newHeight = originalContentWrapperHeight + spaceToAdd;
		// The content is always set to the baseline plus the extra space, never to its previous
		// height plus the extra space, so repeated size changes do not stack.
		svChild.getLayoutParams().height = newHeight;
		svChild.requestLayout();

		if (onSizeChangedHandler != null) {
			// The listener receives the new content height in the oldph slot and 0 as oldpw, not
			// the previous banner size.
			onSizeChangedHandler.onSizeChanged(w, h, 0, newHeight);
		}

		return;
	}

	/**
	 * Extra height needed so the banner fits below the content. Example: scroll view 800, content
	 * 1000 and banner 250 give a hidden part of 200, so 50 is added. A banner of 200 or less adds
	 * 0. Content of 600 gives -200, so a banner of 100 adds 300.
	 */
	private static int getSpaceToAdd(int scrollViewHeight, int scrollViewContentHeight, int bannerHeight) {
		int invisibleHeight = scrollViewContentHeight - scrollViewHeight;
		int heightToAdd = 0;
		if (bannerHeight > invisibleHeight) {
			heightToAdd = bannerHeight - invisibleHeight;
		}
		return heightToAdd;
	}
}

/*
 * Turns touches on a view into page changes of a PhotosActivity. A horizontal drag longer than
 * MIN_DISTANCE calls next or prev, and anything shorter is ignored. Only the down and up positions
 * are compared; the path in between is not used.
 */
package com.solvivik.wettertv;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeDetector implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";
    private PhotosActivity activity;
    /**
     * Static, so each new detector overwrites it for all instances.
     */
    static float MIN_DISTANCE = 40;
	static final int CLICK_DISTANCE = 10;
    public int tag = 0;
    
    @SuppressLint("NewApi")
	public SwipeDetector(PhotosActivity activity) {
        this.activity = activity;
        
    	ViewConfiguration vc = ViewConfiguration.get(this.activity);
    	DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
    	
    	// Half the scaled paging slop times the density; e.g. a slop of 32 at density 2 gives 32
    	// px.
    	MIN_DISTANCE = (vc.getScaledPagingTouchSlop()*dm.density)/2;
    }

    public void onRightToLeftSwipe() {
    	activity.next(null);
    }

    public void onLeftToRightSwipe() {
    	activity.prev(null);
    }

    private float downX, downY, upX, upY;

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            downX = event.getX();
            downY = event.getY();
            // Consuming the down event makes the view send the rest of the gesture, including the
            // up.
            return true;
        }
        case MotionEvent.ACTION_UP: {
            upX = event.getX();
            upY = event.getY();

            // A positive deltaX means the finger moved left: down at 300 and up at 200 gives 100,
            // which calls next when above the threshold.
            float deltaX = downX - upX;
            float deltaY = downY - upY;
            
            if (Math.abs(deltaX) > MIN_DISTANCE) {
                if (deltaX < 0) { this.onLeftToRightSwipe(); return true; }
                if (deltaX > 0) { this.onRightToLeftSwipe(); return true; }
            }
            else if (Math.abs(deltaX) < CLICK_DISTANCE && Math.abs(deltaY) < CLICK_DISTANCE) {
                // a tap, nothing to do
            }
            return true;
        }
        }
        // Moves and other actions are not consumed.
        return false;
    }


}

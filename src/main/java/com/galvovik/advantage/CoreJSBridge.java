/*
 * Exposes one method to page JavaScript that reports the ad's content height. Each report starts
 * an AsyncTask. For heights above 49, that task posts a change of the core's layout height to the
 * UI thread, scaled by screen density. Once such a change has been posted, the active web view and
 * core are asked to lay out and redraw again.
 */
package com.galvovik.advantage;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import com.galvovik.advantage.util.Log;

/**
 * The JavaScript (JavaScriptInterface) is responsible for managing the CORE
 * JavaScript calls.
 *
 */
class CoreJSBridge {
    protected static final String jsiName = "CoreJSBridge";
    /**
     * Heights of 49 or less are ignored, leaving the current layout height unchanged.
     */
    private final int THRESHOLD_HEIGHT_PX=49;
    private Core core;

    /**
     * Default constructor.
     *
     * @param _core
     */
    public CoreJSBridge(Core _core) {
        core = _core;
    }

    @JavascriptInterface
    public void setAdHeight(String height) {
        // JavaScript interface calls arrive off the UI thread, so the work is handed to an
        // AsyncTask.
        new checkHtmlHeight().execute(height);
    }

    private class checkHtmlHeight extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(final String... height) {
            boolean isAdjusted = false;

            try {
                // A non-numeric height throws here and is only logged, with no change made.
                if (Integer.parseInt(height[0]) > THRESHOLD_HEIGHT_PX && core.getContext()!=null) {
                        // Posting to the UI thread needs an Activity; any other context leaves the
                        // height unchanged.
                        if(core.getContext() instanceof Activity){
                            ((Activity) core.getContext()).runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                        // Page pixels times density, e.g. 50 at density 2.0 gives
                                        // 100 px, truncated to int.
                                        core.getLayoutParams().height=(int) (Integer.parseInt(height[0]) * core.getHelper().getDensity());
                                   }
                            });

                            Log.i("checkHtmlHeight: " + height[0]);
                            isAdjusted = true;
                        }
                }
            } catch (Exception ex) {
                Log.e("checkHtmlHeight() Exception: " + ex.getMessage());
                isAdjusted = false;
            }

            return isAdjusted;
        }

        @Override
        protected void onPostExecute(Boolean isAdjusted) {
            // onPostExecute runs on the UI thread, so the views can be touched directly here.
            if (isAdjusted) {
                core.getActiveWebView().requestLayout();
                core.getActiveWebView().invalidate();
                core.requestLayout();
            }
        }
    }
}

/*
 * The public view that host apps create, either from an XML layout or in code, exposing Core's
 * features through wrappers. Most wrappers catch and log exceptions, so a failing WebView call
 * does not reach the app. setActivityState passes pause and resume to the active plugin and closes
 * the ad when the activity is finishing. closeCurrentAd closes the ad on demand unless no state is
 * set or the ad is already hidden.
 */
package com.galvovik.advantage;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

public class Advantage extends Core {

  /**
   * This is the constructor needed for the Android XML Editor.
   */
  public Advantage(Context context, AttributeSet attrs) {
    // Used when the view is inflated from a layout. No license, site or position is passed here.
    super(context, attrs);
  }

  /**
   * Creates a new ADvantage object programmatically.
   *
   * @param activity  Some activity passed where the ADvantage object is initialized
   * @param siteId    The ADmedia SiteID that will be used
   * @param position  The ADmedia Position that will be used
   */
  public Advantage(Activity activity, String licenseCode, String siteId, String position) {
    // The license code is passed to Core along with the site ID and position.
    super(activity, licenseCode, siteId, position);
  }


  /**
   * Set debug status to enabled/disabled.
   * <p/>
   * <b>We encourage you to set always debug mode to true during development</b>.
   * <p/>
   *
   * @param debug <code>true</code> or <code>false</code>
   */
  public void setDebugEnabled(boolean debug) {
    super.setDebugEnable(debug);
  }

  /**
   * Set AspectRatio to enabled/disabled. If enabled the height of the banner will be changed dynamically based on creativeHeight.
   * <p/>
   *
   * @param aspectRatio <code>true</code> or <code>false</code>
   */
  public void setAspectRatio(boolean aspectRatio) {
    // Writes the field that AdWebView.onSizeChanged reads. It takes effect on the next width
    // change, and only outside preload mode and in DEFAULT state.
    super.aspectRatio = aspectRatio;
  }

  /**
   * Adds a new adserver parameter key/value pair. That pair will be send with each request made
   * by {@link Core} to the adServer
   *
   * @param paramName  Key name of the new adserver parameter
   * @param paramValue The value of the new adserver parameter
   */
  @Override
  public void addAdserverParameter(String paramName, String paramValue) {
    super.addAdserverParameter(paramName, paramValue);
  }

  /**
   * Removes a adserver parameter.
   *
   * @param paramName Key name of the adserver parameter
   * @return <code>true</code>  If key was removed successfully
   */
  @Override
  public boolean removeAdserverParameter(String paramName) {
    return super.removeAdserverParameter(paramName);
  }


  /**
   * This is a wrapper function. It makes the WebView data load.
   *
   * @param data     Data which will be loaded
   * @param mimeType Data Mime Type
   * @param encoding URL encoding
   */
  public void loadData(String data, String mimeType, String encoding) {
    try {
      if (getAdWebView() != null) {
        // Nothing happens when no ad WebView exists yet.
        getAdWebView().loadData(data, mimeType, encoding);
      }
    } catch (Exception e) {
      Log.w("loadData(): Exception=" + e.getMessage());
    }
  }

  /**
   * This is a wrapper function. It makes it possible to change the WebViews background color.
   *
   * @param color Color which will be set as new background color
   */
  public void setAdWebViewBackgroundColor(int color) {
    try {
      if (getAdWebView() != null) {
        // Changes only the WebView's background, not that of the surrounding view.
        getAdWebView().setBackgroundColor(color);
      }
    } catch (Exception e) {
      Log.w("setAdWebViewBackgroundColor(): Exception=" + e.getMessage());
    }
  }


  /**
   * Sets the Image that should be used for the close indicator.
   *
   * @param drawableId Resource id to the new drawable (Resource Id is normally the XML. R.drawable.xxx)
   */
  @Override
  public void setCloseIndicator(int drawableId) {
    try {
      super.setCloseIndicator(drawableId);
    } catch (Exception e) {
      Log.w("setCloseIndicator(): Exception=" + e.getMessage());
    }
  }

  /**
   * You have to add the following lines to your activity if you don't want to listen to the activity flow.
   * <pre>
   * @Override
   * protected void onPause() {
   *     super.onPause();
   * <p/>
   *     if (ADvantageView.isPluginInUse()) {
   *         advantage.setActivityState(ActivityState.PAUSE);
   *     }
   * }
   * <p/>
   * @Override
   * protected void onResume() {
   *     super.onResume();
   * <p/>
   *     if (ADvantageView.isPluginInUse()) {
   *         advantage.setActivityState(ActivityState.RESUME);
   *     }
   * }
   * <p/>
   * </pre>
   * <p/>
   * If you are overwriting the onPause or onResume function, don't forget to call the parents super
   * function.
   */
  public void setActivityState(ActivityState activityState) {
    Log.l("Activity State Changed To: " + activityState);

    // The plugin learns of every state change, before any close decision is made.
    if (getActivePlugin() != null) {
      getActivePlugin().onActivityStateChanged(activityState);
    }

    /**
     * If the activity is finishing, the currently opened banner is closed.
     */
    try {
      // The ad is closed only when a state is set, it isn't HIDDEN and the activity is finishing.
      // A PAUSE during a rotation or any RESUME leaves the ad open, and a missing activity ends in
      // the catch below.
      if (getState() == null || getState().equals(ENUM.STATES.HIDDEN) || !getActivity().isFinishing()) {
        return;
      }
      close();
    } catch (Exception ex) {
      Log.e("setActivityState(): " + ex.getMessage());
    }
  }

  /**
   * Attempts to close the current ad, for example when the user presses the back button on the
   * device.
   */
  public void closeCurrentAd() {
    try {
      // A null or HIDDEN state means there is nothing to close, so close() is skipped.
      if (getState() == null || getState().equals(ENUM.STATES.HIDDEN)) {
        return;
      }
      close();
    } catch (Exception ex) {
      Log.e("closeCurrentAd(): " + ex.getMessage());
    }
  }

  /**
   * State of activity when onResume or onPause method is invoked.
   */
  public enum ActivityState {
    /**
     * Values passed to setActivityState and from there to the active plugin.
     */
    PAUSE, RESUME
  }
}

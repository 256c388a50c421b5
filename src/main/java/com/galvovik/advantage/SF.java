package com.galvovik.advantage;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.galvovik.advantage.controller.resulthandler.AccelerationResultHandler;
import com.galvovik.advantage.controller.resulthandler.CompassResultHandler;
import com.galvovik.advantage.controller.resulthandler.GeoLocationResultHandler;
import com.galvovik.advantage.controller.resulthandler.GyroResultHandler;
import com.galvovik.advantage.objects.CalendarEvent;
import com.galvovik.advantage.objects.ExpandProperties;
import com.galvovik.advantage.objects.OrientationProperties;
import com.galvovik.advantage.objects.ResizeProperties;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

import org.json.JSONException;

/**
 * <p>
 * The toolbox = facade for the core controller. <br />
 * This class gets passed to plugins by the core controller.</p>
 */
public class SF {
	/**
	 * internal reference to core controller
	 */
	private Core core;

	/**
	 * Constructor.
	 * @param _core the core controller
	 */
	public SF(Core _core) {
		// Every method delegates to this core. Only showToast, showDialog and adclose check it for
		// null; the others assume it is set.
		this.core = _core;
	}

	/**
	 * Inject JavaScript code.
	 * @param js the JavaScript code to inject
	 */
	public void injectJavaScript(String js) {
		this.core.injectJavaScript(js);
	}

    /**
     * Shows a short toast message and logs it.
     * @param msg the message
     */
    public void showToast(String msg) {
        // A toast needs the core's context. Without a core no toast is shown, but the message is
        // still logged.
        if (this.core != null) {
            Toast.makeText(this.core.getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        Log.d("TOASTED MESSAGE: " + msg);
    }
	
	/**
	 * Shows a native dialog.
	 * @param dialogType the dialog type: can be either 'ok', 'posneg' or 'posnegneu'
	 * @param dialogTitle the text for the dialog title
	 * @param dialogText the text for the dialog body
	 * @param dc handling callbacks for positive/negative and neutral button clicks
	 */
	public void showDialog(String dialogType, String dialogTitle, String dialogText, DialogCallbackHandler dc) {
		// Without a core nothing is shown and dc receives no call from here.
		if (this.core != null) {
			this.core.showDialog(dialogType, dialogTitle, dialogText, dc);
		}
	}
	
	/**
	 * Close the ad - meaning the ad itself (in interstitial) or the expanded ad view/WebView (in banner mode).
	 */
	public void adclose() {
		// Silent no-op when there is no core.
		if (this.core != null) {
			this.core.close();
		}
	}

	/**
	 * Opens a URL in the (built-in) browser.
	 * @param url the URL to open
	 */
	public void adopenbrowser(String url) {
		this.core.openBrowser(url);
	}
	
	/**
	 * Opens a map view at the specified coordinates.
	 * @param lat the latitude
	 * @param lng the longitude
	 */
	public void admaps(String lat, String lng) {
		this.core.getHelper().openGoogleMaps(lat, lng);
	}
	
	/**
	 * Opens a mapview at the specified free text location.
	 * @param address an address in free text format
	 */
	public void admaps(String address) {
		this.core.getHelper().openGoogleMaps(address);
	}
	
	/**
	 * Add a new contact.
	 * @param firstName the first name
	 * @param lastName the last name
	 * @param companyName the company name
	 * @param phoneNumber the phone number
	 * @param emailAddress the email address
	 * @return true if adding the contact was successful, else false
	 */
	public boolean adaddcontact(String firstName, String lastName, String companyName, String phoneNumber, String emailAddress) {
		boolean result = false;
		try {
		   // SecurityException is caught first so that a missing permission is logged separately
		   // from other failures. Both give false, and no Exception reaches the caller.
		   result = this.core.getHelper().addContact(firstName, lastName, companyName, phoneNumber, emailAddress);
		} catch (SecurityException se) {
			Log.e("addContact(): adding contact not permitted. SecurityException=" + se.getMessage());
			result = false;
		} catch (Exception e) {
			Log.e("addContact(): could not add contact. Exception=" + e.getMessage());
			result = false;
		}
		return result;
	}
	
	/**
	 * Adds an event to the calendar.
	 * @param calEvent the calendar event (object)
	 * @return true if adding the calendar event was successful, else false
	 */
	public boolean adaddcalendar(CalendarEvent calEvent) {
		boolean result = false;
		try {
		   // Any exception yields false without logging. A false from the helper is returned as
		   // is.
		   result = this.core.getHelper().addCalendarEvent(calEvent);
		} catch (Exception e) {

		   result = false;
		}
		return result;
	}

	/**
	 * Opens the SMS dialog.
	 * @param number recipient
	 * @param text message
	 * @return true if opening the SMS dialog did not fail (no success confirmation on click of "send"), else false
	 */
	public boolean adsms(String number, String text) {
		boolean result = false;
		try {
		   // true only means sendSms returned without throwing. Whether the user actually sends
		   // the message is not known here.
		   this.core.getHelper().sendSms(number, text);
		   result = true;
		} catch (Exception e) {

		   result = false;
		}
		return result;
	}

    /**
     * Plays the video as given in the URL.
     * @param url the URL of the video
     */
    public void playVideo(String url) {
        this.core.playVideo(url);
    }


	/**
	 * Return the current connection type.
	 * @return the connection type determined
	 */
	public String getConnectionType() {
		return this.core.getHelper().getConnectionType();
	}
	
	/**
	 * Return the rotation of the device.
	 * @return the rotation of the device
	 */
	public int getRotation() {
		return this.core.getHelper().getRotation();
	}
	
	/**
	 * Return the SDK version. 
	 * @return the SDK version
	 */
	public String getVersion() {
		return this.core.getHelper().getVersion();
	}

	/**
	 * Return the SDK build date. 
	 * @return the SDK build date
	 */
	public String getBuildDate() {
		return this.core.getHelper().getBuildDate();
	}
	
	/**
	 * Returns the dimensions of the ad WebView.
	 * 
	 * @param target the target measure
	 * @return the size of the active ad WebView
	 */

	public Size getWebViewDimension(Core.SIZE_MEASURES target) {
		// Same result as getAdWebViewSize; both return the core's active ad web view size.
		return getAdWebViewSize(target);
	}

	/**
	 * Convenience method to stop the geolocation sensor.
	 */
	public void stopGeoLocation() {
		this.core.getHelper().stopGeoLocation();
	}
	
	/**
	 * Convenience method to stop the compass sensor.
	 */
	public void stopCompass() {
		this.core.getHelper().stopCompass();
	}
	
	/**
	 * Convenience method to stop the accelerometer sensor.
	 */
	public void stopAcceleration() {
		this.core.getHelper().stopAcceleration();
	}
	
	/**
	 * Convenience method to stop the gyroscope sensor.
	 */
	public void stopGyro() {
		this.core.getHelper().stopGyro();
	}
	
	/**
	 * Sets the new state of the ad.
	 * @param newState the new state
	 */
	public void setState(ENUM.STATES newState) {
		this.core.setState(newState);
	}
	
	/**
	 * Returns the state of the ad.
	 * @return the current state
	 */
	public ENUM.STATES getState() {
		return this.core.getState();
	}
	
	/**
	 * Returns the ad type. 
	 * @return the ad type
	 */
	public ENUM.AD_TYPES getAdType() {
		return this.core.getAdType();
	}
	
	/**
	 * Returns the placement type. 
	 * @return the placement type
	 */
	public ENUM.PLACEMENT_TYPES getPlacementType() {
		return this.core.getPlacementType();
	}
	
	/**
	 * Set the expandProperties.
	 * @param newExpandProperties the expandProperties
	 */
	public void setExpandProperties(ExpandProperties newExpandProperties) {
		this.core.setExpandProperties(newExpandProperties);
	}
	
	/**
	 * Returns the expandProperties.
	 * @return the current expandProperties
	 */
	public ExpandProperties getExpandProperties() {
		return this.core.getExpandProperties();
	}
	
	/**
	 * Set the resizeProperties.
	 * @param newResizeProperties the resizeProperties
	 */
	public void setResizeProperties(ResizeProperties newResizeProperties) {
		this.core.setResizeProperties(newResizeProperties);
	}
	
	/**
	 * Returns the resizeProperties.
	 * @return the current resizeProperties
	 */
	public ResizeProperties getResizeProperties() {
		return this.core.getResizeProperties();
	}
	
	/**
	 * Checks if resize position is off screen and moves/shrinks it into the screen.
	 * @param resizeProperties the resizeProperties to check
	 * @return the adjusted resizeProperties
	 */
	public ResizeProperties handleResizeOffScreen(ResizeProperties resizeProperties) {
		// Uses the full screen size in pixels (getScreenSize, not getMaxScreenSize), so the system
		// bar height is not subtracted. The passed object is changed in place and the same
		// instance is returned.
		Size maxSize = this.getScreenSize(Core.SIZE_MEASURES.PX);
		// Width and height are clamped before the offsets, so the shifted offset below, which
		// works out to max minus size, cannot go negative.
		if (resizeProperties.width > maxSize.width) {
		   resizeProperties.width = maxSize.width;
		}
		if (resizeProperties.height > maxSize.height) {
		   resizeProperties.height = maxSize.height;
		}
		if (resizeProperties.offsetX + resizeProperties.width > maxSize.width) {
		   // Shifts the box left by its overflow, which simplifies to maxSize.width - width.
		   // Example: screen 1080, width 400, offsetX 800 gives 1200 > 1080, so offsetX becomes
		   // 680. Negative offsets are left as they are.
		   resizeProperties.offsetX = resizeProperties.offsetX - (((resizeProperties.offsetX + resizeProperties.width) - maxSize.width));
		}
		if (resizeProperties.offsetY + resizeProperties.height > maxSize.height) {
		   // Same shift vertically; the result is maxSize.height - height.
		   resizeProperties.offsetY = resizeProperties.offsetY - (((resizeProperties.offsetY + resizeProperties.height) - maxSize.height)); 
		}
		return resizeProperties;
	}
	
	/**
	 * Set the orientationProperties.
	 * @param newOrientationProperties the orientationProperties
	 */
	public void setOrientationProperties(OrientationProperties newOrientationProperties) {
		this.core.setOrientationProperties(newOrientationProperties);
	}
	
	/**
	 * Returns the orientationProperties.
	 * @return the current orientationProperties
	 */
	public OrientationProperties getOrientationProperties() {
		return this.core.getOrientationProperties();
	}
	
	/**
	 * Set the requested orientation.
	 * @param screenOrientation the requested screen orientation
	 */
	public void SetRequestedOrientation(int screenOrientation) {
		this.core.setRequestedOrientation(screenOrientation);
	}

	/**
	 * Returns the current requested screen orientation.
	 * @return the current screen orientation 
	 */
	public int getCurrentRequestedOrientation() {
		return this.core.getRequestedOrientation();
	}
	
	/**
	 * Show/use the standard close button image for closing an expanded ad.
	 * @param useCustomClose true to use a custom close instead of the standard close button
	 */
	public void useCustomClose(boolean useCustomClose) {
		this.core.setUseCustomClose(useCustomClose);
	}
	
	/**
	 * Show the close area which is the area that can be tapped to close an expanded ad if useCustomClose has been set to true. 
	 */
	public void showCloseArea() {
		this.core.getCloseArea().showCloseArea();
	}
	
	/**
	 * Hide the close area which is the area that can be tapped to close an expanded ad if useCustomClose has been set to true. 
	 */
	public void hideCloseArea() {
		this.core.getCloseArea().hideCloseArea();
	}
	
	/**
	 * Expand from the current ad container to the maximum screen size using the current width/height (for non-MRAID ads).
	 */
	public void expand() {
		this.core.expand();
	}
	
	/**
	 * Expand from the current ad container to the maximum screen size using a given URL (replaces the current width/height, for non-MRAID ads only).
	 * @param url the URL of the new page
	 */
	public void expand(String url) {
		this.core.expand(url);
	}
	
	/**
	 * Resize the expanded ad (for non-MRAID expand ads only).
	 */
	public void resize() {
		this.core.resize();
	}
	
	/**
	 * Update the x and y position of the expanded view.
	 * @param x the new x coordinate
	 * @param y the new y coordinate
	 */
	public void updateExpandedViewPosition(int x, int y) {
		this.core.updateExpandedViewPosition(x, y);
	}
	
	
	
	// #################################################################
	// ####          ORIENTATION & POSITIONING METHODS               ###
	// #################################################################


	/**
	 * Returns the height of the system bars (status & title) in the target measure.
	 * @param target the target measure
	 * @return the height of all system bars
	 */
	private int getSystemBarHeight(Core.SIZE_MEASURES target) {
	
		// The top of the window's visible display frame is the space taken by the bars above it,
		// in pixels.
		Rect visibleFrame = new Rect();
		int systemBarHeight = 0; 
		
		// Without an activity there is no window to measure, so 0 is returned and getMaxScreenSize
		// then reports the full height.
		if (this.core.getActivity() != null) {		
		    Window window= this.core.getActivity().getWindow();
		    window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		    
		    //return the height in dpi, or in pixels for PX
		    systemBarHeight = (int)(visibleFrame.top / (target == Core.SIZE_MEASURES.PX ? 1 : this.core.getHelper().getDensity()));
		}
		
		// Example: a frame top of 75 px at density 3.0 gives 25; fractions are truncated by the
		// int cast.
		return systemBarHeight;
	}
	
	/**
	 * Returns the dimensions of the screen while excluding the system bar heights.
	 * 
	 * @param target the target measure
	 * @return the screensize minus the heights of the system bars (status and title)
	 */

	public Size getMaxScreenSize(Core.SIZE_MEASURES target) {
		
		//get the screen dimensions from the device configuration
		Size screensize = this.core.getHelper().getScreenSize(target);
		
		//the height of Android's system bars
		screensize.height -= getSystemBarHeight(target);
		
		return screensize;
	}	
	
	/**
	 * Return the screensize.
	 * 
	 * @param target the target measure
	 * @return the screensize
	 */

	public Size getScreenSize(Core.SIZE_MEASURES target) {
		//get the screen dimensions from the device configuration
		return this.core.getHelper().getScreenSize(target);
	}	

	/**
	 * Returns the density of the default display.
	 * @return the display density
	 */
	public float getDensity() {
		return this.core.getHelper().getDensity();
	}
	
	/**
	 * Returns the container dimensions.
	 * @param target the target measure
	 * @return the (advantage container's) ad view size as width and height
	 */
	public Size getContainerSize(Core.SIZE_MEASURES target) {
		// Any target other than PX divides by the display density, while PX keeps a divisor of 1.
		// Example: 720 px at density 2.0 gives 360; fractions are truncated.
		float density = 1;
		if (target!= Core.SIZE_MEASURES.PX) {
			density = getDensity();
		}
		// Width and height come from the core container itself, not from the ad web view.
		return new Size((int)(((float)this.core.getWidth() / density)), (int)(((float)this.core.getHeight()/density))); //internal core container's width and height
	}

	
	/**
	 * Returns the current position of the active web view in its window.
	 * @param target the target measure
	 * @return a point with x and y position of the active web view's top left corner
	 */
	public Point getCurrentAdViewPoint(Core.SIZE_MEASURES target) {
		// getLocationInWindow fills index 0 with x and index 1 with y in pixels, relative to the
		// window rather than the container.
		int[] position = new int[2];
		float density = 1;
		if (target!= Core.SIZE_MEASURES.PX) {
			density = getDensity();
		}
		// Reads the active web view, which may differ from the default ad web view used by
		// getDefaultAdWebViewPoint.
		this.core.getActiveWebView().getLocationInWindow(position);
		return new Point((int)((float)position[0] / density), (int)((float)position[1] / density));
	}

	/**
	 * Returns the position of the ad container in its window to determine the location of the ad on the device's screen.
	 * @param target the target measure 
	 * @return a point with x and y position of the container's top left corner
	 */
	public Point getDefaultContainerPoint(Core.SIZE_MEASURES target) {
		int[] position = new int[2];
		float density = 1;
		if (target!= Core.SIZE_MEASURES.PX) {
			density = getDensity();
		}
		// The container's own position in the window, in pixels before the division.
		this.core.getLocationInWindow(position);
		return new Point((int)((float)position[0] / density), (int)((float)position[1] / density));
	}
	
	/**
	 * Returns the ad web view size.
	 * @param target the target measure
	 * @return the active ad web view size as width and height
	 */
	public Size getAdWebViewSize(Core.SIZE_MEASURES target) {
		return this.core.getActiveAdWebViewSize(target);
	}

	/**
	 * Returns the current position of the active ad web view relative to the advantage container.
	 * @param target the target measure
	 * @return a point with x and y position from the container's top left corner 
	 */
	public Point getCurrentAdWebViewPoint(Core.SIZE_MEASURES target) {
		float density = 1;
		if (target!= Core.SIZE_MEASURES.PX) {
			density = getDensity();
		}
		// getLeft and getTop are relative to the view's parent, so this differs from
		// getCurrentAdViewPoint, which reports window coordinates.
		return new Point((int)((float)this.core.getActiveWebView().getLeft()/density), (int)((float)this.core.getActiveWebView().getTop()/density));
	}

	/**
	 * Returns the default position of the ad web view relative to the advantage container.
	 * @param target the target measure
	 * @return the default position of the ad web view
	 */
	public Point getDefaultAdWebViewPoint(Core.SIZE_MEASURES target) {
		float density = 1;
		if (target!= Core.SIZE_MEASURES.PX) {
			density = getDensity();
		}
		// Reads the default ad web view rather than the active one.
		return new Point((int)((float)this.core.getAdWebView().getLeft()/density), (int)((float)this.core.getAdWebView().getTop()/density));
	}
	
	/**
	 * Is the (default) ad web view visible or not?
	 * @return indicates if the web view is visible or not 
	 */
	public boolean isAdWebViewVisible() {
		boolean adwebviewVisible = false;
		int viewSetting = this.core.getAdWebView().getVisibility();
		// Only VISIBLE counts, so INVISIBLE and GONE both yield false. This reads the visibility
		// flag only, not whether the view is actually on screen.
		if (viewSetting == View.VISIBLE) {
			adwebviewVisible = true;
		} 
		return adwebviewVisible;
	}

	/**
	 * Returns an indicator if the ad container is completely in the viewable area or not.
	 * @return indicates if the ad is completely in the viewable area or not
	 */
	public boolean isViewable() {
		return this.core.isViewable();
	}	
	
	// #################################################################
	// ####          PERMITTED AND SUPPORTED FEATURES METHOD         ###
	// #################################################################
	
	/**
	 * Returns the features that are permitted and supported on this device.
	 * @return the permitted and supported features
	 */
	public PermittedAndSupportedFeatures getPermittedAndSupportedFeatures() {
		return this.core.getHelper().getPermittedAndSupportedFeatures();
	}

	
	// #################################################################
	// ####                    MEDIA STORE PICTURE                   ###
	// #################################################################

	
	/**
	 * Stores a picture after the user confirmed it in a dialog.
	 * @param uri the picture url which can be either remote or locally base64 encoded
	 */
	public void storePicture(final String uri) {
		// A null uri shows no dialog and only logs an error.
		if (uri != null) {
	    	// Captured so that the callbacks use the core this toolbox held when the dialog was
	    	// requested.
	    	final Core storePictureCore = this.core;

			// Storing happens only on the positive button. The dialog body shows the full uri,
			// which may be a long base64 string.
			showDialog("posneg", "Store Picture", "Do you want to store this picture to local photo gallery? \r\n\r\nURI: " + uri, new DialogCallbackHandler() {
				private static final long serialVersionUID = 1L;

				@Override
				public void onPositive() {
					
					Log.l("doStorePicture(): onPositive()");	
					

					// The helper's boolean result only decides which log line is written; nothing
					// is reported back to the ad.
					if (storePictureCore.getHelper().storePicture(uri)) {
						Log.i("doStorePicture(): picture stored. uri=" + uri);
					} else {
						Log.e("doStorePicture(): could not store picture. uri=" + uri);
					}
				}

				@Override
				public void onNegative() {
					Log.l("doStorePicture(): onNegative()");
					Log.i("doStorePicture(): picture not stored due to user action. uri=" + uri);
				}

				@Override
				public void onNeutral() {
					// Nothing is stored on the neutral button; it is only logged.
					Log.l("doStorePicture(): onNeutral()");
				}

			});				
		} else {
			Log.e("doStorePicture(): invalid picture uri.");
		}
	}

	
	// #################################################################
	// ####                    COMMON HELPER METHODS                  ###
	// #################################################################
	
	/**
	 * General implementation to return a HashMap of parameters from a JavaScript string representing the key:value pairs.
	 * Note: Parameter "properties" is a JavaScript string in the format p1:123123, p2:'abc' and needs to be converted.
	 * 
	 * @param properties the properties string
	 * @return a HashMap with the key:value pairs
	 */
	public HashMap<String, String> getHashMapFromPropertiesString(String properties) {
		return this.core.getHelper().getHashMapFromPropertiesString(properties);
	}	
	
	/**
	 * Construct the JavaScript to explicitly trigger the onsuccess handler.
	 * @param eventCallbackName the EventCallback's js onsuccess event name like "resize" or "myEvent"
	 * @param nativeCallbackName the name of the callback binding
	 * @param message the success message to send back to the success callback
	 * @return the JavaScript statement
	 */
	public String createCallbackOnSuccess(String eventCallbackName, String nativeCallbackName, String message) {
		return this.core.getHelper().createCallbackOnSuccess(eventCallbackName, nativeCallbackName, message);
	}

	/**
	 * Construct the JavaScript to explicitly trigger the onerror handler.
	 * @param eventCallbackName the EventCallback's js onerror event name like "resize" or "myEvent"
	 * @param nativeCallbackName the name of the callback binding
	 * @param code the error code
	 * @param message the error message
	 * @return the JavaScript statement
	 */
	public String createCallbackOnError(String eventCallbackName, String nativeCallbackName, String code, String message) {
		return this.core.getHelper().createCallbackOnError(eventCallbackName, nativeCallbackName, code, message);
	}
	
	/**
	 * Convert the optional options of an API call (if any) to a readable object.
	 * @param jsonOptions optional, can be null
	 * @return a HashMap with decoded values
	 * @throws JSONException in case of an invalid options string
	 */
	public HashMap<String, String> convertToOptionsList(String jsonOptions) throws JSONException {
		return this.core.getHelper().convertToOptionsList(jsonOptions);
	}
	
	// #################################################################
	// ####                    CALL FEATURE METHODS                   ###
	// #################################################################	

	public void startGeoLocation(int interval, boolean enableHighAccuracy, int timeout, int maximumAge, GeoLocationResultHandler resultHandler) {
		// Parameters are passed to the helper unchanged; stopGeoLocation ends the updates.
		this.core.getHelper().startGeoLocation(interval, enableHighAccuracy, timeout, maximumAge, resultHandler);
	}
	
	public void startCompass(int interval, CompassResultHandler resultHandler) {
		this.core.getHelper().startCompass(interval, resultHandler);
	}
	
	public void startAcceleration(int interval, AccelerationResultHandler resultHandler) {
		this.core.getHelper().startAcceleration(interval, resultHandler);
	}

	public void startGyro(int interval, GyroResultHandler resultHandler) {
		this.core.getHelper().startGyro(interval, resultHandler);
	}

    public void notify(Object object) {
        this.core.notify(object);
    }

    /**
     * Handle an error event by passing it to the core.
     * @param error the (JSON) error data
     */
    public void onError(String error) {
        this.core.onError(error);
    }

    /**
     * Convert the given DPI to pixel values depending on the device's density.
     * @param sizeInDpi the value in DPI to convert
     * @return the corrected value in pixel
     */
	public int convertToPixel(int sizeInDpi) {
		int sizeInPixel = sizeInDpi;
		try {
		  // If getDensity throws, the input is returned unconverted. Example: 50 dp at density 1.5
		  // gives 75 px; fractions are truncated.
		  float density = this.getDensity();
		  sizeInPixel = (int)(sizeInDpi * density);
		} catch (Exception e) {}
		return sizeInPixel;
	}

	/**
	 * Convert the given pixel to DPI values depending on the device's density.
	 * @param sizeInPixel the value in pixel to convert
	 * @return the corrected value in DPI
	 */
	public int convertToDpi(int sizeInPixel) {
		int sizeInDpi = sizeInPixel;
		try {
		  float density = this.getDensity();
		  // Example: 100 px at density 1.5 gives 66, since 66.67 is truncated. On an exception the
		  // input is returned unchanged.
		  sizeInDpi = (int)(sizeInPixel / density);
		} catch (Exception e) {}
		return sizeInDpi;
	}
	
}

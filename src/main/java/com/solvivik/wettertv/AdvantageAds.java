/*
 * Wraps one Advantage ad view for a named position, placed inside a container looked up in the
 * activity's layout. The constructor adds the view hidden and installs event callbacks that reveal
 * the view and container on load and hide both on error or when there is no campaign. Each show
 * method checks a static on/off flag, applies the AdTargeting values as ad server parameters and
 * starts an ad. Interstitial, prestitial and attention ads are also rationed per day through
 * counters that adAllowed keeps in SharedPreferences. When the container is not found, the view is
 * never created and every show call only logs.
 */
package com.solvivik.wettertv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.EventHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AdvantageAds {
	
	private static final String TAG = "SolvivikAdvantage";
	
	/**
	 * These switches are static and non-final, so they apply to every instance; attention ads are
	 * off, so showAttentionAd does nothing while this stays false.
	 */
	private static boolean ENABLE_INTERSTITIAL = true;
	private static boolean ENABLE_PRESTITIAL = true;
	
	private static boolean ENABLE_ATTENTION = false;
	private static boolean ENABLE_BANNERS = true;

    /**
     * How many times should an interstitial ad be shown during one day
     */
    private static final int MAX_INTERSTITIAL_SHOW_COUNT_PER_DAY = 2;

    /**
     * How many times should a prestitial ad be shown during one day
     */
    private static final int MAX_PRESTITIAL_SHOW_COUNT_PER_DAY = 1;

    /**
     * How many times should an attention mode ad be shown during one day
     */
    private static final int MAX_ATTENTION_SHOW_COUNT_PER_DAY = 1;

    /**
     * The date format used for storing when an ad was last shown
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Stays null when the container id is not found in the constructor; every public method checks
     * this before use.
     */
    private Advantage advantage;

    /**
     * The positionId that this advantage ad instance belongs to
     */
    private String positionId;

    public AdvantageAds(Activity activity, String positionId, int advantageContainerId) {
        // A null result here means no ad view is created at all.
        ViewGroup advantageContainer = (ViewGroup) activity.findViewById(advantageContainerId);
        this.positionId = positionId;

        if (advantageContainer != null) {
            advantage = new Advantage(activity, "YOUR_ADVANTAGE_APP_ID", "",positionId);
            advantageContainer.addView(advantage);
            // Starts hidden; adLoaded makes it and the container visible, while the error and
            // no-campaign callbacks hide both again.
            advantage.setVisibility(View.GONE);
            advantage.setEventHandler(new EventHandler() {

                @Override
                public void adError(String error) {
                    Log.e(TAG, "Advantage adError: " + error);
                    closeAd();
                }

                @Override
                public void adLoaded() {
                    Log.d(TAG, "Advantage adLoaded");
                    if (advantageContainer != null) {
                        advantage.setVisibility(View.VISIBLE);
                    }
                    advantageContainer.setVisibility(View.VISIBLE);
                    advantage.setVisibility(View.VISIBLE);
                    advantage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    advantage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

                    // Half a second after loading, the container's own height is set to wrap
                    // content and a layout pass is requested, so the container sizes to the now
                    // visible ad.
                    advantageContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (advantageContainer != null) {
                                advantageContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                advantageContainer.requestLayout();
                            }
                        }
                    }, 500);
                }

                @Override
                public void adExpanded() {
                    Log.d(TAG, "Advantage adExpanded");
                }

                @Override
                public void adResized() {
                    Log.d(TAG, "Advantage adResized");
                }

                @Override
                public void adNoCampaign() {
                    Log.d(TAG, "Advantage adNoCampaign");
                    closeAd();
                }

                @Override
                public void adClosed() {
                    Log.d(TAG, "Advantage adClosed");
                }

                @Override
                public void adNotify(Object rawdata) {
                    Log.d(TAG, "Advantage adNotify: " + (rawdata == null ? "<null>" : rawdata.toString()));
                }

                // Tries to close at once; if that throws, one more attempt is queued on the ad
                // view's message queue, and a second failure is only logged.
                private void closeAd() {
                    if (!closeAd(advantage, advantageContainer)) {
                        advantage.post(new Runnable() {
                            @Override
                            public void run() {
                                closeAd(advantage, advantageContainer);
                            }
                        });
                    }
                }

                private boolean closeAd(Advantage advantage, View advantageContainer) {
                    boolean success = false;
                    try {
                        // Any exception from closing or hiding is caught here and turned into
                        // false, which is what triggers the queued retry.
                        advantage.closeCurrentAd();
                        advantage.setVisibility(View.GONE);
                        advantageContainer.setVisibility(View.GONE);
                        success = true;
                    } catch (Exception ex) {
                        Log.d(TAG, "Exception while closing ad! " + ex.getMessage());
                        ex.printStackTrace();
                        success = false;
                    }
                    return success;
                }
            });
        }
    }

    /**
     * Method that adds the necessary parameters for showing an ad
     *
     * @param adTargeting
     */
    public void setTargeting(AdTargeting adTargeting) {
        // Sends all ten AdTargeting fields under the same prf[...] names that AdTargeting.toString
        // prints; the int and double fields are converted with toString, so unset numbers go out
        // as 0 and 0.0.
        if (advantage != null && adTargeting != null) {
            advantage.addAdserverParameter("prf[continent]", adTargeting.getContinent());
            advantage.addAdserverParameter("prf[country]", adTargeting.getCountry());
            advantage.addAdserverParameter("prf[current_place]", adTargeting.getCurrent_place());
            advantage.addAdserverParameter("prf[measured_place]", adTargeting.getMeasured_place());
            advantage.addAdserverParameter("prf[province]", adTargeting.getProvince());
            advantage.addAdserverParameter("prf[region]", adTargeting.getRegion());
            advantage.addAdserverParameter("prf[sym]", Integer.toString(adTargeting.getSym()));
            advantage.addAdserverParameter("prf[tt]", Integer.toString(adTargeting.getTt()));
            advantage.addAdserverParameter("prf[lat]", Double.toString(adTargeting.getLat()));
            advantage.addAdserverParameter("prf[lng]", Double.toString(adTargeting.getLng()));
        } else {
            Log.w(TAG,"advantage: " + advantage + ", targeting: " + adTargeting);
        }
    }

    /**
     * Method for showing an interstitial ad
     *
     * @param activity
     * @param adTargeting
     */
    public void showInterstitial(Activity activity, AdTargeting adTargeting) {
    	if (ENABLE_INTERSTITIAL) {
	    	if (advantage == null) {
	    		Log.e(TAG,"showInterstitial - advantage null: " + this.positionId);
	    	} else {
	    		// adAllowed records this attempt in the daily counter before the ad loads, so a
	    		// failed or empty load still uses up one of the two daily showings.
	    		if (advantage != null && adAllowed(activity, "interstitial", MAX_INTERSTITIAL_SHOW_COUNT_PER_DAY) ) {
	    			advantage.setVisibility(View.GONE);
	                advantage.setPositionName(this.positionId);
	                advantage.setLoadingAnimationImageViewResourceId(R.drawable.loading_animation);
	                setTargeting(adTargeting);
	                // The interstitial is requested one second later on the view's queue, after
	                // the position, loading animation and targeting have been applied.
	                advantage.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                        advantage.showInterstitial();
	                    }
	                }, 1000);
	    			Log.d(TAG,"showInterstitial on: " + activity.getClass() + ", position: " + this.positionId + " targeting: " + adTargeting);
	    		} else {
	    			Log.w(TAG,"showInterstitial - not showing position: " + this.positionId);
	    		}
	    	} 
    	}
    }            
    
    /**
     * Method for showing a prestitial ad
     *
     * @param activity
     * @param adTargeting
     */
    public void showPrestitial(Activity activity, AdTargeting adTargeting) {
    	if (ENABLE_PRESTITIAL) {
	    	if (advantage == null) {
	    		Log.e(TAG,"showPrestitial - advantage null: " + this.positionId);
	    	} else {
	    		// Uses its own prestitial counter, limited to one per day, but starts the same
	    		// showInterstitial call as the interstitial path.
	    		if (advantage != null && adAllowed(activity, "prestitial", MAX_PRESTITIAL_SHOW_COUNT_PER_DAY)) {
	    			advantage.setVisibility(View.GONE);
	                advantage.setPositionName(this.positionId);
	                advantage.setLoadingAnimationImageViewResourceId(R.drawable.loading_animation);
	                setTargeting(adTargeting);
	                advantage.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                        advantage.showInterstitial();
	                    }
	                }, 1000);
	    			Log.d(TAG,"showPrestitial on: " + activity.getClass() + ", position: " + this.positionId + " targeting: " + adTargeting);
	    		} else {
	    			Log.w(TAG,"showPrestitial - not showing position: " + this.positionId);
	    		}
	    	}
    	}
    }
    
    /**
     * Method for showing an attention mode ad
     *
     * @param activity
     * @param adTargeting
     */
    public void showAttentionAd(Activity activity, AdTargeting adTargeting) {
    	if (ENABLE_ATTENTION) {
	        if (advantage == null) {
	        	Log.e(TAG,"showAttentionAd - advantage null: " + this.positionId);
	        } else {    	
		        if (advantage != null && adAllowed(activity, "attention", MAX_ATTENTION_SHOW_COUNT_PER_DAY) ) {
		            advantage.setPositionName(this.positionId);
		            setTargeting(adTargeting);
		
		            // Gives the view wrap-content width, zero height and centering on both axes
		            // before the ad is shown over a transparent background.
		            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,0);
		            llp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		            advantage.setLayoutParams(llp);
		
		            advantage.setAdWebViewBackgroundColor(Color.TRANSPARENT);
		            advantage.setCloseIndicator(R.drawable.close);
		            advantage.showAd();
		            Log.d(TAG,"showAttention on: " + activity.getClass() + ", position: " + this.positionId + " targeting: " + adTargeting);
		        } else {
		        	Log.w(TAG,"showAttentionAd - not showing position: " + this.positionId);
		        }
	        }
        }
    }        
    
    /**
     * Method for showing banner ads
     *
     * @param adTargeting
     */
    public void showAds(AdTargeting adTargeting) {
    	// Banners have no daily limit; any exception from targeting or showing is caught and
    	// logged, so it does not reach the caller.
    	if (ENABLE_BANNERS) {
	    	if (this.advantage == null) {
	    		Log.e(TAG,"showAds - advantage null: " + this.positionId);
	    	} else {
		        try {
		            if (advantage != null) {
		                setTargeting(adTargeting);
		                advantage.setVisibility(View.GONE);
		                advantage.showAd();
		                Log.d(TAG,"showAds with position: " + this.positionId + " targeting: " + adTargeting);
		            } else {
		            	Log.w(TAG,"showAds - not showing position: " + this.positionId);
		            }
		        } catch (Exception e) {
		        	Log.e(TAG, Log.getStackTraceString(e));
		        }
	    	}
    	}
    }

    /**
     * Close any current ads
     */
    public void closeAds() {
        // Only closes the ad; unlike the close path in the event callbacks, it does not hide the
        // view or its container.
        if (advantage != null) {
            advantage.closeCurrentAd();
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates toward zero: 10 dp at 480 dpi
     * gives 30 px, and 3 dp at 213 dpi gives 3.99, returned as 3.
     */
    public static int convertDpToPixel(Context ctx, int dp){
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Method that keeps track of the number of times an ad-type was shown.
     *
     * @param activity - the activity that wants to show the ad
     * @param adType - the type of ad that will/has been shown
     * @param maxAdShowPerDay - the maximum number of times this ad will be shown for one day
     * @return true if the ad is still allowed to be shown
     */
    private boolean adAllowed(Activity activity, String adType, int maxAdShowPerDay) {
        boolean adAllowed = true;
        // State lives in the ATWETTERTV preferences under two keys per ad type: the type name plus
        // LastShowDate, and the type name plus ShowCount.
        SharedPreferences mSettings = activity.getSharedPreferences("ATWETTERTV", Context.MODE_PRIVATE);
        String lastShowDateString = mSettings.getString(adType + "LastShowDate", null);
        Date lastShowDate = null;

        try {
            // With no stored date, the parse throws and the exception is swallowed, leaving
            // lastShowDate null, which is treated like a new day.
            lastShowDate = df.parse(lastShowDateString);
        } catch (NullPointerException npe) {
        } catch (IllegalArgumentException iae) {
        } catch (ParseException pe) { }

        Date now = new Date();
        SharedPreferences.Editor editor = mSettings.edit();
        // A new day or no record resets the count to 1 and allows the ad.
        if (lastShowDate == null || !isSameDay(now, lastShowDate)) {
            editor.putInt(adType + "ShowCount", 1);
            editor.putString(adType + "LastShowDate", df.format(now));
            editor.commit();
        } else {
            // On the same day the stored count is incremented even when the ad is refused, and the
            // decision uses the value before incrementing. With a limit of 2, the first call of
            // the day stores 1 and allows, the second reads 1, stores 2 and allows, and the third
            // reads 2, stores 3 and refuses.
            int showCount = mSettings.getInt(adType + "ShowCount", 0);
            editor.putInt(adType + "ShowCount", showCount + 1);
            // The last show date is rewritten on every call, allowed or not.
            editor.putString(adType + "LastShowDate", df.format(now));
            editor.commit();

            if (showCount >= maxAdShowPerDay ) {
                adAllowed = false;
            }
        }
        return adAllowed;
    }

    /**
     * Compares year and day of year in the default time zone; if either date is null, the result
     * is false.
     */
    private boolean isSameDay(Date date1, Date date2) {

        boolean sameDay = false;

        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(date1);
            cal2.setTime(date2);
            sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        }
        return sameDay;
    }

}

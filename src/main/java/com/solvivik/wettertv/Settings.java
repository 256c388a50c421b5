/*
 * Application object holding state that every screen shares: the locations list, ad data and the
 * GPS switch, saved to and read from a private SharedPreferences file named by PREFS. load must
 * run before save, because save reads every field and a null field throws. Two timer calls keep
 * wasInBackground: starting arms a two-second task that sets it, and stopping cancels the task and
 * clears it.
 */
package com.solvivik.wettertv;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Application {

	// preferences
	public final static String PREFS = "ATWETTERTV";
	
	public JSONArray locations;
	public JSONObject ads;
	public Boolean gps;
	public Boolean updateHome = false;
	
	public boolean wasInBackground;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	
	public Settings() {}
	
	@Override
	public void onCreate() {
		super.onCreate();
		wasInBackground = true;
	}
	
	public void save() {
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("locations", locations.toString());
		editor.putString("ads", ads.toString());
		editor.putBoolean("gps", gps);
		editor.commit();
	}
	
	public void load() {
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		gps = settings.getBoolean("gps", true);
		
		// If either stored string fails to parse, both fields are reset to empty collections.
		try {
			locations = new JSONArray(settings.getString("locations", ""));
			ads = new JSONObject(settings.getString("ads", ""));
		} catch (JSONException e) {
			locations = new JSONArray();
			ads = new JSONObject();
		}
	}
	
    /**
     * If stopActivityTransitionTimer is not called within 2000 ms, the task marks the app as
     * having been in the background.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
            	wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, 
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels the pending task, so a switch finished within the window leaves wasInBackground
     * false.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        wasInBackground = false;
    }
}

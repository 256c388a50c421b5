/*
 * Settings tab with a GPS checkbox and a row of links. The checkbox mirrors Settings.gps: each
 * change is saved at once and flags the home screen through updateHome. When GPS is turned on and
 * the network provider is enabled, it also asks the inherited location manager for one fresh fix.
 * Each link button logs an event and opens a page in the browser.
 */
package com.solvivik.wettertv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SettingsActivity extends Base {
	
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.settings);
		
		CheckBox gps = (CheckBox)findViewById(R.id.gps);
		gps.setChecked(settings.gps);
		gps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					// reset current position lat/lng
					lat = 0.0;
					lng = 0.0;
				}
				
				settings.gps = isChecked;
				settings.save();
				// Set after save, so the flag itself is not persisted.
				settings.updateHome = true;
				// The null check covers a base activity without a location manager; if the network
				// provider is off, no request is made and lat/lng keep their values.
				if (isChecked && advantageLocationManager != null && advantageLocationManager.isProviderEnabled("network")) {
					// request a fresh position
					advantageLocationManager.requestSingleUpdate("network", advantageLocationListener, getMainLooper());
				}
			}
		});
		
		initAds();
	}
	
	@Override
	protected String getOewaTrackingName() {
		return "Service/Unternehmenskommunikation/Unternehmenskommunikation";
	}
	
	@Override
    public void onStart() {
      super.onStart(); // Call the superclass implementation
      tracker.trackPageView("/Extras");
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// reload settings
		CheckBox gps = (CheckBox)findViewById(R.id.gps);
		// Re-reads the value in case it changed while this screen was away; setChecked fires the
		// listener above when the state differs, which saves again.
		gps.setChecked(settings.gps);
	}
	
	public void imprint(View v) {
		Intent i = new Intent(this, ImprintActivity.class);
		startActivity(i);
	}
	
	public void website(View v) {
		// Each link logs an event with category "Link" and a label, then hands the address to
		// whatever app handles ACTION_VIEW.
		tracker.trackEvent("Link", "Mehr Informationen", "", 0);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.forecast.example/de/"));
    	startActivity(i);
	}
	
	public void facebook(View v) {
		tracker.trackEvent("Link", "Facebook", "", 0);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/forecast.page"));
    	startActivity(i);
	}
	
	public void blog(View v) {
		tracker.trackEvent("Link", "Wetterblog", "", 0);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.forecast.example/de/wetterblog"));
    	startActivity(i);
	}
	
	public void news(View v) {
		tracker.trackEvent("Link", "Wetterbericht", "", 0);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.forecast.example/de/wetternews"));
    	startActivity(i);
	}
	
	public void webcams(View v) {
		tracker.trackEvent("Link", "Webcams", "", 0);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.forecast.example/de/webcams"));
    	startActivity(i);
	}
}

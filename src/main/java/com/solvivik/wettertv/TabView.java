/*
 * Hosts the app's five main screens as tabs in one TabActivity, each with an icon-and-label
 * indicator inflated from the same layout. The home tab runs WeatherActivity with the home and
 * start extras; the others run SearchActivity, MyPlacesActivity, MediaActivity and
 * SettingsActivity. Every tab change repaints the tab backgrounds and, for any tab but home, shows
 * an interstitial ad over the current tab's activity. After the tabs are built, a positive
 * location extra opens that location's weather on top of them.
 */
package com.solvivik.wettertv;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class TabView extends TabActivity implements Constants {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabview);

        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        
	    // Each indicator is inflated separately, since a view can have only one parent.
	    View home = getLayoutInflater().inflate(R.layout.tabindicator, null);
	    ImageView home_icon = (ImageView)home.findViewById(R.id.icon);
	    home_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_home));
	    TextView home_label = (TextView)home.findViewById(R.id.label);
	    home_label.setText(res.getString(R.string.tab_home));
	    
	    View search = getLayoutInflater().inflate(R.layout.tabindicator, null);
	    ImageView search_icon = (ImageView)search.findViewById(R.id.icon);
	    search_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_search));
	    TextView search_label = (TextView)search.findViewById(R.id.label);
	    search_label.setText(res.getString(R.string.tab_search));
	    
	    View myplaces = getLayoutInflater().inflate(R.layout.tabindicator, null);
	    ImageView myplaces_icon = (ImageView)myplaces.findViewById(R.id.icon);
	    myplaces_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_myplaces));
	    TextView myplaces_label = (TextView)myplaces.findViewById(R.id.label);
	    myplaces_label.setText(res.getString(R.string.tab_myplaces));
	    
	    View videos = getLayoutInflater().inflate(R.layout.tabindicator, null);
	    ImageView videos_icon = (ImageView)videos.findViewById(R.id.icon);
	    videos_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_videos));
	    TextView videos_label = (TextView)videos.findViewById(R.id.label);
	    videos_label.setText(res.getString(R.string.tab_media));
	    
	    View settings = getLayoutInflater().inflate(R.layout.tabindicator, null);
	    ImageView settings_icon = (ImageView)settings.findViewById(R.id.icon);
	    settings_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_settings));
	    TextView settings_label = (TextView)settings.findViewById(R.id.label);
	    settings_label.setText(res.getString(R.string.tab_settings));
	    
	    // Initialize an Intent and set the class which will be kicked off when this Tab is clicked
	    Intent weather = new Intent(this, WeatherActivity.class);
	    weather.putExtra("home", true);
	    weather.putExtra("start", true);
	    
	    Intent media = new Intent(this, MediaActivity.class);
	    
        // Initialize a TabSpec for each tab and add it to the TabHost
        tabHost.addTab(tabHost.newTabSpec("home").setIndicator(home).setContent(weather));
        tabHost.addTab(tabHost.newTabSpec("search").setIndicator(search).setContent(new Intent(this, SearchActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("myplaces").setIndicator(myplaces).setContent(new Intent(this, MyPlacesActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("media").setIndicator(videos).setContent(media));
        tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(settings).setContent(new Intent(this, SettingsActivity.class)));
        // Tab 0 is selected before the listener is attached, so startup shows no ad; updateTabs is
        // then called directly to paint the first selection.
        tabHost.setCurrentTab(0);
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				updateTabs();
				// Every switch to a tab other than home shows an ad, including a return to a tab
				// already seen.
				if (!tabId.equals("home")) {
					showInterstitial();
				}
			}
		});
        updateTabs();
        
	    // The extra passed on by the splash screen; the default 0 means none.
	    int location = getIntent().getIntExtra("location", 0);
	    
	    if (location > 0) {
        	// Started as a separate activity above the tab host, not inside a tab.
        	Intent intent = new Intent(TabView.this, WeatherActivity.class);
        	intent.putExtra("location", location);
        	startActivity(intent);
	    }
    }
    
    /**
     * Resets every indicator to the normal background, then marks the current one; in the reverse
     * order the selected tab would be painted plain as well.
     */
    private void updateTabs() {
        for (int i = 0; i < getTabHost().getTabWidget().getChildCount(); i++) {
	        getTabHost().getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));
        }
        getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab()).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_bg));
    }
    
    /**
     * The last interstitial, kept so the next one can close it first.
     */
    private AdvantageAds advantageAds;
    private boolean showRestartAd;
    
    /**
     * Closes the previous ad, then builds a new one against the current tab's activity, which must
     * be a Base. Any other activity throws on the cast, and the error is only printed, so no ad is
     * shown.
     */
    private void showInterstitial() {
    	if (advantageAds != null) advantageAds.closeAds();
    	
    	try {
    		Base activity = (Base)getLocalActivityManager().getCurrentActivity();
    		advantageAds = new AdvantageAds(activity, "YOUR_INTERSTITIAL_POSITION_ID", R.id.advantage_container_interstitial);
    		advantageAds.showInterstitial(activity, Base.mTargetingObject);
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}	
    }
}

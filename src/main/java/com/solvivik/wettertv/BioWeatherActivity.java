/*
 * Shows bio or pollen weather for one location as swipeable pages, one per forecast entry, with a
 * row of nav labels marking the current page. onCreate reads the location JSON, type and start
 * page from the intent, then fetchBioWeather requests the data. The request callback parses the
 * reply into result, and showBioWeather rebuilds the pager, labels the nav and reloads ads. Page
 * selections and nav taps both set page and re-highlight the nav, and a settled swipe sends one
 * page view. On resume, the data is fetched again once it is more than an hour old.
 */
package com.solvivik.wettertv;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BioWeatherActivity extends Base implements ANXHTTPRequestListener, ViewPager.OnPageChangeListener {
    JSONObject currentLocation;
    
    /**
     * Location id taken from the intent JSON; it stays 0 when that JSON cannot be parsed and is
     * then sent as id=0.
     */
    int location;
    /**
     * API path segment. "pollen" also selects the pollen ad slot and tracking prefix; any other
     * value gets the default ones.
     */
    String type;
    /**
     * Zero-based index of the selected pager page and of the highlighted nav label.
     */
    int page;
    
    LinearLayout nav;
    /**
     * True until the first successful load, so the page from the intent is applied only once.
     */
    boolean start;

    private ViewPagerAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Set by onPageSelected and cleared when the swipe settles, so each page change sends one page
     * view.
     */
    private boolean isPageChanged = false;
    JSONObject lastAds = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bioweather);

        nav = (LinearLayout) findViewById(R.id.nav);
        
        mViewPagerAdapter = new ViewPagerAdapter();
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        try {
            currentLocation = new JSONObject(getIntent().getStringExtra("location"));
            location = currentLocation.getInt("id");
        } catch (JSONException e) {
            Log.e("ATWETTERTV", Log.getStackTraceString(e));
        }

        if (getIntent().hasExtra("targeting")) {
            // Overwrites the static targeting that all screens share.
            mTargetingObject = (AdTargeting) getIntent().getSerializableExtra("targeting");
        }

        type = getIntent().getStringExtra("type");
        
        // The pager index is zero-based, so the default of 1 opens the second page.
        page = getIntent().getIntExtra("page", 1);
        start = true;

        fetchBioWeather();
    }
    
    public void refresh() {
        super.refresh();
        
        fetchBioWeather();
    }

    public void changePage (View view) {
        // The nav label's tag must hold its page index as a numeric string; otherwise parseInt
        // throws NumberFormatException.
        page = Integer.parseInt((String) view.getTag());        
        updateNav(false);
        mViewPager.setCurrentItem(page, true);
    }

    private void fetchBioWeather () {
        // The dialog opened here is closed in both request callbacks.
        startLoading();

        String url = "http://api.forecast.example/de/api/" + type + "/?id=" + location;
        ANXHTTPRequest weatherRequest = new ANXHTTPRequest();
        weatherRequest.setUrl(url);
        weatherRequest.setDelegate(this);
        // The tag is handed back to both callbacks, which ignore it.
        weatherRequest.setTag(20);
        weatherRequest.start();
    }

    /**
     * Replaces the pager with a text message. A layout without these views raises a
     * NullPointerException, which is caught and only printed.
     */
    private void showInfo (String text) {
        try {
            ScrollView info = (ScrollView) this.findViewById(R.id.homeinfo);
            TextView infomsg = (TextView) info.findViewById(R.id.homeinfomsg);
            infomsg.setText(text);
            info.setVisibility(View.VISIBLE);
            if (mViewPager != null) {
                mViewPager.setVisibility(View.GONE);
            }
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public void ANXHTTPRequestFailed (int tag) {
        finishLoading();
        showInfo("Leider ist ein Fehler aufgetreten. Bitte überprüfen Sie Ihre Internetverbindung.");
    }

    public void ANXHTTPRequestFinished (String data, int tag) {       
        finishLoading();

        try {
            result = new JSONObject(data);
            // Stored in seconds and set only when parsing succeeds. A malformed response shows
            // the error text, as a failed request does.
            lastUpdate = System.currentTimeMillis() / 1000;
            showBioWeather();
        }
        catch (JSONException e) {
            showInfo(getString(R.string.sorry_an_error_occured));
        }
    }
    
    @Override
    protected String getPositionId() {
        // The pollen type gets its own ad slot; every other type shares the default.
        String posId = "2848971";
        if (type != null && type.equals("pollen")) {
            posId = "2848975";
        }
        return posId;
    }

    private void showBioWeather () {
        ScrollView info = (ScrollView) this.findViewById(R.id.homeinfo);
        info.setVisibility(View.GONE);
        // A fresh adapter drops the previous pages. If a required key is missing, the error text
        // replaces the pager.
        mViewPagerAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setVisibility(View.VISIBLE);
        
        try {
            JSONArray forecasts = result.getJSONArray("forecast");
            JSONObject meta = result.getJSONObject("meta");
            if (type.equals("pollen")) {
                tracker.trackPageView("/Pollenwetter-" + meta.getString("name"));
            }
            else {
                tracker.trackPageView("/Gesundheitswetter-" + meta.getString("name"));
            }

            // A response without "ads_android" throws here, before any page is built, and the
            // error text is shown.
            lastAds = result.getJSONObject("ads_android");
            // Rebuilds the banner with this screen's slot now that data is present.
            initAdvantageAds();
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mViewPagerAdapter.removeAllViews();
            float scale = this.getResources().getDisplayMetrics().density;
            
            // Forecast i fills page i and labels nav child i, so the nav layout needs at least as
            // many children as there are forecasts.
            for (int i = 0; i < forecasts.length(); i ++) {
                JSONObject forecast = forecasts.getJSONObject(i);
                
                RelativeLayout bioWeather = (RelativeLayout) inflater.inflate(R.layout.bio_view, null);
                ((TextView) bioWeather.findViewById(R.id.location)).setText(meta.getString("name"));
                ((TextView) bioWeather.findViewById(R.id.time)).setText(forecast.getString("time"));
                ((TextView) nav.getChildAt(i)).setText(forecast.getString("time_nav"));

                LinearLayout valuesContainer = (LinearLayout) bioWeather.findViewById(R.id.values);
                JSONArray values = forecast.getJSONArray("values");

                for (int j = 0; j < values.length(); j ++) {
                    JSONObject value = values.getJSONObject(j);

                    LinearLayout bioValue = (LinearLayout) inflater.inflate(R.layout.bio_value, null);
                    ((TextView) bioValue.findViewById(R.id.name)).setText(value.getString("name"));
                    ((TextView) bioValue.findViewById(R.id.level_text)).setText(value.getString("level_text"));
                    
                    // Looks up drawable level_N by name at runtime; getIdentifier returns 0 when
                    // no such drawable exists.
                    int res_level = this.getResources().getIdentifier("level_" + value.getInt("level"), "drawable", this.getPackageName());
                    ImageView icon = (ImageView) bioValue.findViewById(R.id.level);
                    icon.setImageResource(res_level);

                    // bar width grows by 29dp per level
                    int width = (int) (value.getInt("level") * 29 * scale + 0.5f);
                    // Example: level 3 at density 2.0 gives (int)(3 × 29 × 2 + 0.5) = 174 px;
                    // level 0 gives a width of 0.
                    icon.getLayoutParams().width = width;

                    valuesContainer.addView(bioValue, lp);
                }

                mViewPagerAdapter.addView(bioWeather);
            }

            // Tells the pager that the page count changed, after all pages are added.
            mViewPagerAdapter.notifyDataSetChanged();

            updateNav(false);
            
            // Only the first successful load moves the pager to the page from the intent.
            if (start) {
                start = false;
                mViewPager.setCurrentItem(page, true);
            }
        } catch (JSONException e) {
            showInfo(getString(R.string.sorry_an_error_occured));
            Log.e("ATWETTERTV", Log.getStackTraceString(e));
        }
    }
    
    /**
     * Clears every label's background, then colours the label at index page orange. With hide set
     * to true, it hides all labels instead and highlights none.
     */
    private void updateNav (Boolean hide) {
        for (int i = 0; i < nav.getChildCount(); i ++) {
            TextView text = (TextView)nav.getChildAt(i);
            text.setBackgroundColor(Color.TRANSPARENT);
            
            if (i == page && !hide) {
                text.setBackgroundColor(Color.rgb(255, 130, 0));
            }
            
            if (hide) {
                text.setVisibility(View.GONE);
            }
            else {
                text.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void onResume() {
        super.onResume();
        // Refreshes only after a successful load and once more than 3600 s have passed. Loaded at
        // 1000 s and resumed at 4700 s gives 3700 > 3600, so it reloads; a gap of exactly 3600
        // does not.
        if (this.lastUpdate > 0) {
            long currentTime = System.currentTimeMillis() / 1000;
            int maxValidTime = 3600;
            long diff = currentTime - this.lastUpdate;
            if (maxValidTime > 0 && diff > maxValidTime) {
                this.refresh();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
        // The idle state is reached when a swipe settles.
        case ViewPager.SCROLL_STATE_IDLE:
            // Sends the page view only after a swipe settles on a new page, using the location
            // name from the intent rather than the one in the response.
            if (isPageChanged) {
                String viewName;
                try {
                    if (currentLocation != null) {
                        if (type.equals("pollen")) {
                            viewName = "/Pollenwetter-" + currentLocation.getString("name");
                        }
                        else {
                            viewName = "/Gesundheitswetter-" + currentLocation.getString("name");
                        }
                        tracker.trackPageView(viewName);
                    }
                } catch (Exception e) {
                    Log.e("ATWETTERTV", Log.getStackTraceString(e));
                }
                isPageChanged = false;
            }
            break;
            
        case ViewPager.SCROLL_STATE_DRAGGING:
            break;
            
        case ViewPager.SCROLL_STATE_SETTLING:
            break;
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int pageNr) {
        // Keeps page and the nav highlight in step with the pager.
        page = pageNr;
        isPageChanged = true;
        updateNav(false);
    }
}

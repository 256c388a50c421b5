/*
 * Shows the current weather and a multi-day forecast for one place as pages of a ViewPager, with a
 * row of tappable labels in the nav layout that mirrors the pager. Data comes from the forecast
 * API either by place id (fetchWeather) or by network location (fetchCurrentPlace, its
 * LocationListener and a 10-second timeout thread and Handler). Both requests report back to
 * ANXHTTPRequestFinished or ANXHTTPRequestFailed, and a parsed result is turned into pages by
 * showWeather. The fields page, location, currentLocation and tryGetLocation are shared between
 * the HTTP callbacks, the location callbacks, the pager callbacks and the buttons. Ad banners and
 * interstitials are reloaded on page changes and resumes.
 */
package com.solvivik.wettertv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class WeatherActivity extends Base implements ANXHTTPRequestListener, ViewPager.OnPageChangeListener {

	/**
	 * Rebuilt in showWeather; page 0 is the current weather and page i+1 is forecast entry i.
	 */
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * Holds a label TextView at each even child index with non-TextView separators between, so
	 * pager page p maps to nav child p*2.
	 */
	LinearLayout nav;
	ANXHTTPRequestListener instance;
	Boolean start;
	Boolean home;
	/**
	 * Id of the place to fetch; replaced by the server's meta id after each successful load, and
	 * by the first saved location in fetchHome.
	 */
	int location;
	/**
	 * Index of the selected pager page, kept in step by onPageSelected and reset to 0 whenever a
	 * load starts or finishes.
	 */
	int page;
	/**
	 * The "meta" object of the last shown result; used by fav, uwz, pollen, health and page
	 * tracking.
	 */
	JSONObject currentLocation;
	JSONObject lastAds;
	AdvantageAds advantageAdsInterstitial;
	/**
	 * Set when a page is selected and cleared once scrolling settles, so ads and tracking run once
	 * per page change.
	 */
	private boolean isPageChanged = false;
	
	LocationManager locationManager;
	LocationListener locationListener;
	/**
	 * Seconds since the epoch of the last handled location fix; refresh resets it to 0.
	 */
	long lastLocationUpdate;
	 
	/**
	 * True only while a location lookup is pending; the listener and the timeout both check it so
	 * only one of them acts on a lookup.
	 */
	Boolean tryGetLocation = false;
	Thread locationTimeoutThread;
	/**
	 * Set from the targeting country in showWeather and picks the national or international ad
	 * position ids.
	 */
	boolean national = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.weather);
		
		if (!"forecast.example".equals("forecast.example")) {
			Toast.makeText(this, "Using forecast.example", Toast.LENGTH_SHORT).show();
		}
		
		nav = (LinearLayout) findViewById(R.id.nav);
		
		page = 0;
		
		
		mViewPagerAdapter = new ViewPagerAdapter();
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		
		//Ad resizing and Viewpager Resizing
		AdWrapper advantageAdsWrapper = (AdWrapper) findViewById(R.id.advantage_container);
		// Whenever the ad container changes height, the pager height is set from the old and new
		// heights minus a 15 dp buffer converted to pixels.
		advantageAdsWrapper
		.setOnSizeChangedListener(new AdWrapper.OnSizeChangedListener() {

			@Override 
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				if (mViewPager != null) {
					int senseBuffer = AdvantageAds.convertDpToPixel(WeatherActivity.this, 15);
					ViewGroup.LayoutParams layoutParams = mViewPager
							.getLayoutParams();
					layoutParams.height = oldh - h - senseBuffer;
					mViewPager.requestLayout();
				}
			}
		});
		
		// "home" picks the location or saved-place flow in load; "location" is the place id used
		// when home is false.
		home = getIntent().getBooleanExtra("home", false);
		start = getIntent().getBooleanExtra("start", false);
		location = getIntent().getIntExtra("location", 0);
		
		try {
			// Outside the home screen the content layout's bottom margin is set to zero; any
			// failure here is swallowed.
			if (!home) {				
				View view = findViewById(R.id.layout);
				if (view != null) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
					params.bottomMargin = 0; // bottomMargin property is in ViewGroup.MarginLayoutParams
				}
			}
		} catch (Exception e) {
		}
		
		initFavButton();
		initRefreshButton();
		
		// Kept so the location listener can pass this activity as the HTTP delegate.
		instance = this;
		// Location listener
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		locationListener = new LocationListener() {
			// Called back when location changes

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			// Reached from the system, from fetchCurrentPlace when the network provider is off,
			// and from the timeout handler. GPS is switched off in the saved settings, so later
			// calls to initHome go to the saved places instead of locating again.
			public void onProviderDisabled(String provider) {
				// location retrieve NOT possible
				tryGetLocation = false;
				locationManager.removeUpdates(locationListener);
				
				settings.gps = false;
				settings.save();
				
				// With saved places the first one is shown after the alert; without any, only the
				// hint to choose a place remains.
				if (settings.locations.length() > 0) {
					showAlert("Fehler", "Ortung nicht möglich oder Dienst deaktiviert. Bitte überprüfen Sie Ihre Einstellungen");
					// location not available
					fetchHome();
				} else {
					finishLoading();
					try {
						showInfo(getString(R.string.please_select_location));
					} catch (Exception e) {
						showInfo("Bitte wählen Sie Ihren Ort über \"Meine Orte\" aus, der am Homescreen angezeigt werden sollte oder aktivieren Sie die Ortungsdienste um jederzeit das Wetter Ihres Standortes zu erhalten.");
						e.printStackTrace();
					}
				}
			}
			 
			
			// The first fix ends the lookup: updates are removed and a coordinate-based request
			// with tag 10 is sent, whose answer goes to ANXHTTPRequestFinished like an id-based
			// one.
			public void onLocationChanged(Location location) { 

				// a location update could be invoked twice or delayed. Only the first attempt should be handled
				if (tryGetLocation == true) {
					tryGetLocation = false;
					
					if (lastLocationUpdate == 0 && System.currentTimeMillis()/1000 - lastLocationUpdate < 180) {
						finishLoading();
						updateNav(false);
						return;					
					}
					
					startLoading();
			
					lastLocationUpdate = System.currentTimeMillis()/1000;
					
					double latitude = location.getLatitude();
					double longitude = location.getLongitude();
					
					locationManager.removeUpdates(locationListener);		
											
					// Asks for nine days of forecast for the latitude and longitude of the fix.
					String url = "https://api.forecast.example/de/api/weather/?lat=" + latitude + "&lon=" + longitude + "&days=9&country=at";
					ANXHTTPRequest request = new ANXHTTPRequest();
					request.setUrl(url);
					request.setDelegate(instance);
					request.setTag(10);
					request.start();
				}
			}
		};

		// weather for saved locations
		load();
		
		
		//Sidebar / nav ad
		initAds();
		// Ads are set up after load has started the weather request.
		initAdvantageAds();
	}
	
	@Override
	protected String getPositionId() {		
		// The result depends on national, which stays false until a result with targeting data has
		// been shown.
		return this.national ? "NATIONAL_POSITION_ID" : "INTERNATIONAL_POSITION_ID";
	}
	
	/**
	 * The view's tag must be a string holding a page index, or parseInt throws.
	 */
	public void changePage(View view) {
		int target = Integer.parseInt((String) view.getTag());
		
		// page still holds the page left, so onPageSelected can decide on the interstitial.
		mViewPager.setCurrentItem(target,true);
		
		page = target;
		updateNav(false);
	}
	
	// public override
	public void ANXHTTPRequestFailed(int tag) {
		// Tag 40 is the ads request; on failure the weather is loaded anyway. All other tags are
		// weather requests and end in the error message.
		if (tag == 40) {
			load();
		} else {
			finishLoading();
			try {
				showInfo(getString(R.string.sorry_an_error_occured));
			} catch (Exception e) {
				showInfo("Leider ist ein Fehler aufgetreten. Bitte überprüfen Sie Ihre Internetverbindung.");
				e.printStackTrace();
			}
		}
	}
	
	// public override
	public void ANXHTTPRequestFinished(String response, int tag) {
		// Closes the loading indicator before parsing, so a parse error leaves no spinner behind.
		finishLoading();
		
		Boolean weather = false;
		
		try {
			if (tag == 40) {
				// Ads response: the "ads_android" object is stored in the settings and the weather
				// is then loaded.
				result = new JSONObject(response);
				settings.ads = result.getJSONObject("ads_android");
				settings.save();
				load();
			} else {
				weather = true; // for displaying "error" alert
				
				result = new JSONObject(response);
				// lastUpdate is in seconds and is compared against one hour in onResume.
				lastUpdate = System.currentTimeMillis() / 1000;
				showWeather();
			}
		} catch (JSONException jex) {
			// A parse error only shows a message for weather responses; a broken ads response is
			// only logged.
			if (weather) {
				try {
					showInfo(getString(R.string.sorry_an_error_occured));
				} catch (Exception e) {
					showInfo("Leider ist ein Fehler aufgetreten. Bitte überprüfen Sie Ihre Internetverbindung.");
					e.printStackTrace();
				}
			}
			jex.printStackTrace();
		}
	}
	
	/**
	 * Builds every page from the parsed result. A missing key in current, forecast or meta aborts
	 * the build and shows the error message; missing targeting data only clears mTargetingObject.
	 */
	private void showWeather() {
		RelativeLayout view;
		RelativeLayout ccl;
		LayoutInflater inflater;
		
		ScrollView scrollview = (ScrollView) findViewById(R.id.homeinfo);
		scrollview.setVisibility(View.GONE);
		
		// A new adapter drops the pages of any earlier result before the new ones are added.
		mViewPagerAdapter = new ViewPagerAdapter();
		mViewPager.setAdapter(mViewPagerAdapter);

		mViewPager.setVisibility(View.VISIBLE);
		
			
		mTargetingObject = new AdTargeting();
		try {
			JSONObject targeting = result.getJSONObject("targeting");
			mTargetingObject.setContinent(targeting.getString("continent"));
			mTargetingObject.setCountry(targeting.getString("country"));
			mTargetingObject.setCurrent_place(targeting.getString("current_place"));		
			mTargetingObject.setMeasured_place(targeting.getString("measured_place"));
			mTargetingObject.setProvince(targeting.getString("province"));
			mTargetingObject.setRegion(targeting.getString("region"));
			mTargetingObject.setSym(targeting.getInt("sym"));
			mTargetingObject.setTt(targeting.getInt("tt"));
			// The ad region counts as national when the country string contains this substring.
			this.national = targeting.getString("country").contains("sterreich");
		} catch (JSONException e1) {
			mTargetingObject = null;
		}
		
		
		try {
			// Current weather
			JSONObject current = result.getJSONObject("current");
			
			JSONArray forecasts = result.getJSONArray("forecast");
			
			JSONObject meta = result.getJSONObject("meta");
			tracker.trackPageView("/Wetter-" + meta.getString("name"));
			
			//Save new ads
			lastAds = result.getJSONObject("ads_android");
			
			initAdvantageAds(true);
			currentLocation = meta;
			// The id from the server replaces the requested one, so a location-based load gets a
			// real place id for the favourite check and later refreshes.
			location = meta.getInt("id");			
			
			// saved location?
			Boolean saved = checkLocation(location);
			// The favourite button is offered only for places not yet saved.
			if (!saved) {
				findViewById(R.id.fav).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.fav).setVisibility(View.GONE);
			}
			
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			ccl = (RelativeLayout) inflater.inflate(
					R.layout.weather_current, null);
			TextView location_txt = (TextView) ccl.findViewById(R.id.location);
			location_txt.setText(meta.getString("name"));
			TextView time_txt = (TextView) ccl.findViewById(R.id.time);
			time_txt.setText(current.getString("time"));
			// Nav child 0 is the label for the current-weather page.
			TextView nav_txt = (TextView) nav.getChildAt(0);
			nav_txt.setText(current.getString("time_nav"));
			TextView tt = (TextView) ccl.findViewById(R.id.tt);
			tt.setText(current.getString("TT"));
			TextView ffx = (TextView) ccl.findViewById(R.id.ffx);
			ffx.setText(current.getString("FFX"));
			TextView pp0 = (TextView) ccl.findViewById(R.id.pp0);
			pp0.setText(current.getString("PP0"));
			TextView rr = (TextView) ccl.findViewById(R.id.rr);
			rr.setText(current.getString("RR"));
			TextView hi = (TextView) ccl.findViewById(R.id.hi);
			hi.setText(current.getString("HI"));
			TextView sunrise = (TextView) ccl.findViewById(R.id.sunrise);
			sunrise.setText(current.getString("sunrise") + " "
					+ meta.getString("timezone"));
			TextView sunset = (TextView) ccl.findViewById(R.id.sunset);
			sunset.setText(current.getString("sunset") + " "
					+ meta.getString("timezone"));
			TextView moonphase = (TextView) ccl.findViewById(R.id.moonphase);
			moonphase.setText(current.getString("moonphase_label"));
			//daytime
			int res_moon = getResources().getIdentifier("moon_" + current.getString("moonphase"), "drawable", getPackageName());
			// Icon names are built as daytime + "_" + SYM; for example a daytime of d and SYM of 5
			// look up drawable d_5. getIdentifier returns 0 when no drawable has that name.
			int res_sym = getResources().getIdentifier(current.getString("daytime") + "_" + current.getString("SYM"), "drawable", getPackageName());
			
			ImageView moon = (ImageView) ccl.findViewById(R.id.moon);
			moon.setImageResource(res_moon);
			ImageView sym = (ImageView) ccl.findViewById(R.id.sym);
			sym.setImageResource(res_sym);		

			// buttons
			ccl.findViewById(R.id.buttons).setVisibility(View.GONE);
			ccl.findViewById(R.id.line_buttons).setVisibility(View.VISIBLE);
			ccl.findViewById(R.id.button_health).setVisibility(View.GONE);
			ccl.findViewById(R.id.button_pollen).setVisibility(View.GONE);
			ccl.findViewById(R.id.button_pollen_border).setVisibility(View.GONE);
			ccl.findViewById(R.id.button_uwz).setVisibility(View.GONE);
						
			// Bio places get the health and pollen buttons.
			if (meta.getBoolean("bio") == true) {
				ccl.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
				ccl.findViewById(R.id.line_buttons).setVisibility(View.VISIBLE);
				ccl.findViewById(R.id.button_health).setVisibility(View.VISIBLE);
				ccl.findViewById(R.id.button_pollen).setVisibility(View.VISIBLE);
				ccl.findViewById(R.id.button_pollen_border).setVisibility(View.VISIBLE);
			}
						
			// A non-empty warning link adds its button; with no bio buttons beside it, the
			// full-width background is used instead.
			if (!meta.getString("uwz_link").equals("")) {
				ccl.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
				ccl.findViewById(R.id.line_buttons).setVisibility(View.VISIBLE);
				ccl.findViewById(R.id.button_uwz).setVisibility(View.VISIBLE);
				ccl.findViewById(R.id.buttons).setBackgroundResource(R.drawable.weather_bg_button_uwz);
				
				if (meta.getBoolean("bio") == false) {
					ccl.findViewById(R.id.buttons).setBackgroundResource(R.drawable.weather_bg_button_uwz_full);
				}
			}

			mViewPagerAdapter.addView(ccl);

			
			// Forecasts
			TextView ctv;
			// Forecast entry i becomes pager page i+1 and is labelled by nav child i*2+2; for
			// example entry 2 is page 3 and child 6.
			for (int i = 0; i < forecasts.length(); i++) {
				// page views
				JSONObject forecast = forecasts.getJSONObject(i);
				view = (RelativeLayout) inflater.inflate(
						R.layout.weather_forecast, null);		
				ctv = (TextView) view.findViewById(R.id.location);
				ctv.setText(meta.getString("name"));
				ctv = (TextView) view.findViewById(R.id.time);
				ctv.setText(forecast.getString("time"));
				ctv = (TextView) nav.getChildAt(i * 2 + 2);
				ctv.setText(forecast.getString("time_nav"));

				// buttons
				view.findViewById(R.id.buttons).setVisibility(View.GONE);
				view.findViewById(R.id.line_buttons).setVisibility(View.VISIBLE);
				view.findViewById(R.id.button_health).setVisibility(View.GONE);
				view.findViewById(R.id.button_pollen).setVisibility(View.GONE);
				view.findViewById(R.id.button_pollen_border).setVisibility(View.GONE);
				view.findViewById(R.id.button_uwz).setVisibility(View.GONE);
				
				// Bio and warning buttons appear only on the first four forecast days, i = 0 to 3.
				if (i <= 3 && meta.getBoolean("bio") == true) {
					view.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
					view.findViewById(R.id.line_buttons).setVisibility(View.VISIBLE);
					view.findViewById(R.id.button_health).setVisibility(View.VISIBLE);
					view.findViewById(R.id.button_pollen).setVisibility(View.VISIBLE);
					view.findViewById(R.id.button_pollen_border).setVisibility(View.VISIBLE);
				}
				
				if (i <= 3 && !meta.getString("uwz_link").equals("")) {
					view.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
					view.findViewById(R.id.line_buttons).setVisibility(View.VISIBLE);
					view.findViewById(R.id.button_uwz).setVisibility(View.VISIBLE);
					view.findViewById(R.id.buttons).setBackgroundResource(R.drawable.weather_bg_button_uwz);
					
					if (meta.getBoolean("bio") == false) {
						view.findViewById(R.id.buttons).setBackgroundResource(R.drawable.weather_bg_button_uwz_full);
					}
				}
				
				// For each part of the day, an optional "hide" flag blanks its values, but only on
				// the first forecast day. INVISIBLE keeps the layout space so the other columns do
				// not move.
				Boolean hide = false;
				// forecast morning
				hide = false;
				if (forecast.getJSONObject("forecast_morning").has("hide")) {
					hide = forecast.getJSONObject("forecast_morning").getBoolean("hide");
				}
				if (i == 0 && hide) {
					view.findViewById(R.id.morning_tx).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.morning_tn).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.morning_ffx).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.morning_rr).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.morning_sym).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.morning_ffx_icon).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.morning_rr_icon).setVisibility(View.INVISIBLE);
				}
				
				// Values are still filled in for hidden parts; they just stay invisible.
				ctv = (TextView) view.findViewById(R.id.morning_tx);
				ctv.setText(forecast.getJSONObject("forecast_morning").getString("TX"));
				ctv = (TextView) view.findViewById(R.id.morning_tn);
				ctv.setText(forecast.getJSONObject("forecast_morning").getString("TN"));				
				ctv = (TextView) view.findViewById(R.id.morning_ffx);
				ctv.setText(forecast.getJSONObject("forecast_morning").getString("FFX"));
				ctv = (TextView) view.findViewById(R.id.morning_rr);
				ctv.setText(forecast.getJSONObject("forecast_morning").getString("RR"));
				//daytime
				res_sym = getResources().getIdentifier(forecast.getJSONObject("forecast_morning").getString("daytime") + "_" + forecast.getJSONObject("forecast_morning").getString("SYM"), "drawable", getPackageName());
				ImageView morning_sym = (ImageView) view.findViewById(R.id.morning_sym);
				morning_sym.setImageResource(res_sym);
				
				// forecast afternoon
				hide = false;
				if (forecast.getJSONObject("forecast_afternoon").has("hide")) {
					hide = forecast.getJSONObject("forecast_afternoon").getBoolean("hide");
				}
				if (i == 0 && hide) {
					view.findViewById(R.id.afternoon_tx).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.afternoon_tn).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.afternoon_ffx).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.afternoon_rr).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.afternoon_sym).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.afternoon_ffx_icon).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.afternoon_rr_icon).setVisibility(View.INVISIBLE);
				}
				
				ctv = (TextView) view.findViewById(R.id.afternoon_tx);
				ctv.setText(forecast.getJSONObject("forecast_afternoon").getString("TX"));
				ctv = (TextView) view.findViewById(R.id.afternoon_tn);
				ctv.setText(forecast.getJSONObject("forecast_afternoon").getString("TN"));
				ctv = (TextView) view.findViewById(R.id.afternoon_ffx);
				ctv.setText(forecast.getJSONObject("forecast_afternoon").getString("FFX"));
				ctv = (TextView) view.findViewById(R.id.afternoon_rr);
				ctv.setText(forecast.getJSONObject("forecast_afternoon").getString("RR"));
				res_sym = getResources().getIdentifier(forecast.getJSONObject("forecast_afternoon").getString("daytime") + "_" + forecast.getJSONObject("forecast_afternoon").getString("SYM"), "drawable", getPackageName());				
				ImageView afternoon_sym = (ImageView) view.findViewById(R.id.afternoon_sym);
				afternoon_sym.setImageResource(res_sym);

				// forecast evening
				hide = false;
				if (forecast.getJSONObject("forecast_evening").has("hide")) {
					hide = forecast.getJSONObject("forecast_evening").getBoolean("hide");
				}
				if (i == 0 && hide) {
					view.findViewById(R.id.evening_tx).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.evening_tn).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.evening_ffx).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.evening_rr).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.evening_sym).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.evening_ffx_icon).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.evening_rr_icon).setVisibility(View.INVISIBLE);
				}
				
				ctv = (TextView) view.findViewById(R.id.evening_tx);
				ctv.setText(forecast.getJSONObject("forecast_evening").getString("TX"));
				ctv = (TextView) view.findViewById(R.id.evening_tn);
				ctv.setText(forecast.getJSONObject("forecast_evening").getString("TN"));
				ctv = (TextView) view.findViewById(R.id.evening_ffx);
				ctv.setText(forecast.getJSONObject("forecast_evening").getString("FFX"));
				ctv = (TextView) view.findViewById(R.id.evening_rr);
				ctv.setText(forecast.getJSONObject("forecast_evening").getString("RR"));
				res_sym = getResources().getIdentifier(forecast.getJSONObject("forecast_evening").getString("daytime") + "_" + forecast.getJSONObject("forecast_evening").getString("SYM"), "drawable", getPackageName());				
				ImageView evening_sym = (ImageView) view.findViewById(R.id.evening_sym);
				evening_sym.setImageResource(res_sym);

				// forecast night
				hide = false;
				if (forecast.getJSONObject("forecast_night").has("hide")) {
					hide = forecast.getJSONObject("forecast_night").getBoolean("hide");
				}
				if (i == 0 && hide) {
					view.findViewById(R.id.night_tx).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.night_tn).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.night_ffx).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.night_rr).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.night_sym).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.night_ffx_icon).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.night_rr_icon).setVisibility(View.INVISIBLE);
				}
				ctv = (TextView) view.findViewById(R.id.night_tx);
				ctv.setText(forecast.getJSONObject("forecast_night").getString("TX"));
				ctv = (TextView) view.findViewById(R.id.night_tn);
				ctv.setText(forecast.getJSONObject("forecast_night").getString("TN"));
				ctv = (TextView) view.findViewById(R.id.night_ffx);
				ctv.setText(forecast.getJSONObject("forecast_night").getString("FFX"));
				ctv = (TextView) view.findViewById(R.id.night_rr);
				ctv.setText(forecast.getJSONObject("forecast_night").getString("RR"));
				res_sym = getResources().getIdentifier(forecast.getJSONObject("forecast_night").getString("daytime") + "_" + forecast.getJSONObject("forecast_night").getString("SYM"), "drawable", getPackageName());				
				ImageView night_sym = (ImageView) view.findViewById(R.id.night_sym);
				night_sym.setImageResource(res_sym);

				mViewPagerAdapter.addView(view);
			}

			// The adapter is notified once, after all pages have been added.
			mViewPagerAdapter.notifyDataSetChanged();

			// Every new result starts on the current-weather page with its nav label highlighted.
			page = 0;
			mViewPager.setCurrentItem(0, true);

			updateNav(false);
		} catch (JSONException ex) {
			// Unlike the HTTP callbacks, this call has no fallback text if the string resource
			// lookup fails.
			showInfo(getString(R.string.sorry_an_error_occured));
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * With clear true, every nav child is hidden, which is used while a load runs. With clear
	 * false, all are shown and the label at child page*2 gets an orange background; for example
	 * page 2 highlights child 4.
	 */
	private void updateNav(Boolean clear) {
		for (int i = 0; i < nav.getChildCount(); i++) {
			if (nav.getChildAt(i) instanceof TextView) {
				TextView ctv = (TextView) nav.getChildAt(i);				
				ctv.setBackgroundColor(Color.TRANSPARENT);
				if (i == page * 2 && clear == false) {
					ctv.setBackgroundColor(Color.rgb(255, 130, 0));
				}
				
				if (clear) {
					ctv.setVisibility(View.GONE);
				} else {
					ctv.setVisibility(View.VISIBLE);
				}
			} else {
				if (clear) {
					nav.getChildAt(i).setVisibility(View.GONE);
				} else {
					nav.getChildAt(i).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Adds the shown place to the favourites; currentLocation must be set, which showWeather does
	 * before the button becomes visible.
	 */
	public void fav(View view) {
		addFavorite(currentLocation);
		// exchange button with label
		findViewById(R.id.fav).setVisibility(View.GONE);
		showAlert("Hinweis","Der Ort wurde erfolgreich zu Ihren Favoriten hinzugefügt.");
	}
	
	/**
	 * Resetting lastLocationUpdate lets the next location fix be handled as a fresh one.
	 */
	public void refresh(View view) {
		super.refresh();
		// load home data
		lastLocationUpdate = 0;
		load();
	}
	
	/**
	 * Hides the favourite button until the next result decides whether it is shown.
	 */
	private void load() {
		findViewById(R.id.fav).setVisibility(View.GONE);
		
		if (home == true) {
			initHome();
		} else {
			fetchWeather();
		}		
	}
	
	/**
	 * GPS on means locating; otherwise the first saved place is shown, or a hint when there is
	 * none.
	 */
	private void initHome() {
		if (settings.gps == true) {
			// current place
			fetchCurrentPlace();
		} else if (settings.locations.length() > 0) {
			// location might have changed
			fetchHome();
		} else {
			finishLoading();
			try {
				showInfo(getString(R.string.please_select_location));
			} catch (Exception e) {
				showInfo("Bitte wählen Sie Ihren Ort über \"Meine Orte\" aus, der am Homescreen angezeigt werden sollte oder aktivieren Sie die Ortungsdienste um jederzeit das Wetter Ihres Standortes zu erhalten.");
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Swaps the pager for the info text; a missing view is only logged.
	 */
	private void showInfo(String msg) {
		try {
			ScrollView scrollview = (ScrollView) findViewById(R.id.homeinfo);
			TextView tv = (TextView) scrollview.findViewById(R.id.homeinfomsg);
			tv.setText(msg);
			scrollview.setVisibility(View.VISIBLE);
			if (mViewPager != null) {
				mViewPager.setVisibility(View.GONE);
			}
		} catch (NullPointerException nex) {
			nex.printStackTrace();
		}
	}
	
	/**
	 * Uses the current value of location, so fetchHome must set it first. Tag 11 marks an id-based
	 * weather request.
	 */
	private void fetchWeather() {
		startLoading();
		
		// The nav labels stay hidden until showWeather fills and shows them again.
		page = 0;
		updateNav(true);
		
		String url = "https://api.forecast.example/de/api/weather/?id=" + location + "&days=9&country=at";
		ANXHTTPRequest request = new ANXHTTPRequest();
		request.setUrl(url);
		request.setDelegate(instance);
		request.setTag(11);
		request.start();
	}
	
	/**
	 * Starts a network-provider lookup that ends in the listener on a fix, or in handlerNoLocation
	 * after 10 seconds.
	 */
	private void fetchCurrentPlace() {
		startLoading();
		
		page = 0;
		updateNav(true);
		
		// The plain indicator is closed and replaced by one showing the location message.
		finishLoading();
		startLoading(this, "", "Standort wird ermittelt");

		// remove previous location updates; (just in case; shouldn't generally be necessary)
		locationManager.removeUpdates(locationListener);
		// A timeout still waiting from an earlier request is stopped, so it cannot end this one.
		if (locationTimeoutThread != null) locationTimeoutThread.interrupt();
		 
		// retrieve location information
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// network provider possible
			tryGetLocation = true;
			// The timeout starts before updates are requested, so it also covers a provider that
			// never sends a fix.
			locationTimeoutThread = new Thread(threadLocationTimeout);
			locationTimeoutThread.start();
			
			// Register the listener with the Location Manager to receive location updates
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListener);
		} else {
			// Without a network provider the disabled path runs at once, turning GPS off in the
			// settings.
			locationListener.onProviderDisabled(null);
		}
	}
		 
		// no location received within 10 seconds? try to show default location (if possible)

		private Runnable threadLocationTimeout = new Runnable() {
			// Runs off the main thread and only signals the Handler, which then acts on the main
			// thread. An interrupt during the sleep skips the message, which is how a newer lookup
			// or onDestroy cancels it.
			public void run() {
				try {
					Thread.sleep(10 * 1000);
					handlerNoLocation.sendEmptyMessage(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }
		};
		 
		/**
		 * Created on the activity's thread, so handleMessage runs there. If the lookup is still
		 * pending, it is ended and handled as if the provider were disabled.
		 */
		private Handler handlerNoLocation = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (tryGetLocation) {
						locationManager.removeUpdates(locationListener);
						locationListener.onProviderDisabled(null);
					}
				} catch (Exception cex) {
					Log.e("ATWETTERTV", Log.getStackTraceString(cex));
				}
			}
		};
		
		/**
		 * Shows the first saved place. A malformed entry is only logged, so the loading indicator
		 * stays as it was.
		 */
		private void fetchHome() {
			try {
				// locations from server
				location = settings.locations.getJSONObject(0).getInt("id");
				fetchWeather();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * The click is tracked, then the warning link is opened only if its scheme is http or
		 * https. Any other scheme, or a missing currentLocation, ends without opening anything.
		 */
		public void uwz(View view) {
			try {
				tracker.trackEvent("Link", "UWZ", currentLocation.getString("name"), 0);

				Uri uwzUri = Uri.parse(currentLocation.getString("uwz_link"));
				if (!isWebLink(uwzUri)) {
					return;
				}
				Intent uwz = new Intent(Intent.ACTION_VIEW, uwzUri);
				startActivity(uwz);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * The scheme is compared ignoring case, so HTTPS also passes; a Uri without a scheme gives
		 * null, which matches neither.
		 */
		private static boolean isWebLink(Uri uri) {
			String scheme = uri.getScheme();
			return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
		}
		
		/**
		 * Opens the pollen view for the shown place. The day passed is the forecast index, with
		 * both page 0 and page 1 mapping to 0; for example page 3 passes 2.
		 */
		public void pollen(View view) {
			Intent intent = new Intent(this, BioWeatherActivity.class);
			intent.putExtra("type", "pollen");
			intent.putExtra("location", currentLocation.toString());
			if (mTargetingObject != null) {
				intent.putExtra("targeting", mTargetingObject);
			}
			
			int p = page;
			if (p > 0) {
				p--;
			}
			intent.putExtra("page", p);
			startActivity(intent);
		}
		
		/**
		 * Same as pollen, with the health type; page 4 passes 3, the last day that shows these
		 * buttons.
		 */
		public void health(View view) {
			Intent intent = new Intent(this, BioWeatherActivity.class);
			intent.putExtra("type", "health");
			intent.putExtra("location", currentLocation.toString());
			if (mTargetingObject != null) {
				intent.putExtra("targeting", mTargetingObject);
			}
			
			int p = page;
			if (p > 0) {
				p--;
			}
			intent.putExtra("page", p);
			startActivity(intent);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			// check saved location
			if (currentLocation != null && location > 0) {
				Boolean saved = checkLocation(location);
				if (saved) {
					findViewById(R.id.fav).setVisibility(View.GONE);
				} else {
					findViewById(R.id.fav).setVisibility(View.VISIBLE);
				}
			}
			
			
			// Results older than an hour trigger a full reload; for example lastUpdate 1000 and
			// now 4700 give diff 3700 > 3600. The early return skips the ad reload below, as the
			// reload shows new ads.
			if (lastUpdate > 0) {
				long now = System.currentTimeMillis() / 1000;
				int maxdiff = 60 * 60;
				long diff = now - lastUpdate;
				
				if (maxdiff > 0 && diff > maxdiff) {
					refresh(null);
					return;
				}
			}
						
			// The updateHome flag is used once, so the home place is reloaded a single time after
			// the settings ask for it.
			if (home && settings.updateHome == true) {
				settings.updateHome = false;
				initHome();
			} else {
				initAdvantageAds(true);	
			}
		}
		
		@Override
		public void onDestroy() {
			// A lookup still out ends with the screen, and its timeout turns no setting off.
			if (locationTimeoutThread != null) locationTimeoutThread.interrupt();
			// Removing updates stops a fix arriving after the screen is gone from starting a
			// request.
			locationManager.removeUpdates(locationListener);
			super.onDestroy();
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * Work for a page change is delayed until scrolling stops, so a swipe causes one tracking
		 * call and one ad reload.
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					if (isPageChanged == true) {
						try {
							if(currentLocation != null)
							{
								tracker.trackPageView("/Wetter-" + currentLocation.getString("name"));
							}
							
							View advantageContainer = findViewById(R.id.advantage_container);
							int advantageHeight = advantageContainer.getHeight();
							// Fixes the ad container at its current pixel height before the
							// reload, so the ad change does not resize the pager; any failure is
							// ignored.
							advantageContainer.getLayoutParams().height = advantageHeight;
							
							initAdvantageAds(true);
						}
						catch(Exception e)
						{};
						
						isPageChanged = false;
					}
					break;
				default:
					break;
			}
		}

		/**
		 * An interstitial shows when moving between the first two pages (current weather and first
		 * forecast day) and the later days, in either direction. For example 1 to 2 and 3 to 0
		 * show one, while 2 to 3 does not.
		 */
		public void onPageSelected(int position) {
			if ((this.page <= 1 && position > 1) || (this.page > 1 && position <=1)) {
				String positionId = this.national ? "NATIONAL_INTERSTITIAL_POSITION_ID" : "INTERNATIONAL_INTERSTITIAL_POSITION_ID";
				advantageAdsInterstitial = new AdvantageAds(this, positionId, R.id.advantage_container_interstitial);
				advantageAdsInterstitial.showInterstitial(this, mTargetingObject);
			}
			
			this.page = position;
			isPageChanged = true;
			updateNav(false);
		}
}

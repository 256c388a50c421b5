/*
 * Gives the app's activities shared lifecycle behaviour: analytics sessions and page tracking, a
 * network location fix kept in static fields for ad targeting, and an ad banner that is rebuilt
 * whenever that fix changes. onCreate loads the Settings application object and builds the
 * location listener. onResume then either requests one network fix or zeroes the coordinates and
 * reloads ads at once. onStart and onStop count started screens, so a prestitial ad opens only
 * when that count is zero. The class also offers a single loading dialog, alerts, favorite
 * storage, density-scaled toolbar buttons and a helper that sizes a ListView to fit all its rows.
 */
package com.solvivik.wettertv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import de.spring.mobile.SpringMobile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses override getPositionId, getOewaTrackingName and refresh to supply their ad slot,
 * tracking name and reload step.
 */
public class Base extends TrackedActivity implements Constants {
    /**
     * Static, so the last fix is shared by every activity and kept across screen changes; 0/0 is
     * written whenever the network provider is off.
     */
    protected static double lat;
    protected static double lng;
    /**
     * Static targeting passed to the ads by initAdvantageAds and onStart; while it is null, the
     * coordinates are not applied.
     */
    protected static AdTargeting mTargetingObject;
    protected LocationManager advantageLocationManager;
    protected LocationListener advantageLocationListener;
    
    protected AdvantageAds advantageAds, advantagePrestitial, advantageAttentionAds;
    /**
     * Counts started activities other than SplashActivity. Android starts the next activity before
     * stopping the previous one, so moving between screens keeps it above zero.
     */
    public static int foregroundCounter = 0;
    JSONObject result;
    EasyTracker tracker;
    Settings settings;
    SpringMobile spring;
	protected View.OnTouchListener dontInterceptListListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            // Disallow the touch request for parent scroll on touch of child
            // view
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };
    
    @Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		try {
			Window window = getWindow();
			window.setFormat(PixelFormat.RGBA_8888);
			window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		} catch (Exception e) {
			Log.e("ATWETTERTV", Log.getStackTraceString(e));
		}
	}
    
    LinearLayout buttonsLeft, buttonsRight;
    
    ProgressDialog pd;
    
    Map<String,String>  urls;
    Map<String,String>  queue;
    /**
     * Seconds since the epoch of the last successful load; 0 means nothing has loaded yet, and
     * BioWeatherActivity.onResume then skips its staleness check.
     */
    long lastUpdate;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // The cast requires the application class to be Settings, and load() must run before
        // favorites are read.
        settings = (Settings) getApplicationContext();
        settings.load();
        
        // Static, so it points at whichever Base activity was created last.
        Utils.context = this;
        
        this.lastUpdate = 0;
        
        tracker = EasyTracker.getTracker();
        try {
            // If construction throws, spring stays null, and each later postOewaTracking call
            // fails inside its own try and is only logged.
            spring = new SpringMobile("YOUR_SPRING_SITE_ID", "Forecast App", getApplicationContext());
        }
        catch (Exception e) {
            Log.e("ATWETTERTV", Log.getStackTraceString(e));
        }
        
        advantageLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        advantageLocationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
                advantageLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, advantageLocationListener,
                        getMainLooper());
            }

            @Override
            public void onProviderDisabled(String provider) {
                lat = 0;
                lng = 0;
                initAdvantageAds(true);
            }

            @Override
            public void onLocationChanged(Location location) {
                lat = location.getLatitude();
                lng = location.getLongitude();
                initAdvantageAds(true);
            }
        };
    }
    
    
    /**
     * Ad slot id for this screen. It is null here, so a plain Base screen builds an AdvantageAds
     * but never calls showAds.
     */
    protected String getPositionId() {
        return null;
    }
    
    protected String getOewaTrackingName() {
        return "RedCont/Wetter/WetterUeberblick";
    }

    /**
     * Sends the screen name under the key "cp" on every onResume; any failure is logged and
     * ignored.
     */
    protected void postOewaTracking() {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("cp", getOewaTrackingName());
            spring.commit(data);
        }
        catch (Exception e) {
            Log.e("ATWETTERTV", Log.getStackTraceString(e));
        }
    }
    
    protected void initAdvantageAds() {
        initAdvantageAds(false);
    }
    
    /**
     * Each call creates a new AdvantageAds in the same container, so the old one is closed first
     * to keep a single banner. The static coordinates are copied into the targeting object just
     * before showing, so the latest fix is used. With a null or empty position id, nothing is
     * shown.
     */
    protected void initAdvantageAds(boolean noAttentionAds) {
        if (advantageAds != null) {
            advantageAds.closeAds();
        }
        String positionId = getPositionId();
        advantageAds = new AdvantageAds(this, positionId, R.id.advantage_container);
        if (positionId != null && positionId.length() > 0) {
            if (mTargetingObject != null) {
                mTargetingObject.setLat(lat);
                mTargetingObject.setLng(lng);
            }
            advantageAds.showAds(mTargetingObject);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Each activity opens its own analytics session here and ends it in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        if (!(this instanceof SplashActivity)) {
            // A count of zero means no counted screen was started, so the app is coming to the
            // foreground. Any older prestitial is closed before the new one opens.
            if (foregroundCounter == 0) {
                if (advantagePrestitial != null)
                    advantagePrestitial.closeAds();
                advantagePrestitial = new AdvantageAds(this, "2848969", R.id.advantage_container_interstitial);
                advantagePrestitial.showPrestitial(this, mTargetingObject);
            }
            ++foregroundCounter;
        }
    }
    
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        if (!(this instanceof SplashActivity)) {
            --foregroundCounter;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");       
        postOewaTracking();
        Settings app = (Settings) getApplication();
        // When the provider is on and app.wasInBackground is set, ads are reloaded later by the
        // listener once the fix arrives. When the provider is off or there is no manager, the
        // coordinates are zeroed and ads reload right away. When the provider is on and
        // wasInBackground is not set, ads are left unchanged here.
        if (advantageLocationManager != null && advantageLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if(app.wasInBackground) {
                advantageLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, advantageLocationListener,
                        getMainLooper());
            }
        }
        else {
            lat = 0;
            lng = 0;
            initAdvantageAds(true);
        }
        // Paired with startActivityTransitionTimer in onPause; SplashActivity takes part in
        // neither.
        if(!(this instanceof SplashActivity)) {
            app.stopActivityTransitionTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Settings app = (Settings) getApplication();
        if(!(this instanceof SplashActivity)) {
            app.startActivityTransitionTimer();
        }
    }

    @Override
    public void onDestroy() {
        // The ad position fix and the loading dialog end with the screen.
        advantageLocationManager.removeUpdates(advantageLocationListener);
        // Dismissing here keeps a dialog that is still showing from outliving its window.
        finishLoading();
        super.onDestroy();
    }


    public void initAds() {

    }

    public void startLoading() {
        this.startLoading(this, "", "Wird geladen");
    }

    public void startLoading(Context context) {
        this.startLoading(context, "", "Wird geladen");
    }

    /**
     * Only one dialog exists at a time: while pd is set, further calls do nothing until
     * finishLoading clears it. The dialog is indeterminate and not cancelable, so only
     * finishLoading closes it. A failure to show is only logged.
     */
    public void startLoading(Context context, String title, String message) {
        try {
            if (pd == null) {
                pd = ProgressDialog.show(context, title, message, true, false);
            }
        }
        catch (Exception e) {
            Log.e("ATWETTERTV", Log.getStackTraceString(e));
        }
    }

    public void refresh() {
        
    }
    
    public void finishLoading() {
        try {
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }
        catch (Exception e) {
            Log.e("ATWETTERTV", Log.getStackTraceString(e));
        }
    }

    public void failedLoading() {
        this.failedLoading(this);
    }

    public void failedLoading(Context context) {
        showAlert("Fehler", "Leider ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut und überprüfen Sie Ihre Internetverbindung.", context);
    }

    public void showAlert(String title, String message) {
        this.showAlert(title, message, this);
    }

    /**
     * Any exception while building or showing the alert is logged, and then no alert appears.
     */
    public void showAlert(String title, String message, Context context) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
        catch (Exception e) {
            Log.e("ATWETTERTV", Log.getStackTraceString(e));
        }
    }

    /**
     * Adds the location unless one with the same integer "id" is already stored, then persists
     * Settings; the first favorite also sets updateHome. The event is tracked after saving, so a
     * missing "name" leaves the location saved and only logs the error. A missing "id" stores
     * nothing.
     */
    public void addFavorite (JSONObject addLocation) {
        try {
            Boolean exist = checkLocation(addLocation.getInt("id"));
            if (!exist) {
                settings.locations.put(addLocation);
                settings.save();
                if (settings.locations.length() == 1) {
                    settings.updateHome = true;
                }
                tracker.trackEvent("Favoriten", "Hinzugefügt", addLocation.getString("name"), addLocation.getInt("id"));
            }
        }
        catch(Exception e) {
            Log.e("ATWETTERTV", Log.getStackTraceString(e));
        }
    }

    public void log(Object message) {
    }

    /**
     * Linear scan of the stored favorites that returns a non-null Boolean. An entry without a
     * numeric id ends the scan and returns false.
     */
    public Boolean checkLocation(int id) {
        Boolean found = false;
        try {
            for (int i = 0; i < settings.locations.length(); i ++) {
                if (settings.locations.getJSONObject(i).getInt("id") == id) {
                    found = true;
                    break;
                }
            }
        }
        catch(Exception e) {
            Log.e("ATWETTERTV", Log.getStackTraceString(e));
        }
        return found;
    }
    
    /**
     * Each init*Button method inflates its layout without a parent and appends it to the left or
     * right container, so calling one twice adds a second button.
     */
    public void initFavButton() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button favButton = (Button) inflater.inflate(R.layout.button_favorite, null);

        buttonsRight = (LinearLayout) findViewById(R.id.buttons_right);
        buttonsRight.addView(favButton, getButtonParams(30, "right"));
    }

    public void initAddButton() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button addButton = (Button) inflater.inflate(R.layout.button_add, null);

        buttonsLeft = (LinearLayout) findViewById(R.id.buttons_left);
        buttonsLeft.addView(addButton, getButtonParams(30, "left"));
    }
    
    public void initAddTextButton() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button addTextButton = (Button) inflater.inflate(R.layout.button_add_text, null);

        buttonsLeft = (LinearLayout) findViewById(R.id.buttons_left);
        buttonsLeft.addView(addTextButton, getButtonParams(0, "left"));
    }
    
    public void initRefreshButton() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button refresh = (Button) inflater.inflate(R.layout.button_refresh, null);

        buttonsRight = (LinearLayout) findViewById(R.id.buttons_right);
        buttonsRight.addView(refresh, getButtonParams(30, "right"));
    }

    public void initSendButton() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button sendButton = (Button) inflater.inflate(R.layout.button_send, null);

        buttonsRight = (LinearLayout) findViewById(R.id.buttons_right);
        buttonsRight.addView(sendButton, getButtonParams(0, "right"));
    }

    public void initUpButton() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button up = (Button) inflater.inflate(R.layout.button_up, null);

        buttonsLeft = (LinearLayout) findViewById(R.id.buttons_left);
        buttonsLeft.addView(up, getButtonParams(0, "left"));

        this.hideUpButton();
    }

    public void initNavigationButton() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button navButton = (Button) inflater.inflate(R.layout.button_navigation, null);

        buttonsRight = (LinearLayout) findViewById(R.id.buttons_right);
        buttonsRight.addView(navButton, getButtonParams(0, "right"));

        this.hideNavigationButton();
    }

    public void hideNavigationButton () {
        // The lookup returns null when the button was never added, and then nothing happens.
        Button navB = (Button) findViewById(R.id.navigation);
        if (navB != null) {
            navB.setVisibility(View.GONE);
        }
    }

    public void showNavigationButton () {
        Button navB = (Button) findViewById(R.id.navigation);
        if (navB != null) {
            navB.setVisibility(View.VISIBLE);
        }
    }

    public void hideUpButton () {
        Button upB = (Button) findViewById(R.id.up);
        if (upB != null) {
            upB.setVisibility(View.GONE);
        }
    }

    public void showUpButton () {
        Button upB = (Button) findViewById(R.id.up);
        if (upB != null) {
            upB.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Converts dp to pixels with rounding: at density 2.0, size 30 gives (int)(60.5) = 60 px
     * square, and the 10 dp margin gives 20 px. A size of 0 or less gives a wrap-content width
     * with a fixed 30 dp height. The margin goes on the inner side: on the right for "left", and
     * on the left for any other position.
     */
    public LinearLayout.LayoutParams getButtonParams(int size, String position) {
        LinearLayout.LayoutParams params;
        float scale = this.getResources().getDisplayMetrics().density;
        if (size > 0) {
            int pxSize = (int)(size * scale + 0.5f);
            params = new LinearLayout.LayoutParams(pxSize, pxSize);
        }
        else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(30 * scale + 0.5f));
        }
        int margin = (int)(10 * scale + 0.5f);
        if (position.equals("left")) {
            params.setMargins(0, 0, margin, 0);
        }
        else {
            params.setMargins(margin, 0, 0, 0);
        }
        return params;
    }
    
    /**
     * Sets the list height to the sum of all measured row heights plus the dividers between rows.
     * With no adapter, nothing changes.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing the previous row as convertView lets the adapter reuse one view for
            // measuring.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 48 px with a 2 px divider give 144 + 2 × 2 = 148 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}

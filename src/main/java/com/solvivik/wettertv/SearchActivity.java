/*
 * Finds a location by walking the server's tree of levels, by a typed name or number, or by a
 * network position fix. It then opens the location's weather or, in selection mode, adds it as a
 * favorite and closes. Level lists, position lookups and searches are HTTP requests told apart by
 * tags 30, 31 and 32, and their answers all meet in ANXHTTPRequestFinished. Search answers are
 * cached per level and query in resultMap, so typing more letters of a name filters the cached
 * list instead of asking again. The flags searchActive, gpsActive and loading decide which rows
 * reloadData shows and what a tap on a row means.
 */
package com.solvivik.wettertv;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends Base implements ANXHTTPRequestListener {

	private ListView list;
	private EditText search;
	/**
	 * Locations behind the list rows, in display order; each level, position or search answer
	 * replaces them.
	 */
	private JSONArray items;
	/**
	 * Search answers keyed by level id, underscore and query, e.g. "1_wie"; an empty object marks
	 * a request still out.
	 */
	private Map<String, JSONObject> resultMap = new HashMap<String, JSONObject>();
	private Boolean searchActive = false;
	private Boolean loading = false;
	private Boolean gpsActive = false;
	/**
	 * Level whose children are listed and within which searches run; 1 is the top level and the
	 * lower bound used by levelUp.
	 */
	private int parent = 1;
	/**
	 * Parent id reported by the last answer, which levelUp returns to.
	 */
	private int lastparent = 1;
	Boolean selection = false;
	
	/**
	 * Wires the list, the search box and the network location listener, then asks for the children
	 * of the top level; the listener must exist before a row tap can call gps.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    items = new JSONArray();
	    setContentView(R.layout.search);
	    list = (ListView)findViewById(R.id.list);
	    search = (EditText)findViewById(R.id.search);
	    selection = getIntent().getBooleanExtra("selection", false);
	    
	    // no bottom margin in selection mode
	    if (selection) {
		    try {
		    	View layout = findViewById(R.id.layout);
		    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)layout.getLayoutParams();
		    	// The existing params object is changed in place; if the layout is not inside a
		    	// FrameLayout the cast throws and the error is swallowed, so the screen still
		    	// opens.
		    	params.bottomMargin = 0;
		    }catch(Exception ex) {}
	    }
	    
	    // always show the keyboard
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    
	    initUpButton();
	    initNavigationButton();
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        		// Without a search or position result the first row is the GPS entry added by
        		// reloadData, so row 0 starts a lookup and later rows shift down by one: row 3
        		// reads items[2].
        		if (!gpsActive && !searchActive) {
        			if (pos == 0) {
        				gps(null);
        				return;
        			}
        			else pos--;
        		}
        		
        		// Guards the single placeholder row shown for an empty list, which has no location
        		// behind it.
        		if (items.length() == 0) return;
        		try {
        			JSONObject location = items.getJSONObject(pos);
	        		// A location with children is a level: it becomes the parent and its children
	        		// are fetched. Any other location opens a weather screen or, in selection
	        		// mode, is stored as a favorite.
	        		if (location.has("childs") && location.getBoolean("childs")) {
	        			parent = location.getInt("id");
	        			fetchLocations();
	        		}
	        		else {
	        			if (selection) {
	        				addFavorite(location);
	        				finish();
	        			} else {
		        			Intent intent = new Intent(SearchActivity.this, WeatherActivity.class);
		            		intent.putExtra("location", location.getInt("id"));
		            		startActivity(intent);
	        			}
	        		}
        		}
        		catch(Exception ex) {
        			ex.printStackTrace();
        		}
        	}
	    });
	    
	    search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke; search() itself decides whether the text is long enough
				// to query.
				search();
			}
			
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});
	    
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    locationListener = new LocationListener() {
			
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			public void onProviderEnabled(String provider) {
			}
			
			// Also reached from gps() when the network provider is off and from the timeout
			// handler; it ends the attempt, redraws the list without the loading state and tells
			// the user.
			public void onProviderDisabled(String provider) {
				finishLoading();
				tryGetLocation = false;
	    		loading = false;
	    		reloadData();
				locationManager.removeUpdates(locationListener);
				showAlert("Fehler", "Ortung nicht möglich oder Dienst deaktiviert. Bitte überprüfen Sie Ihre Einstellungen");
			}
			
			public void onLocationChanged(Location location) {
				// Only the first fix of an attempt is used: updates are removed and the position
				// goes to the server as lat/lon, with the answer coming back under tag 31.
				if (tryGetLocation) {
		    		tryGetLocation = false;
					double lat = location.getLatitude();
					double lng = location.getLongitude();
					
					locationManager.removeUpdates(locationListener);
					
					String url = "http://api.forecast.example/de/api/locations/?lat="+lat+"&lon="+lng;
					// Set here so that when reloadData draws the answer it shows the GPS heading
					// instead of the GPS row.
					gpsActive = true;
					ANXHTTPRequest locationRequest = new ANXHTTPRequest();
					locationRequest.setUrl(url);
					locationRequest.setDelegate(SearchActivity.this);
					locationRequest.setTag(31);
					locationRequest.start();
				}
			}
		};
		
	    InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    m.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
		
		fetchLocations();
	}
	
	@Override
	public void onStart() {
	  super.onStart(); // Call the superclass implementation
	  tracker.trackPageView("/Suche");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initAdvantageAds();
	}
	
	@Override
	protected String getPositionId() {
		return "YOUR_AD_POSITION_ID";
	}
	
	/**
	 * True while a position attempt is waiting; the first fix or a failure clears it, and the
	 * timeout checks it so a late timer does nothing.
	 */
	private Boolean tryGetLocation = false;
	LocationManager locationManager;
	LocationListener locationListener;
	private Thread timeout;
	/**
	 * The cache key of the search request that has just answered.
	 */
	private String requestKey;

	/**
	 * Runs on its own thread. After ten seconds it posts to handlerNoLocation; an interrupt from a
	 * new attempt or onDestroy ends the sleep without posting.
	 */
	private Runnable threadLocationTimeout = new Runnable() {

    	public void run() {
    		try {
    			Thread.sleep(10000); //wait for 10 seconds
    			handlerNoLocation.sendEmptyMessage(1);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}

    };

    /**
     * Created on the thread that builds the activity, so the timeout is handled there; if no fix
     * has arrived by then, it ends the attempt through onProviderDisabled.
     */
    private Handler handlerNoLocation = new Handler() {

    	@Override
    	public void handleMessage(Message m) {
    		if(tryGetLocation) {
    			locationManager.removeUpdates(locationListener);
    			locationListener.onProviderDisabled(null);
    		}
    	}
    };
	
	/**
	 * Starts a position lookup from the network provider with a ten-second limit; any earlier
	 * registration is removed first, so each tap starts a fresh attempt.
	 */
	public void gps(View v){		
    	startLoading(this, "", "Standort wird ermittelt");
    	showNavigationButton();
    	loading = true;
    	locationManager.removeUpdates(locationListener);
    	// A timeout still waiting from an earlier tap is stopped, so it cannot end this attempt.
    	if (timeout != null) timeout.interrupt();
    	
    	if(!locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
    		locationListener.onProviderDisabled(null);
    	}
    	else{
    		// Set before the timer and the listener start, since both check it.
    		tryGetLocation = true;
    		timeout = new Thread(this.threadLocationTimeout);
    		timeout.start();
    	
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    	}
	}
	
	@Override
	public void onDestroy() {
		// A lookup still out ends with the screen.
		if (timeout != null) timeout.interrupt();
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
	
	/**
	 * Moves to the level the last answer named as parent, never below 1. It then repeats the
	 * search there if one is active, or lists that level otherwise.
	 */
	public void levelUp(View v) {
		if (lastparent < 1) lastparent = 1;
		parent = lastparent;
		
		if (searchActive) {
			search();
		}
		else {
			fetchLocations();
		}
	}
	
	/**
	 * Clearing the text fires search() through the watcher before the flags are reset; the level
	 * list for the current parent is then fetched again.
	 */
	public void cancelSearch(View v) {
		search.setText("");
		searchActive = false;
		gpsActive = false;
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		
		hideNavigationButton();
		
		fetchLocations();
	}
	
	/**
	 * Asks for the children of parent; the answer comes back with tag 30 and replaces items.
	 */
	public void fetchLocations(){
		startLoading();
		loading = true;
		String url = "http://api.forecast.example/de/api/locations/?parent="+parent;
		
		ANXHTTPRequest searchRequest = new ANXHTTPRequest();
		searchRequest.setUrl(url);
		searchRequest.setDelegate(this);
		searchRequest.setTag(30);
		searchRequest.start();
	}
	
	/**
	 * Text of three or more characters becomes a query: digits are sent whole, other text only as
	 * its first three letters in lower case. So "Wien" at level 1 uses key "1_wie", and a cached
	 * answer is filtered by names containing "wien"; numeric queries keep every returned location.
	 */
	public void search(){
		
		showNavigationButton();
		
		String searchText = this.search.getText().toString().trim();
		
		// Shorter text after an active search empties the list rather than keeping old matches.
		if (searchActive) {
			items = new JSONArray();
		}
		
		if (searchText.length() >= 3) {
			searchActive = true;
			gpsActive = false;
			items = new JSONArray();
			Boolean numeric = false;
			String query;
			
			if (Utils.isNumberic(searchText)) {
				query = searchText;
				numeric = true;
			}
			else query = searchText.substring(0, 3).toLowerCase();
			
			if (resultMap.containsKey(parent+"_"+query)) {
				JSONObject res = resultMap.get(parent+"_"+query);
				
				// A placeholder has no locations array, so the loop throws and ends silently,
				// leaving items empty while the request is out.
				try {
					for (int i = 0; i < res.getJSONArray("locations").length(); i++) {
						JSONObject location = res.getJSONArray("locations").getJSONObject(i);
						String name = location.getString("name").toLowerCase();
			    		
			    		if (name.indexOf(searchText.toLowerCase()) >= 0 || numeric) {
			    			items.put(location);
			    		}
					}
					refreshParent(res.getJSONObject("parent").getInt("id"));
				} catch (Exception e) {
					
				}
			}
			else {
				loading = true;
				// mark the query as requested until the response arrives
				final String key = parent+"_"+query;
				resultMap.put(key, new JSONObject());
				
				String url = "http://api.forecast.example/de/api/search/?query="+Uri.encode(query)+"&parent="+parent+"&country=at";
				ANXHTTPRequest searchRequest = new ANXHTTPRequest();
				searchRequest.setUrl(url);
				// The answer is filed under the key it was asked for, whatever the text or the level
				// is by then. A failed request drops its placeholder, so the query is asked again.
				searchRequest.setDelegate(new ANXHTTPRequestListener() {
					public void ANXHTTPRequestFinished(String response, int tag) {
						requestKey = key;
						SearchActivity.this.ANXHTTPRequestFinished(response, tag);
					}
					public void ANXHTTPRequestFailed(int tag) {
						resultMap.remove(key);
						SearchActivity.this.ANXHTTPRequestFailed(tag);
					}
				});
				searchRequest.setTag(32);
				searchRequest.start();
				
				// The repeated call finds the placeholder just stored, takes the cached branch,
				// ends quietly and redraws the list in its loading state.
				search();
			}
			
		}
		// Runs on every path, including text too short to query.
		reloadData();
	}
	
	/**
	 * Only the loading state ends; the list keeps what it showed.
	 */
	public void ANXHTTPRequestFailed(int tag) {
		finishLoading();
		loading = false;
	}
	
	/**
	 * Tags 30 and 31 replace the list with the answer's locations. Tag 32 stores the answer in the
	 * cache and reruns search(), which filters it by the current text. Parse errors are printed
	 * and leave the list as it was.
	 */
	public void ANXHTTPRequestFinished(String response, int tag) {
		finishLoading();
		loading = false;
		
		try {
			if (tag == 30 || tag == 31) {
				this.result = new JSONObject(response);
				this.items = this.result.getJSONArray("locations");
				refreshParent(this.result.getJSONObject("parent").getInt("id"));
				reloadData();
			}
			else if (tag == 32) {
				this.result = new JSONObject(response);
				// The key is the one search() built when it sent this request.
				resultMap.put(requestKey, this.result);
				
				refreshParent(this.result.getJSONObject("parent").getInt("id"));
				
				// search() now finds the stored answer and fills items from it.
				search();
				reloadData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * A positive parent id shows the up button and becomes the target of levelUp; 0 or less marks
	 * the top level and hides the button.
	 */
	public void refreshParent(int parentId){
		if (parentId > 0) {
			showUpButton();
			this.lastparent = parentId;
		}
		else {
			hideUpButton();
		}
	}
	
	/**
	 * Rebuilds the whole adapter from items and the flags. The GPS row comes first only outside
	 * search and position results, and a location with a non-empty type shows as "name (type)". An
	 * empty list gets a single row whose text depends on loading.
	 */
	public void reloadData(){
		ArrayList<String> content = new ArrayList<String>();
		
	    // Hidden first so that only a position result shows the heading.
	    findViewById(R.id.gps_head_text).setVisibility(View.GONE);
		
		if (gpsActive) {
		    findViewById(R.id.gps_head_text).setVisibility(View.VISIBLE);
		}
		else {
			if (!searchActive) content.add("Aktueller Ort (GPS)");
		}
		
		try {
			for(int i=0; i<items.length(); i++){
	        	JSONObject location = items.getJSONObject(i);
	        	String name = location.getString("name");
	        	if (location.has("type") && !location.getString("type").equals("")) {
	        		name += " ("+location.getString("type")+")";
	        	}
	            content.add(name);
	        }
			
			if (content.size() == 0) {
				if (!loading) content.add("Keine Ergebnisse gefunden");
				else content.add("Wird geladen");
			}
		}
		catch(Exception ex) {
			Log.e("ATWETTERTV", Log.getStackTraceString(ex));
		}
		
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, content));
	}
}

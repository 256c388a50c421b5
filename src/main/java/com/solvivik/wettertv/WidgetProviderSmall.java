/*
 * Drives a small home-screen weather widget. For each widget id it reads the stored location,
 * requests a JSON forecast for it and fills a fresh widget_small layout from the response. Tapping
 * refresh or retry broadcasts ACTION_WIDGET_REFRESH back to this provider, which shows the loading
 * view and reloads after half a second. Every path sets all three of the loading, weather and
 * error views, so exactly one of them is visible afterwards.
 */
package com.solvivik.wettertv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

public class WidgetProviderSmall extends AppWidgetProvider implements Constants {
	
	/**
	 * Shared by the refresh and retry click intents and matched in onReceive; changing it on one
	 * side alone breaks both buttons.
	 */
	public static String ACTION_WIDGET_REFRESH = "RefreshSmallWidget";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			int currentWidgetId = appWidgetIds[i];
			String location = MyPlacesActivity.loadWidgetLocation(context, currentWidgetId, "widget_small");
			// A stored location of "0" is treated as none, so no request is made and the widget
			// keeps whatever it showed before.
			if(!location.equals("0")) {
				loadWeather(context, appWidgetManager, currentWidgetId, location);
			} else {
				Log.i("ATWETTERTV", "widget no location small");
			}
		}
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Only the refresh action is handled here; other broadcasts, including the system update,
		// fall through to super.onReceive, which dispatches them to onUpdate.
		if(intent.getAction().equals(ACTION_WIDGET_REFRESH))
        {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		// Falls back to -1 when the click intent carries no widget id.
    		final int appWidgetId = intent.getIntExtra("widgetid",-1);
    		final String location = MyPlacesActivity.loadWidgetLocation(context, appWidgetId, "widget_small");
    		if(!location.equals("0")) {
    			// set loading state
    			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);
    			// The loading view is pushed at once so the tap gets visible feedback before the
    			// network result arrives.
    			updateViews.setViewVisibility(R.id.loading, View.VISIBLE);
    			updateViews.setViewVisibility(R.id.weather, View.GONE);
    			updateViews.setViewVisibility(R.id.error, View.GONE);
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				// update after 0.5s
				Handler handler = new Handler();
				// Handler() binds to the calling thread's looper, so the request is started from
				// that same thread 500 ms later.
				handler.postDelayed(new Runnable() {
					public void run() {
						loadWeather(context, appWidgetManager, appWidgetId, location);
					}
				}, 500);
    		} else {
    			Log.i("ATWETTERTV", "widget no location small");
    		}
        }
        // Called for every intent so the standard widget lifecycle broadcasts still reach
        // onUpdate.
        super.onReceive(context, intent);
    }
	
	public static void loadWeather(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final String location) {
		Log.i("ATWETTERTV", "widget update small");
		// The location value is sent unchanged as the id query parameter.
		final String urlString = "http://api.forecast-service.example/de/api/widget/?id="+location;
    	ANXHTTPRequest weatherRequest = new ANXHTTPRequest();
    	weatherRequest.setUrl(urlString);
    	weatherRequest.setDelegate(new ANXHTTPRequestListener() {
			public void ANXHTTPRequestFinished(String body, int tag) {
				Log.i("ATWETTERTV", "req finished small: "+body);
				// Any exception in the callback, such as a missing JSON key or a non-numeric
				// location, ends in the error view.
				try {
					JSONObject json = new JSONObject(body);
					
					RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);
					
					// refresh click
					Intent intent = new Intent(context, WidgetProviderSmall.class);
	                intent.setAction(ACTION_WIDGET_REFRESH);
	                intent.putExtra("widgetid", appWidgetId);
	                // Using the widget id as request code keeps a separate PendingIntent per
	                // widget; PendingIntent matching ignores extras, so without it the widgets
	                // would share one and lose their own widgetid extra.
	                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
	                updateViews.setOnClickPendingIntent(R.id.refresh, pendingIntent);
	                
					// click opens the app at this location
					Intent appIntent = new Intent(context, SplashActivity.class);
					// The location is passed on as an int, so a non-numeric location throws here
					// and lands in the catch block.
					appIntent.putExtra("location", Integer.parseInt(location));
					PendingIntent appPendingIntent = PendingIntent.getActivity(context, appWidgetId, appIntent, 0);
				    updateViews.setOnClickPendingIntent(R.id.body, appPendingIntent);
				    updateViews.setOnClickPendingIntent(R.id.foot, appPendingIntent);
					
					// set data
					updateViews.setTextViewText(R.id.location, json.getJSONObject("meta").getString("name"));
					updateViews.setTextViewText(R.id.time, json.getJSONObject("current").getString("time"));
					
					updateViews.setTextViewText(R.id.current_tt, json.getJSONObject("current").getString("TT"));
					updateViews.setTextViewText(R.id.current_tn, json.getJSONObject("current").getString("TN"));
					updateViews.setTextViewText(R.id.current_tx, json.getJSONObject("current").getString("TX"));
					updateViews.setTextViewText(R.id.current_ffx, json.getJSONObject("current").getString("FFX"));
					updateViews.setTextViewText(R.id.current_rr, json.getJSONObject("current").getString("RR"));
					
					// The drawable name joins daytime and SYM with an underscore, for example
					// daytime "d" and SYM "3" give "d_3"; getIdentifier returns 0 when no such
					// drawable exists.
					String imgName = json.getJSONObject("current").getString("daytime")+"_"+json.getJSONObject("current").getString("SYM");
					int resID = context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());
					updateViews.setImageViewResource(R.id.current_symbol, resID);
					
					updateViews.setViewVisibility(R.id.loading, View.GONE);
					updateViews.setViewVisibility(R.id.error, View.GONE);
					
					updateViews.setViewVisibility(R.id.weather, View.VISIBLE);
					
					// update widget views
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				} catch (Exception e) {
					e.printStackTrace();
					// show error
					showError(context, appWidgetManager, appWidgetId);
				}
			}
			// Network or request failure shows the same error view as a parse failure.
			public void ANXHTTPRequestFailed(int tag) {
				Log.i("ATWETTERTV", "req failed small");
				// show error
				showError(context, appWidgetManager, appWidgetId);
			}
		});
    	weatherRequest.start();
	}
	
	/**
	 * Builds a fresh layout with only the error view shown and a retry button wired up, then
	 * replaces the widget's whole view with it.
	 */
	public static void showError(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);
		updateViews.setViewVisibility(R.id.error, View.VISIBLE);
		updateViews.setViewVisibility(R.id.loading, View.GONE);
		updateViews.setViewVisibility(R.id.weather, View.GONE);
		// retry
		Intent intent = new Intent(context, WidgetProviderSmall.class);
        intent.setAction(ACTION_WIDGET_REFRESH);
        intent.putExtra("widgetid", appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
        // Retry sends the same broadcast as refresh, so it goes through onReceive's loading state
        // and delayed reload.
        updateViews.setOnClickPendingIntent(R.id.retry, pendingIntent);
        // update widget
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}
}

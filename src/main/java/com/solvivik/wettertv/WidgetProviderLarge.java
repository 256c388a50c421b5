/*
 * Fills the large home-screen widget with current conditions and a day-by-day forecast fetched as
 * JSON for the location saved for each widget id. onUpdate and the refresh broadcast both lead to
 * loadWeather, which rebuilds the whole RemoteViews on success and hands over to showError on any
 * failure. The refresh and retry buttons send ACTION_WIDGET_REFRESH with the widget id back to
 * this provider. onReceive then shows the loading state and reloads half a second later. A saved
 * location of "0" means none is set, and such widgets get no request.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetProviderLarge extends AppWidgetProvider implements Constants {

	/**
	 * Action carried by the refresh and retry broadcasts; onReceive matches on it.
	 */
	public static String ACTION_WIDGET_REFRESH = "RefreshLargeWidget";
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for(int i = 0; i < appWidgetIds.length; i ++) {
			int appWidgetId = appWidgetIds[i];
     
			String place = MyPlacesActivity.loadWidgetLocation(context, appWidgetId, "widget_large");
			
			if (!place.equals("0")) {
				loadWeather(context, appWidgetManager, appWidgetId, place);
			}
			else {
				Log.i("WEATHERWIDGET", "widget no location large");
			}
		}
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        	final int appWidgetId = intent.getIntExtra("widgetid", -1);
        	
        	final String place = MyPlacesActivity.loadWidgetLocation(context, appWidgetId, "widget_large");
        	
        	if (!place.equals("0")) {
        		// The loading layer is pushed first so a tap gets visible feedback before the
        		// network call starts.
        		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_large);
				updateViews.setViewVisibility(R.id.loading, View.VISIBLE);
				updateViews.setViewVisibility(R.id.weather, View.GONE);
				updateViews.setViewVisibility(R.id.error, View.GONE);
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				
				// The Handler posts to the looper of the thread running onReceive, and the 500 ms
				// delay lets the loading view appear before loadWeather replaces it.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				    public void run() {
				    	loadWeather(context, appWidgetManager, appWidgetId, place);
				   }
				}, 500); 
        	}
        	else {
        		Log.i("WEATHERWIDGET", "widget no location large");
        	}
        }
        // Runs for every broadcast, refresh included, so the standard widget actions still reach
        // onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }
	
	public static void loadWeather(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final String place) {
		// place goes into the query as it is; the success path also parses it as an int, so a
		// non-numeric place ends in showError.
		String url = "http://api.forecast-host.example/de/api/widget/?id="+place;
		
		ANXHTTPRequest weatherRequest = new ANXHTTPRequest();
		weatherRequest.setUrl(url);
		weatherRequest.setDelegate(new ANXHTTPRequestListener() {
            public void ANXHTTPRequestFailed(int tag) {
            	Log.i("WEATHERWIDGET", "req failed");
            	
            	// Replaces the loading view with the error view so the user can retry.
            	showError(context, appWidgetManager, appWidgetId);
            	
            	return;
            }
            public void ANXHTTPRequestFinished(String responseStr, int tag) {
            	Log.i("WEATHERWIDGET", "req finished: "+responseStr);
				try {
			        // A missing key, malformed JSON or a non-numeric place throws and drops to
			        // showError; updateAppWidget is reached only after every field is set, so a
			        // half-filled widget is never pushed.
			        JSONObject result = new JSONObject(responseStr);
			        
					// Get the layout for the App Widget and attach an on-click listener
					// to the button
					RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_large);
					
					Intent i = new Intent(context, WidgetProviderLarge.class);
					i.setAction(WidgetProviderLarge.ACTION_WIDGET_REFRESH);
					i.putExtra("widgetid", appWidgetId);
					 
					// Using appWidgetId as the request code keeps each widget's PendingIntent
					// separate; intents that differ only in their extras would otherwise share
					// one.
					PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, i, 0);

					updateViews.setOnClickPendingIntent(R.id.refresh, actionPendingIntent);
					
					Intent intent = new Intent(context, SplashActivity.class);
					// Tapping the body, footer or timeline starts SplashActivity with the location
					// id as an int extra.
					intent.putExtra("location", Integer.parseInt(place));
			        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
					updateViews.setOnClickPendingIntent(R.id.body, pendingIntent);
					updateViews.setOnClickPendingIntent(R.id.foot, pendingIntent);
					updateViews.setOnClickPendingIntent(R.id.timeline, pendingIntent);
					
					updateViews.setTextViewText(R.id.location, result.getJSONObject("meta").getString("name"));
					updateViews.setTextViewText(R.id.time, result.getJSONObject("current").getString("time"));
					updateViews.setTextViewText(R.id.current_tt, result.getJSONObject("current").getString("TT"));
					updateViews.setTextViewText(R.id.current_tn, result.getJSONObject("current").getString("TN"));
					updateViews.setTextViewText(R.id.current_tx, result.getJSONObject("current").getString("TX"));
					updateViews.setTextViewText(R.id.current_ffx, result.getJSONObject("current").getString("FFX"));
					updateViews.setTextViewText(R.id.current_rr, result.getJSONObject("current").getString("RR"));
					
					// Drawable names join daytime and SYM with an underscore, so daytime "d" with
					// SYM "3" looks up d_3; getIdentifier gives 0 for an unknown name.
					int currentSymbol = context.getResources().getIdentifier(result.getJSONObject("current").getString("daytime")+"_"+result.getJSONObject("current").getString("SYM"), "drawable", context.getPackageName());
					updateViews.setImageViewResource(R.id.current_symbol, currentSymbol);
				
					JSONArray forecasts = result.getJSONArray("forecast");
					// Each forecast entry fills views named by its index plus one: entry 0 fills
					// day1_time, day1_tx, day1_tn and day1_symbol, and entry 1 fills the day2
					// views.
					for (int index = 0; index < forecasts.length(); index++) {
						JSONObject forecast = forecasts.getJSONObject(index);
	
						updateViews.setTextViewText(context.getResources().getIdentifier("day"+(index+1)+"_time", "id", context.getPackageName()), forecast.getString("time_nav"));
						updateViews.setTextViewText(context.getResources().getIdentifier("day"+(index+1)+"_tx", "id", context.getPackageName()), forecast.getString("TX"));
						updateViews.setTextViewText(context.getResources().getIdentifier("day"+(index+1)+"_tn", "id", context.getPackageName()), forecast.getString("TN"));
						
						int forecastSymbol = context.getResources().getIdentifier(forecast.getString("daytime")+"_"+forecast.getString("SYM"), "drawable", context.getPackageName());
						updateViews.setImageViewResource(context.getResources().getIdentifier("day"+(index+1)+"_symbol", "id", context.getPackageName()), forecastSymbol);
					}
					
					// The weather layer replaces the loading and error layers only once every view
					// above has been filled.
					updateViews.setViewVisibility(R.id.loading, View.GONE);
					updateViews.setViewVisibility(R.id.error, View.GONE);
					updateViews.setViewVisibility(R.id.weather, View.VISIBLE);
					
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
            	} catch (Exception e) {
            		e.printStackTrace();
            		showError(context, appWidgetManager, appWidgetId);
            	}
			}
		});
		weatherRequest.start();
	}
	
	/**
	 * Builds a fresh RemoteViews that shows only the error layer. Its retry button sends the same
	 * broadcast as the refresh button, so a retry goes through onReceive's
	 * show-loading-then-reload path.
	 */
	public static void showError(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_large);
		updateViews.setViewVisibility(R.id.error, View.VISIBLE);
		updateViews.setViewVisibility(R.id.loading, View.GONE);
		updateViews.setViewVisibility(R.id.weather, View.GONE);
		
		Intent i = new Intent(context, WidgetProviderLarge.class);
		i.setAction(WidgetProviderLarge.ACTION_WIDGET_REFRESH);
		i.putExtra("widgetid", appWidgetId);
		 
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, i, 0);
		updateViews.setOnClickPendingIntent(R.id.retry, actionPendingIntent);
		
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}
}

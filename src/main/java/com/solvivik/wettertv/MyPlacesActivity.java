/*
 * Shows the saved places from the shared settings as a list that is rebuilt on every resume. A
 * tapped row opens that place's weather, or in widget mode binds the place to the widget and
 * finishes with RESULT_OK. Removing a row saves a copy of the locations without it and flags the
 * home screen for reload. The add button opens the search in selection mode. Widget places live in
 * the shared preferences under a key made of widget type and widget id, and the widget's loader is
 * also handed the place directly.
 */
package com.solvivik.wettertv;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lists the saved places; the first one is the home tab's place. Started with a widget id, it is
 * the widgets' configure screen and a tapped place becomes that widget's place.
 */
public class MyPlacesActivity extends Base implements RemoveListener {

	private ListView list;
	/**
	 * Holds INVALID_APPWIDGET_ID unless a widget host started the screen; this one value decides
	 * between opening the weather and configuring a widget.
	 */
	private int appWidgetId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myplaces);
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		initAddButton();

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				try {
					if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
						Intent intent = new Intent(MyPlacesActivity.this, WeatherActivity.class);
						// The place id goes as an int extra, e.g. 601 for an entry {"id":601,...}.
						// The widget path reads the same id as a string so it can be stored as
						// preference text.
						intent.putExtra("location", settings.locations.getJSONObject(pos).getInt("id"));
						startActivity(intent);
					}
					else {
						configureWidget(settings.locations.getJSONObject(pos).getString("id"));
					}
				}
				catch(Exception ex) {
					// Any exception, such as a missing entry at pos or a failure while
					// configuring, is only logged, so the tap then does nothing visible.
					Log.e("ATWETTERTV", Log.getStackTraceString(ex));
				}
			}
		});

		initAds();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every Base.onCreate reloads the settings, so the list is built again from the current
		// locations.
		reloadData();
	}

	public void reloadData() {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < settings.locations.length(); i++) {
			// Row i shows the name of locations[i], so list positions equal indexes into
			// settings.locations; the click and remove handlers rely on that.
			names.add(settings.locations.optJSONObject(i).optString("name"));
		}
		// The hint shows only when the list is empty, for example after the last place is removed.
		findViewById(R.id.infotext).setVisibility(names.size() == 0 ? View.VISIBLE : View.GONE);

		list.setAdapter(new ArrayAdapter<String>(this, R.layout.dragitem, R.id.TextView01, names) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// The listener is set again on every getView call, recycled rows included, so it
				// always removes the position the row currently shows.
				row.findViewById(R.id.ImageView02).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onRemove(position);
					}
				});
				return row;
			}
		});
	}

	/**
	 * which is the row index. The list is copied without it, as JSONArray.remove needs API 19.
	 */
	public void onRemove(int which) {
		JSONArray locations = new JSONArray();
		for (int i = 0; i < settings.locations.length(); i++) {
			if (i != which) {
				// opt keeps each entry object whole, so kept places retain all their fields. An
				// index outside the list, such as -1, skips nothing and simply re-saves the same
				// places.
				locations.put(settings.locations.opt(i));
			}
		}
		settings.locations = locations;
		settings.save();
		// The first place is the home tab's place, so the home screen reloads on its next resume.
		settings.updateHome = true;
		reloadData();
	}

	public void add(View v) {
		Intent intent = new Intent(this, SearchActivity.class);
		// In selection mode the search adds the tapped place and closes; the new row appears when
		// onResume rebuilds the list.
		intent.putExtra("selection", true);
		startActivity(intent);
	}

	/**
	 * The host sends no first update when a configure activity exists, so the widget is loaded
	 * here once.
	 */
	private void configureWidget(String location) {
		Context context = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// The bound widget's provider class picks both the preference prefix and the loader. Any
		// provider other than the large one is treated as small. If the id is not bound,
		// getAppWidgetInfo gives null and the exception is caught by the click handler.
		if (appWidgetManager.getAppWidgetInfo(appWidgetId).provider.getClassName().equals(WidgetProviderLarge.class.getName())) {
			saveWidgetLocation(context, appWidgetId, "widget_large", location);
			WidgetProviderLarge.loadWeather(context, appWidgetManager, appWidgetId, location);
		}
		else {
			saveWidgetLocation(context, appWidgetId, "widget_small", location);
			WidgetProviderSmall.loadWeather(context, appWidgetManager, appWidgetId, location);
		}
		// The host keeps a newly placed widget only when the configure screen returns RESULT_OK
		// with the widget id; finish delivers this result.
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, result);
		finish();
	}

	public static void saveWidgetLocation(Context context, int appWidgetId, String widgetType, String location) {
		SharedPreferences.Editor editor = context.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE).edit();
		// The key joins type and id, e.g. widget_large_7, so small and large widgets are stored
		// under separate prefixes.
		editor.putString(widgetType + "_" + appWidgetId, location);
		// commit writes before returning, so loadWidgetLocation sees the place at once.
		editor.commit();
	}

	/**
	 * The place id stored for the widget, or "0" when none is stored.
	 */
	public static String loadWidgetLocation(Context context, int appWidgetId, String widgetType) {
		return context.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE).getString(widgetType + "_" + appWidgetId, "0");
	}
}

/*
 * Lists the animated weather videos for the country passed in the intent and starts a player for
 * the tapped one. items holds row labels and urls holds the matching video addresses at the same
 * index, built from the country key. items has one extra trailing row, and tapping it opens
 * ProvinceVideosActivity instead of a player. Germany's videos play in VideoPortraitActivity and
 * other countries' videos play in VideoActivity, each given the url and label as extras.
 */
package com.solvivik.wettertv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class VideosActivity extends Base {

	/**
	 * Row labels; index i pairs with urls.get(i) except for the final row, which has no url.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<String> urls = new ArrayList<String>();

	private ListView list;
	/**
	 * Key from the "country" extra; it is inserted into every video path, and the value "germany"
	 * picks the portrait player.
	 */
	private String country;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videos);
		// The header shows the country's name from the selection list.
		((TextView) findViewById(R.id.label)).setText(getIntent().getStringExtra("label"));
		country = getIntent().getStringExtra("country");

		items.add("Wetterradar");
		urls.add("http://api.forecast-host.example/incoming/rain_radar/" + country + "/last_video.mp4");

		items.add("Blitzradar");
		urls.add("http://api.forecast-host.example/incoming/lightning/" + country + "/last_video.mp4");

		items.add("Temperatur");
		urls.add("http://api.forecast-host.example/incoming/animations/" + country + "/" + country + "_temp_last_video.mp4");

		items.add("Wind");
		urls.add("http://api.forecast-host.example/incoming/animations/" + country + "/" + country + "_particle_last_video.mp4");

		items.add("Wolken/Regen");
		urls.add("http://api.forecast-host.example/incoming/animations/" + country + "/" + country + "_cloud_last_video.mp4");

		// Last entry has no video url and opens the province list instead
		items.add("Bundesland - Radar");

		list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				// With five urls and six items, pos 5 is past the last url index 4, so it opens
				// the province list.
				if (pos > urls.size() - 1) {
					Intent i = new Intent(VideosActivity.this, ProvinceVideosActivity.class);
					startActivity(i);
					return;
				}
				Intent video = null;
				if (country.equals("germany")) {
					video = new Intent(VideosActivity.this, VideoPortraitActivity.class);
				} else {
					video = new Intent(VideosActivity.this, VideoActivity.class);
				}
				video.putExtra("url", urls.get(pos));
				video.putExtra("label", items.get(pos));
				startActivity(video);
			}
		});
		setListViewHeightBasedOnChildren(list);

		initAds();
	}

	public void onStart() {
		super.onStart();
		tracker.trackPageView("/VideoListe");
	}
}

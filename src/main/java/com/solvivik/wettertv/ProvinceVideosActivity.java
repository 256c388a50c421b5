/*
 * Lists eight provinces and, on tap, opens the matching radar page through ACTION_VIEW. items and
 * urls are parallel lists filled in the same order, so the tapped position pos indexes both of
 * them.
 */
package com.solvivik.wettertv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ProvinceVideosActivity extends Base {

	private ListView list;
	/**
	 * items and urls must keep the same length and order, because a list position is used directly
	 * as an index into urls.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<String> urls = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videos);
		this.items.add("Burgenland");
		this.urls.add("http://at.weather-portal.example/de/wetterradar/burgenland");

		this.items.add("Kärnten");
		this.urls.add("http://at.weather-portal.example/de/wetterradar/kaernten");

		this.items.add("Niederösterreich / Wien");
		this.urls.add("http://at.weather-portal.example/de/wetterradar/niederoesterreich_wien");

		this.items.add("Oberösterreich");
		this.urls.add("http://at.weather-portal.example/de/wetterradar/oberoesterreich");

		this.items.add("Salzburg");
		this.urls.add("http://at.weather-portal.example/de/wetterradar/salzburg");

		this.items.add("Steiermark");
		this.urls.add("http://at.weather-portal.example/de/wetterradar/steiermark");

		this.items.add("Tirol");
		this.urls.add("http://at.weather-portal.example/de/wetterradar/tirol");

		this.items.add("Vorarlberg");
		this.urls.add("http://at.weather-portal.example/de/wetterradar/vorarlberg");

		this.list = (ListView)findViewById(R.id.list);
		// The ArrayAdapter shows items in insertion order, without sorting, which keeps positions
		// aligned with urls.
		this.list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, this.items));
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int pos, long id){
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ProvinceVideosActivity.this.urls.get(pos)));
				startActivity(i);
			}
		});
		// This runs after the adapter is attached, so the list already has its rows when its
		// height is set.
		this.setListViewHeightBasedOnChildren(this.list);

		this.initAds();
	}
}

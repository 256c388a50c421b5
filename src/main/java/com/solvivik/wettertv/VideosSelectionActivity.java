/*
 * Shows a fixed country list and opens VideosActivity for the chosen entry. items and keys are
 * parallel lists, so the tapped position picks both the display name sent as "label" and the key
 * sent as "country".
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

public class VideosSelectionActivity extends Base {

	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<String> keys = new ArrayList<String>();

	private ListView list;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videos);
		
		TextView label = (TextView) findViewById(R.id.label);
		label.setText("Länderauswahl");

		items.add("Österreich");
		keys.add("austria");

		items.add("Schweiz");
		keys.add("switzerland");

		list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				Intent videos = new Intent(VideosSelectionActivity.this, VideosActivity.class);
				// Position 0 sends "austria" with "Österreich", and position 1 sends "switzerland"
				// with "Schweiz".
				videos.putExtra("country", keys.get(pos));
				videos.putExtra("label", items.get(pos));
				startActivity(videos);
			}
		});
		setListViewHeightBasedOnChildren(list);

		initAds();
	}
}

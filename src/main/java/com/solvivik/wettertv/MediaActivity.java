/*
 * Builds a two-row menu of media screens. The list shows the labels, and a tap starts the activity
 * class stored at the tapped row's index. After the adapter is set, the list height is sized from
 * its rows and the ads are started.
 */
package com.solvivik.wettertv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class MediaActivity extends Base {

	// items and screens are parallel: a row opens the screen at its own index.
	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<Class<?>> screens = new ArrayList<Class<?>>();

	private ListView list;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media);

		items.add("Videos");
		screens.add(VideosSelectionActivity.class);

		items.add("Wetterfotos");
		screens.add(PhotosActivity.class);

		list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				// pos indexes screens directly, so a label added without its class would make that
				// row's tap throw IndexOutOfBoundsException.
				startActivity(new Intent(MediaActivity.this, screens.get(pos)));
			}
		});
		setListViewHeightBasedOnChildren(list);

		initAds();
	}
}

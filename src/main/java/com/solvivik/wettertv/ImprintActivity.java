/*
 * Displays a bundled HTML page from the app's assets in the layout's WebView, after the base
 * class's onCreate has run.
 */
package com.solvivik.wettertv;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the imprint page shipped in the app's assets.
 */
public class ImprintActivity extends Base {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imprint);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/imprint.html");
	}
}

package com.solvivik.wettertv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Base {
	
	private Handler handler;
	
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.splash);
		
		handler = new Handler();
		// The splash shows for one second, then the tabs open.
		handler.postDelayed(showApp, 1000);
	}
	
	@Override
	public void onDestroy() {
		// Left before the second is up, the splash opens no tabs.
		handler.removeCallbacks(showApp);
		super.onDestroy();
	}
	
	@Override
	protected void postOewaTracking(){
		// no tracking
	}
	
	@Override
    public void onStart() {
      super.onStart(); // Call the superclass implementation
      tracker.trackPageView("/Start");
    }
	
	private Runnable showApp = new Runnable() {
		public void run() {
			Intent intent = new Intent(SplashActivity.this, TabView.class);
			// A location id passed in is handed on, with 0 when absent.
			intent.putExtra("location", getIntent().getIntExtra("location", 0));
			startActivity(intent);
			// Back on the tabs leaves the app rather than returning to the splash.
			finish();
		}
	};

}

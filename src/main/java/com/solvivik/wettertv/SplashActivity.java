package com.solvivik.wettertv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Base {
	
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.splash);
		
		Handler handler = new Handler();
		// The splash shows for one second, then the tabs open.
		handler.postDelayed(showApp, 1000);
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
		}
	};

}

/*
 * Shows one weather photo at a time from the photos endpoint, with prev and next buttons driven by
 * ids the server returns. loadPhoto requests the current photoid; at 0 no id is sent.
 * ANXHTTPRequestFinished stores next and prev, decodes the Base64 image into bitmap, sizes the
 * view to the screen width and sets the description. The share methods build links from the last
 * result's photo_id, so they only work after a successful load.
 */
package com.solvivik.wettertv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PhotosActivity extends Base implements ANXHTTPRequestListener {
	
	private Button nextButton;
	private Button prevButton;
	private ImageView photo;
	private TextView description;
	/**
	 * A photoid of 0 requests no specific photo. next and prev hold ids from the last response,
	 * and a value of 0 or less means there is no neighbour.
	 */
	private int photoid = 0;
	private int next = 0;
	private int prev = 0;
	private Bitmap bitmap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos);
		this.description = (TextView)findViewById(R.id.description);
		this.photo = (ImageView)findViewById(R.id.photo);
		this.prevButton = (Button)findViewById(R.id.prev);
		this.prevButton.setVisibility(View.INVISIBLE);
		this.nextButton = (Button)findViewById(R.id.next);
		this.nextButton.setVisibility(View.INVISIBLE);
		
		this.photo.setOnTouchListener(new SwipeDetector(this));
		this.loadPhoto();
		
		this.initAds();
	}
	
	public void loadPhoto(){
		this.startLoading();
		String url = "http://api.weather-portal.example/de/api/photos/";
		if(this.photoid > 0){
			url += "?photo=" + this.photoid;
		}
		ANXHTTPRequest photoRequest = new ANXHTTPRequest();
		photoRequest.setUrl(url);
		photoRequest.setDelegate(this);
		photoRequest.setTag(50);
		photoRequest.setImage(true);
		photoRequest.start();
	}
	
	@Override
	public void onStart() { 
		super.onStart(); 
		this.tracker.trackPageView("/Photos");
	}
	
	public void next(View v){
		// The view only moves when the last response reported a positive next id; prev works the
		// same way.
		if(this.next > 0){
			this.photoid = this.next;
			this.loadPhoto();
		}
	}
	
	public void prev(View v){
		if(this.prev > 0){
			this.photoid = this.prev;
			this.loadPhoto();
		}
	}
	
	public void upload(View v){
		Intent i = new Intent(this, PhotoUploadActivity.class);
		startActivity(i);
	}

	public void ANXHTTPRequestFinished(String response, int requestTag) {
		try {
			this.result = new JSONObject(response);
			this.next = this.result.getInt("next");
			this.prev = this.result.getInt("prev");
			if(this.prev > 0){
				this.prevButton.setVisibility(View.VISIBLE);
			}else{
				this.prevButton.setVisibility(View.INVISIBLE);
			}
			if(this.next > 0){
				this.nextButton.setVisibility(View.VISIBLE);
			}else{
				this.nextButton.setVisibility(View.INVISIBLE);
			}
			byte[] imageAsBytes = Base64.decode(this.result.getJSONObject("photo").getString("data").getBytes());
			// The old bitmap is recycled before the new one is decoded, and the view is given the
			// new bitmap right after.
			if(this.bitmap != null){ this.bitmap.recycle(); }
			this.bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
			this.photo.setImageBitmap(this.bitmap);
			this.photo.setAdjustViewBounds(true);
			Display display = getWindowManager().getDefaultDisplay();
			int newWidth = display.getWidth();  
			int imageWidth = this.bitmap.getWidth();
			int imageHeight = this.bitmap.getHeight();
			// Height keeps the aspect ratio at full screen width. For example, an 800x600 image on
			// a 480-wide screen gives a ratio of 1.333 and a height of 360. FIT_XY then stretches
			// the image to exactly that box.
			double ratio = ((double)imageWidth) / imageHeight;
			int newHeight = (int) (newWidth/ratio); 
			
			this.photo.setScaleType(ImageView.ScaleType.FIT_XY);
			this.photo.getLayoutParams().height = newHeight;
			this.description.setText(this.result.getString("description"));
			this.tracker.trackPageView("/Photo-" + this.result.getJSONObject("photo").getInt("photo_id"));
			this.findViewById(R.id.share).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.finishLoading();
	}

	/**
	 * On failure only the loading state ends; the photo, buttons and result keep their previous
	 * values.
	 */
	public void ANXHTTPRequestFailed(int requestTag) {
		this.finishLoading();
		
	}
	
	
	public void shareFacebook(View v){
		try {
			// The photo page link is URL-encoded as one parameter. If result is null or lacks a
			// photo, the exception is only logged.
			String url = "http://www.facebook.com/sharer.php?u=" + URLEncoder.encode("http://at.weather-portal.example/de/wetterfotos/" + this.result.getJSONObject("photo").getInt("photo_id"));
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		} catch (Exception e) {
			Log.e("ATWETTERTV", Log.getStackTraceString(e));
		}
	}
	
	public void shareTwitter(View v){
		try {
			String url = "http://twitter.com/intent/tweet?text=" + URLEncoder.encode("http://at.weather-portal.example/de/wetterfotos/" + this.result.getJSONObject("photo").getInt("photo_id"));
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		} catch (Exception e) {
			Log.e("ATWETTERTV", Log.getStackTraceString(e));
		}
	}
}

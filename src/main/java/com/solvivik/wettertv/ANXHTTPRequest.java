/*
 * Runs one HTTP request on its own thread and reports the outcome through a Handler to an
 * ANXHTTPRequestListener. Callers set the URL, tag and delegate, optionally add post values or
 * images, then start the thread. run passes these to Utils.getUrlData and signals success when a
 * response string comes back, or failure when it is null.
 */
package com.solvivik.wettertv;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ANXHTTPRequest extends Thread implements Constants {

	private String url;
	private int tag = 0;
	private String response;

	private ANXHTTPRequestListener listener;

	private String type = "get";
	private List<NameValuePair> post = new ArrayList<NameValuePair>();
	private ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	private Boolean image = false;
	
	/**
	 * The Handler is built when the request object is created, so listener callbacks run on that
	 * thread's looper; the delegate must be set before the response arrives.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (m.what == 1) {
				listener.ANXHTTPRequestFinished(response, tag);
			} else {
				listener.ANXHTTPRequestFailed(tag);
			}
		}
	};

	@Override
	public void run() {
		if (type == "post") {
			response = Utils.getUrlData(url, type, post);
		} else if (type == "get") {
			response = Utils.getUrlData(url, type, null, null, image);
		} else if (type == "file") {
			response = Utils.getUrlData(url, type, post, images, image);
		}

		if (response == null) {
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(1);
		}
	}
	
	public void setImage(Boolean i) {
		image = i;
	}

	public String getUrl() {
		return this.url;
	}

	public void addPostValue(String key, String value) {
		// Each call sets the type to post, so adding a value after an image switches the request
		// away from the file upload and the images are not sent.
		type = "post";
		post.add(new BasicNameValuePair(key, value));
	}

	public void addImage(Bitmap bm) {
		type = "file";
		images.add(bm);
	}

	public void setUrl(String u) {
		this.url = u;
	}

	public void setTag(int t) {
		tag = t;
	}

	public void setDelegate(ANXHTTPRequestListener d) {
		listener = d;
	}
}

/*
 * Plays the video whose address comes in the intent and titles it with the label extra. Playback
 * controls are anchored to the video view, and playback starts as soon as the screen is created.
 */
package com.solvivik.wettertv;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Streams the video of extra "url" under the title of extra "label".
 */
public class VideoActivity extends Base {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(getIntent().getStringExtra("label"));

		VideoView video = (VideoView) findViewById(R.id.video);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(video);
		video.setMediaController(controller);
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		video.start();
	}
}

package com.solvivik.wettertv;

/**
 * The same player held in portrait; the orientation is set in the manifest.
 */
public class VideoPortraitActivity extends VideoActivity {
}

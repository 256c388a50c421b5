/*
 * Exposes the methods the MRAID script calls on AdWebView and turns each one into a handleCommand
 * call on the parent plugin's command handler, keyed by MraidPlugin's command names, with
 * arguments in a string map. The property setters first parse the script's encoded name=value
 * string through the plugin toolbox, while log and mraidLoaded only write to the native log.
 */
package com.galvovik.advantage.plugin.mraid;

import android.webkit.JavascriptInterface;

import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginJSBridge;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

public class MraidPluginJSBridge extends PluginJSBridge {

	/**
	 * Stores the owning plugin in the inherited field that every bridge method reads to reach the
	 * command handler and toolbox.
	 */
	MraidPluginJSBridge(Plugin _parentPlugin){
		parentPlugin = _parentPlugin;
	}

	@JavascriptInterface
	public void open(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(MraidPlugin.OPEN_URL, url);
		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.OPEN, params);
	}

	@JavascriptInterface
	public void close() {
		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.CLOSE, null);
	}

	@JavascriptInterface
	public void expand(String url) {
		// JS passes the literal "undefined" when no url was given
		if ("undefined".equals(url))
			url = null;
		
		// A missing url sends EXPAND with no map at all; otherwise the url goes under the url key.
		if (url == null) {
			parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.EXPAND, null);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(MraidPlugin.EXPAND_PROPERTIES_URL, url);
			parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.EXPAND, params);
		}
	}

	@JavascriptInterface
	public void resize() {
		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.RESIZE, null);
	}

	@JavascriptInterface
	public void createCalendarEntry(String json) {
		// The calendar details stay as raw JSON text under the params key, and the command handler
		// does the parsing.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(MraidPlugin.COMMAND_ARG_PARAMS, json);
		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.CREATE_CALENDAR_EVENT,
				params);
	}

	@JavascriptInterface
	public void getCurrentPosition() {
		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.GET_CURRENT_POSITION,
				null);
	}

	@JavascriptInterface
	public void getDefaultPosition() {
		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.GET_DEFAULT_POSITION,
				null);
	}

	@JavascriptInterface
	public void isViewable() {
		// Only asks the toolbox; this method is void, so nothing goes back to the script from this
		// call.
		parentPlugin.getToolBox().isViewable();
	}

	@JavascriptInterface
	public void playVideo(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(MraidPlugin.PLAY_VIDEO_URL, url);
		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.PLAY_VIDEO, params);
	}

	@JavascriptInterface
	public void setExpandProperties(String expandProperties) {
		// The string comes from mraid.returnInfo, for example
		// 'width=320&height=480&useCustomClose=false&isModal=true', and the toolbox turns it into
		// the map the handler receives.
		HashMap<String, String> properties = parentPlugin.getToolBox().getHashMapFromPropertiesString(expandProperties);

		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.SET_EXPAND_PROPERTIES, properties);
	}

	@JavascriptInterface
	public void setResizeProperties(String resizeProperties) {
		HashMap<String, String> properties = parentPlugin.getToolBox().getHashMapFromPropertiesString(resizeProperties);

		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.SET_RESIZE_PROPERTIES, properties);
	}

	@JavascriptInterface
	public void storePicture(String uri) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(MraidPlugin.STORE_PICTURE_URL, uri);
		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.STORE_PICTURE, params);
	}

	@JavascriptInterface
	public void log(String log) {
		Log.l("log: " + log);
	}

	@JavascriptInterface
	public void mraidLoaded() {
		Log.l("mraidLoaded()");
	}

	@JavascriptInterface
	public void setOrientationProperties(String orientationProperties){
		HashMap<String, String> properties = parentPlugin.getToolBox().getHashMapFromPropertiesString(orientationProperties);
		parentPlugin.getPluginFunctions().handleCommand(MraidPlugin.SET_ORIENTATION_PROPERTIES, properties);
		Log.l("setOrientationProperties()");
	}

}

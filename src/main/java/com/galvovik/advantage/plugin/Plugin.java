package com.galvovik.advantage.plugin;

import android.content.res.Configuration;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.SF;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.util.ENUM;

import java.util.HashMap;

/**
 * <p>
 * The plugin base class.</p>
 * This class wraps all the basic functionality of a plugin like its ids, its JavaScript interface ({@link com.galvovik.advantage.plugin.PluginJSBridge PluginJSBridge}) and its ad server URL.
 * All events and commands are forwarded to the plugin's {@link com.galvovik.advantage.plugin.PluginFunctions PluginFunctions}, if set.
 */
public class Plugin {
	
	/**
	 * This toolbox instance is passed by the core controller.
	 */
	private SF toolBox = null;
	
	/**
	 * Unique id used internally.
	 */
	private String uniqueId = null;
	
	/**
	 * The name of the JavaScript interface used to generate the object. Do not modify.
	 */
	private String jsiName = null;

	/**
	 * The protocol name representing the plugin type (mraid, vdb, video, etc).
	 */
	private String protocolName = null;

	/**
	 * The ad server URL of this plugin.
	 */
	private String adserverUrl = null;

	/**
	 * The JavaScript interface reference.
	 */
	private PluginJSBridge bridge = null;
	
	/**
	 * The plugin's real behaviour methods.
	 */
	private PluginFunctions pluginFunctions = null;
	
	/**
	 * Constructors: A new plugin from which a JavaScript interface and/or native callback needs to be implemented is created here.
	 * @param _uniqueId must be unique
	 * @param _jsiName the Java class name (without package name) that defines the JavaScript interface
	 * @param _protocolName the protocol name representing the type of the plugin to implement
	 */
	protected Plugin(String _uniqueId, String _jsiName, String _protocolName) {	
		// uniqueId, jsiName and protocolName are fixed here; there are no setters for them.
		this.uniqueId = _uniqueId;
		this.jsiName = _jsiName;
		this.protocolName = _protocolName;
		 
	}
	
	/**
	 * Constructors: A new plugin from which a JavaScript interface and/or native callback needs to be implemented is created here.
	 * @param _uniqueId must be unique
	 * @param _jsiName the Java class name (without package name) that defines the JavaScript interface
	 * @param _protocolName the protocol name representing the type of the plugin to implement
	 * @param _adserverUrl the ad server URL of this plugin
	 */
	protected Plugin(String _uniqueId, String _jsiName, String _protocolName, String _adserverUrl) {	
		// Same as the three-argument form. With that form, adserverUrl stays null until
		// setAdServerUrl is called.
		this(_uniqueId, _jsiName, _protocolName);
		this.adserverUrl = _adserverUrl;
		 
	}
	
	/**
	 * Set parent's toolbox reference.
	 * @param _toolBox the toolbox
	 */
	public void setToolBox(SF _toolBox){
		// This stored toolbox is separate from the one passed to init, and init does not write it
		// here.
		this.toolBox = _toolBox;
	}
	
	/**
	 * Get toolbox reference.
	 * @return the reference to the toolbox passed by parent
	 */
	public SF getToolBox() {
		return this.toolBox;	
	}
	
	/**
	 * Get unique id (determined by the user in the plugin subclass).
	 * @return the uniqueId as defined by the user in the constructor of the plugin.
	 */
	public String getUniqueId() {
		return this.uniqueId;
	}
	
	/**
	 * Get JavaScript interface name.
	 * @return the Java class name (without package name) that defines the JavaScript interface.
	 */
	public String getJsiName() {
		return this.jsiName;
	}
	
	/**
	 * Get plugin's protocol name (determined by the user in the plugin subclass).
	 * @return the protocol name representing the type of the plugin.
	 */
	public String getProtocolName() {
		return this.protocolName;
	}

	/**
	 * Set the ad server URL.
	 * @param _adserverUrl the ad server URL of this plugin
	 */
	public void setAdServerUrl(String _adserverUrl) {
		this.adserverUrl = _adserverUrl;
	}
	
	/**
	 * Get plugin's ad server URL.
	 * @return the adserverUrl
	 */
	public String getAdServerUrl() {
		return this.adserverUrl;
	}
	
	/**
	 * Sets the JavaScript interface reference.
	 * @param _jsBridge the JavaScript interface 
	 */
	public void setJSBridge(PluginJSBridge _jsBridge) {
		this.bridge = _jsBridge;
	}
	
	/**
	 * Returns the JavaScript interface reference.
	 * @return the JavaScript interface
	 */
	public PluginJSBridge getJSBridge() {
		return this.bridge;
	}
	
	/**
	 * Sets the reference to the class implementing the plugin functions.
	 * @param _pluginFunctions the class implementing the plugin functions
	 */
	public void setPluginFunctions(PluginFunctions _pluginFunctions) {
		// Takes effect for the next forwarded event. This call does not set parentPlugin on the
		// functions object.
		this.pluginFunctions  = _pluginFunctions;
	}
	
	/**
	 * Returns the reference to the class implementing the plugin functions.
	 * @return the class implementing the plugin functions
	 */
	public PluginFunctions getPluginFunctions() {
		return this.pluginFunctions;
	}
	
	
	// #################################################################
	// ####             WRAPPER METHODS FOR PLUGIN FUNCTIONS          ###
	// #################################################################
	
	
	/**
	 * The function used to initialize the plugin.
	 * @param toolBox the toolbox
	 */
	public void init(SF toolBox) {
		// Every wrapper below is a no-op while no PluginFunctions are set, so events that arrive
		// before setPluginFunctions are dropped.
		if (this.pluginFunctions != null) {
		    // The toolbox given here goes straight to the functions and is not saved in this
		    // plugin's toolBox field.
		    this.pluginFunctions.init(toolBox);
		}
	}

	
	/**
	 * Handle the JavaScript call.
	 * @param command the command
	 * @param params the params as JSONed NameValuePair 
	 * @return a success/failure boolean; false if no plugin functions are set
	 */
	public boolean handleCommand(String command, HashMap<String, String> params) {
		// Defaults to false, so when no PluginFunctions are set, the caller sees the same result
		// as a failed command.
		boolean result = false;
		if (this.pluginFunctions != null) {
			result = this.pluginFunctions.handleCommand(command, params);
		}
		return result;
	}
	
	/**
	 * Event is thrown from core when the state changes.
	 * @param newState the newState 
	 */
	public void onStateChanged(ENUM.STATES newState) {
		if (this.pluginFunctions != null) {
		    this.pluginFunctions.onStateChanged(newState);
		}
	}
	
	/**
	 * Event is thrown from core when the size changes.
	 * @param size the current size of the ad container
	 */
	public void onSizeChanged(Size size) {
		if (this.pluginFunctions != null) {
		    this.pluginFunctions.onSizeChanged(size);
		}
	}

	/**
	 * Event is thrown from core when the orientation changes.
	 * @param newConfig the new config 
	 */
	public void onOrientationChanged(Configuration newConfig) {
		if (this.pluginFunctions != null) {
		    this.pluginFunctions.onOrientationChanged(newConfig);
		}
	}
	
	/**
	 * Event is thrown from core when the activity state changes.
	 * @param newActivityState the new activity state
	 */
	public void onActivityStateChanged(Advantage.ActivityState newActivityState) {
		if (this.pluginFunctions != null) {
		    this.pluginFunctions.onActivityStateChanged(newActivityState);
		}
	}
	
	/**
	 * Event is thrown from core when the container's visibility changes.
	 * @param viewable the current ad container visibility
	 */
	public void onVisibilityChanged(boolean viewable) {
		if (this.pluginFunctions != null) {		
		    this.pluginFunctions.onVisibilityChanged(viewable);
		}
	}
	
	
	
}

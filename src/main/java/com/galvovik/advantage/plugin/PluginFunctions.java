package com.galvovik.advantage.plugin;

import android.content.res.Configuration;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.SF;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.util.ENUM;

import java.util.HashMap;

/**
 * <p>
 * The real implementation of the plugin's behaviour.</p>
 * The {@link com.galvovik.advantage.plugin.Plugin Plugin} base class forwards its events to this class, and handleCommand handles a direct call from the JavaScript interface. <br />
 * The reference to this class is set on the parent plugin.
 */
public abstract class PluginFunctions {
	
	/**
	 * The reference to the parent plugin.
	 */
	protected Plugin parentPlugin;


	/**
	 * The function used to initialize the plugin.
	 * @param toolBox the toolbox
	 */
	abstract public void init(SF toolBox);
	

	
	/**
	 * Handle the JavaScript call.
	 * @param command the command
	 * @param params the params as JSONed NameValuePair 
	 * @return a success/failure boolean
	 */
	abstract public boolean handleCommand(String command, HashMap<String, String> params);
	
	/**
	 * Event is thrown from core when the state changes.
	 * @param newState the newState 
	 */
	abstract public void onStateChanged(ENUM.STATES newState);
	
	/**
	 * Event is thrown from core when the size changes.
	 * @param size the current size of the ad container
	 */
	abstract public void onSizeChanged(Size size);
	
	/**
	 * Event is thrown from core when the orientation changes.
	 * @param newConfig the new config 
	 */
	abstract public void onOrientationChanged(Configuration newConfig);
	
	/**
	 * Event is thrown from core when the activity state changes.
	 * @param newActivityState the new activity state
	 */
	abstract public void onActivityStateChanged(Advantage.ActivityState newActivityState);

	/**
	 * Event is thrown from core when the container's visibility changes.
	 * @param viewable the current ad container visibility
	 */
	abstract public void onVisibilityChanged(boolean viewable);
}

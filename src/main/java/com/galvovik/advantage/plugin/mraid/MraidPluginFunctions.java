package com.galvovik.advantage.plugin.mraid;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;

import com.galvovik.advantage.Advantage.ActivityState;
import com.galvovik.advantage.Core.SIZE_MEASURES;
import com.galvovik.advantage.PermittedAndSupportedFeatures;
import com.galvovik.advantage.PermittedAndSupportedFeatures.PermittedAndSupportedFeature;
import com.galvovik.advantage.SF;
import com.galvovik.advantage.objects.CalendarEvent;
import com.galvovik.advantage.objects.ExpandProperties;
import com.galvovik.advantage.objects.OrientationProperties;
import com.galvovik.advantage.objects.ResizeProperties;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginFunctions;
import com.galvovik.advantage.util.ENUM.AD_TYPES;
import com.galvovik.advantage.util.ENUM.FORCE_ORIENTATION_PROPERTIES;
import com.galvovik.advantage.util.ENUM.PLACEMENT_TYPES;
import com.galvovik.advantage.util.ENUM.RESIZE_CUSTOM_CLOSE_POSITION;
import com.galvovik.advantage.util.ENUM.STATES;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidPluginFunctions extends PluginFunctions {

	// -2 means no requested orientation has been saved yet
	private int currentRequestedOrientation = -2;
	
	/**
	 * Pixel-converted resize values from the last successful setresizeproperties command, before
	 * the container offset is added; onOrientationChanged rebuilds the resized position from them
	 * against the new default container point.
	 */
	private ResizeProperties defaultResizeProperties = new ResizeProperties();
	
	/**
	 * Only links the plugin; the toolbox is attached later by init, so helpers that inject
	 * JavaScript must not run before that.
	 */
	MraidPluginFunctions (Plugin plugin) {

		this.parentPlugin = plugin;
	}



	/**
	 * Native names for the command strings that convertCommandStringToEnum recognises;
	 * handleCommand acts on only some of them.
	 */
	public enum MRAID_COMMANDS {
		OPEN,
		CLOSE,
		PLAY_VIDEO,
		CREATE_CALENDAR_EVENT,
		STORE_PICTURE,
		SET_SUPPORTED,
		EXPAND,
		SET_EXPAND_PROPERTIES,
		RESIZE,
		SET_RESIZE_PROPERTIES,
		GET_CURRENT_POSITION,
		SET_CURRENT_POSITION,
		GET_DEFAULT_POSITION,
		SET_VIEWABLE,               // Currently No-op
		SET_SCREEN_SIZE,
		SET_MAX_SCREEN_SIZE,
		SET_ORIENTATION_PROPERTIES
	}

	/**
	 * Matching is exact and case-sensitive, and the command strings mix all-lowercase names
	 * ("playvideo") with camel case ("setSupported"); any other string, including "playVideo",
	 * yields null.
	 */
	private MRAID_COMMANDS convertCommandStringToEnum(String command) {

        MRAID_COMMANDS commandEnum = null;
		        
        if      (command.equals("open"))					    {commandEnum = MRAID_COMMANDS.OPEN;}
        else if (command.equals("close"))					    {commandEnum = MRAID_COMMANDS.CLOSE;}
        else if (command.equals("playvideo"))				    {commandEnum = MRAID_COMMANDS.PLAY_VIDEO;}
        else if (command.equals("createcalendarevent"))		    {commandEnum = MRAID_COMMANDS.CREATE_CALENDAR_EVENT;}
        else if (command.equals("setSupported"))			    {commandEnum = MRAID_COMMANDS.SET_SUPPORTED;}
        else if (command.equals("expand"))					    {commandEnum = MRAID_COMMANDS.EXPAND;}
        else if (command.equals("setexpandproperties"))		    {commandEnum = MRAID_COMMANDS.SET_EXPAND_PROPERTIES;}
        else if (command.equals("resize"))					    {commandEnum = MRAID_COMMANDS.RESIZE;}
        else if (command.equals("storepicture"))			    {commandEnum = MRAID_COMMANDS.STORE_PICTURE;}
        else if (command.equals("setresizeproperties"))		    {commandEnum = MRAID_COMMANDS.SET_RESIZE_PROPERTIES;}
        else if (command.equals("getCurrentPosition"))		    {commandEnum = MRAID_COMMANDS.GET_CURRENT_POSITION;}
        else if (command.equals("setCurrentPosition"))		    {commandEnum = MRAID_COMMANDS.SET_CURRENT_POSITION;}
        else if (command.equals("getDefaultPosition"))		    {commandEnum = MRAID_COMMANDS.GET_DEFAULT_POSITION;}
        else if (command.equals("setViewable"))				    {commandEnum = MRAID_COMMANDS.SET_VIEWABLE;}
        else if (command.equals("setScreenSize"))			    {commandEnum = MRAID_COMMANDS.SET_SCREEN_SIZE;}
        else if (command.equals("setMaxScreenSize"))		    {commandEnum = MRAID_COMMANDS.SET_MAX_SCREEN_SIZE;}
        else if (command.equals("setOrientationProperties"))    {commandEnum = MRAID_COMMANDS.SET_ORIENTATION_PROPERTIES;}
        
		return commandEnum;
	}
	
	@Override
	public void init(final SF toolBox) {
		// With a null toolbox nothing is injected and no "ready" is fired, so the script never
		// gets window.mraid from this method.
		if(toolBox==null){
			Log.w("MraidPluginFunctions.init(): toolBox is null.");
		
		}else{
			Log.l("MraidPluginFunctions.init(): setting SF parentPlugin.getToolBox().");
			// The toolbox is stored first because the injection below and every later command or
			// event read it back through parentPlugin.
			this.parentPlugin.setToolBox(toolBox);
	
			// inject JavaScript
			this.parentPlugin.getToolBox().injectJavaScript(" console.log=function(log){AdWebView.log(log)};console.debug=console.log;console.info=console.log;console.warn=console.log;console.error=console.log;window.mraid_init=function(){var mraid=window.mraid={};mraid.returnResult=function(call){return call().toString()};mraid.returnInfo=function(call){var info='';var result=call();for(property in result){if(info){info+='&'}info+=encodeURIComponent(property)+'='+encodeURIComponent(result[property])}return info};var EVENTS=mraid.EVENTS={READY:'ready',ERROR:'error',STATE_CHANGE:'stateChange',VIEWABLE_CHANGE:'viewableChange',SIZE_CHANGE:'sizeChange'};var listeners={};mraid.addEventListener=function(event,listener){console.log('addEventListener '+event);var handlers=listeners[event];if(!handlers){listeners[event]=[];handlers=listeners[event]}for(var i=0;i<handlers.length;++i){if(listener===handlers[i]){return}}handlers.push(listener)};mraid.removeEventListener=function(event,listener){console.log('removeEventListener');var handlers=listeners[event];if(handlers){var idx=handlers.indexOf(listener);if(idx!=-1){handlers.splice(idx,1)}else{if(!listener){listeners[event]=[]}}}};mraid.fireChangeEvent=function(event,newValue){console.log('fireChangeEvent handler:'+event+' with:'+newValue);var handlers=listeners[event];if(handlers){for(var i=0;i<handlers.length;++i){handlers[i](newValue)}}};mraid.fireSizeChangeEvent=function(width,height){console.log('fireSizeChangeEvent, with:'+width+', '+height);var handlers=listeners[EVENTS.SIZE_CHANGE];if(handlers){for(var i=0;i<handlers.length;++i){handlers[i](width,height)}}};mraid.fireErrorEvent=function(message,action){console.log('fireErrorEvent handler:'+message+' action:'+action);var handlers=listeners[EVENTS.ERROR];if(handlers){for(var i=0;i<handlers.length;++i){handlers[i](message,action)}}};mraid.fireEvent=function(event){console.log('fireEvent handler:'+event);var handlers=listeners[event];if(handlers){for(var i=0;i<handlers.length;++i){handlers[i]()}}};mraid.getVersion=function(){console.log('getVersion');return('2.0')};var FEATURES=mraid.FEATURES={SMS:'sms',PHONE:'tel',EMAIL:'email',CALENDAR:'calendar',STORE_PICTURE:'storePicture',INLINE_VIDEO:'inlineVideo'};var supportedFeatures={};mraid.setSupports=function(feature,supported){supportedFeatures[feature]=supported};mraid.supports=function(feature){console.log('supports:'+feature);return supportedFeatures[feature]};var STATES=mraid.STATES={LOADING:'loading',DEFAULT:'default',EXPANDED:'expanded',RESIZED:'resized',HIDDEN:'hidden'};var state=STATES.LOADING;mraid.setState=function(newState){var diff=state!=newState;state=newState;if(diff){mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)}else if(state===STATES.RESIZED){mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)}};mraid.getState=function(){console.log('getState: value='+state);return state};var PLACEMENT_TYPES=mraid.PLACEMENT_TYPES={INLINE:'inline',INTERSTITIAL:'interstitial'};var placementType=PLACEMENT_TYPES.INLINE;mraid.setPlacementType=function(newPlacementType){placementType=newPlacementType};mraid.getPlacementType=function(){console.log('getPlacementType');return placementType};var isViewable=false;mraid.setViewable=function(viewable){var diff=isViewable!=viewable;isViewable=viewable;if(diff){mraid.fireChangeEvent(EVENTS.VIEWABLE_CHANGE,isViewable)}};mraid.isViewable=function(){console.log('isViewable: '+isViewable);return isViewable};mraid.open=function(url){console.log('open');AdWebView.open(url)};mraid.close=function(){console.log('close');AdWebView.close()};var ORIENTATION_PROPERTIES_FORCE_ORIENTATION=mraid.ORIENTATION_PROPERTIES_FORCE_ORIENTATION={PORTRAIT:'portrait',LANDSCAPE:'landscape',NONE:'none'};var orientationProperties={allowOrientationChange:true,forceOrientation:ORIENTATION_PROPERTIES_FORCE_ORIENTATION.NONE};mraid.setOrientationProperties=function(properties){console.log('setOrientationProperties');var writableFields=['allowOrientationChange','forceOrientation'];for(wf in writableFields){var field=writableFields[wf];if(properties[field]!==undefined){orientationProperties[field]=properties[field]}}AdWebView.setOrientationProperties(mraid.returnInfo(mraid.getOrientationProperties))};mraid.getOrientationProperties=function(){console.log('getOrientationProperties');return orientationProperties};var expandProperties={width:0,height:0,useCustomClose:false,isModal:true};mraid.setExpandProperties=function(properties){console.log('setExpandProperties');var writableFields=['width','height','useCustomClose'];for(wf in writableFields){var field=writableFields[wf];if(properties[field]!==undefined){expandProperties[field]=properties[field]}}AdWebView.setExpandProperties(mraid.returnInfo(mraid.getExpandProperties))};mraid.getExpandProperties=function(){console.log('getExpandProperties');return expandProperties};mraid.useCustomClose=function(useCustomClose){console.log('useCustomClose');var property={useCustomClose:useCustomClose};mraid.setExpandProperties(property)};mraid.expand=function(url){console.log('expand');AdWebView.expand(url)};var RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION=mraid.RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION={TOP_LEFT:'top-left',TOP_RIGHT:'top-right',CENTER:'center',BOTTOM_LEFT:'bottom-left',BOTTOM_RIGHT:'bottom-right'};var resizeProperties={width:0,height:0,customClosePosition:RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION.TOP_RIGHT,offsetX:0,offsetY:0,allowOffscreen:false};mraid.setResizeProperties=function(properties){console.log('setResizeProperties');var writableFields=['width','height','customClosePosition','offsetX','offsetY','allowOffscreen'];for(wf in writableFields){var field=writableFields[wf];if(properties[field]!==undefined){resizeProperties[field]=properties[field]}}AdWebView.setResizeProperties(mraid.returnInfo(mraid.getResizeProperties))};mraid.getResizeProperties=function(){console.log('getResizeProperties');return resizeProperties};mraid.resize=function(toWidth,toHeight){if(typeof toWidth!='undefined'){if(typeof toHeight!='undefined'){console.log('resize with width/height: '+toWidth+', '+toHeight);var rp={width:toWidth,height:toHeight};mraid.setResizeProperties(rp,'true')}else{console.log('resize with width/height: '+toWidth);var rp={width:toWidth};mraid.setResizeProperties(rp,'true')}}else{console.log('mraid style resize')}AdWebView.resize()};var currentPosition={x:0,y:0,width:0,height:0};var maxSize={width:0,height:0};var defaultPosition={x:0,y:0,width:0,height:0};var screenSize={width:0,height:0};var currentOrientation=0;mraid.setCurrentPosition=function(position){var previousSize=mraid.getSize();currentPosition=position;var currentSize=mraid.getSize();if((previousSize.width===currentSize.width)&&(previousSize.height===currentSize.height)){return}mraid.fireSizeChangeEvent(currentPosition.width,currentPosition.height)};mraid.getCurrentPosition=function(){console.log('getCurrentPosition');return currentPosition};mraid.getSize=function(){console.log('getSize');var size={width:currentPosition.width,height:currentPosition.height};return size};mraid.setMaxSize=function(size){maxSize=size};mraid.getMaxSize=function(){console.log('getMaxSize'+maxSize.width+' '+maxSize.height);return maxSize};mraid.setDefaultPosition=function(position){defaultPosition=position};mraid.getDefaultPosition=function(){console.log('getDefaultPosition');return defaultPosition};mraid.setScreenSize=function(size){screenSize=size};mraid.getScreenSize=function(){console.log('getScreenSize');return screenSize};mraid.setOrientation=function(orientation){currentOrientation=orientation};mraid.storePicture=function(url){if(mraid.supports(FEATURES.STORE_PICTURE)){console.log('store picture: '+url);AdWebView.storePicture(url)}else{console.log('store picture: requested but not supported')}};mraid.createCalendarEvent=function(parameters){if(mraid.supports(FEATURES.CALENDAR)){AdWebView.createCalendarEntry(JSON.stringify(parameters))}else{console.log('create calendar event: requested but not supported')}};mraid.playVideo=function(url){console.log('play video: '+url);AdWebView.playVideo(url)}};if(!window.mraid){window.mraid_init();AdWebView.mraidLoaded()}");
			
			// set PluginFunction Values
			Point tl = new Point(0, 0);
			// The script just injected builds window.mraid only when it is absent and then calls
			// AdWebView.mraidLoaded; its sizes start at zero, so real screen and max sizes are
			// pushed here in dp.
			this.setScreenSize();
			this.setMaxScreenSize();
			
			// The current position uses the ad view's top-left and the web view size, both in dp;
			// the script fires sizeChange only if width or height differ from its previous values.
			Point currentPoint = this.parentPlugin.getToolBox().getCurrentAdViewPoint(SIZE_MEASURES.DIP);
			Size webViewSize = this.parentPlugin.getToolBox().getAdWebViewSize(SIZE_MEASURES.DIP);
			this.setCurrentPosition(currentPoint.x, currentPoint.y, webViewSize.width, webViewSize.height);
			
			// The default position comes from the container rather than the web view, so it
			// describes where the ad sits before any expand or resize.
			Point defaultContainerPoint = this.parentPlugin.getToolBox().getDefaultContainerPoint(SIZE_MEASURES.DIP);
			Size containerSize = this.parentPlugin.getToolBox().getContainerSize(SIZE_MEASURES.DIP);
			this.setDefaultPosition(defaultContainerPoint.x, defaultContainerPoint.y, containerSize.width, containerSize.height);
			
			// Pushes a true or false flag per known feature, so the script's supports() answers
			// for sms, tel, calendar, storePicture and inlineVideo.
			this.setSupportedFeatures(this.parentPlugin.getToolBox().getPermittedAndSupportedFeatures());
			
			// A toolbox still in LOADING is moved to DEFAULT on both sides; otherwise the script
			// is synced to whatever state the toolbox already holds, such as EXPANDED.
			if (this.parentPlugin.getToolBox().getState().equals(STATES.LOADING)) {
				this.parentPlugin.getToolBox().setState(STATES.DEFAULT);
				this.setState(STATES.DEFAULT);
			} 
			else {
				this.setState(this.parentPlugin.getToolBox().getState());	
			}
			
			// "ready" is fired last so a ready listener reading sizes, positions, features or
			// state through mraid sees the values set above.
			fireEvent("ready");			
		}
	}

	// Returns true only if this plugin handled the command
	@Override
	public boolean handleCommand(String command, HashMap<String , String> def_param) {

		// Stays false for a null toolbox, an unknown string, and recognised commands without a
		// case below (for example SET_VIEWABLE or GET_CURRENT_POSITION), letting the caller pass
		// them on.
		boolean handled = false;
		
		Log.l("MraidPluginFunctions.handleCommand():command=" + command );
		
		// Guards only the toolbox; each do* method handles a null or incomplete parameter map
		// itself.
		if (this.parentPlugin.getToolBox() == null) {
			Log.w("MraidPluginFunctions.handleCommand(): toolBox is null.");
	
		} else {
			MRAID_COMMANDS commandEnum = convertCommandStringToEnum(command);
			if (commandEnum != null) {
				
				switch ( commandEnum ) {
					
					case OPEN:
						this.doOpen(def_param);
						handled = true;
						break;
						                
					case CLOSE:
						this.doClose();
						handled = true;
						break;
		
					case EXPAND:
						this.doExpand(def_param);
						handled = true;
						break;
						                
					case SET_EXPAND_PROPERTIES:
						this.doSetExpandProperties(def_param);
						handled = true;
						break;
						
					case RESIZE:
						this.doResize(def_param);
						handled = true;
						break;
						
					case SET_RESIZE_PROPERTIES:
						this.doSetResizeProperties(def_param);
						handled = true;
						break;
						
					case SET_ORIENTATION_PROPERTIES:
						this.doSetOrientationProperties(def_param);
						handled = true;
						break;
						
					case CREATE_CALENDAR_EVENT:
						this.doCreateCalendarEvent(def_param);
						handled = true;
						break;

					case STORE_PICTURE:
						this.doStorePicture(def_param);
						handled = true;
						break;

					case PLAY_VIDEO:
						this.doPlayVideo(def_param);
						handled = true;
						break;
				}
			}
		}
		return handled;
	}

	/**
	 * Needs a "url" entry; without it, or with a null map, only an error is logged and no browser
	 * is opened.
	 */
	private void doOpen(HashMap<String , String> def_param) {
		String open_url = null;
		
		if ((def_param != null) && def_param.containsKey("url")) {
			open_url = def_param.get("url");
		}

		if (open_url != null) {
			// call Open Method in AdViews
			this.parentPlugin.getToolBox().adopenbrowser(open_url);
		}
		else {
			Log.e("doOpen(): invalid url.");
		}
	}
	
	/**
	 * Only a visible ad (DEFAULT, EXPANDED or RESIZED) is closed through the toolbox; HIDDEN and
	 * LOADING ignore the request.
	 */
	private void doClose() {
		
		switch (this.parentPlugin.getToolBox().getState()) {
			case DEFAULT:
			case EXPANDED:
			case RESIZED:
				// call Close Method in AdViews 
				this.parentPlugin.getToolBox().adclose();
				 break;
			case HIDDEN:
			case LOADING:
				break;
		}
	}

	/**
	 * Builds a fresh ExpandProperties from the parameters, converting width and height from dp to
	 * pixels, and hands it to the toolbox only if every conversion succeeds.
	 */
	private void doSetExpandProperties(HashMap<String , String> def_param) {
		ExpandProperties expandProperties = new ExpandProperties();
		
		String expand_width = null;
		String expand_height = null;
		String expand_isModal = null;
		String expand_useCustomClose = null;
		
		if ((def_param != null) && def_param.containsKey("width")) {
			expand_width = def_param.get("width");
		}
		
		if ((def_param != null) && def_param.containsKey("height")) {
			expand_height = def_param.get("height");
		}
		
		if ((def_param != null) && def_param.containsKey("isModal")) {
			expand_isModal = def_param.get("isModal");
		}

		if ((def_param != null) && def_param.containsKey("useCustomClose")) {
			expand_useCustomClose = def_param.get("useCustomClose");
		}
		
		try {
			// A missing or non-numeric width or height makes Integer.valueOf throw, which the
			// catch below turns into a log line and an early return, leaving the toolbox's expand
			// properties untouched.
			expandProperties.width = this.parentPlugin.getToolBox().convertToPixel(Integer.valueOf(expand_width));
			expandProperties.height = this.parentPlugin.getToolBox().convertToPixel(Integer.valueOf(expand_height));
			// Boolean.parseBoolean returns true only for "true" in any letter case, so a missing
			// isModal or useCustomClose becomes false, e.g. "yes" also gives false.
			expandProperties.isModal = Boolean.parseBoolean(expand_isModal);
			expandProperties.useCustomClose = Boolean.parseBoolean(expand_useCustomClose);
		}
		catch (Exception e) {
			Log.e("doSetExpandProperties(): Exception=" + e.getMessage());
			return;
		}
			
		// call setExpand Properties in AdViews 
		this.parentPlugin.getToolBox().setExpandProperties(expandProperties);
	}
	
		
	/**
	 * Expands only from DEFAULT or RESIZED; a repeat expand while EXPANDED, or one while HIDDEN or
	 * LOADING, is dropped without an error event.
	 */
	private void doExpand(HashMap<String , String> def_param) {
		
		String url = null;
		
		if ((def_param != null) && def_param.containsKey("url")) {
			url = def_param.get("url");
		}

		switch (this.parentPlugin.getToolBox().getState()) {
			case DEFAULT:
			case RESIZED:
				// With a url the ad is first reported as not viewable and the script's state is
				// set to "expanded" directly, before the toolbox's expand runs.
				if (url != null) {
					// Expanding from a url: mark the ad as not viewable first
					this.setViewable(false);
					this.parentPlugin.getToolBox().injectJavaScript("mraid.setState(\"expanded\");");
				}
				
				// call Expand Method in AdViews
				this.parentPlugin.getToolBox().getExpandProperties().webViewSize = this.parentPlugin.getToolBox().getAdWebViewSize(SIZE_MEASURES.PX);
				this.parentPlugin.getToolBox().expand(url);

				break;
		
			case EXPANDED:	
			case HIDDEN:
				break;
			case LOADING:
				break;
		}
	}
	
	/**
	 * Parses, converts and positions the resize properties, storing a copy for later orientation
	 * changes, and hands the result to the toolbox; a parse failure leaves both the toolbox and
	 * the stored copy without the new values.
	 */
	private void doSetResizeProperties(HashMap<String , String> def_param) {
		
		ResizeProperties resizeProperties = new ResizeProperties();
		
		String resize_width = null;
		String resize_height = null;
		String resize_offsetX = null;
		String resize_offsetY = null;
		String resize_customClosePosition = null;
		String resize_allowOffscreen = null;
		
		if ((def_param != null) && def_param.containsKey("width")) {
			resize_width = def_param.get("width");
		}
		
		if ((def_param != null) && def_param.containsKey("height")) {
			resize_height = def_param.get("height");
		}
		
		if ((def_param != null) && def_param.containsKey("offsetX")) {
			resize_offsetX = def_param.get("offsetX");
		}
		
		if ((def_param != null) && def_param.containsKey("offsetY")) {
			resize_offsetY = def_param.get("offsetY");
		}

		if ((def_param != null) && def_param.containsKey("customClosePosition")) {
			resize_customClosePosition = def_param.get("customClosePosition");
		}
		
		if ((def_param != null) && def_param.containsKey("allowOffscreen")) {
			resize_allowOffscreen = def_param.get("allowOffscreen");
		}
		
		// An unrecognised custom close position falls back to TOP_RIGHT inside the converter.
		RESIZE_CUSTOM_CLOSE_POSITION customClosePosition = convertResizeCustomClosePositionStringToEnum(resize_customClosePosition);
		
		try {
			// width, height, offsetX and offsetY are all required integers; a missing or
			// non-numeric one throws, and the catch below logs and returns before anything is
			// applied.
			resizeProperties.width = this.parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_width));
			resizeProperties.height = this.parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_height));
			resizeProperties.offsetX = this.parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_offsetX));
			resizeProperties.offsetY = this.parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_offsetY));
			resizeProperties.customClosePosition = customClosePosition;
			resizeProperties.allowOffscreen = Boolean.parseBoolean(resize_allowOffscreen);
			// Carries over the web view size already held in the toolbox's resize properties,
			// which doResize records from DEFAULT, so replacing the properties keeps that size.
			resizeProperties.webViewSize = this.parentPlugin.getToolBox().getResizeProperties().webViewSize;
			
			//Store a copy of the recommended resize values, to be used by onOrientationChanged
			this.defaultResizeProperties.width = this.parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_width));
			this.defaultResizeProperties.height = this.parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_height));
			this.defaultResizeProperties.offsetX = this.parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_offsetX));
			this.defaultResizeProperties.offsetY = this.parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_offsetY));
			this.defaultResizeProperties.customClosePosition = customClosePosition;
			this.defaultResizeProperties.allowOffscreen = Boolean.parseBoolean(resize_allowOffscreen);
		}
		catch (Exception e) {
			Log.e("doSetResizeProperties(): Exception=" + e.getMessage());
			return;
		}
		
		// Set the offset to the default container position
		Point defaultContainerPoint = this.parentPlugin.getToolBox().getDefaultContainerPoint(SIZE_MEASURES.PX);
		// Offsets given relative to the ad become absolute by adding the default container point
		// in pixels, e.g. a converted offsetX of 20 with the container at x 100 gives 120.
		resizeProperties.offsetX += defaultContainerPoint.x;
		resizeProperties.offsetY += defaultContainerPoint.y;
		
		// When the ad may not extend offscreen, the toolbox's handleResizeOffScreen result
		// replaces the properties before they are applied.
		if (!resizeProperties.allowOffscreen) {
			resizeProperties = this.parentPlugin.getToolBox().handleResizeOffScreen(resizeProperties);
		}
		
		// call setResize Properties in AdViews
		this.parentPlugin.getToolBox().setResizeProperties(resizeProperties);
	}
	
	/**
	 * Resizes only from DEFAULT or RESIZED; from EXPANDED the ad gets an error event instead, and
	 * HIDDEN or LOADING do nothing.
	 */
	private void doResize(HashMap<String , String> def_param) {
		
		switch (this.parentPlugin.getToolBox().getState()) {
			case DEFAULT:	
				// In DEFAULT the current web view size in pixels is recorded first, then control
				// falls through into the RESIZED case, so a first resize and a repeated resize
				// both end in the same resize call.
				this.parentPlugin.getToolBox().getResizeProperties().webViewSize = this.parentPlugin.getToolBox().getAdWebViewSize(SIZE_MEASURES.PX);

			case RESIZED:
				// call Resize Method in AdViews
				this.parentPlugin.getToolBox().resize();

				break;

			case EXPANDED:
				// The error reaches both the script's error listeners and the toolbox's onError
				// through fireErrorEvent.
				this.fireErrorEvent("State is 'EXPANDED'. Could not change the state from 'EXPANDED' to 'RESIZED'", "resize");
				break;
			case HIDDEN:
			case LOADING:
				break;
		}
	}


	/**
	 * Forces the requested orientation when asked and passes the parsed properties to the toolbox;
	 * the requested orientation in force beforehand is saved so setState can restore it on DEFAULT
	 * or HIDDEN.
	 */
	private void doSetOrientationProperties(HashMap<String , String> def_param) {
		OrientationProperties orientationProperties = new OrientationProperties();
		
		String allowOrientationChange = null;
		String forceOrientation = null;
		
		if ((def_param != null) && def_param.containsKey("allowOrientationChange")) {
			allowOrientationChange = def_param.get("allowOrientationChange");
		}
		
		if ((def_param != null) && def_param.containsKey("forceOrientation")) {
			forceOrientation = def_param.get("forceOrientation");
		}else{
			// A missing forceOrientation is treated as "none", which leaves the screen orientation
			// unchanged.
			forceOrientation = "none";
		}

		FORCE_ORIENTATION_PROPERTIES forceOrientationProp = convertForceOrientationPropertiesStringtoEnum(forceOrientation);
	
		try {
			// Saved before any forced rotation, so it holds the orientation to go back to.
			currentRequestedOrientation = this.parentPlugin.getToolBox().getCurrentRequestedOrientation();
			
			// A missing allowOrientationChange parses as false.
			orientationProperties.allowOrientationChange = Boolean.parseBoolean(allowOrientationChange);
			orientationProperties.forceOrientation = forceOrientationProp;
			
			// Rotate the view to the correct orientation
			switch(orientationProperties.forceOrientation){
				case PORTRAIT:
				{
					this.parentPlugin.getToolBox().SetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				}
				case LANDSCAPE:
				{
					this.parentPlugin.getToolBox().SetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				}
				case NONE:
				{
					// nothing to do here
					break;
				}
			}
			
		}
		catch (Exception e) {
			Log.e("doSetOrientationProperties(): Exception=" + e.getMessage());
			return;
		}
		
		// set Orientation Properties in AdViews
		this.parentPlugin.getToolBox().setOrientationProperties(orientationProperties);
		
	}
	
	/**
	 * Reads a JSON string from "params" and builds a CalendarEvent for the toolbox; every failure
	 * path only sets the flag, so the outcome is a single logged error and nothing is sent back to
	 * the ad.
	 */
	private void doCreateCalendarEvent(final HashMap<String , String> def_param) {
		boolean createCalendarError = false;
		
		String json = null;
		if((def_param != null) && def_param.containsKey("params")){
			json = def_param.get("params");
		}


		if(json!=null){

			try {
				JSONObject jsonObject = new JSONObject(json);

				// Field names are remapped: the JSON "description" becomes the title and "summary"
				// becomes the description; optString yields an empty string for absent keys.
				String title = jsonObject.optString("description");
				String description = jsonObject.optString("summary");
				String startdate = jsonObject.optString("start");
				String occurrence = jsonObject.optString("recurrence");
				String enddate = jsonObject.optString("end");
				String reminder = jsonObject.optString("reminder");
				String location = jsonObject.optString("location");
				// The timezone is the last six characters of the start string, e.g. a start ending
				// in "+01:00" gives "+01:00"; a start shorter than six characters throws and is
				// caught below as an error.
				String timezone = startdate.substring(startdate.length()-6,startdate.length());

				CalendarEvent calendarEvent = new CalendarEvent(title,description, startdate,occurrence, enddate,reminder, location, timezone);
				// A false return from the toolbox is treated the same as a parse failure.
				if(!this.parentPlugin.getToolBox().adaddcalendar(calendarEvent)){
					createCalendarError = true;
				}	

			} catch (JSONException e) {
				createCalendarError = true;
			}
			catch (Exception e) {
				createCalendarError = true;
			}

		} else {
			createCalendarError = true;
		}

		if(createCalendarError){
			Log.e("doCreateCalendarEvent(): (unknown) error occurred.");
		}
	}

	/**
	 * Passes the "url" entry straight to the toolbox, null when the map or the key is absent.
	 */
	private void doStorePicture(final HashMap<String , String> def_param) {
		
		String url = null;
		
		if ((def_param != null) && def_param.containsKey("url")) {
			url = def_param.get("url");
		}
		
		this.parentPlugin.getToolBox().storePicture(url);
	}

	/**
	 * Needs a "url" entry; without one only an error is logged.
	 */
	private void doPlayVideo(final HashMap<String , String> def_param) {
		
		String video_url = null;
		
		if ((def_param != null) && def_param.containsKey("url")) {
			video_url = def_param.get("url");
		}

		if (video_url != null) {
			// call PlayVideo Method in AdViews
			this.parentPlugin.getToolBox().playVideo(video_url);
		}
		else {
			Log.e("doPlayVideo(): invalid video url.");
		}
	
	}
	
	// On-Event functions
	@Override
	public void onStateChanged(final STATES state) {
		
		// Reading state.name() here means a null state throws before the toolbox check.
		Log.l("onStateChanged(): state=" + state.name());
		
		if (this.parentPlugin.getToolBox() == null) {
			Log.e("onStateChanged: Tool box cannot be NULL.");
		}
		else {
			// Delegates to setState, which also updates viewability, placement type and
			// orientation for the new state.
			this.setState(state);
		}
	}
	
	/**
	 * This method Should be called from the webView where the size of webView is about to be changed
	 * @param size - new size of the webView
	 */
	@Override
	public void onSizeChanged(final Size size) {

		// Only DEFAULT, EXPANDED and RESIZED are reported to the script; size changes while HIDDEN
		// or LOADING are ignored.
		Log.l("onSizeChanged(): size=" + size.width + "," + size.height);
		
		if (this.parentPlugin.getToolBox() != null) {

			Point tl = new Point(0,0);
			
			switch (this.parentPlugin.getToolBox().getState()) {
				// In DEFAULT the new size also becomes the default position, so later expand or
				// resize states still see the collapsed layout.
				case DEFAULT:
					tl = this.parentPlugin.getToolBox().getCurrentAdViewPoint(SIZE_MEASURES.DIP);
					this.setCurrentPosition(tl.x, tl.y, size.width, size.height);
					this.setDefaultPosition(tl.x, tl.y, size.width, size.height);
					break;
				case EXPANDED:
				// While expanded or resized only the current position moves, leaving the default
				// position as it was in DEFAULT.
				case RESIZED:
					tl = this.parentPlugin.getToolBox().getCurrentAdViewPoint(SIZE_MEASURES.DIP);
					this.setCurrentPosition(tl.x, tl.y, size.width, size.height);
					break;
				case HIDDEN:
				case LOADING:
					break;
			}
					
		}

	}
	
	/**
	 * When the device is rotated this method is called to make any changes needed to the webView
	 * @param config - configuration with the new displayed orientation
	 */
	@Override
	public void onOrientationChanged(Configuration config) {
		Log.l("onOrientationChanged(): new Orientation= " + String.valueOf(config.orientation));
		
		if(this.parentPlugin.getToolBox() == null) {
			Log.e("MraidPluginFunction: Tool box cannot be NULL.");
		}
		else {
			// Set the new screen dimensions
			setMaxScreenSize();
			
			switch (this.parentPlugin.getToolBox().getState()) {
				case DEFAULT:
					break;
				case EXPANDED:
					break;
				case RESIZED:
					// Rebuilds the resize from the stored pixel values with an empty web view
					// size, then re-anchors it to the container's new default point, e.g. a stored
					// offsetY of 10 with the container at y 300 becomes 310.
					ResizeProperties resizeProperties = new ResizeProperties(this.defaultResizeProperties.width,
							this.defaultResizeProperties.height, this.defaultResizeProperties.offsetX, this.defaultResizeProperties.offsetY,
							this.defaultResizeProperties.customClosePosition, this.defaultResizeProperties.allowOffscreen, new Size());
					resizeProperties.offsetX += this.parentPlugin.getToolBox().getDefaultContainerPoint(SIZE_MEASURES.PX).x;
					resizeProperties.offsetY += this.parentPlugin.getToolBox().getDefaultContainerPoint(SIZE_MEASURES.PX).y;
					// The offscreen adjustment is applied again because the new screen bounds may
					// differ from those at the original resize.
					if (!resizeProperties.allowOffscreen) {
						resizeProperties = this.parentPlugin.getToolBox().handleResizeOffScreen(resizeProperties);
					}
					// Only the view's position is updated; width and height stay as they were
					// before rotation.
					this.parentPlugin.getToolBox().updateExpandedViewPosition(resizeProperties.offsetX, resizeProperties.offsetY);
					
					
					break;
				case HIDDEN:
				case LOADING:
					break;
			}
		}
	}

	/**
	 * When the activity state is changed, take action based on the new state
	 * @param state - new activity state from Advantage
	 */
	@Override
	public void onActivityStateChanged(ActivityState state){
		// PAUSE marks the ad not viewable and RESUME viewable; any other activity state leaves
		// viewability as it is.
		switch(state){
			case PAUSE:
				this.setViewable(false);
				break;
			case RESUME:
				this.setViewable(true);
				break;
		}

	}
	
	/** 
	 * When the webView changes visibility, take action based on the new visibility
	 * @param visibility - new visibility from Advantage
	 */
	@Override
	public void onVisibilityChanged(final boolean visibility) {
		// The script fires viewableChange only when this value differs from the one it last held.
		this.setViewable(visibility);
	}

	// Helper functions
	public void setState(STATES state) {
		
		// Stays null only if no case matches, in which case no state is injected.
		String currentState = null;
		
		switch (state) {
		case LOADING:
			currentState = "loading";
			
			break;
			
		case DEFAULT:
			currentState = "default";
			this.setPlacementType(PLACEMENT_TYPES.INLINE);
			// Returning to DEFAULT reports viewability from the web view's actual visibility
			// rather than assuming true.
			boolean viewable = this.parentPlugin.getToolBox().isAdWebViewVisible();
			this.setViewable(viewable);
			
			// Set the orientation back to what it was before expanding/resizing
			if(currentRequestedOrientation != -2){
				this.parentPlugin.getToolBox().SetRequestedOrientation(currentRequestedOrientation);
			}
			break;
			
		case EXPANDED:
			this.setViewable(true);

			currentState = "expanded";
			
			// A TWO_PART ad is reported as interstitial; otherwise the ad stays inline and its
			// current position becomes the expanded size at 0,0, converted from the stored pixel
			// width and height back to dp.
			if (this.parentPlugin.getToolBox().getAdType().equals(AD_TYPES.TWO_PART)) {
				this.setPlacementType(PLACEMENT_TYPES.INTERSTITIAL);
			}
			else {
				this.setPlacementType(PLACEMENT_TYPES.INLINE);
				this.setMaxScreenSize();
				this.setCurrentPosition(0, 0, this.parentPlugin.getToolBox().convertToDpi(this.parentPlugin.getToolBox().getExpandProperties().width),this.parentPlugin.getToolBox().convertToDpi(this.parentPlugin.getToolBox().getExpandProperties().height));
			}
			break;
			
		case RESIZED:
			currentState = "resized";
			
			this.setViewable(true);
			break;
			
		case HIDDEN:
			currentState = "hidden";
			
			this.setViewable(false);
			
			// Set the orientation back to what it was before expanding/resizing
			if(currentRequestedOrientation != -2){
				this.parentPlugin.getToolBox().SetRequestedOrientation(currentRequestedOrientation);
			}
			break;
		}
		
		// The state is injected after placement, viewability and position, so stateChange
		// listeners read updated values; the script fires stateChange when the state differs, and
		// also on a repeated "resized".
		if (currentState != null) {
			this.parentPlugin.getToolBox().injectJavaScript("mraid.setState(\"" + currentState + "\");");
		}
	}

	public void setCurrentPosition(int left, int top, int width, int height) {
		// Values are placed into the script as numbers; the script fires sizeChange only when
		// width or height change, so moving from 0,0 to 10,0 at the same 320 by 50 fires nothing.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.setCurrentPosition({x:" + left + ",y:" + top + ",width:" + width + ",height:" + height + "});");
		Log.l("MraidPluginFunction.setCurrentPosition(): new Size= " + width +" , " + height);
	}
	
	public void setDefaultPosition(int left, int top, int width, int height) {
		// The script only stores the default position and fires no event.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.setDefaultPosition({x:" + left + ",y:" + top + ",width:" + width + ",height:" + height + "});");		
	}
	
	public void setMaxScreenSize() {
		
		// The MRAID JS API receives sizes in device-independent units (dp)
		Size screenObject = this.parentPlugin.getToolBox().getMaxScreenSize(SIZE_MEASURES.DIP);
		// The script only stores the max size and fires no event.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.setMaxSize({width:" + screenObject.width + ",height:" + screenObject.height + "});");		
	}
	
	public void setScreenSize() {
		
		// The MRAID JS API receives sizes in device-independent units (dp)
		Size screenObject = this.parentPlugin.getToolBox().getScreenSize(SIZE_MEASURES.DIP);
		// The script only stores the screen size and fires no event.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.setScreenSize({width:" + screenObject.width + ",height:" + screenObject.height + "});");		
	}
	
	/**
	 * Placement type is sent as a quoted string; the script stores it without firing an event.
	 */
	public void setPlacementType(PLACEMENT_TYPES type) {
		
		String currentPlacementType = null;
		
		switch (type) {
		case INLINE:
			currentPlacementType = "inline";
			break;
			
		case INTERSTITIAL:
			currentPlacementType = "interstitial";
			break;
		}
		
		if (currentPlacementType != null) {
			this.parentPlugin.getToolBox().injectJavaScript("mraid.setPlacementType(\"" + currentPlacementType + "\");");	
		}
	}
	
	public void setExpandProperties(ExpandProperties expandProperties) {
		// The properties' toString() output is pasted into the call as a JavaScript expression, so
		// it must form a valid object literal.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.setExpandProperties(" + expandProperties.toString() + ");");		
	}
	
	public void setResizeProperties(ResizeProperties resizeProperties) {
		// Same as setExpandProperties: toString() must produce an object literal the script can
		// read.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.setResizeProperties(" + resizeProperties.toString() + ");");		
	}
	
	public void setOrientationProperties(OrientationProperties orientationProperties) {
		// Same as setExpandProperties: toString() must produce an object literal the script can
		// read.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.setOrientationProperties(" + orientationProperties.toString() + ");");
	}

	/**
	 * A null features object pushes nothing, leaving the script's supports() returning undefined
	 * for every feature.
	 */
	private void setSupportedFeatures(PermittedAndSupportedFeatures features){
		if(features!=null){
			
			// Walks every feature value; those without a script name below are still checked for
			// permission, but nothing is injected for them.
			for(PermittedAndSupportedFeature feature: PermittedAndSupportedFeature.values()){
				String featureString = null;

				if(feature.equals(PermittedAndSupportedFeature.SMS)){
					featureString = "sms";
				}
				else if(feature.equals(PermittedAndSupportedFeature.TEL)){
					featureString = "tel";
				}
				else if(feature.equals(PermittedAndSupportedFeature.CALENDAR)){
					featureString = "calendar";
				} 
				else if(feature.equals(PermittedAndSupportedFeature.STORE_PICTURE)){
					featureString = "storePicture";
				}
				else if(feature.equals(PermittedAndSupportedFeature.INLINE_VIDEO)){
					featureString = "inlineVideo";
				}

				// The flag is whatever the features object reports for both user and native
				// permission.
				boolean supported = features.isActionPermittedByUserAndNativePermission(feature);
			
				if(featureString!=null){
					this.parentPlugin.getToolBox().injectJavaScript("mraid.setSupports(\"" + featureString + "\"," + supported + ")");
				}
			}
		}
	}
	
	public void setViewable(boolean isViewable) {
		
		if (this.parentPlugin.getToolBox() == null) {
			Log.e("setViewable: Tool box cannot be NULL.");
		}
		else {
			
			String viewableText;
			
			if (isViewable) viewableText = "true"; else viewableText = "false";
			// Written as a bare true or false so the script receives a boolean rather than a
			// string.
			this.parentPlugin.getToolBox().injectJavaScript("mraid.setViewable(" + viewableText + ");");
			
			Log.l("MraidPlugin.setViewable(): " + viewableText);
		}
	}
	
	
	public void fireEvent(String eventName) {
		// The script calls each listener registered for this event with no arguments.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.fireEvent(\"" + eventName + "\");");
	}

	public void fireErrorEvent(String message, String action) {
		// The error reaches the ad's error listeners and the toolbox's onError, in that order.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.fireErrorEvent(\"" + message + "\", \"" + action + "\");");
  		this.parentPlugin.getToolBox().onError(message);
	}
	
	public void fireChangeEvent(String type, String value) {
		// The value is inserted unquoted and so is evaluated as JavaScript, e.g. "true" arrives as
		// a boolean; string values must carry their own quotes.
		this.parentPlugin.getToolBox().injectJavaScript("mraid.fireChangeEvent(\"" + type + "\", " + value + ");");
  	}
	
	public FORCE_ORIENTATION_PROPERTIES convertForceOrientationPropertiesStringtoEnum(final String value) {
        
		// Any string other than "portrait" or "landscape" leaves NONE.
		FORCE_ORIENTATION_PROPERTIES forceOrientation = FORCE_ORIENTATION_PROPERTIES.NONE;
        
		if      (value.equals("none"))     {forceOrientation = FORCE_ORIENTATION_PROPERTIES.NONE;} 
		else if (value.equals("portrait")) {forceOrientation = FORCE_ORIENTATION_PROPERTIES.PORTRAIT;}
		else if (value.equals("landscape")) {forceOrientation = FORCE_ORIENTATION_PROPERTIES.LANDSCAPE;}
        
		return forceOrientation;
	}
	
	public static RESIZE_CUSTOM_CLOSE_POSITION convertResizeCustomClosePositionStringToEnum(final String value) {
        
		// Also accepts "top-center" and "bottom-center"; anything else becomes TOP_RIGHT, the same
		// default the injected script uses for customClosePosition.
		return (value.equals("top-left")) ? RESIZE_CUSTOM_CLOSE_POSITION.TOP_LEFT :
			   (value.equals("top-center")) ? RESIZE_CUSTOM_CLOSE_POSITION.TOP_CENTER :
			   (value.equals("top-right")) ? RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT :
		       (value.equals("center")) ? RESIZE_CUSTOM_CLOSE_POSITION.CENTER :
		       (value.equals("bottom-left")) ? RESIZE_CUSTOM_CLOSE_POSITION.BOTTOM_LEFT :
		       (value.equals("bottom-center")) ? RESIZE_CUSTOM_CLOSE_POSITION.BOTTOM_CENTER :
		       (value.equals("bottom-right")) ? RESIZE_CUSTOM_CLOSE_POSITION.BOTTOM_RIGHT :
		       RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
	}
}

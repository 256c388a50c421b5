/*
 * Supplies the MRAID layer for an ad web view: a JavaScript string that builds a window.mraid
 * object in the page, plus the command names and map keys used when that script calls native code.
 * The script keeps all ad state inside window.mraid_init: state, placement, viewability, positions
 * and sizes, the expand, resize and orientation properties, feature flags and event listeners.
 * Native code drives it through the mraid setters, which fire events to the ad's listeners.
 * Requests from the ad go the other way as AdWebView calls, which the bridge class turns into
 * handleCommand calls keyed by the constants here.
 */
package com.galvovik.advantage.plugin.mraid;

import com.galvovik.advantage.plugin.Plugin;

/**
 * The script first routes console.log, debug, info, warn and error to AdWebView.log, so ad logging
 * reaches the native log. It then defines window.mraid_init, and the trailing guard calls it and
 * AdWebView.mraidLoaded only when window.mraid is not yet set, so injecting the script twice keeps
 * the first mraid object and its state. Listeners are kept in lists per event name:
 * addEventListener ignores a listener already in the list, and removeEventListener drops one match
 * or, when called without a listener, empties that event's list. The final `};` before the guard
 * closes mraid_init itself.
 */
public class MraidPlugin extends Plugin {
	/**
	 * Name under which the bridge has to be exposed to the page, since every native call in
	 * MRAID_JS is written as AdWebView.something; changing this value without changing the script
	 * breaks all of those calls.
	 */
	public static final String JSI_NAME = "AdWebView";
	public static final String PROTOCOL_NAME = "mraid";
	public static final String UNIQUE_ID = "mraid.js";
    /**
     * Map key under which the bridge stores the JSON text that mraid.createCalendarEvent builds
     * with JSON.stringify from the ad's parameters object.
     */
    public static final String COMMAND_ARG_PARAMS = "params";

    // Static Strings
    protected static final String MRAID_JS = " console.log=function(log){AdWebView.log(log)};" +
            "console.debug=console.log;" +
            "console.info=console.log;" +
            "console.warn=console.log;" +
            "console.error=console.log;" +
            "window.mraid_init=function(){" +

            // holder for mraid object
            "var mraid=window.mraid={};" +

            // common functions
            // simple one = return result => returnResult
            "mraid.returnResult=function(call){" +
            "return call().toString()" +
            "};" +

            // property based return results => returnInfo
            "mraid.returnInfo=function(call){" +
            "var info='';" +
            "var result=call();" +
            "for(property in result)" +
            "{" +
            "if(info){info+='&'}" +
            "info+=encodeURIComponent(property)+'='+encodeURIComponent(result[property])" +
            "}" +
            "return info" +
            "};" +

            // EVENTS
            "var EVENTS=mraid.EVENTS={" +
            "READY:'ready'," +
            "ERROR:'error'," +
            "STATE_CHANGE:'stateChange'," +
            "VIEWABLE_CHANGE:'viewableChange',SIZE_CHANGE:'sizeChange'};" +
            "var listeners={};" +

            // add event listener
            "mraid.addEventListener=function(event,listener){" +
            "console.log('addEventListener '+event);" +
            "var handlers=listeners[event];" +
            "if(!handlers)" +
            "{" +
            "listeners[event]=[];" +
            "handlers=listeners[event]" +
            "}" +
            "for(var i=0;i<handlers.length;++i)" +
            "{" +
            "if(listener===handlers[i])" +
            "{return}" +
            "}" +
            "handlers.push(listener)" +
            "};" +

            // remove event listener
            "mraid.removeEventListener=function(event,listener){" +
            "console.log('removeEventListener');" +
            "var handlers=listeners[event];" +
            "if(handlers)" +
            "{" +
            "var idx=handlers.indexOf(listener);" +
            "if(idx!=-1)" +
            "{" +
            "handlers.splice(idx,1)" +
            "}" +
            "else{if(!listener)" +
            "{" +
            "listeners[event]=[]" +
            "}}" +
            "}" +
            "};" +

            // fire one-value change event
            "mraid.fireChangeEvent=function(event,newValue){" +
            "console.log('fireChangeEvent handler:'+event+' with:'+newValue);" +
            "var handlers=listeners[event];" +
            "if(handlers)" +
            "{" +
            "for(var i=0;i<handlers.length;++i)" +
            "{" +
            "handlers[i](newValue)" +
            "}" +
            "}" +
            "};" +

            // fire size change event 
            "mraid.fireSizeChangeEvent=function(width,height){" +
            "console.log('fireSizeChangeEvent, with:'+width+', '+height);" +
            "var handlers=listeners[EVENTS.SIZE_CHANGE];" +
            "if(handlers){" +
            "for(var i=0;i<handlers.length;++i)" +
            "{" +
            "handlers[i](width,height)" +
            "}" +
            "}" +
            "};" +

            // fire error event
            "mraid.fireErrorEvent=function(message,action){" +
            "console.log('fireErrorEvent handler:'+message+' action:'+action);" +
            "var handlers=listeners[EVENTS.ERROR];" +
            "if(handlers)" +
            "{" +
            "for(var i=0;i<handlers.length;++i)" +
            "{" +
            "handlers[i](message,action)" +
            "}" +
            "}" +
            "};" +

            // fire simple event 
            "mraid.fireEvent=function(event){" +
            "console.log('fireEvent handler:'+event);" +
            "var handlers=listeners[event];" +
            "if(handlers)" +
            "{" +
            "for(var i=0;i<handlers.length;++i)" +
            "{" +
            "handlers[i]()" +
            "}" +
            "}" +
            "};" +

            // return mraid version  
            "mraid.getVersion=function(){" +
            "console.log('getVersion');" +
            "return('2.0')" +
            "};" +

            // FEATURES 
            "var FEATURES=mraid.FEATURES={" +
            "SMS:'sms'," +
            "PHONE:'tel'," +
            "EMAIL:'email'," +
            "CALENDAR:'calendar'," +
            "STORE_PICTURE:'storePicture'," +
            "INLINE_VIDEO:'inlineVideo'};" +

            // holder for supported features 
            "var supportedFeatures={};" +

            // set supported feature
            "mraid.setSupports=function(feature,supported){" +
            "supportedFeatures[feature]=supported" +
            "};" +

            // check if feature is supported
            "mraid.supports=function(feature){" +
            "console.log('supports:'+feature);" +
            "return supportedFeatures[feature]" +
            "};" +

            // STATES 
            "var STATES=mraid.STATES={" +
            "LOADING:'loading'," +
            "DEFAULT:'default'," +
            "EXPANDED:'expanded'," +
            "RESIZED:'resized'," +
            "HIDDEN:'hidden'};" +

            // current state holder
            "var state=STATES.LOADING;" +

            // set current state 
            "mraid.setState=function(newState){" +
            "var diff=state!=newState;" +
            "state=newState;" +
            "if(diff){" +
            "mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)" +
            "}else if(state===STATES.RESIZED){" +
            "mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)" +
            "}" +
            "};" +

            // return the current state 
            "mraid.getState=function(){" +
            "console.log('getState: value='+state);" +
            "return state" +
            "};" +

            // Placement Types
            "var PLACEMENT_TYPES=mraid.PLACEMENT_TYPES={" +
            "INLINE:'inline'," +
            "INTERSTITIAL:'interstitial'};" +

            // current placement type holder
            "var placementType=PLACEMENT_TYPES.INLINE;" +

            // set current placement type
            "mraid.setPlacementType=function(newPlacementType){" +
            "placementType=newPlacementType" +
            "};" +

            // return the current placement type
            "mraid.getPlacementType=function(){" +
            "console.log('getPlacementType');" +
            "return placementType" +
            "};" +

            // viewable
            "var isViewable=false;" +

            // set viewable  
            "mraid.setViewable=function(viewable){" +
            "var diff=isViewable!=viewable;" +
            "isViewable=viewable;" +
            "if(diff){" +
            "mraid.fireChangeEvent(EVENTS.VIEWABLE_CHANGE,isViewable)" +
            "}" +
            "};" +

            // get viewable 
            "mraid.isViewable=function(){" +
            "console.log('isViewable: '+isViewable);" +
            "return isViewable" +
            "};" +

            // base functions
            "mraid.open=function(url){" +
            "console.log('open');" +
            "AdWebView.open(url)" +
            "};" +
            "mraid.close=function(){" +
            "console.log('close');" +
            "AdWebView.close()" +
            "};" +

            // Orientation Properties
            "var ORIENTATION_PROPERTIES_FORCE_ORIENTATION=mraid.ORIENTATION_PROPERTIES_FORCE_ORIENTATION={" +
            "PORTRAIT:'portrait'," +
            "LANDSCAPE:'landscape'," +
            "NONE:'none'};" +

            // default orientation properties
            "var orientationProperties={" +
            "allowOrientationChange:true,forceOrientation:ORIENTATION_PROPERTIES_FORCE_ORIENTATION.NONE};" +

            // set orientation properties
            "mraid.setOrientationProperties=function(properties){" +
            "console.log('setOrientationProperties');" +
            "var writableFields=['allowOrientationChange','forceOrientation'];" +
            "for(wf in writableFields)" +
            "{" +
            "var field=writableFields[wf];" +
            "if(properties[field]!==undefined)" +
            "{" +
            "orientationProperties[field]=properties[field]" +
            "}" +
            "}" +
            "AdWebView.setOrientationProperties(mraid.returnInfo(mraid.getOrientationProperties))" +
            "};" +

            "mraid.getOrientationProperties=function(){" +
            "console.log('getOrientationProperties');" +
            "return orientationProperties" +
            "};" +

            // Expandable
            // mraid.setExpandProperties
            // mraid.getExpandProperties

            // expandable functions  
            "var expandProperties={" +
            "width:0,height:0,useCustomClose:false,isModal:true};" +
            "mraid.setExpandProperties=function(properties){" +
            "console.log('setExpandProperties');" +
            "var writableFields=['width','height','useCustomClose'];" +
            "for(wf in writableFields)" +
            "{" +
            "var field=writableFields[wf];" +
            "if(properties[field]!==undefined)" +
            "{" +
            "expandProperties[field]=properties[field]" +
            "}" +
            "}" +
            // pass on a string value
            "AdWebView.setExpandProperties(mraid.returnInfo(mraid.getExpandProperties))" +
            "};" +
            "mraid.getExpandProperties=function(){" +
            "console.log('getExpandProperties');" +
            "return expandProperties" +
            "};" +
            "mraid.useCustomClose=function(useCustomClose){" +
            "console.log('useCustomClose');" +
            "var property={useCustomClose:useCustomClose};" +
            "mraid.setExpandProperties(property)" +
            "};" +
            "mraid.expand=function(url){" +
            "console.log('expand');" +
            "AdWebView.expand(url)" +
            "};" +

            // Resizable
            // mraid.setResizeProperties
            // mraid.getResizeProperties
            "var RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION=mraid.RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION={" +
            "TOP_LEFT:'top-left'," +
            "TOP_RIGHT:'top-right'," +
            "CENTER:'center'," +
            "BOTTOM_LEFT:'bottom-left'," +
            "BOTTOM_RIGHT:'bottom-right'};" +
            "var resizeProperties={" +
            "width:0," +
            "height:0," +
            "customClosePosition:RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION.TOP_RIGHT," +
            "offsetX:0," +
            "offsetY:0," +
            "allowOffscreen:false};" +

            // resize properties
            "mraid.setResizeProperties=function(properties){" +
            "console.log('setResizeProperties');" +
            "var writableFields=['width','height','customClosePosition','offsetX','offsetY','allowOffscreen'];" +
            "for(wf in writableFields)" +
            "{" +
            "var field=writableFields[wf];" +
            "if(properties[field]!==undefined)" +
            "{" +
            "resizeProperties[field]=properties[field]" +
            "}" +
            "}" +
            // pass on a string value
            "AdWebView.setResizeProperties(mraid.returnInfo(mraid.getResizeProperties))" +
            "};" +
            "mraid.getResizeProperties=function(){" +
            "console.log('getResizeProperties');" +
            "return resizeProperties" +
            "};" +
            // resize method
            "mraid.resize=function(toWidth,toHeight){" +
            "if(typeof toWidth!='undefined')" +
            "{" +
            "if(typeof toHeight!='undefined')" +
            "{" +
            "console.log('resize with width/height: '+toWidth+', '+toHeight);" +
            "var rp={width:toWidth,height:toHeight};" +
            "mraid.setResizeProperties(rp,'true')" +
            "}" +
            "else{" +
            "console.log('resize with width/height: '+toWidth);" +
            "var rp={width:toWidth};" +
            "mraid.setResizeProperties(rp,'true')" +
            "}" +
            "}" +
            "else{" +
            "console.log('mraid style resize')" +
            "}" +
            "AdWebView.resize()" +
            "};" +//  mraid.resize
            // Current Position box
            "var currentPosition={x:0,y:0,width:0,height:0};" +
            "var maxSize={width:0,height:0};" +
            "var defaultPosition={x:0,y:0,width:0,height:0};" +
            "var screenSize={width:0,height:0};" +
            "var currentOrientation=0;" +

            // set current position 
            "mraid.setCurrentPosition=function(position){" +
            "var previousSize=mraid.getSize();" +
            "currentPosition=position;" +
            "var currentSize=mraid.getSize();" +
            "if((previousSize.width===currentSize.width)" +
            "&&(previousSize.height===currentSize.height)){" +
            "return" +
            "}" +
            "mraid.fireSizeChangeEvent(currentPosition.width,currentPosition.height)" +
            "};" +

            // get current position 
            "mraid.getCurrentPosition=function(){" +
            "console.log('getCurrentPosition');" +
            "return currentPosition" +
            "};" +

            // get size 
            "mraid.getSize=function(){" +
            "console.log('getSize');" +
            "var size={width:currentPosition.width,height:currentPosition.height};return size" +
            "};" +

            // set max size 
            "mraid.setMaxSize=function(size){" +
            "maxSize=size" +
            "};" +

            // get max size 
            "mraid.getMaxSize=function(){" +
            "console.log('getMaxSize'+maxSize.width+' '+maxSize.height);" +
            "return maxSize" +
            "};" +

            // set default position
            "mraid.setDefaultPosition=function(position){" +
            "defaultPosition=position" +
            "};" +

            // get default position
            "mraid.getDefaultPosition=function(){" +
            "console.log('getDefaultPosition');" +
            "return defaultPosition" +
            "};" +

            // set screen size
            "mraid.setScreenSize=function(size){" +
            "screenSize=size" +
            "};" +

            // get screen size
            "mraid.getScreenSize=function(){" +
            "console.log('getScreenSize');" +
            "return screenSize" +
            "};" +

            // set orientation
            "mraid.setOrientation=function(orientation){" +
            "currentOrientation=orientation" +
            "};" +

            // simple functions
            "mraid.storePicture=function(url){" +
            "if(mraid.supports(FEATURES.STORE_PICTURE)){" +
            "console.log('store picture: '+url);" +
            "AdWebView.storePicture(url)" +
            "}else{" +
            "console.log('store picture: requested but not supported')" +
            "}" +
            "};" +
            "mraid.createCalendarEvent=function(parameters){" +
            "if(mraid.supports(FEATURES.CALENDAR)){" +
            "AdWebView.createCalendarEntry(JSON.stringify(parameters))" +
            "}else{" +
            "console.log('create calendar event: requested but not supported')" +
            "}" +
            "};" +
            "mraid.playVideo=function(url){" +
            "console.log('play video: '+url);" +
            "AdWebView.playVideo(url)" +
            "}" +
            "};" +
            "if(!window.mraid){" +
            "window.mraid_init();" +
            "AdWebView.mraidLoaded()" +
            "}";



	// JS Command Type Strings
	public static final String EXPAND = "expand";
	/**
	 * State names match the values of mraid.STATES in the script, where the state starts as
	 * loading. mraid.setState fires stateChange with the new value whenever it differs from the
	 * old one. It also fires when resized is set again while the state is already resized, so each
	 * repeated resize notifies listeners; setting any other unchanged state is silent.
	 */
	public static final String EXPANDED = "expanded";
	public static final String CLOSE = "close";
	public static final String HIDDEN = "hidden";
	public static final String RESIZE = "resize";
	public static final String RESIZED = "resized";
	public static final String DEFAULT = "default";
	public static final String LOADING = "loading";
	/**
	 * Set-properties commands arrive with a map parsed from the string that mraid.returnInfo
	 * makes: each enumerable property URL-encoded as name=value and joined with '&'. After
	 * setExpandProperties({width:320,height:480}) the defaults give
	 * 'width=320&height=480&useCustomClose=false&isModal=true'. The script's setters copy only
	 * their writable fields that are not undefined, so isModal keeps its default true. Each call
	 * sends the whole current object, not just the changed fields, and mraid.useCustomClose(x)
	 * goes through the same path with only useCustomClose set.
	 */
	public static final String SET_EXPAND_PROPERTIES = "setexpandproperties";
	public static final String SET_RESIZE_PROPERTIES = "setresizeproperties";
	public static final String SET_MAX_SCREEN_SIZE = "setMaxScreenSize";
	public static final String SET_SCREEN_SIZE = "setScreenSize";
	public static final String SET_ORIENTATION_PROPERTIES = "setOrientationProperties";
	/**
	 * In the script, mraid.setCurrentPosition replaces the stored position and fires sizeChange
	 * only when the width or height differs from the previous size. A move to x=10 at the same
	 * 320x50 fires nothing, while a change from 320x50 to 320x250 fires with (320, 250).
	 * mraid.getSize returns a new object holding only the width and height.
	 */
	public static final String SET_CURRENT_POSITION = "setCurrentPosition";
	public static final String SET_DEFAULT_POSITION = "setDefaultPosition";
	public static final String OPEN = "open";
	public static final String STORE_PICTURE = "storepicture";
	public static final String CREATE_CALENDAR_EVENT = "createcalendarevent";
	public static final String PLAY_VIDEO = "playvideo";
	/**
	 * mraid.setViewable stores the value and fires viewableChange only when it differs from the
	 * previous value under loose inequality; the value starts as false, so a first
	 * setViewable(false) fires nothing.
	 */
	public static final String SET_VIEWABLE = "setViewable";
	public static final String GET_CURRENT_POSITION = "getCurrentPosition";
	public static final String GET_DEFAULT_POSITION = "getDefaultPosition";
	/**
	 * Support flags live in the script's supportedFeatures object, which starts empty, and
	 * mraid.supports returns whatever was stored. A feature never set therefore yields undefined,
	 * and mraid.storePicture and mraid.createCalendarEvent call AdWebView only when the stored
	 * value is truthy; otherwise they only log.
	 */
	public static final String SET_SUPPORTED = "setSupported";

	// Feature Strings
	public static final String FEATURE_SMS = "sms";
	/**
	 * Feature names equal the values of mraid.FEATURES, which are the keys mraid.setSupports and
	 * mraid.supports use; the script's list also holds 'email'.
	 */
	public static final String FEATURE_TEL = "tel";
	public static final String FEATURE_CALENDAR = "calendar";
	public static final String FEATURE_STORE_PICTURE = "storePicture";
	public static final String FEATURE_INLINE_VIDEO = "inlineVideo";

	// Open Function Parameters
	public static final String OPEN_URL = "url";

	// Expand Function Parameters
	public static final String EXPAND_PROPERTIES_HEIGHT = "height";
	/**
	 * Map keys for expand. The script's expandProperties starts at width 0, height 0,
	 * useCustomClose false and isModal true, and mraid.expand passes its url argument to
	 * AdWebView.expand unchanged, so a call with no argument goes through the bridge's undefined
	 * check.
	 */
	public static final String EXPAND_PROPERTIES_WIDTH = "width";
	public static final String EXPAND_PROPERTIES_USECUSTOMCLOSE = "useCustomClose";
	public static final String EXPAND_PROPERTIES_ISMODAL = "isModal";
	public static final String EXPAND_PROPERTIES_URL = "url";

	// OrientationProperties Fields
	public static final String ORIENTATION_PROPERTIES_ALLOWORIENTATIONCHANGE = "allowOrientationChange";
	public static final String ORIENTATION_PROPERTIES_FORCEORIENTATION = "forceOrientation";
	public static final String ORIENTATION_PROPERTIES_FORCEORIENTATION_PORTRAIT = "portrait";
	public static final String ORIENTATION_PROPERTIES_FORCEORIENTATION_LANDSCAPE = "landscape";
	public static final String ORIENTATION_PROPERTIES_FORCEORIENTATION_NONE = "none";

	public static final String STORE_PICTURE_URL = "url";
	public static final String PLAY_VIDEO_URL = "url";

	// Resize Function Parameters
	public static final String RESIZE_PROPERTIES_HEIGHT = "height";
	public static final String RESIZE_PROPERTIES_WIDTH = "width";
	/**
	 * Close positions. The script's RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION object lists the first
	 * five of these, with top-right as the default customClosePosition, while top-center and
	 * bottom-center appear only here.
	 */
	public static final String RESIZE_PROPERTIES_TOP_LEFT = "top-left";
	public static final String RESIZE_PROPERTIES_TOP_RIGHT = "top-right";
	public static final String RESIZE_PROPERTIES_CENTER = "center";
	public static final String RESIZE_PROPERTIES_BOTTOM_LEFT = "bottom-left";
	public static final String RESIZE_PROPERTIES_BOTTOM_RIGHT = "bottom-right";
	public static final String RESIZE_PROPERTIES_TOP_CENTER = "top-center";
	public static final String RESIZE_PROPERTIES_BOTTOM_CENTER = "bottom-center";

	// ResizeProperties Fields
	public static final String RESIZE_PROPERTIES_CUSTOMCLOSEPOSITION = "customClosePosition";
	/**
	 * Remaining writable resize fields, defaulting to offsetX 0, offsetY 0 and allowOffscreen
	 * false. mraid.resize(w, h) first stores width and height through setResizeProperties, which
	 * already sends the full property string to native, and then calls AdWebView.resize. With only
	 * w it stores the width alone. With no arguments it just logs and still calls
	 * AdWebView.resize, so native gets no new sizes in that call.
	 */
	public static final String RESIZE_PROPERTIES_OFFSETX = "offsetX";
	public static final String RESIZE_PROPERTIES_OFFSETY = "offsetY";
	public static final String RESIZE_PROPERTIES_ALLOWOFFSCREEN = "allowOffscreen";

	// Placement Types
	public static final String PLACEMENT_TYPES_INLINE = "inline";
	/**
	 * Values of mraid.PLACEMENT_TYPES. The script starts as inline, and mraid.setPlacementType
	 * stores any value without checking it against these.
	 */
	public static final String PLACEMENT_TYPES_INTERSTITIAL = "interstitial";

	/**
	 * Keys a calendar handler may read from the JSON sent by mraid.createCalendarEvent; the script
	 * does not check or rename the ad's fields before JSON.stringify.
	 */
	public static final String CREATE_CALENDAR_EVENT_DESCRIPTION = "description";
	public static final String CREATE_CALENDAR_EVENT_LOCATION = "location";
	public static final String CREATE_CALENDAR_EVENT_SUMMARY = "summary";
	public static final String CREATE_CALENDAR_EVENT_START = "start";
	public static final String CREATE_CALENDAR_EVENT_STATUS = "status";
	public static final String CREATE_CALENDAR_EVENT_TRANSPARENCY = "transparency";
	public static final String CREATE_CALENDAR_EVENT_REMINDER = "reminder";
	public static final String CREATE_CALENDAR_EVENT_END = "end";
	public static final String CREATE_CALENDAR_EVENT_RECURRENCE = "recurrence";

	// Booleans
	public static final String TRUE = "true";
	public static final String FALSE = "false";

	/**
	 * Hands the three identifiers to Plugin, then installs a bridge and a command handler that
	 * each receive this plugin. This is how calls from the script reach handleCommand through
	 * getPluginFunctions; both setters run after the superclass constructor has returned.
	 */
	public MraidPlugin()
	{
		super(UNIQUE_ID, JSI_NAME, PROTOCOL_NAME);
		setJSBridge(new MraidPluginJSBridge(this));
		setPluginFunctions(new MraidPluginFunctions(this));
	}
}

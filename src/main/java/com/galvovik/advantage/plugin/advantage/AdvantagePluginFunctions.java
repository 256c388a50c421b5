/*
 * Turns command strings sent from an ad's web page, each with a map of string parameters, into
 * calls on the parent plugin's SF tool box, and answers by injecting JavaScript callbacks into the
 * page. handleCommand maps the string to an ADVANTAGE_COMMANDS value and dispatches to one private
 * do* method. Until init supplies a tool box, valid commands are queued and later replayed in
 * arrival order. Sensor commands register result handlers that format each reading as JSON for the
 * page's onSuccess or onError function. Every lifecycle hook funnels into setViewable, which fires
 * visible or invisible events and stops all sensor watches when the ad becomes invisible.
 */
package com.galvovik.advantage.plugin.advantage;

import android.content.res.Configuration;
import android.graphics.Point;
import android.webkit.URLUtil;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.Core;
import com.galvovik.advantage.PermittedAndSupportedFeatures;
import com.galvovik.advantage.PermittedAndSupportedFeatures.PermittedAndSupportedFeature;
import com.galvovik.advantage.SF;
import com.galvovik.advantage.controller.resulthandler.AccelerationResultHandler;
import com.galvovik.advantage.controller.resulthandler.CompassResultHandler;
import com.galvovik.advantage.controller.resulthandler.GeoLocationResultHandler;
import com.galvovik.advantage.controller.resulthandler.GyroResultHandler;
import com.galvovik.advantage.objects.Acceleration;
import com.galvovik.advantage.objects.CalendarEvent;
import com.galvovik.advantage.objects.Compass;
import com.galvovik.advantage.objects.ExpandProperties;
import com.galvovik.advantage.objects.GeoLocation;
import com.galvovik.advantage.objects.Gyro;
import com.galvovik.advantage.objects.ResizeProperties;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginFunctions;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 
 * ADvantage methods exposed to the webview
 *
 */
public class AdvantagePluginFunctions extends PluginFunctions {

    /**
     * List of command strings and params, incoming before toolbox initialized, in arrival order.
    **/
    List<Map.Entry<String,HashMap<String,String>>> commandQueue = new ArrayList<Map.Entry<String,HashMap<String,String>>>();

	/**
	 * Constructor
	 * @param _parentPlugin Link to "parent" plugin.
	 */
    AdvantagePluginFunctions(Plugin _parentPlugin) {
		// Stores the plugin whose tool box every other method reads through
		// parentPlugin.getToolBox(); init fills that tool box in through setToolBox, and before
		// that handleCommand queues instead of dispatching.
		parentPlugin = _parentPlugin;
    }
    
    /**
     * The commands this class can dispatch. convertCommandStringToEnum is the only place that
     * turns page strings into these values, and the switch in handleCommand decides which of them
     * actually run.
     */
    public enum ADVANTAGE_COMMANDS {
    	OPEN,
        CLOSE,
    	OPEN_BROWSER,
    	OPEN_MAPS,
    	ADD_CALENDAR,
    	ADD_CONTACT,
    	SEND_SMS,
    	PLAY_VIDEO,
    	RESIZE,
    	USE_CUSTOME_CLOSE,
    	GET_VERSION,
    	GET_CONNECTION,
    	GET_ROTATION,
    	GET_WEBVIEWDIMENSION,
    	GET_SUPPORTEDFEATURES,
    	GET_ACCE,
    	STOP_ACCE,
    	GET_GYRO,
    	STOP_GYRO,
    	GET_COMPASS,
    	STOP_COMPASS,
    	GET_GEOLOCATION,
    	STOP_GEOLOCATION,
    	GET_MAXWEBVIEWDIMENSION,
    	STORE_PICTURE
    };
    
    /**
     * Matches the exact, case-sensitive command string to an enum value and returns null for
     * anything unknown, so handleCommand can log and reject it without queueing. Two spellings,
     * "adopenbrowser" and "adopensafari", both map to OPEN_BROWSER. Adding a command needs an enum
     * value, a branch here and a case in handleCommand's switch; missing any of the three leaves
     * handleCommand returning false.
     */
    private ADVANTAGE_COMMANDS convertCommandStringToEnum(String command) {
    	if (command.equals("adopen")) return ADVANTAGE_COMMANDS.OPEN;
    	else if (command.equals("adclose")) return ADVANTAGE_COMMANDS.CLOSE;
        else if (command.equals("adopenbrowser") || command.equals("adopensafari")) return ADVANTAGE_COMMANDS.OPEN_BROWSER;
        else if (command.equals("admaps")) return ADVANTAGE_COMMANDS.OPEN_MAPS;
        else if (command.equals("adaddcalendar")) return ADVANTAGE_COMMANDS.ADD_CALENDAR;
        else if (command.equals("adaddcontact")) return ADVANTAGE_COMMANDS.ADD_CONTACT;
        else if (command.equals("adsms")) return ADVANTAGE_COMMANDS.SEND_SMS;
        else if (command.equals("adopenvideo")) return ADVANTAGE_COMMANDS.PLAY_VIDEO;
        else if (command.equals("adresize")) return ADVANTAGE_COMMANDS.RESIZE;
        else if (command.equals("usecustomclose")) return ADVANTAGE_COMMANDS.USE_CUSTOME_CLOSE;

        else if (command.equals("getMaxWebviewDimension")) return ADVANTAGE_COMMANDS.GET_MAXWEBVIEWDIMENSION;
        else if (command.equals("adstorepicture")) return ADVANTAGE_COMMANDS.STORE_PICTURE;
        

        else if (command.equals("getVersion")) return ADVANTAGE_COMMANDS.GET_VERSION;
        else if (command.equals("getConnection")) return ADVANTAGE_COMMANDS.GET_CONNECTION;
        else if (command.equals("getRotation")) return ADVANTAGE_COMMANDS.GET_ROTATION;
        else if (command.equals("getWebviewDimension")) return ADVANTAGE_COMMANDS.GET_WEBVIEWDIMENSION;
        else if (command.equals("getSupportedFeatures")) return ADVANTAGE_COMMANDS.GET_SUPPORTEDFEATURES;

        else if (command.equals("getAcceleration")) return ADVANTAGE_COMMANDS.GET_ACCE;
        else if (command.equals("stopAcceleration")) return ADVANTAGE_COMMANDS.STOP_ACCE;

        else if (command.equals("getGyroscope")) return ADVANTAGE_COMMANDS.GET_GYRO;
        else if (command.equals("stopGyroscope")) return ADVANTAGE_COMMANDS.STOP_GYRO;

        else if (command.equals("getCompass")) return ADVANTAGE_COMMANDS.GET_COMPASS;
        else if (command.equals("stopCompass")) return ADVANTAGE_COMMANDS.STOP_COMPASS;

        else if (command.equals("getGeoLocation")) return ADVANTAGE_COMMANDS.GET_GEOLOCATION;
        else if (command.equals("stopGeoLocation")) return ADVANTAGE_COMMANDS.STOP_GEOLOCATION;


        else return null;
    }

	/**
	 * Receives the tool box once it exists. A null argument is only logged, which leaves the tool
	 * box unset and every queued command still waiting for a later call with a real tool box.
	 */
	@Override
	public void init(SF toolBox) {
		if (toolBox == null) {
			Log.w(AdvantagePluginFunctions.class.getSimpleName() + ".init(): toolBox is null.");
		} else {
			Log.l(AdvantagePluginFunctions.class.getSimpleName()  + ".init(): setting SF parentPlugin.getToolBox().");
			// The tool box is stored first because every call below, including the replay of
			// queued commands, reads it back through parentPlugin.getToolBox(), and handleCommand
			// stops queueing as soon as it is non-null.
			parentPlugin.setToolBox(toolBox);
			
			// Expose ADvantage object and fire-event helper to webpage
	        parentPlugin.getToolBox().injectJavaScript("var ADvantageObjectSDK;if(typeof(Advantage)==='function'){ADvantageObjectSDK=new Advantage()}function ADvantage_fireEvent(evtStatus){try{if(typeof(_ADvantage)=='object'&&typeof(_ADvantage.fireEvent)=='function'){_ADvantage.fireEvent(evtStatus,'SDK')}else if(typeof(Advantage)==='function'){ADvantageObjectSDK.fireEvent(evtStatus,'SDK')}}catch(e){}}");
			
			// The helper script above must be injected before any state event, since
			// onStateChanged, through setViewable, injects calls to ADvantage_fireEvent. A tool
			// box still in LOADING is moved to DEFAULT here, so onStateChanged(DEFAULT) fires both
			// "visible" and "reset2Default"; any other state is reported as it stands so the page
			// learns the current visibility.
			if (parentPlugin.getToolBox().getState().equals(ENUM.STATES.LOADING)) {
				parentPlugin.getToolBox().setState(ENUM.STATES.DEFAULT);
				onStateChanged(ENUM.STATES.DEFAULT);
			} else {
				onStateChanged(parentPlugin.getToolBox().getState());
			}
			
			// Process commands that were incoming before toolbox set, then
            // remove from queue -- but only after successful call to handleCommand()!
            for (Iterator<Map.Entry<String, HashMap<String, String>>> it = commandQueue.iterator(); it.hasNext();) {
                // Entries are replayed in the order they arrived. Because the tool box is now set,
                // handleCommand dispatches each one instead of queueing it again. An entry is
                // removed only after its handler returns; one that throws stays in commandQueue,
                // is logged, and the loop moves on, so a later init call would replay it again.
                Map.Entry<String, HashMap<String, String>> entry = it.next();
                try {
                    handleCommand(entry.getKey(), entry.getValue());
                    // Removing through the iterator rather than the list keeps the loop from
                    // failing with a ConcurrentModificationException while it is still walking
                    // commandQueue.
                    it.remove();
                } catch (Exception ex) {
                    Log.e("init(): queued command " + entry.getKey() + " failed. Exception=" + ex.getMessage());
                }
            }
		}
	}

	/**
	 * Returns true when a recognised command was either dispatched or queued, and false for an
	 * unknown string or for an enum value without a case in the switch. A queued command counts as
	 * handled although it has not run yet.
	 */
	@Override
	public boolean handleCommand(String command, HashMap<String, String> params) {

		boolean handled = false; //will be set to "true" if the command gets successfully handled
	
	    // Queue command if toolbox not set yet.
        Log.l(AdvantagePluginFunctions.class.getSimpleName() + ".handleCommand():command=" + command);
	    
        // An unknown string is rejected before the queue check, so only strings that
        // convertCommandStringToEnum accepts ever wait for init.
        ADVANTAGE_COMMANDS commandEnum = convertCommandStringToEnum(command);
        if (commandEnum == null) {
            Log.w("handleCommand(): not a valid command match found for \"" + command + "\"");
        } else {
	        
		    if (parentPlugin.getToolBox() == null) {
                Log.w(AdvantagePluginFunctions.class.getSimpleName() + ".handleCommand(): toolBox is null.");
	            // Example: "getVersion" arriving before init is stored together with its params
	            // map and the method returns true; when init later runs, the replay calls
	            // doGetVersion and the callback is injected at that point.
	            commandQueue.add(new AbstractMap.SimpleEntry<String,HashMap<String,String>>(command, params));
	            handled = true;
		    } else {
	            // Each case calls one do* method and marks the command handled. The do* methods
	            // run their own parameter checks and only log failures, so handled stays true even
	            // when, for example, the URL given to OPEN is invalid.
	            switch (commandEnum) {
	            case OPEN: {
	            	doOpen(params);
	            	handled = true;
	        		break;
	            }
	        	case CLOSE: {
	        		doClose();
	        		handled = true;
	        		break; 
	            }
	        	case OPEN_BROWSER: {
	        		doOpenBrowser(params);
	        		handled = true;
	        		break;
	        	}
	        	case OPEN_MAPS: {
	        		doOpenMaps(params);
	        		handled = true;
	        		break; 
	            }
	        	case ADD_CALENDAR: {
	        		doAddCalendar(params);
	        		handled = true;
	        		break; 
	            }
	        	case ADD_CONTACT: {
	        		doAddContact(params);
	        		handled = true;
	        		break;
	        	}
	        	case SEND_SMS: {
	        		doSendSms(params);
	        		handled = true;
	        		break; 
	            }
	        	case RESIZE: {
	        		doResize(params);
        			handled = true;
	        		break;
	            }
                case USE_CUSTOME_CLOSE: {
                    // Takes no parameters and always passes true to the tool box, whatever the
                    // params map holds.
                    parentPlugin.getToolBox().useCustomClose(true);
                    handled = true;
                    break;
                }
	        	
	        	case GET_VERSION: {
	        		doGetVersion(params);
        			handled = true;
	        		break;
	            }
	        	case GET_CONNECTION: {
        			doGetConnection(params);
        			handled = true;
	        		break;
	            }
	        	case GET_ROTATION: {
	        		doGetRotation(params);
        			handled = true;
	        		break;
	            }
	        	case GET_WEBVIEWDIMENSION: {
	        		doGetWebViewDimension(params);
        			handled = true;
	        		break;
	            }
	        	case GET_SUPPORTEDFEATURES: {
	        		doGetSupportedFeatures(params);
        			handled = true;
	        		break;
	        	}
	            
	        	case GET_ACCE: {
	        		doGetAcce(params);
        			handled = true;
	        		break;
	        	}
	        	case STOP_ACCE: {
	        		doStopAcce(params);
        			handled = true;
	        		break;
	        	}
	        	case GET_GYRO: {
	        		doGetGyro(params);
        			handled = true;
	        		break;
	        	}
	        	case STOP_GYRO: {
                    doStopGyro(params);
                    handled = true;
                    break;
                }
	        	case GET_COMPASS: {
	        		doGetCompass(params);
        			handled = true;
	        		break;
        		}
	        	case STOP_COMPASS: {
                    doStopCompass(params);
                    handled = true;
                    break;
                }
	        	case GET_GEOLOCATION: {
	        		doGetGeoLocation(params);
	        		handled = true;
	        		break;
	        	}
	        	case STOP_GEOLOCATION: {
                    doStopGeoLocation(params);
                    handled = true;
                    break;
	        	}
	        	
	        	case GET_MAXWEBVIEWDIMENSION: {
	        		doGetMaxWebViewDimension(params);
	        		handled = true;
	        		break;
	        	}
	        	case STORE_PICTURE: {
	        		doStorePicture(params);
	        		handled = true;
	        		break;
	        	}

	            // Enum values without a case above end here and leave handled false, so the caller
	            // sees them as not handled.
	            default: {
	                break;
	            }
	            } // switch
		    
	    	} // else get toolbox set yet?
        } // else valid command?
		
		return handled;
	}

	/**
	 * Builds ExpandProperties from an optional width and height and then expands to the "url"
	 * parameter. A missing or non-numeric dimension makes parseInt throw, the catch logs it and
	 * the value stays 0; a null params map also ends in these catch blocks through the
	 * NullPointerException from params.get.
	 */
	private void doOpen(HashMap<String, String> params) {
		// entry: ADVANTAGE_COMMANDS.OPEN
		// params: expected url --- optional width, height
	    
	    // init default state: one part and 2 part expand
	    String expand_url = (params != null && params.containsKey("url")) ? params.get("url") : null;
	    
        // Parse width & height, and convert DPI to Pixels...
        int width = 0, height = 0;
        
        try {
            width = Integer.parseInt(params.get("width"));
            width = parentPlugin.getToolBox().convertToPixel(width); // DPI to Pixels
        } catch (Exception ex) {
            Log.w("doOpen(): no width set.");
        }

        try {
            height = Integer.parseInt(params.get("height"));
            height = parentPlugin.getToolBox().convertToPixel(height); // DPI to Pixels
        } catch (Exception ex) {
            Log.w("doOpen(): no height set.");
        }
        
        ExpandProperties ep = new ExpandProperties();
        ep.width = width;
        ep.height = height;
        // Example: width "320" with height absent gives width = convertToPixel(320) and height 0,
        // so isModal is false. Only when both end up 0 does the expand become modal full screen,
        // and onOrientationChanged later skips repositioning for such modal expands.
        if (width == 0 && height == 0) {
            ep.isModal = true; // full screen
        } else {
            ep.isModal = false; // part screen
        }
        // useCustomClose always starts false for a page-driven expand, and webViewSize records the
        // current ad web view size in pixels before the expand changes it.
        ep.useCustomClose = false;
        ep.webViewSize = parentPlugin.getToolBox().getAdWebViewSize(Core.SIZE_MEASURES.PX);
	    // The properties are stored before the URL is checked, so an invalid URL still replaces
	    // the tool box's expand properties but performs no expand.
	    parentPlugin.getToolBox().setExpandProperties(ep);

	    // invoke expand
        if (expand_url != null && URLUtil.isValidUrl(expand_url)) {
            // The ad is reported invisible first, which also stops all four sensor watches through
            // stopSensorListeners, and only then does the tool box expand to the given URL.
            setViewable(false, "Two-Part expand");
            parentPlugin.getToolBox().expand(expand_url);
        } else {
            Log.e("doOpen(): invalid url.");
        }
	}
    
	/**
	 * Takes no parameters and leaves all closing work to the tool box's adclose.
	 */
	private void doClose() {
	    
		// entry: ADVANTAGE_COMMANDS.CLOSE
		// params: no params
		
		parentPlugin.getToolBox().adclose();
    }
    
	/**
	 * Only a non-null URL that URLUtil.isValidUrl accepts is handed to the tool box; anything
	 * else, including a null params map or a missing "url" key, is only logged.
	 */
	private void doOpenBrowser(HashMap<String, String> params) {
	    
		// entry: ADVANTAGE_COMMANDS.OPEN_BROWSER
		// params: expected url
	    
	    // init default open url
        String open_url = (params != null && params.containsKey("url")) ? params.get("url") : null;

		// invoke open browser
		if (open_url != null && URLUtil.isValidUrl(open_url)) {
		    parentPlugin.getToolBox().adopenbrowser(open_url);
		} else {
		    Log.e("doOpenBrowser(): invalid url.");
		}
		
    }

	/**
	 * Every field is optional and is passed as null when its key is absent; which combination is
	 * enough is left to adaddcontact, whose boolean result selects between an error log and a
	 * confirmation toast.
	 */
	private void doAddContact(HashMap<String, String> params) {
	    
		// entry: ADVANTAGE_COMMANDS.ADD_CONTACT
		// params: expected first name, last name, company, phone and/or email
	    
	    // init default contact params
        String firstname = (params != null && params.containsKey("firstname")) ? params.get("firstname") : null;
        String lastname = (params != null && params.containsKey("lastname")) ? params.get("lastname") : null;
        String company = (params != null && params.containsKey("company")) ? params.get("company") : null;
        String phone = (params != null && params.containsKey("phone")) ? params.get("phone") : null;
        String email = (params != null && params.containsKey("email")) ? params.get("email") : null;

		// invoke add contact
        if (!parentPlugin.getToolBox().adaddcontact(firstname, lastname, company, phone, email)) {
            Log.e("doAddContact(): an (unknown) error occurred.");
        } else {
            parentPlugin.getToolBox().showToast("Contact added...");
        }
		
	}

	/**
	 * Reads the keys exactly as named, including "occurence" for the repeat rule. Missing values
	 * and the literal text "undefined", which is what a JavaScript undefined becomes when turned
	 * into a string, are both normalised to "".
	 */
	private void doAddCalendar(HashMap<String, String> params) {
	    
		// entry: ADVANTAGE_COMMANDS.ADD_CALENDAR
		// params: predefined parameters

		// init default calendar obj
        String title = (params != null && params.containsKey("title")) ? params.get("title") : null;
        String date = (params != null && params.containsKey("date")) ? params.get("date") : null;
        String occurrence = (params != null && params.containsKey("occurence")) ? params.get("occurence") : null;
        String enddate = (params != null && params.containsKey("enddate")) ? params.get("enddate") : null;
        String reminder = (params != null && params.containsKey("reminder")) ? params.get("reminder") : null;
        String location = (params != null && params.containsKey("location")) ? params.get("location") : null;
        String timezone = (params != null && params.containsKey("timezone")) ? params.get("timezone") : null;

        // Normalising both cases to "" lets the single check below treat them alike. Example:
        // title "Launch", date "undefined" and occurrence "daily" leave date as "", so the event
        // is rejected and only logged.
        if (title == null || title.equals("undefined")) { title=""; }
        if (date == null || date.equals("undefined")) { date=""; }
        if (occurrence == null || occurrence.equals("undefined")) { occurrence=""; }
        if (enddate == null || enddate.equals("undefined")) { enddate=""; }
        if (reminder == null || reminder.equals("undefined")) { reminder=""; }
        if (location == null || location.equals("undefined")) { location=""; }
        if (timezone == null || timezone.equals("undefined")) { timezone=""; }

        
        // Send off the calendar event info to Core
		CalendarEvent ce = new CalendarEvent(title,
		                                     "",
		                                     date,
		                                     occurrence, 
		                                     enddate, 
		                                     reminder, 
		                                     location, 
		                                     timezone);
		// Title, start date and occurrence are required; end date, reminder, location and timezone
		// may stay empty. The second constructor argument is always "" here.
		if (ce.title.equals("") || ce.startdate.equals("") || ce.occurrence.equals("")) {
		    Log.e("doAddCalendar(): invalid parameter(s).");
		} else {
	        // Both outcomes are logged at the same normal level; nothing is reported back to the
	        // page either way.
	        if (parentPlugin.getToolBox().adaddcalendar(ce)) {
	            Log.l("doAddCalendar(): opened native Calendar App.");
	        } else {
	            Log.l("doAddCalendar(): (unknown) error occurred.");
	        }
		}
    }

	/**
	 * Coordinates take priority over an address: when both "lat" and "lng" are non-null they are
	 * passed as strings and "address" is ignored. Because get() is used rather than containsKey, a
	 * key mapped to null counts as missing.
	 */
	private void doOpenMaps(HashMap<String, String> params) {
	    
		// entry: ADVANTAGE_COMMANDS.OPEN_MAPS
		// params: expect EITHER lat/lon string OR address string
	    
		// invoke open maps
        if (params != null && params.get("lat") != null && params.get("lng") != null) {
            parentPlugin.getToolBox().admaps(params.get("lat"), params.get("lng"));
        } else if (params != null && params.get("address") != null) {
            parentPlugin.getToolBox().admaps(params.get("address"));
        } else {
            Log.e("doOpenMaps(): invalid parameter(s).");
        }
		
    }
    
	/**
	 * A phone number is required while the text is optional. Example: only phone "123" calls adsms
	 * with an empty text, while only text "hi" is rejected and logged.
	 */
	private void doSendSms(HashMap<String, String> params) {
	    
		// entry: ADVANTAGE_COMMANDS.SEND_SMS
		// params: expect phone and text params
	    
	    // init default sms params
        String sms_phone = (params != null && params.containsKey("phone")) ? params.get("phone") : null;
        String sms_text = (params != null && params.containsKey("text")) ? params.get("text") : null;

        sms_phone = (sms_phone == null) ? "" : sms_phone;
        sms_text = (sms_text == null) ? "" : sms_text;
        
		// invoke send SMS
        if (!sms_phone.equals("")) {
            parentPlugin.getToolBox().adsms(sms_phone, sms_text);
        } else {
            Log.e("doSendSms(): invalid parameter(s).");
        }
		
    }

	/**
	 * Parses and converts width and height to pixels the same way doOpen does, so a missing or
	 * non-numeric dimension stays 0 and a null params map also ends in the catch blocks.
	 */
	private void doResize(HashMap<String, String> params) {
	    // note: resize() can be called from _multiple_ states (DEFAULT, RESIZED) which affects the options parsed

	    // convert any non-pixel expressions to pixels
		int width = 0, height = 0;
		
        try {
            width = Integer.parseInt(params.get("width"));
            width = parentPlugin.getToolBox().convertToPixel(width); // DPI to Pixels
        } catch (Exception ex) {
            Log.w("doResize(): no width set.");
        }

        try {
            height = Integer.parseInt(params.get("height"));
            height = parentPlugin.getToolBox().convertToPixel(height); // DPI to Pixels
        } catch (Exception ex) {
            Log.w("doResize(): no height set.");
        }
        
        ResizeProperties rp = new ResizeProperties();
        rp.width = width; // in px...
        rp.height = height; // in px...

        // The current ad web view size is recorded only when resizing from DEFAULT; a resize from
        // RESIZED leaves webViewSize unset on this new ResizeProperties object.
        if (parentPlugin.getToolBox().getState() == ENUM.STATES.DEFAULT) {
            rp.webViewSize = parentPlugin.getToolBox().getAdWebViewSize(Core.SIZE_MEASURES.PX);
        }

        rp.allowOffscreen = false;
        
        // The resized view is anchored at the default container's pixel position, with off-screen
        // placement disabled and the custom close control fixed at the top right. All properties
        // are handed over before resize() is called.
        Point point = parentPlugin.getToolBox().getDefaultContainerPoint(Core.SIZE_MEASURES.PX);
        rp.offsetX = point.x; // in px...
        rp.offsetY = point.y; // in px...

        rp.customClosePosition = ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
	    
        parentPlugin.getToolBox().setResizeProperties(rp);
        parentPlugin.getToolBox().resize();
		
    }

	/**
	 * Shows the pattern every getter command shares: without a non-empty "onSuccess" function name
	 * nothing is injected and only an error is logged. Otherwise a JSON text is built by string
	 * concatenation, wrapped by createCallbackOnSuccess with the command name and injected into
	 * the page.
	 */
	private void doGetVersion(HashMap<String, String> params) {
	    
		// entry: ADVANTAGE_COMMANDS.GET_VERSION
		// params: callback method

		// init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;

        // invoke get version and return result via callback
        if (onSuccess == null || onSuccess.equals("")) {
            Log.e("doGetVersion(): invalid parameter \"onSuccess\" method.");
        } else {
            // Both values are placed inside quotes; for tool box values V and B the text is
            // {"version":"V","builddate":"B"}.
            String result = "{\"version\":\""
                    + parentPlugin.getToolBox().getVersion() + "\",\"builddate\":\""
                    + parentPlugin.getToolBox().getBuildDate() + "\"}";
            String js_callback = parentPlugin.getToolBox()
                    .createCallbackOnSuccess(onSuccess, "getVersion", result);
            parentPlugin.getToolBox().injectJavaScript(js_callback);
        }
        
    }

	private void doGetConnection(HashMap<String, String> params) {
	    
		// entry: ADVANTAGE_COMMANDS.GET_CONNECTION
		// params: callback method

		// init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;
	    
        // invoke get connection type and return result via callback
        if (onSuccess == null || onSuccess.equals("")) {
            Log.e("doGetConnection(): invalid parameter \"onSuccess\" method.");
        } else {
            // The connection type is quoted, so it always reaches the page as a JSON string, e.g.
            // {"connection":"T"} for a type T.
            String result = "{\"connection\":\""
                    + parentPlugin.getToolBox().getConnectionType() + "\"}";
            String js_callback = parentPlugin.getToolBox()
                    .createCallbackOnSuccess(onSuccess, "getConnection", result);
            parentPlugin.getToolBox().injectJavaScript(js_callback);
        }
    }

	private void doGetRotation(HashMap<String, String> params) {
	    
		// entry: ADVANTAGE_COMMANDS.GET_ROTATION
		// params: callback method

		// init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;

		// invoke get orientation and return result via callback
        if (onSuccess == null || onSuccess.equals("")) {
            Log.e("doGetRotation(): invalid parameter \"onSuccess\" method.");
        } else {
            // Unlike version and connection, the rotation is inserted without quotes, so its
            // string form becomes a bare JSON value; a rotation of 90 gives {"rotation":90}.
            String result = "{\"rotation\":"
                    + parentPlugin.getToolBox().getRotation() + "}";
            String js_callback = parentPlugin.getToolBox()
                    .createCallbackOnSuccess(onSuccess, "getRotation", result);
            parentPlugin.getToolBox().injectJavaScript(js_callback);
        }
		
    }
	
	/**
	 * Reports the web view size in DIP, unlike doOpen and doResize, which work in pixels. A null
	 * size from the tool box is reported as {"width":0,"height":0}.
	 */
	private void doGetWebViewDimension(HashMap<String, String> params) {
	    // entry: ADVANTAGE_COMMANDS.GET_WEBVIEWDIMENSION
	    // params: callback method

        // init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;

        // invoke get webview dimension and return result via callback
        if (onSuccess == null || onSuccess.equals("")) {
            Log.e("doGetWebViewDimension(): invalid parameter \"onSuccess\" method.");
        } else {

            // get result
            Size wvd = parentPlugin.getToolBox().getWebViewDimension(Core.SIZE_MEASURES.DIP);
            wvd = (wvd == null) ? new Size(0, 0) : wvd; // defaults
            String result = "{\"width\":" + wvd.width + ",\"height\":" + wvd.height + "}";
            
            // return result via callback
            String js_callback = parentPlugin.getToolBox().createCallbackOnSuccess(onSuccess,
                    "getWebviewDimension", result);
            parentPlugin.getToolBox().injectJavaScript(js_callback);
        }

	}

    /**
     * Follows doGetWebViewDimension but reads getMaxScreenSize and answers under the callback name
     * "getMaxWebviewDimension"; a null size is again reported as zero width and height.
     */
    private void doGetMaxWebViewDimension(HashMap<String, String> params) {
        // entry: ADVANTAGE_COMMANDS.GET_MAXWEBVIEWDIMENSION
        // params: callback method

        // init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;
        
        // invoke get screen/webview dimension and return result via callback
        if (onSuccess == null || onSuccess.equals("")) {
            Log.e("doGetMaxWebViewDimension(): invalid parameter \"onSuccess\" method.");
        } else {

            // get result
            Size wvd = parentPlugin.getToolBox().getMaxScreenSize(Core.SIZE_MEASURES.DIP);
            wvd = (wvd == null) ? new Size(0, 0) : wvd; // defaults
            String result = "{\"width\":" + wvd.width + ",\"height\":" + wvd.height + "}";
            
            // return result via callback
            String js_callback = parentPlugin.getToolBox().createCallbackOnSuccess(onSuccess,
                    "getMaxWebviewDimension", result);
            parentPlugin.getToolBox().injectJavaScript(js_callback);
        }

    }

    private void doGetSupportedFeatures(HashMap<String, String> params) {
        // entry: ADVANTAGE_COMMANDS.GET_SUPPORTEDFEATURES
        // params: callback method

        // init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;
        
        // The feature set is fetched before the check, and a null set is treated like a missing
        // callback: only the error is logged and nothing is injected.
        PermittedAndSupportedFeatures pasfs = parentPlugin.getToolBox().getPermittedAndSupportedFeatures();

        // When the check passes, the JSON lists eleven features in a fixed order, each value
        // inserted unquoted in its string form, for example
        // {"supportsSMS":true,"supportsTel":false,...} ending with "supportsContact".
        if (onSuccess == null || onSuccess.equals("") || pasfs == null) {
            Log.e("doGetSupportedFeatures(): invalid parameter \"onSuccess\" method.");
        } else {

            // get result
            String result = "{\"supportsSMS\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.SMS)
                    + ",\"supportsTel\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.TEL)
                    + ",\"supportsCalendar\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.CALENDAR)
                    + ",\"supportsStorePicture\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.STORE_PICTURE)
                    + ",\"supportsInlineVideo\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.INLINE_VIDEO)
                    + ",\"supportsLocation\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.LOCATION)
                    + ",\"supportsRotation\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.ROTATION)
                    + ",\"supportsCompass\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.COMPASS)
                    + ",\"supportsAccelerometer\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.ACCELEROMETER)
                    + ",\"supportsGyroscope\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.GYROSCOPE)
                    + ",\"supportsContact\":"
                    + pasfs
                    .getPermittedAndSupportedFeature(PermittedAndSupportedFeature.CONTACT)
                    + "}";
            // return result via callback
            String js_callback = parentPlugin.getToolBox().createCallbackOnSuccess(onSuccess,
                    "getSupportedFeatures", result);
            parentPlugin.getToolBox().injectJavaScript(js_callback);
        }
    }

    /**
     * Starts an acceleration watch. The "options" text is turned into a map by
     * convertToOptionsList, a frequency is picked, and a handler is registered that formats every
     * result the tool box delivers. onSuccess and onError may be null; they are passed on without
     * a check.
     */
    private void doGetAcce(HashMap<String, String> params) {
        // entry: ADVANTAGE_COMMANDS.GET_ACCE
        // params: callback method (x2) & options

        // init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;
        String onError = (params != null && params.containsKey("onError")) ? params
                .get("onError") : null;
        String options = (params != null && params.containsKey("options")) ? params
                .get("options") : null;
        
        try {
            // invoke get current acceleration position and return result via callback
            HashMap<String, String> optionsList = parentPlugin.getToolBox().convertToOptionsList(options);
            // Frequency 0 leaves the choice to startAcceleration; only values from 50 to 5000
            // inclusive are kept. Example: "20" becomes 0, "100" stays 100, and "abc" fails to
            // parse and stays 0.
            int frequency = 0;//default

            if (optionsList.containsKey("frequency")) {
                try {
                    frequency = Integer.parseInt(optionsList.get("frequency"));
                    if (frequency < 50 || frequency > 5000)
                        frequency = 0; //out of range, use default
                } catch (Exception ex2) {}
            }

            // The callback names are copied into final locals so the anonymous handler can capture
            // them.
            final String successCallback = onSuccess;
            final String errorCallback = onError;
            parentPlugin.getToolBox().startAcceleration(frequency, new AccelerationResultHandler() {
                
                @Override
                public void onSuccess(Object result) { 

                    try {

                        Acceleration acceleration = (Acceleration) result;

                        // X Y Z
                        String resultFormat = "{\"sphere\":{\"x\":@@x@@,\"y\":@@y@@,\"z\":@@z@@},"
                                + "\"axis\":{\"x\":@@x@@,\"y\":@@y@@,\"z\":@@z@@}," + "\"watchID\":"
                                + "@@watchID@@" + "}";

                        // String.replace replaces every occurrence, so each of @@x@@, @@y@@ and
                        // @@z@@ fills both objects and "sphere" and "axis" always carry the same
                        // values. Example: x 0.5, y -9.8, z 1.2 and watchID 3 give
                        // {"sphere":{"x":0.5,"y":-9.8,"z":1.2},"axis":{"x":0.5,"y":-9.8,"z":1.2},"watchID":3}.
                        String resultString = resultFormat
                                .replace("@@x@@", "" + acceleration.getX())
                                .replace("@@y@@", "" + acceleration.getY())
                                .replace("@@z@@", "" + acceleration.getZ())
                                .replace("@@watchID@@", "" + acceleration.getWatchID());

                        String js_callback = parentPlugin.getToolBox().createCallbackOnSuccess(
                                successCallback, "getAcceleration", resultString);
                        parentPlugin.getToolBox().injectJavaScript(js_callback);
                        
                    } catch (Exception ex) {
                        // Any exception while casting, formatting or injecting, not only a wrong
                        // result type, is routed through this handler's own onError, so the page's
                        // error callback receives this fixed message.
                        onError("[from onSuccess(): result is not a Acceleration]");
                    }
                }

                @Override
                public void onError(Object result) {
                    Log.l("AccelerationResultHandler.onError()");
                    // A non-String result makes the cast throw and the message falls back to ""; a
                    // null result passes the cast and stays null.
                    String msg = "";
                    try {
                        msg = (String) result;
                    } catch (Exception ex) {
                        msg = "";
                    }
                    getAcceleration_onError(errorCallback, msg);
                }

            });
            
        } catch (JSONException je) {
            // Errors raised before the watch starts, such as options that convertToOptionsList
            // rejects, go straight to the page's error callback; both catch branches pass the
            // exception message the same way.
            getAcceleration_onError(onError, je.getMessage());
        } catch (Exception ex) {
            getAcceleration_onError(onError, ex.getMessage());
        }
    }
    
    /**
     * Shared by doGetAcce's catch blocks and by its handler's onError; every error is reported
     * under the command name "getAcceleration" with the same error code text, so the page tells
     * failures apart only by the message.
     */
    public void getAcceleration_onError(String onError, String msg) {
        // return result via onError callback
        String js_callback = parentPlugin.getToolBox().createCallbackOnError(onError,
                "getAcceleration", "ErrorCodeX", msg);
        parentPlugin.getToolBox().injectJavaScript(js_callback);
    }

    /**
     * Asks the tool box to stop acceleration updates; the params map is not read.
     */
    private void doStopAcce(HashMap<String, String> params) {
        //TODO - add params
        parentPlugin.getToolBox().stopAcceleration();
    }
    
    /**
     * Follows doGetAcce step by step, with startGyro and the callback name "getGyroscope"; the
     * same 50 to 5000 frequency rule applies and 0 is passed otherwise.
     */
    private void doGetGyro(HashMap<String, String> params) {
        // entry: ADVANTAGE_COMMANDS.GET_GYRO
        // params: callback method (x2) & options

        // init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;
        String onError = (params != null && params.containsKey("onError")) ? params
                .get("onError") : null;
        String options = (params != null && params.containsKey("options")) ? params
                .get("options") : null;
        
        try {
            // invoke get current gyro position and return result via callback
            HashMap<String, String> optionsList = parentPlugin.getToolBox().convertToOptionsList(options);
            // Example: "5000" is kept, "5001" becomes 0, and a missing "frequency" key leaves 0
            // without any parsing.
            int frequency = 0; //default
            if (optionsList.containsKey("frequency")) {
                try {
                    frequency = Integer.parseInt(optionsList.get("frequency"));
                    if (frequency < 50 || frequency > 5000)
                        frequency = 0; //out of range, use default
                } catch (Exception ex2) {}
            }

            final String successCallback = onSuccess;
            final String errorCallback = onError;
            parentPlugin.getToolBox().startGyro(frequency, new GyroResultHandler() {
                
                @Override
                public void onSuccess(Object result) { 

                    try {

                        Gyro gyro = (Gyro) result;

                        String resultFormat = "{\"sphere\":{\"x\":@@x@@,\"y\":@@y@@,\"z\":@@z@@},"
                                + "\"axis\":{\"x\":@@x@@,\"y\":@@y@@,\"z\":@@z@@}," + "\"watchID\":"
                                + "@@watchID@@" + "}";

                        // As for acceleration, each placeholder appears twice and String.replace
                        // fills both, so "sphere" and "axis" carry the same gyro x, y and z
                        // values.
                        String resultString = resultFormat
                                .replace("@@x@@", "" + gyro.getX())
                                .replace("@@y@@", "" + gyro.getY())
                                .replace("@@z@@", "" + gyro.getZ())
                                .replace("@@watchID@@", "" + gyro.getWatchID());
                        
                        String js_callback = parentPlugin.getToolBox().createCallbackOnSuccess(
                                successCallback, "getGyroscope", resultString);
                        
                        parentPlugin.getToolBox().injectJavaScript(js_callback);
                        
                    } catch (Exception ex) {
                        // Any failure while building or injecting the result goes to this
                        // handler's onError with a fixed message, and from there to the page's
                        // error callback.
                        onError("[from onSuccess(): result is not a Gyro]");
                    }
                }

                @Override
                public void onError(Object result) {
                    Log.l("GyroResultHandler.onError()");
                    // A non-String result leaves the message "", while a null result passes the
                    // cast and stays null.
                    String msg = "";
                    try {
                        msg = (String) result;
                    } catch (Exception ex) {
                        msg = "";
                    }
                    getGyro_onError(errorCallback, msg);
                }

            });
            
        } catch (JSONException je) {
            // Failures before startGyro returns, including option parsing, are reported directly
            // through getGyro_onError.
            getGyro_onError(onError, je.getMessage());
        } catch (Exception ex) {
            getGyro_onError(onError, ex.getMessage());
        }
    }
    
    /**
     * Formats gyro errors under the command name "getGyroscope" with the same error code text used
     * by the other sensors.
     */
    public void getGyro_onError(String onError, String msg) {
        // return result via onError callback
        String js_callback = parentPlugin.getToolBox().createCallbackOnError(onError,
                "getGyroscope", "ErrorCodeX", msg);
        parentPlugin.getToolBox().injectJavaScript(js_callback);
    }

    /**
     * Asks the tool box to stop gyro updates; the params map is not read.
     */
    private void doStopGyro(HashMap<String, String> params) {
        //TODO - add params
        parentPlugin.getToolBox().stopGyro();
    }

    /**
     * Follows doGetAcce with startCompass and the callback name "getCompass", producing heading,
     * direction, true heading, heading accuracy and watch id for each result.
     */
    private void doGetCompass(HashMap<String, String> params) {
        // entry: ADVANTAGE_COMMANDS.GET_COMPASS
        // params: callback method (x2) & options

        // init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;
        String onError = (params != null && params.containsKey("onError")) ? params
                .get("onError") : null;
        String options = (params != null && params.containsKey("options")) ? params
                .get("options") : null;

        try {
            // invoke get current position and return result via callback
            HashMap<String, String> optionsList = parentPlugin.getToolBox().convertToOptionsList(options);
            int frequency = 0; //default
            if (optionsList.containsKey("frequency")) {
                try {
                    frequency = Integer.parseInt(optionsList.get("frequency"));
                    if (frequency < 50 || frequency > 5000)
                        frequency = 0; //out of range, use default
                } catch (Exception ex2) {}
            }

            final String successCallback = onSuccess;
            final String errorCallback = onError;
            parentPlugin.getToolBox().startCompass(frequency, new CompassResultHandler() {
                
                @Override
                public void onSuccess(Object result) { 

                    try {

                        Compass compass = (Compass) result;
                        
                        // "direction" and "headingAccuracy" are placed inside quotes and reach the
                        // page as strings, while heading, trueHeading and watchID are bare.
                        // Example: heading 271.5 and direction "W" give
                        // "heading":271.5,"direction":"W".
                        String resultFormat = "{\"heading\":@@heading@@,\"direction\":\"@@direction@@\","
                                + "\"trueHeading\":@@trueHeading@@,"
                                + "\"headingAccuracy\":\"@@headingAccuracy@@\"," + "\"watchID\":"
                                + "@@watchID@@" + "}";

                        String resultString = resultFormat
                                .replace("@@heading@@", "" + compass.getHeading())
                                .replace("@@direction@@", "" + compass.getDirection())
                                .replace("@@trueHeading@@", "" + compass.getTrueHeading())
                                .replace("@@headingAccuracy@@", "" + compass.getHeadingAccuracy())
                                .replace("@@watchID@@", "" + compass.getWatchID());

                        String js_callback = parentPlugin.getToolBox().createCallbackOnSuccess(
                                successCallback, "getCompass", resultString);
                        
                        parentPlugin.getToolBox().injectJavaScript(js_callback);
                        
                    } catch (Exception ex) {
                        // Any exception while casting or formatting is passed to this handler's
                        // onError, so the page receives the fixed message instead of a reading.
                        onError("[from onSuccess(): result is not a Compass]");
                    }
                }
                
                @Override
                public void onError(Object result) {
                    Log.l("CompassResultHandler.onError()");
                    // The message falls back to "" for a non-String result; a null result stays
                    // null.
                    String msg = "";
                    try {
                        msg = (String) result;
                    } catch (Exception ex) {
                        msg = "";
                    }
                    getCompass_onError(errorCallback, msg);
                }

            });
            
        } catch (JSONException je) {
            // Errors raised before the compass watch starts go directly to the page's error
            // callback.
            getCompass_onError(onError, je.getMessage());
        } catch (Exception ex) {
            getCompass_onError(onError, ex.getMessage());
        }
    }
    
    /**
     * Formats compass errors under the command name "getCompass" with the shared error code text.
     */
    public void getCompass_onError(String onError, String msg) {
        // return result via onError callback
        String js_callback = parentPlugin.getToolBox().createCallbackOnError(onError,
                "getCompass", "ErrorCodeX", msg);
        parentPlugin.getToolBox().injectJavaScript(js_callback);
    }

    /**
     * Asks the tool box to stop compass updates; the params map is not read.
     */
    private void doStopCompass(HashMap<String, String> params) {
        //TODO - add params
        parentPlugin.getToolBox().stopCompass();
    }
    
    /**
     * Starts a location watch like the other sensor commands but with four options. Each option is
     * parsed in its own try, so one bad value resets only that option to its default. Example:
     * frequency "10" and timeout "5000" give frequency 0 and timeout 5000, with enableHighAccuracy
     * and maximumAge kept at their defaults.
     */
    private void doGetGeoLocation(HashMap<String, String> params) {
        // entry: ADVANTAGE_COMMANDS.GET_GEOLOCATION
        // params: callback method (x2) & options

        // init
        String onSuccess = (params != null && params.containsKey("onSuccess")) ? params
                .get("onSuccess") : null;
        String onError = (params != null && params.containsKey("onError")) ? params
                .get("onError") : null;
        String options = (params != null && params.containsKey("options")) ? params
                .get("options") : null;

        try {
            // invoke get current position and return result via callback
            HashMap<String, String> optionsList = parentPlugin.getToolBox().convertToOptionsList(options);
            int frequency = 0; //default
            boolean enableHighAccuracy = false; //default
            // These defaults are used whenever the key is missing or its text fails to parse.
            int timeout = 30000; //default
            int maximumAge = 18000; //default

            try {
                if (optionsList.containsKey("frequency")) {
                    frequency = Integer.parseInt(optionsList.get("frequency"));
                    if (frequency < 50 || frequency > 5000) frequency = 0; //out of range, use default
                }
            } catch (Exception ex2) {}
            try {
                if (optionsList.containsKey("enableHighAccuracy")) {
                    // Boolean.parseBoolean never throws and returns true only for "true" in any
                    // letter case, so any other text means false.
                    enableHighAccuracy = Boolean.parseBoolean(optionsList.get("enableHighAccuracy"));
                }
            } catch (Exception ex2) {}
            try {
                if (optionsList.containsKey("timeout")) {
                    // timeout and maximumAge are taken as parsed with no range check, unlike
                    // frequency; a negative value passes through to startGeoLocation unchanged.
                    timeout = Integer.parseInt(optionsList.get("timeout"));
                }
            } catch (Exception ex2) {}
            try {
                if (optionsList.containsKey("maximumAge")) {
                    maximumAge = Integer.parseInt(optionsList.get("maximumAge"));
                }
            } catch (Exception ex2) {}

            final String successCallback = onSuccess;
            final String errorCallback = onError;
            parentPlugin.getToolBox().startGeoLocation(frequency, enableHighAccuracy,
                    timeout, maximumAge, new GeoLocationResultHandler() {
                        
                        @Override
                        public void onSuccess(Object result) { 

                            try {

                                GeoLocation geoLocation = (GeoLocation) result;

                                String resultFormat = "{\"latitude\":@@latitude@@,\"longitude\":@@longitude@@,"
                                        + "\"altitude\":@@altitude@@,\"accuracy\":@@accuracy@@,"
                                        + "\"heading\":@@heading@@,\"speed\":@@speed@@,"
                                        + "\"watchID\":@@watchID@@}";

                                // All seven values are inserted bare, so latitude, longitude,
                                // altitude, accuracy, heading, speed and watchID reach the page as
                                // JSON numbers or literals in their string form.
                                String resultString = resultFormat
                                        .replace("@@latitude@@", "" + geoLocation.getLatitude())
                                        .replace("@@longitude@@", "" + geoLocation.getLongitude())
                                        .replace("@@altitude@@", "" + geoLocation.getAltitude())
                                        .replace("@@accuracy@@", "" + geoLocation.getAccuracy())
                                        .replace("@@heading@@", "" + geoLocation.getHeading())
                                        .replace("@@speed@@", "" + geoLocation.getSpeed())
                                        .replace("@@watchID@@", "" + geoLocation.getWatchID());

                                String js_callback = parentPlugin.getToolBox().createCallbackOnSuccess(
                                        successCallback, "getGeoLocation", resultString);
                                
                                parentPlugin.getToolBox().injectJavaScript(js_callback);
                                
                            } catch (Exception ex) {
                                // Any failure while building or injecting the location result is
                                // passed to this handler's onError with a fixed message.
                                onError("[from onSuccess(): result is not a GeoLocation]");
                            }
                        }
                        
                        @Override
                        public void onError(Object result) {
                            Log.l("GeoLocationResultHandler.onError()");
                            // A non-String result leaves the message "", and a null result passes
                            // the cast and stays null.
                            String msg = "";
                            try {
                                msg = (String) result;
                            } catch (Exception ex) {
                                msg = "";
                            }
                            getGeoLocation_onError(errorCallback, msg);
                        }
                    });
            
        } catch (JSONException je) {
            // Errors raised before startGeoLocation registers the handler go directly to the
            // page's error callback.
            getGeoLocation_onError(onError, je.getMessage());
        } catch (Exception ex) {
            getGeoLocation_onError(onError, ex.getMessage());
        }
    }
    
    /**
     * Formats location errors under the command name "getGeoLocation" with the shared error code
     * text.
     */
    public void getGeoLocation_onError(String onError, String msg) {
        // return result via onError callback
        String js_callback = parentPlugin.getToolBox().createCallbackOnError(onError,
                "getGeoLocation", "ErrorCodeX", msg);
        parentPlugin.getToolBox().injectJavaScript(js_callback);
    }

    /**
     * Asks the tool box to stop location updates; the params map is not read.
     */
    private void doStopGeoLocation(HashMap<String, String> params) {
        //TODO - add params
        parentPlugin.getToolBox().stopGeoLocation();
    }

    /**
     * A missing "url" is passed on as null; no URL check happens here, unlike doOpen and
     * doOpenBrowser.
     */
    private void doStorePicture(HashMap<String, String> params) {
        // entry: ADVANTAGE_COMMANDS.STORE_PICTURE
        // params: image url
        
        String url = (params != null && params.containsKey("url")) ? params
                .get("url") : null;

        parentPlugin.getToolBox().storePicture(url);

    }

	
	/**
	 * Fires the visibility event to the Ad; stops the sensor listeners
	 * when the Ad is not viewable.
	 * 
	 * @param isViewable indicate if ad is visible or invisible.
	 * @param log context text for the log output.
	 */
    public void setViewable(boolean isViewable, String log) {
		// Without a tool box nothing is fired or stopped. Becoming invisible stops all four sensor
		// watches before the event is sent, so a page must request readings again after the ad
		// becomes visible.
		if (parentPlugin.getToolBox() == null) {
			Log.e("setViewable: Tool box cannot be NULL.");
		} else {
	        String visibilityText;
	        if (!isViewable) {
	        	stopSensorListeners();
	        }
	        if (isViewable) {
	            visibilityText = "visible";
	        } else {
	            visibilityText = "invisible";
	        }
	
	        // Fire visibility event...
	        String js_callback = String.format("ADvantage_fireEvent('%s')", visibilityText);
	        // The event is a call to the ADvantage_fireEvent helper injected by init, carrying
	        // "visible" or "invisible".
	        parentPlugin.getToolBox().injectJavaScript(js_callback);
	
	        Log.l("ADvantagePlugin.setViewable()>" + log + "> "
                    + visibilityText);
		}

    }
    
    /**
     * Handle any state change by:
     * - firing the visibility event and
     * - firing the reset event (if switched back to DEFAULT state)
     */
    @Override
    public void onStateChanged(ENUM.STATES state) {
		// DEFAULT fires "visible" and then "reset2Default", in that order; EXPANDED and RESIZED
		// fire only "visible".
		if (parentPlugin.getToolBox() == null) {
			Log.e("onStateChanged: Tool box cannot be NULL.");
		} else {
	        switch (state) {
            case DEFAULT:
                setViewable(true, "setState(default)");
                String js_callback = String.format("ADvantage_fireEvent('%s')", "reset2Default");
                parentPlugin.getToolBox().injectJavaScript(js_callback);
                break;
            case EXPANDED:
                setViewable(true, "setState(expand)");
                break;
            case RESIZED:
                setViewable(true, "setState(resize)");
                break;
            // HIDDEN fires "invisible", which also stops the sensor watches, and then falls into
            // default, which only breaks; any other state sends nothing.
            case HIDDEN:
                setViewable(false, "setState(hidden)");
            default:
                break;
	        }
		}
	}

    /**
     * Size changes are ignored.
     */
    @Override
    public void onSizeChanged(Size size) {
    }

    /**
     * Handle any configuration changes to the Android device.
     */
    @Override
    public void onOrientationChanged(Configuration config) {
		Log.l("onOrientationChanged(): new Orientation= " + String.valueOf(config.orientation));
		
		if (parentPlugin.getToolBox() == null) {
			Log.e("ADvantagePluginFunction: Tool box cannot be NULL.");
		} else {
    		
    		// After rotation, only non-modal expands and resized views are moved back to the
    		// default container point in pixels; modal expands, which doOpen creates when width
    		// and height are both 0, and all other states are left as they are. The container
    		// point is fetched once for x and again for y.
    		switch (parentPlugin.getToolBox().getState()) {
    		case EXPANDED:
    			if (!parentPlugin.getToolBox().getExpandProperties().isModal) {
    				// if not MODAL expand, then update positioning...
	    			parentPlugin.getToolBox()
	    					.updateExpandedViewPosition(parentPlugin.getToolBox().getDefaultContainerPoint(Core.SIZE_MEASURES.PX).x,
	    												parentPlugin.getToolBox().getDefaultContainerPoint(Core.SIZE_MEASURES.PX).y);
    			}
    			
    			break;
    		case RESIZED:
    			parentPlugin.getToolBox()
    					.updateExpandedViewPosition(parentPlugin.getToolBox().getDefaultContainerPoint(Core.SIZE_MEASURES.PX).x,
    												parentPlugin.getToolBox().getDefaultContainerPoint(Core.SIZE_MEASURES.PX).y);
    			break;
    		default:
    			// nop
    			break;
    		}
    	}
		
    }
    
    
    @Override
    public void onActivityStateChanged(Advantage.ActivityState state) {
		// Pause reports the ad invisible, which also stops sensor watches, and resume reports it
		// visible; setViewable checks for a missing tool box itself.
		switch (state) {
		case PAUSE:
	        setViewable(false, "onPause()");
			break;
		case RESUME:
	        setViewable(true, "onResume()");
			break;
		default:
			break;
		}
        
	}

	@Override
	public void onVisibilityChanged(boolean visibility) {
	    // Passes the platform visibility straight to setViewable, so hiding the view also stops
	    // all sensor watches.
	    setViewable(visibility, "onVisibilityChanged()");
	}
	
	
	/**
	 * Stops location, gyro, acceleration and compass in that order. An exception from any stop
	 * call is swallowed and ends the sequence at that point.
	 */
	private void stopSensorListeners() {
		try {
			parentPlugin.getToolBox().stopGeoLocation();
			parentPlugin.getToolBox().stopGyro();
			parentPlugin.getToolBox().stopAcceleration();
			parentPlugin.getToolBox().stopCompass();
		} catch (Exception ex) {
		}
	}
	
	
}

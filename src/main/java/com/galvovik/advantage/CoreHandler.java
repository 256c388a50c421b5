/*
 * Carries out the ad view's UI changes on the handler's looper thread. Each posted Message's what
 * code selects one action: close, expand, resize, show or dismiss an interstitial, show an alert,
 * or open a browser or video. Expand, resize and interstitial each move the ad web view and close
 * area out of core into a tagged RelativeLayout. That layout is shown in a full-screen translucent
 * Dialog stored on core, whose cancel listener puts things back. Closing takes two passes: a
 * showing dialog is cancelled first, and its cancel listener re-enters the collapse method, which
 * restores views, saved layout params and state and informs the plugin. An expand or resize that
 * arrives while a dialog shows waits in dialogListener until that second pass ends.
 */
package com.galvovik.advantage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvovik.advantage.objects.ResizeProperties;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.util.AdvantageColor;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;
import com.galvovik.advantage.util.Messages;

/**
 * Handler class, closely relates to @Core, to do all the UI transformations. This is in a
 * handler, because it is necessary to manipulate views on the main process thread and because
 * it is sometimes necessary to queue actions w/o the user noticing it.
 */
public class CoreHandler extends Handler {
	
	/**
	 * The ad container whose children, dialog, state, plugin and event handler every operation
	 * here reads and changes.
	 */
	private Core core;
	/**
	 * Layout params of the ad web view and close area, saved just before a one-part expand and
	 * written back by doCollapseOnePart; each new expand overwrites them.
	 */
	private ViewGroup.LayoutParams storedAdWebViewLayoutParams;
	private ViewGroup.LayoutParams storedCloseAreaLayoutParams;
	/**
	 * Pre-resize layout params, captured only while null, so a second resize keeps the params from
	 * before the first one rather than the resized ones; doCollapseResize restores these and
	 * nothing in this class sets them back to null.
	 */
	private ViewGroup.LayoutParams storedAdWebViewLayoutParamsForResize;
	private ViewGroup.LayoutParams storedCloseAreaLayoutParamsForResize;
	/**
	 * Pending follow-up action run when a collapse or dismissal finishes; set only by
	 * handleMessage when an expand or resize arrives while core's dialog is showing.
	 */
	OnDialogCancelCompletedtListener dialogListener;
    /**
     * Replaces any earlier pending follow-up, so only the latest deferred expand or resize
     * survives.
     */
    protected void setOnDialogCancelCompletedtListener(OnDialogCancelCompletedtListener _dialogListener) {
    	dialogListener = _dialogListener;
    }
    /**
     * Callback contract for the follow-up: the collapse and dismiss methods call it as their last
     * step, after the views are back in core and the state is DEFAULT or HIDDEN.
     */
    protected interface OnDialogCancelCompletedtListener
    {
        void OnDialogCancelCompleted();
    }

	/**
	 * The no-argument Handler constructor binds to the looper of the creating thread, so this
	 * object must be built on the main thread for its view changes to be allowed.
	 */
	public CoreHandler(Core core) {
		super();
		this.core = core;
	}

	@Override
	public void handleMessage(final Message msg) {
		// The bundle is read once and kept final so the deferred expand and resize callbacks below
		// use the same data after the dialog has been cancelled.
		final Bundle data = msg.getData();
    	switch (msg.what) {
    	
    		case Messages.MESSAGE_CLOSE: // close
    			doClose();
    			break;
    	
    		case Messages.MESSAGE_OPEN_BROWSER: // open browser
    			doOpenBrowser(data);
    			break;
    		
    		case Messages.MESSAGE_OPEN_INTERSTITIAL: // show interstitial
    			doShowInterstitial();
    			break;
    			
    		case Messages.MESSAGE_DISMISS_INTERSTITIAL: // dismiss interstitial
    			doDismissInterstitial();
    			break;
    			
    		case Messages.MESSAGE_EXPAND: // expand
    			// Make sure that when there is another dialog open, this is closed first
    			if (core.getDialog() != null && core.getDialog().isShowing()) {
    				// A new expand cannot be built over a showing dialog, so it is deferred: the
    				// listener is stored first, then the cancel below starts the collapse whose
    				// last step calls it. The listener clears itself before expanding, so the new
    				// expand's own later collapse does not run it again.
    				setOnDialogCancelCompletedtListener(new OnDialogCancelCompletedtListener() {
    			        @Override
    			          public void OnDialogCancelCompleted() {
    			        	dialogListener = null;
    			        	doExpand(data);
    			        }
    			    });
    				// Cancelling fires the dialog's cancel listener, e.g. doCollapseExpand for an
    				// expanded ad, which now finds the dialog gone, restores the views and calls
    				// the listener. If cancel throws, the listener stays set and nothing expands
    				// until some later collapse calls it.
    				try { core.getDialog().cancel(); } catch (Exception e) { Log.e("handleMessage(): MESSAGE_EXPAND could not cancel dialog. Exception=" + e.getMessage()); }
    			}
    			else {
    				doExpand(data);
    			}
    			break;
    			
    		case Messages.MESSAGE_RESIZE: // resize
    			// Make sure that when there is another dialog open, this is closed first
    			if (core.getDialog() != null && core.getDialog().isShowing()) {
    				// Same deferral as for expand, with doResize as the follow-up, so a resize
    				// over a resized ad first runs doCollapseResize in full.
    				setOnDialogCancelCompletedtListener(new OnDialogCancelCompletedtListener() {
    			        @Override
    			          public void OnDialogCancelCompleted() {
    			        	dialogListener = null;
    			        	doResize(data);
    			        }
    			    });
	    			try { core.getDialog().cancel(); } catch (Exception e) { Log.e("handleMessage(): MESSAGE_EXPAND could not cancel dialog. Exception=" + e.getMessage()); }
    			}
    			else {
    				doResize(data);
    			}
    			break;
    			
    		case Messages.MESSAGE_PLAY_VIDEO: // play video
    			doPlayVideo(data);
    			break;
    			
    		case Messages.MESSAGE_SHOW_DIALOG: // show dialog
    			doShowDialog(data);
    			break;
    	}
		// Handler's base handleMessage does nothing, so this call has no effect beyond keeping the
		// base contract.
		super.handleMessage(msg);
	}

    /**
     * Open the url in the external browser
     *
     * @param data
     */
    private void doOpenBrowser(final Bundle data)
    {
        // The "open_url" string becomes an ACTION_VIEW intent, so whichever installed app handles
        // that URI scheme opens it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("open_url")));
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // activity, which core's context may be.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            // Failures, such as no app being able to handle the URI, are dropped without logging,
            // and the ad stays as it is.
            core.getContext().startActivity(intent);
        }
        catch (Exception e) { }
    }

	/**
	 * This shows an dialog for the Advantage Platform. 
	 * 
	 * @param data
	 */
	@SuppressLint("NewApi")
    private void doShowDialog(final Bundle data) {
		Log.l("doShowDialog()");
		
		String type = "";
		String title = "";
		String msg = "";
		// The two-argument getString exists only from API 12, so defaults apply only there. Older
		// versions get null for missing keys, except the type, which falls back to "neutral" too.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) { // API 12
			type = data.getString("dialog_type","neutral");
			title = data.getString("dialog_title", "Information");
			msg = data.getString("dialog_text","");
		}
		else {
			type = data.getString("dialog_type") != null ? data.getString("dialog_type") : "neutral";
			title = data.getString("dialog_title");
			msg = data.getString("dialog_text");
		}
		
		// The caller passes its button callbacks as a Serializable in the bundle; each button runs
		// its callback first and only then cancels the dialog.
		final DialogCallbackHandler dc = (DialogCallbackHandler) data.getSerializable("dialog_callback");

		// The alert is built on core's context but not stored on core, so handleMessage and
		// doClose never see it as core's dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(core.getContext());
 
		// set title
		alertDialogBuilder.setTitle(title).setMessage(msg)
		.setCancelable(false);
		
		// "neutral" gives one Ok button mapped to onNeutral, "posneg" gives Yes and No mapped to
		// onPositive and onNegative, and any other type adds no buttons at all.
		if (type.equals("neutral")) {
			alertDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dc.onNeutral();
						if (dialog != null)
							try { dialog.cancel(); } catch (Exception e) { Log.e("doShowDialog(): neutral button click could not cancel dialog. Expetion=" + e.getMessage()); }						
					}
				});
		}
		else if (type.equals("posneg")) {
			alertDialogBuilder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dc.onPositive();
							if (dialog != null)
								try { dialog.cancel(); } catch (Exception e) { Log.e("doShowDialog(): positive button click could not cancel dialog. Expetion=" + e.getMessage()); }	
						}
					}).setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dc.onNegative();
							if (dialog != null)
								try { dialog.cancel(); } catch (Exception e) { Log.e("doShowDialog(): negative button click could not cancel dialog. Expetion=" + e.getMessage()); }
						}
					});
		}
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// show it
		try {
			// A failed show, for example when the context's window is gone, is only logged and no
			// callback runs.
			alertDialog.show();
		}
		catch (Exception e) {
			Log.e("doShowDialog(): could not show dialog. Exception=" + e.getMessage());
		}
	}
	
	/**
	 * Handles the process of closing the ad
	 */
	private void doClose() {
		// The order of checks matters: a hidden ad is left alone, and expanded and resized ads are
		// collapsed back to default rather than hidden. A preload interstitial is dismissed, and
		// only an ad in any other state, such as default, is taken off screen.
		if (core.getState().equals(ENUM.STATES.HIDDEN)) {				
			Log.i("doClose(): ad has already been closed.");
		}	
		else if (core.getState().equals(ENUM.STATES.EXPANDED)) {			
			doCollapseExpand();
		}
		else if (core.getState().equals(ENUM.STATES.RESIZED)) {
			doCollapseResize();
		}						
		else if (core.isPreload) {
			doDismissInterstitial();
		}
		else {
			// State is set and announced before the views go, so the plugin hears HIDDEN even if
			// removal fails.
			core.setState(ENUM.STATES.HIDDEN);
			core.informPluginStateChanged(ENUM.STATES.HIDDEN);			
			
			// With a parent, core as a whole is detached; without one, only its web view and close
			// area children are removed and core itself stays.
			ViewGroup parent = (ViewGroup) core.getParent();
			if (parent != null)
			{			
				try {
					parent.removeView(core);
				}
				catch(Exception e) { Log.e("doClose(): (re)moving views failed. Exception=" + e.getMessage()); }
    		}
			else {
				try
				{
					core.removeView(core.getAdWebView());
					core.removeView(core.getCloseArea());
				}
				catch(Exception e) { Log.e("doCollapseOnePart(): (re)moving views failed. Exception=" + e.getMessage()); }
			}
			// Asks for a new layout pass now that views were removed.
			core.requestLayout();
			
			// Only this branch reports adClosed; the expanded and resized branches above collapse
			// without telling the event handler.
			if (core.getEventHandler() != null)
				core.getEventHandler().adClosed();			
		}
	}
	

	/**
	 * Handles the process of expanding the ad, either with the current content (onepart) or with the content of the given url (twopart)
	 * @param data: contains the information about the target url to show
	 */
	private void doExpand(final Bundle data) {
		// The presence of "expand_url" picks the mode: none reuses the current web view as a
		// one-part inline expand, a URL loads new content in a second web view as a two-part
		// interstitial. The ad type is set first because doCollapseExpand later uses it to choose
		// the matching restore path.
		String url = data.getString("expand_url");
		if (url == null) {					
			Log.l("doExpand(): no url set.");
			core.setAdType(ENUM.AD_TYPES.ONE_PART);
			core.setPlacementType(ENUM.PLACEMENT_TYPES.INLINE);
			doExpandOnePart(data);				
		}
		else {
			Log.l("doExpand(): url set. url="+url);
			core.setAdType(ENUM.AD_TYPES.TWO_PART);
			core.setPlacementType(ENUM.PLACEMENT_TYPES.INTERSTITIAL);
			doExpandTwoPart(data);
		}
	}
	
	
	/**
	 * Handles the process of expanding the ad from a state where the content is placed inline in the parent view (onepart) to the content in a dialog of the expand size (screen size by default).
	 * @param data: contains the expand size
	 */	
	@SuppressLint("NewApi")
	private void doExpandOnePart(final Bundle data) {
        Log.l("doExpandOnePart()");

        // A missing key falls back to the screen size in pixels, and the next lines also replace
        // an explicit 0; e.g. expand_width 0 on a 1080 px wide screen gives a 1080 px wide web
        // view.
        int expandWidth = data.getInt("expand_width", core.getHelper().getScreenSize(Core.SIZE_MEASURES.PX).width); 
        int expandHeight = data.getInt("expand_height", core.getHelper().getScreenSize(Core.SIZE_MEASURES.PX).height);
        
        if (expandWidth == 0) expandWidth = core.getHelper().getScreenSize(Core.SIZE_MEASURES.PX).width;
        if (expandHeight == 0) expandHeight = core.getHelper().getScreenSize(Core.SIZE_MEASURES.PX).height;
        
        
        RelativeLayout popUpContainer = new RelativeLayout(core.getContext());
        // The tag is how doCollapseOnePart and doCollapseTwoPart find this container again inside
        // the dialog's decor view.
        popUpContainer.setTag("ad-expand-container");
        
        // Remember the layout params and set the expansion ones
        storedAdWebViewLayoutParams = core.getAdWebView().getLayoutParams();
        storedCloseAreaLayoutParams = core.getCloseArea().getLayoutParams();
        
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centred in a full-screen container, so a size smaller than the screen leaves the
        // container's expand background colour around the web view.
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webViewParams.width = expandWidth;
        webViewParams.height = expandHeight;
        core.getAdWebView().setLayoutParams(webViewParams);
        Log.l("webViewParams.width=" + webViewParams.width);
        Log.l("webViewParams.height=" + webViewParams.height);

        RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The close area is pinned to the container's top right, drawn over the web view, and made
        // visible with its indicator.
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        core.getCloseArea().setLayoutParams(closeAreaParams);
        core.getCloseArea().showCloseArea();
        core.getCloseArea().showCloseIndicator();        
        
        try
        {
        	// A view can have only one parent, so each is removed from core before being added
        	// here; adding first would throw. All four steps share one try, so a failure part way
        	// can leave a view in neither place.
        	core.removeView(core.getAdWebView());
        	popUpContainer.addView(core.getAdWebView());
        	core.removeView(core.getCloseArea());
        	popUpContainer.addView(core.getCloseArea());
        }
        catch(Exception e) { Log.e("doExpandOnePart(): (re)moving views failed. Exception=" + e.getMessage()); }
        
        popUpContainer.setBackgroundColor(AdvantageColor.POPUP_EXPAND);
        
        // The dialog is stored on core so that doCollapseExpand, doClose and handleMessage can
        // check whether it is showing and cancel it.
        core.setDialog(new Dialog(core.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
        core.getDialog().setContentView(popUpContainer);
        core.getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        
        try {
        	core.getDialog().show();
        }
        catch (Exception e) {
    		Log.e("doExpandOnePart(): could not show dialog. Exception=" + e.getMessage());
    	}
        
        // This listener turns any cancel, the back key or the first pass of doCollapseExpand, into
        // the second pass that restores the views.
        core.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                doCollapseExpand();
            }
        });
        
        core.setState(ENUM.STATES.EXPANDED);
        core.informPluginStateChanged(ENUM.STATES.EXPANDED);
        // The plugin hears EXPANDED first, then the web view size converted by the tool box from
        // the pixel layout params.
        core.informPluginSizeChanged(new Size(core.getToolBox().convertToDpi(webViewParams.width), core.getToolBox().convertToDpi(webViewParams.height)));
        
        if (core.getEventHandler() != null)
			core.getEventHandler().adExpanded();
    }	

	/**
	 * Handles the process of expanding the ad into a second web view (twopart) which loads the content of the given url in a dialog.
	 * @param data: contains the information about the target url to show
	 */	
	private void doExpandTwoPart(final Bundle data) {
        Log.l("doExpandTwoPart()");
        
        // Unlike one-part, a 0 or negative size here is not replaced by the screen size; it just
        // leaves the MATCH_PARENT default below in place.
        int expandWidth = data.getInt("expand_width", core.getHelper().getScreenSize(Core.SIZE_MEASURES.PX).width); 
        int expandHeight = data.getInt("expand_height", core.getHelper().getScreenSize(Core.SIZE_MEASURES.PX).height);
                     
        RelativeLayout popUpContainer = new RelativeLayout(core.getContext());
        popUpContainer.setTag("ad-expand-container");
        
        // A new second web view is made for each two-part expand; the inline ad web view stays in
        // core while this one shows.
        core.setTwoPartAdWebView(new AdWebView(core.getContext(), core));
        
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
		// Example: expand_width 600 and expand_height 0 give a web view 600 px wide that fills the
		// dialog's height.
		if (expandWidth>0)
			webViewParams.width = expandWidth;
		if (expandHeight>0)
			webViewParams.height = expandHeight;

        
        core.getTwoPartAdWebView().setLayoutParams(webViewParams);
        core.getTwoPartAdWebView().setWebViewClient(new AdWebViewClient(core));
        core.getTwoPartAdWebView().setWebChromeClient(new AdWebChromeClient());
        core.getTwoPartAdWebView().setHorizontalScrollBarEnabled(false);
        core.getTwoPartAdWebView().setVerticalScrollBarEnabled(false);
        // When the active plugin has a JS bridge, it is exposed to the new page under the plugin's
        // interface name, so the loaded content reaches the same plugin.
        if (core.getActivePlugin().getJSBridge() != null)
            core.getTwoPartAdWebView().addJavascriptInterface(core.getActivePlugin().getJSBridge(), core.getActivePlugin().getJsiName());
        // The URL is loaded only after the client, chrome client and bridge are attached.
        core.load(data.getString("expand_url"));
               
        try {
        	// Only the close area moves into the dialog here; it must leave core first because a
        	// view has a single parent.
        	core.removeView(core.getCloseArea());
        }
        catch(Exception e) { Log.e("doExpandTwoPart(): (re)moving views failed. Exception=" + e.getMessage()); }
        
        RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        core.getCloseArea().setLayoutParams(closeAreaParams);
        core.getCloseArea().showCloseArea();
        core.getCloseArea().showCloseIndicator();
        
        try
        {
        	popUpContainer.addView(core.getTwoPartAdWebView());
            popUpContainer.addView(core.getCloseArea());
        }
        catch(Exception e) { Log.e("doExpandOnePart(): adding views failed. Exception=" + e.getMessage()); }

        popUpContainer.setBackgroundColor(AdvantageColor.POPUP_EXPAND);

        // isModal defaults to true, which gives the plain full-screen dialog.
        boolean isModal = data.getBoolean("expand_isModal", true);
        
        if (!isModal) { // no backgroundview
            
        	// Non-modal: core's position in its window becomes the dialog window's offset, with
        	// top-left gravity so x and y count from that corner, and a touch outside cancels the
        	// dialog.
        	final int[] p = new int[2];
        	core.getLocationInWindow(p);
        	
        	WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        	wmlp.y = p[1];
        	wmlp.x = p[0];
        	wmlp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        	wmlp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        	wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        	           	
        	core.setDialog(new Dialog(core.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
        	        	
        	core.getDialog().getWindow().setAttributes(wmlp);             
            core.getDialog().setCanceledOnTouchOutside(true);
            
        }
        else { // default, set full screen
        	core.setDialog(new Dialog(core.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
        }
        
        core.getDialog().setContentView(popUpContainer);
        core.getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        try {
        	core.getDialog().show();
        }
        catch (Exception e) {
    		Log.e("doExpandTwoPart(): could not show dialog. Exception=" + e.getMessage());
    	}
        
        // Cancel leads to doCollapseExpand, which takes the two-part path because doExpand set
        // TWO_PART.
        core.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                doCollapseExpand();
            }
        });
        
        // Only the state is set here; the plugin receives no state or size update from this path.
        core.setState(ENUM.STATES.EXPANDED);

        if (core.getEventHandler() != null)
			core.getEventHandler().adExpanded();
    }	

	/**
	 * Handles the process of collapsing the expanded ad
	 */
	private void doCollapseExpand() {
		// Close the dialog, which is showing.
		if ((core.getDialog() != null) && (core.getDialog().isShowing()) ) {
			try
			{
				core.getDialog().cancel();
			}
			catch(Exception e) { Log.e("doCollapseExpand(): could not cancel dialog. Exception=" + e.getMessage()); }						
		}
		else {
			// Reached on the second pass, after the cancel or when no dialog shows; the ad type
			// chosen in doExpand picks the restore path, and any other type restores nothing.
			if (core.getAdType().equals(ENUM.AD_TYPES.ONE_PART))
				doCollapseOnePart();
			else if (core.getAdType().equals(ENUM.AD_TYPES.TWO_PART))
				doCollapseTwoPart();			
		}	
	}
    
	/**
	 * Handles the process of collapsing an expanded onepart, which means everything stays within the same page
	 */
	private void doCollapseOnePart() {
        Log.l("doCollapseOnePart()");

        // The container is looked up by tag in the dialog's decor view; if it is missing, nothing
        // is restored, the state stays EXPANDED and the pending listener is not run.
        RelativeLayout popContainer = (RelativeLayout) ((ViewGroup) core.getDialog().getWindow().getDecorView()).findViewWithTag("ad-expand-container");
        
        if (popContainer != null) {
        	try
         	{
    	        popContainer.removeView(core.getAdWebView());
    	        popContainer.removeView(core.getCloseArea());
    	        
    	        // Saved params are restored, then their height is replaced by the expand
    	        // properties' web view height.
    	        core.getAdWebView().setLayoutParams(storedAdWebViewLayoutParams);
    	        core.getAdWebView().getLayoutParams().height = core.getExpandProperties().webViewSize.height;
    	        core.getCloseArea().setLayoutParams(storedCloseAreaLayoutParams);
    
    	        // The web view is added before the close area so the close area is drawn on top of
    	        // it.
    	        core.addView(core.getAdWebView());
    	        core.addView(core.getCloseArea());
    	        core.getCloseArea().hideCloseArea();
         	}
         	catch(Exception e) { Log.e("doCollapseOnePart(): (re)moving views failed. Exception=" + e.getMessage()); }

            core.setState(ENUM.STATES.DEFAULT);
            
            core.informPluginStateChanged(ENUM.STATES.DEFAULT);
    		// The reported size comes straight from the saved layout params, without the tool box
    		// conversion used when expanding.
    		core.informPluginSizeChanged(new Size(storedAdWebViewLayoutParams.width, storedAdWebViewLayoutParams.height));
    		
    		// If there is a listener, complete it
    		if (dialogListener != null)
    			dialogListener.OnDialogCancelCompleted();
        }
    }
	
	/**
	 * Handles the process of collapsing an expanded twopart, meaning a full screen view which needs to be closed
	 */
	private void doCollapseTwoPart() {
        Log.l("doCollapseTwoPart()");

        RelativeLayout popContainer = (RelativeLayout) ((ViewGroup) core.getDialog().getWindow().getDecorView()).findViewWithTag("ad-expand-container");
        
        if (popContainer != null) {
        	try
         	{	        
    	        // The plugin hears HIDDEN for the two-part content first, then DEFAULT below once
    	        // the ad type is back to one-part.
    	        core.setState(ENUM.STATES.HIDDEN);
    			core.informPluginStateChanged(ENUM.STATES.HIDDEN);
    	        
    	        // Only the close area goes back to core; the inline web view never left it.
    	        popContainer.removeView(core.getCloseArea());

    	        core.addView(core.getCloseArea());
    	        core.getCloseArea().hideCloseArea();
         	}
         	catch(Exception e) { Log.e("doCollapseTwoPart(): (re)moving views failed. Exception=" + e.getMessage()); }

        	core.setAdType(ENUM.AD_TYPES.ONE_PART);
            core.setState(ENUM.STATES.DEFAULT);
            
            core.informPluginStateChanged(ENUM.STATES.DEFAULT);
    		// The size is read from core's active web view in dp.
    		core.informPluginSizeChanged(core.getActiveAdWebViewSize(Core.SIZE_MEASURES.DIP));
    		
    		// If there is a listener, complete it
    		if (dialogListener != null)
    			dialogListener.OnDialogCancelCompleted();
        }
    }
	
	/**
	 * Handles the process of resizing the ad into a dialog with the given size and offset
	 * @param data: contains the size, offset, close button position and off screen setting
	 */
	private void doResize(final Bundle data) {
		ViewGroup.LayoutParams lp = core.getLayoutParams();
		// Every value falls back to core's current layout params and position: e.g. core at 320x50
		// with left 0 and top 100, and a bundle holding only resize_height 250, gives a 320x250
		// dialog at (0, 100).
		int width = data.getInt("resize_width", lp.width);
		int height = data.getInt("resize_height", lp.height);
		int offsetX = data.getInt("resize_offsetx", core.getLeft());
		int offsetY = data.getInt("resize_offsety", core.getTop());
		// Null when the key is missing; it is handed to the helper once the container has been
		// laid out.
		final ENUM.RESIZE_CUSTOM_CLOSE_POSITION customClosePosition = (ENUM.RESIZE_CUSTOM_CLOSE_POSITION) data.getSerializable("resize_customcloseposition");
		// A missing key reads as false.
		boolean allowOffscreen = data.getBoolean("resize_allowoffscreen");
		// Default resize properties are recorded only on the first resize, from core's own layout
		// params and not from the requested size.
		if (core.getDefaultResizeProperties() == null) {
			Log.l("Setting getDefaultResizeProperties:" + lp.width + "," + lp.height);
			core.setDefaultResizeProperties(new ResizeProperties(lp.width, lp.height, offsetX, offsetY, customClosePosition, allowOffscreen, new Size()));
		}
		
		// So it is possible to go back to the state which was originally set
		if (storedAdWebViewLayoutParamsForResize == null)
			storedAdWebViewLayoutParamsForResize = core.getAdWebView().getLayoutParams();
		if (storedCloseAreaLayoutParamsForResize == null)
			storedCloseAreaLayoutParamsForResize = core.getCloseArea().getLayoutParams();
				
        final RelativeLayout popUpContainer = new RelativeLayout(core.getContext());
        popUpContainer.setTag("ad-resize-container");
        
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The web view takes exactly the requested size, with no rule for centring or alignment.
        webViewParams.width = width;
        webViewParams.height = height;
        core.getAdWebView().setLayoutParams(webViewParams);

        RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);     
        core.getCloseArea().setLayoutParams(closeAreaParams);
        core.getCloseArea().showCloseArea();
        // The close area is shown but fully transparent, so it keeps its place in the layout
        // without being seen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        	core.getCloseArea().setAlpha(0.0f);
        else { // Before API 11. Seems to be the only way to set a transparent color in old Android. Costs extra CPU cycles.
        	AlphaAnimation alpha = new AlphaAnimation(0.0F, 0.0F);
        	alpha.setDuration(0); // Make animation instant
        	alpha.setFillAfter(true); // Tell it to persist after the animation ends
        	core.getCloseArea().startAnimation(alpha); // And then start it, this makes it invisible directly
        }
        
        try
        {
	        core.removeView(core.getAdWebView());
	        popUpContainer.addView(core.getAdWebView());
	        core.removeView(core.getCloseArea());
            popUpContainer.addView(core.getCloseArea());
            
            // The custom close position depends on where the web view ends up, so it is applied
            // only after the container's first layout pass. The listener removes itself first so
            // it runs once; before API 16 only the older method name exists.
            ViewTreeObserver vto = popUpContainer.getViewTreeObserver();
            if (vto != null && vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
					@Override
                    public void onGlobalLayout() {
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) // API 16
                        	popUpContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);                        	
                        else
                        	popUpContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        
                        core.getHelper().setCustomCloseButtonAtPosition(core.getAdWebView(), core.getCloseArea(), customClosePosition);
                    }
                });
            }
        }
        catch(Exception e) { Log.e("doResize(): (re)moving views failed. Exception=" + e.getMessage()); }        
        
        popUpContainer.setBackgroundColor(AdvantageColor.POPUP_RESIZE);
        
        // The dialog window gets the requested size and offset, with top-left gravity so x and y
        // count from the top-left corner.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.y = offsetY;
        wmlp.x = offsetX;
        wmlp.width = width;
        wmlp.height = height;
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        core.setDialog(new Dialog(core.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
        core.getDialog().getWindow().setAttributes(wmlp);
        // A touch outside cancels, which runs doCollapseResize through the listener below.
        core.getDialog().setCanceledOnTouchOutside(true);
        core.getDialog().setContentView(popUpContainer);
        core.getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        
        try {
        	core.getDialog().show();
        }
        catch (Exception e) {
    		Log.e("doResize(): could not show dialog. Exception=" + e.getMessage());
    	}
        
        core.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                doCollapseResize();
            }
        });
        
        core.setState(ENUM.STATES.RESIZED);
        core.informPluginStateChanged(ENUM.STATES.RESIZED);
        // The plugin hears RESIZED, then the active web view's size in dp.
        core.informPluginSizeChanged(core.getActiveAdWebViewSize(Core.SIZE_MEASURES.DIP));
        
        if (core.getEventHandler() != null)
			core.getEventHandler().adResized();
    }
    
	/**
	 * Handles the process of collapsing a resized ad.
	 */
	private void doCollapseResize() {
		// There is already a dialog showing
		if ((core.getDialog() != null) && (core.getDialog().isShowing()) ) {
			try {
				core.getDialog().cancel();
			}
			catch(Exception e) { Log.e("doCollapseResize(): could not cancel dialog. Exception=" + e.getMessage()); }						
		}
		else {
			// Second pass: the dialog is no longer showing, so the views are taken back out of the
			// container tagged in doResize; if it is missing, nothing is restored and the state
			// stays RESIZED.
			RelativeLayout popContainer = (RelativeLayout) ((ViewGroup) core.getDialog().getWindow().getDecorView()).findViewWithTag("ad-resize-container");
			if (popContainer != null) {
				try
				{					
					popContainer.removeView(core.getAdWebView());
					popContainer.removeView(core.getCloseArea());
					
					// Views go back into core first, then their resize params are replaced by the
					// saved pre-resize ones.
					core.addView(core.getAdWebView());
					core.addView(core.getCloseArea());
					
					core.getCloseArea().hideCloseArea();
	
					core.getAdWebView().setLayoutParams(storedAdWebViewLayoutParamsForResize);
    	        	// The restored height is replaced by the resize properties' web view height.
    	        	core.getAdWebView().getLayoutParams().height = core.getResizeProperties().webViewSize.height;
	
					core.getCloseArea().setLayoutParams(storedCloseAreaLayoutParamsForResize);
					
					// Restore the original settings for #closebutton
					core.getHelper().setCustomCloseButtonAtPosition(core.getAdWebView(), core.getCloseArea(), ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT);
				}
				catch(Exception e) { Log.e("doCollapseResize(): (re)moving views failed. Exception=" + e.getMessage()); }
				
				core.setState(ENUM.STATES.DEFAULT);
				
				core.informPluginStateChanged(ENUM.STATES.DEFAULT);
				core.informPluginSizeChanged(core.getActiveAdWebViewSize(Core.SIZE_MEASURES.DIP));
				
				// If there is a listener, complete it
				if (dialogListener != null)
					dialogListener.OnDialogCancelCompleted();
			}
		}
	}
    
	/**
	 * Function which takes care of showing the interstitial. This can be either the loading screen or a real interstitial ad.
	 */
	public void doShowInterstitial() {
	    Log.l("doShowInterstitial()");
	    
	    // The tag lets doDismissInterstitial find and empty this container later.
	    RelativeLayout popUpContainer = new RelativeLayout(core.getContext());
	    popUpContainer.setTag("ad-preload-container");
	    
	    try
	    {
	        // Each removal has its own try, so a view that is not in core does not stop the others
	        // from being moved.
	        core.removeView(core.getAdWebView());
	    }
	    catch(Exception e) { Log.w("doShowInterstitial(): could not remove adwebview from core. Exception=" + e.getMessage()); }	
	    try
	    {
	        core.removeView(core.getCloseArea());
	    }
	    catch(Exception e) { Log.w("doShowInterstitial(): could not remove closearea from core. Exception=" + e.getMessage()); }
	    try
	    {
	        if (core.getDefaultBackgroundViewGroup() != null)
	            core.removeView(core.getDefaultBackgroundViewGroup());
	    }
	    catch(Exception e) { Log.w("doShowInterstitial(): could not remove default background view from core. Exception=" + e.getMessage()); }
	    try
	    {
	        if (core.getLoadingAnimationImageView() != null)
	            core.removeView(core.getLoadingAnimationImageView());
	    }
	    catch(Exception e) { Log.w("doShowInterstitial(): could not remove loading animation from core. Exception=" + e.getMessage()); }
	    
	    try
	    {
	        // Add order sets drawing order in the RelativeLayout: background at the bottom, then
	        // the web view filling the container, the close area, and the loading animation on
	        // top.
	        if (core.getDefaultBackgroundViewGroup() != null)
	            popUpContainer.addView(core.getDefaultBackgroundViewGroup());
	    }
	    catch(Exception e) { Log.w("doShowInterstitial(): could not add default background view to popupcontainer. Exception=" + e.getMessage()); }	    
	    try
	    {
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        AdWebView adWebView = core.getAdWebView();

	        // Add check that webview is set
	        if (adWebView == null)
	            throw new Exception("doShowInterstitial(): could not find adwebview!");

	        adWebView.setLayoutParams(lp);
	        popUpContainer.addView(adWebView);
	    }
	    catch(Exception e) { Log.w("doShowInterstitial(): could not add adwebview to popupcontainer. Exception=" + e.getMessage()); }

	    try
	    {
	        popUpContainer.addView(core.getCloseArea());
	    }
	    catch(Exception e) { Log.w("doShowInterstitial(): could not add closearea to popupcontainer. Exception=" + e.getMessage()); }
	    
	    try
	    {
	        if (core.getLoadingAnimationImageView() != null)
	            popUpContainer.addView(core.getLoadingAnimationImageView());
	    }
	    catch(Exception e) { Log.w("doShowInterstitial(): could not add loading animation to popupcontainer. Exception=" + e.getMessage()); }
	    
	    popUpContainer.setBackgroundColor(AdvantageColor.INTERSTITIAL);
	    core.setDialog(new Dialog(core.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
	    core.getDialog().setContentView(popUpContainer);
	    core.getDialog().setCancelable(false); // Need to cancel the dialog from the handler code
	    core.getDialog().setCanceledOnTouchOutside(false);
	    core.getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
	    
	    try {
	    	core.getDialog().show();
	    }
	    catch (Exception e) {
	        Log.e("doShowInterstitial(): could not show dialog. Exception=" + e.getMessage());
	    }
	    
		// When core itself is not visible, the dialog is hidden straight after being shown rather
		// than left on screen.
		if (core.getVisibility() != View.VISIBLE) {
			try {
				core.getDialog().hide();
			}
			catch (Exception e) { Log.e("onVisibilityChanged(): could not hide dialog. Exception=" + e.getMessage()); }
		}
		
		// Tells core the preload is on screen; doDismissInterstitial clears this flag again.
		core.isPreloadShowing = true;
	    
	    // The dialog cannot be cancelled by the user, so only a programmatic cancel, the first
	    // pass of doDismissInterstitial, reaches this listener, which runs the cleanup pass.
	    core.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialogInterface) {
	            doDismissInterstitial();
	        }
	    });
	}
	
    /**
	 * Closing interstitial or preload content
	 */
    private void doDismissInterstitial() {
		// Cancel a showing dialog first, its cancel listener comes back here to clean up
		if ((core.getDialog() != null) && (core.getDialog().isShowing()) ) {
			try
			{
				core.getDialog().cancel();
			}
			catch(Exception e) { Log.e("doDismissInterstitial(): could not cancel dialog. Exception=" + e.getMessage()); }						
		}
		else {
			// Second pass: the dialog is gone, so state becomes HIDDEN and the plugin is told
			// before any views are touched.
			core.setState(ENUM.STATES.HIDDEN);
			core.informPluginStateChanged(ENUM.STATES.HIDDEN);
			
			try {
				// The preload container is emptied so its views are free to be added to another
				// parent later.
				RelativeLayout popContainer = (RelativeLayout) ((ViewGroup) core.getDialog().getWindow().getDecorView()).findViewWithTag("ad-preload-container");
				if (popContainer != null)
					popContainer.removeAllViews();
				
				// Loading empty HTML replaces the ad page so nothing from it stays loaded in the
				// web view.
				core.getAdWebView().loadData("", "text/html", "UTF-8");
			} catch (Exception ex) {
				Log.e("doDismissInterstitial(): " + ex.getMessage());
			}
			
			// Both flags are reset so doClose no longer treats this ad as a preload.
			core.isPreloadShowing = false;			
		    core.isPreload = false;
		    
		    // Let whoever use this component know the ad is closed
			if (core.getEventHandler() != null)
				core.getEventHandler().adClosed();			
			
			// If there is a listener, complete it
			if (dialogListener != null)
				dialogListener.OnDialogCancelCompleted();				         			
		}
	}
        
	/**
	 * Function to play a video
	 * @param data: contains the URL of the video to play
	 */
	private void doPlayVideo(final Bundle data) {
		// The "video_url" string becomes an ACTION_VIEW intent like in doOpenBrowser, so an
		// installed app that handles the URI plays it; failures are dropped without logging.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("video_url")));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		try {
			core.getContext().startActivity(intent);
		}
		catch (Exception e) { }
    }    
}

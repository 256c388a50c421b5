/*
 * Drives one ad from request to display. showAd clears the active plugin, marks the state LOADING
 * and starts RequestAdTask, which fetches the licence off the UI thread and then loads a URL built
 * from site, position and the extra ad server parameters. Commands from the page (expand, resize,
 * close, browser, video, dialogs) are copied into Bundles and queued as Messages on the
 * CoreHandler; direct touches of the UI go through runOnUiThread. Properties set by plugins are
 * stored here and read back when a command is queued. Visibility and configuration changes go to
 * the active plugin, and errors and notifications go to the EventHandler.
 */
package com.galvovik.advantage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvovik.advantage.objects.ExpandProperties;
import com.galvovik.advantage.objects.OrientationProperties;
import com.galvovik.advantage.objects.ResizeProperties;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.advantage.AdvantagePlugin;
import com.galvovik.advantage.plugin.mraid.MraidPlugin;
import com.galvovik.advantage.util.AdvantageColor;
import com.galvovik.advantage.util.Constants;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;
import com.galvovik.advantage.util.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The core controller of an ad view. It holds the ad web view, the close area and the plugins,
 * asks the license server for a licence, loads the ad and hands all view work to the
 * {@link CoreHandler}. Its children overlap, so it is a RelativeLayout.
 */
public class Core extends RelativeLayout {

    /**
     * Unit of a returned size: PX keeps raw pixels, DIP divides them by the display density, so a
     * web view 960 px wide at density 2 is reported as 480.
     */
    public enum SIZE_MEASURES {
        PX, DIP
    }

    private Activity activity;
    private String licenseCode;
    private String siteId;
    private String position;

    private Helper helper;
    private SF toolBox;
    private CoreHandler coreHandler;
    private AdServerParams adServerParams;
    private CloseArea closeArea;
    private AdWebView adWebView;
    private AdWebView twoPartAdWebView;
    /**
     * Filled in init with MraidPlugin first, then AdvantagePlugin; as a CopyOnWriteArrayList, a
     * loop over it works on a snapshot.
     */
    private final List<Plugin> registeredPlugins = new CopyOnWriteArrayList<Plugin>();
    /**
     * Null from showAd until setActivePlugin is called; every forwarding method below does nothing
     * while it is null. Volatile, so a write on one thread is seen on others.
     */
    private volatile Plugin activePlugin;
    /**
     * Set on the UI thread by RequestAdTask.onPostExecute; null after an unauthenticated answer.
     */
    private volatile License license;
    private EventHandler eventHandler;

    /**
     * Null until the first showAd. onError reads it inside a Runnable on the UI thread.
     */
    private volatile ENUM.STATES state;
    private ENUM.AD_TYPES adType = ENUM.AD_TYPES.NONE;
    private ENUM.PLACEMENT_TYPES placementType = ENUM.PLACEMENT_TYPES.INLINE;
    private ExpandProperties expandProperties = new ExpandProperties();
    private ResizeProperties resizeProperties = new ResizeProperties();
    /**
     * Stays null until setDefaultResizeProperties is called.
     */
    private ResizeProperties defaultResizeProperties = null;
    private OrientationProperties orientationProperties = new OrientationProperties();
    /**
     * Copied from ExpandProperties.useCustomClose whenever new expand properties are set.
     */
    private boolean useCustomClose = false;
    private boolean allowAdWebViewToHandleScrollEvent = false;
    private Dialog dialog;

    /**
     * 0 means no loading animation; showInterstitial builds the ImageView only for a non-zero id.
     */
    private int loadingAnimationResourceId = 0;
    private ImageView loadingAnimationImageView;
    /**
     * A fresh full-screen layout per showInterstitial call, handed out through
     * getDefaultBackgroundViewGroup.
     */
    private ViewGroup defaultBackgroundViewGroup;

    /**
     * If true, the height of the banner follows the height of the creative.
     */
    boolean aspectRatio = false;
    /**
     * True while the ad is shown as an interstitial (set by showInterstitial()).
     */
    boolean isPreload = false;
    /**
     * True while the interstitial dialog exists (managed by the CoreHandler).
     */
    boolean isPreloadShowing = false;

    /**
     * Constructor for the XML editor. Licence, site and position cannot be set here.
     */
    public Core(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a context that is not an Activity, activity stays null, so orientation requests are
        // ignored and getRequestedOrientation reports SCREEN_ORIENTATION_UNSPECIFIED.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        // licenseCode, siteId and position stay null here, so buildAdUrl sends empty site and
        // position values unless setPositionName is called.
        init();
    }

    public Core(Activity activity, String licenseCode, String siteId, String position) {
        super(activity);
        this.activity = activity;
        this.licenseCode = licenseCode;
        this.siteId = siteId;
        this.position = position;
        init();
    }

    /**
     * Creates the parts of the core. Must run on the main thread (CoreHandler, AsyncTasks, views).
     */
    private void init() {
        helper = new Helper(getContext());
        toolBox = new SF(this);
        coreHandler = new CoreHandler(this);
        adServerParams = new AdServerParams(this);

        closeArea = new CloseArea(getContext(), this);
        // A click anywhere on the close area queues MESSAGE_CLOSE through close().
        closeArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        adWebView = new AdWebView(getContext(), this);
        adWebView.setWebViewClient(new AdWebViewClient(this));
        adWebView.setWebChromeClient(new AdWebChromeClient());

        /**
         * The active plugin is chosen only after the page has been downloaded, so every
         * plugin's JavaScript interface is added to the web view now.
         */
        registeredPlugins.add(new MraidPlugin());
        registeredPlugins.add(new AdvantagePlugin());
        for (Plugin p : registeredPlugins) {
            // A plugin whose getJSBridge returns null gets no interface; each bridge is exposed to
            // page scripts under its getJsiName.
            if (p.getJSBridge() != null) {
                adWebView.addJavascriptInterface(p.getJSBridge(), p.getJsiName());
            }
        }

        // The web view is added before the close area, so the close area is drawn on top of it;
        // the web view fills the width and wraps its content height.
        addView(adWebView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top right by default; Helper.setCustomCloseButtonAtPosition replaces these rules with
        // fresh ones when it is called.
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(closeArea, closeAreaParams);
    }

    // #################################################################
    // ####                 CONFIGURATION                             ###
    // #################################################################

    protected void setDebugEnable(boolean debug) {
        Log.setDebugEnable(debug);
    }

    public void addAdserverParameter(String paramName, String paramValue) {
        adServerParams.put(paramName, paramValue);
    }

    public boolean removeAdserverParameter(String paramName) {
        // Reports whether the name was present before removal; removing an absent name returns
        // false and changes nothing.
        boolean removed = adServerParams.containsKey(paramName);
        adServerParams.remove(paramName);
        return removed;
    }

    protected void setCloseIndicator(int drawableId) {
        closeArea.setCloseIndicator(drawableId);
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    EventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * Sets the position sent with the next ad request.
     */
    public void setPositionName(String position) {
        // buildAdUrl reads the position when the licence answer arrives, so a change made before
        // that still reaches a pending request.
        this.position = position;
    }

    /**
     * Sets the drawable shown while an interstitial loads.
     */
    public void setLoadingAnimationImageViewResourceId(int resourceId) {
        this.loadingAnimationResourceId = resourceId;
    }

    boolean getAllowAdWebViewToHandleScrollEvent() {
        return allowAdWebViewToHandleScrollEvent;
    }

    // #################################################################
    // ####                 LOADING THE AD                            ###
    // #################################################################

    /**
     * Asks the license server for a licence and, if it is authenticated, loads the ad into the
     * ad web view. Otherwise the licence's error is reported through adError.
     */
    public void showAd() {
        // The state becomes LOADING before the task starts, so a failed licence request turns it
        // into ERROR in onError.
        setState(ENUM.STATES.LOADING);
        // Clearing the old plugin makes callBackHandler return false until a new plugin is set for
        // the new page.
        activePlugin = null;
        new RequestAdTask().execute();
    }

    /**
     * Shows the ad as a full screen interstitial: the dialog with the loading animation opens
     * first (hidden while this view is not visible), then the ad is requested as in showAd().
     */
    public void showInterstitial() {
        // isPreload and the INTERSTITIAL placement are set first, so both already hold when the
        // queued open message is handled and when the ad loads.
        isPreload = true;
        setPlacementType(ENUM.PLACEMENT_TYPES.INTERSTITIAL);

        // A new full-screen background for each interstitial, in the colour
        // AdvantageColor.INTERSTITIAL.
        defaultBackgroundViewGroup = new RelativeLayout(getContext());
        defaultBackgroundViewGroup.setTag("DEFAULT_BG");
        defaultBackgroundViewGroup.setBackgroundColor(AdvantageColor.INTERSTITIAL);
        defaultBackgroundViewGroup.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Cleared first, so the animation of an earlier interstitial is not reused when the
        // resource id is now 0.
        loadingAnimationImageView = null;
        if (loadingAnimationResourceId != 0) {
            loadingAnimationImageView = new ImageView(getContext());
            loadingAnimationImageView.setImageResource(loadingAnimationResourceId);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingAnimationImageView.setLayoutParams(lp);
            // Only an AnimationDrawable is started; any other drawable is shown as a still image.
            if (loadingAnimationImageView.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) loadingAnimationImageView.getDrawable()).start();
            }
        }

        // Queued before showAd, so the open request comes ahead of any message the loaded ad may
        // queue.
        sendToHandler(Messages.MESSAGE_OPEN_INTERSTITIAL, null);
        showAd();
    }

    /**
     * Requests the licence off the UI thread and loads the ad on the UI thread.
     */
    private class RequestAdTask extends AsyncTask<Void, Integer, License> {
        @Override
        protected License doInBackground(Void... params) {
            // Runs on a background thread, so the network call does not block the UI thread.
            return ConnectionModule.requestLicense(getContext(), licenseCode);
        }

        @Override
        protected void onPostExecute(License result) {
            // onPostExecute runs on the UI thread, so the web view can be used directly here.
            if (!result.isAuthenticated()) {
                // The old licence is dropped, so getLicense returns null after a failed request.
                license = null;
                onError(result.getError());
                return;
            }
            license = result;
            String url = buildAdUrl(result);
            Log.l("showAd(): url=" + url);
            // Always loads into the main ad web view, even when a two-part view is set; load()
            // would use the active one.
            getAdWebView().loadUrl(url);
        }
    }

    /**
     * @return the ad server URL of the licence, its separator and the URL-encoded parameters
     */
    private String buildAdUrl(License license) {
        // Pairs are joined in this order: site, position, then every ad server parameter. For site
        // "12", position "top" and a parameter "a b"="c&d" the query is
        // site=12&position=top&a%20b=c%26d.
        StringBuilder query = new StringBuilder();
        appendParameter(query, "site", siteId);
        appendParameter(query, "position", position);
        for (Map.Entry<String, String> param : adServerParams.entrySet()) {
            appendParameter(query, param.getKey(), param.getValue());
        }
        // Nothing is put between the three parts beyond the separator the licence supplies.
        return license.getAdServerURL() + license.getAdserverSeparator() + query;
    }

    private static void appendParameter(StringBuilder query, String name, String value) {
        // '&' goes before every pair but the first.
        if (query.length() > 0) {
            query.append('&');
        }
        // Names and values are percent-encoded, so an '&' or '=' inside them cannot split a pair;
        // a null value gives "name=".
        query.append(Uri.encode(name)).append('=').append(value == null ? "" : Uri.encode(value));
    }

    /**
     * Loads the URL into the active web view (the two-part one during a two-part expand).
     */
    void load(String url) {
        getActiveWebView().loadUrl(url);
    }

    /**
     * @return the licence of the last ad request, or null if it was not authenticated
     */
    License getLicense() {
        return license;
    }

    Iterable<Plugin> getRegisteredPlugins() {
        return registeredPlugins;
    }

    Plugin getActivePlugin() {
        return activePlugin;
    }

    void setActivePlugin(Plugin plugin) {
        this.activePlugin = plugin;
    }

    SF getToolBox() {
        return toolBox;
    }

    ImageView getLoadingAnimationImageView() {
        return loadingAnimationImageView;
    }

    ViewGroup getDefaultBackgroundViewGroup() {
        return defaultBackgroundViewGroup;
    }

    /**
     * Reports an error through adError on the UI thread. An error while loading ends in the
     * state ERROR.
     */
    void onError(final String message) {
        // Logged on the calling thread; the state change and adError happen on the UI thread.
        Log.e("onError(): " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any other state is kept; adError is called either way.
                if (state == ENUM.STATES.LOADING) {
                    setState(ENUM.STATES.ERROR);
                }
                // Without an EventHandler the error is only logged.
                if (eventHandler != null) {
                    eventHandler.adError(message);
                }
            }
        });
    }

    void notify(Object notification) {
        // Dropped silently when no EventHandler is set; runs on the caller's thread, unlike
        // onError.
        if (eventHandler != null) {
            eventHandler.adNotify(notification);
        }
    }

    // #################################################################
    // ####                 STATE AND PROPERTIES                      ###
    // #################################################################

    ENUM.STATES getState() {
        return state;
    }

    void setState(ENUM.STATES state) {
        // Only stores the state; the plugin learns of it only through informPluginStateChanged.
        this.state = state;
    }

    void informPluginStateChanged(ENUM.STATES newState) {
        if (activePlugin != null) {
            activePlugin.onStateChanged(newState);
        }
    }

    void informPluginSizeChanged(Size size) {
        if (activePlugin != null) {
            activePlugin.onSizeChanged(size);
        }
    }

    ENUM.AD_TYPES getAdType() {
        return adType;
    }

    void setAdType(ENUM.AD_TYPES adType) {
        this.adType = adType;
    }

    ENUM.PLACEMENT_TYPES getPlacementType() {
        return placementType;
    }

    void setPlacementType(ENUM.PLACEMENT_TYPES placementType) {
        this.placementType = placementType;
    }

    ExpandProperties getExpandProperties() {
        return expandProperties;
    }

    /**
     * Also takes over useCustomClose, which the close area reads from the core.
     */
    void setExpandProperties(ExpandProperties expandProperties) {
        this.expandProperties = expandProperties;
        setUseCustomClose(expandProperties.useCustomClose);
    }

    ResizeProperties getResizeProperties() {
        return resizeProperties;
    }

    void setResizeProperties(ResizeProperties resizeProperties) {
        this.resizeProperties = resizeProperties;
    }

    ResizeProperties getDefaultResizeProperties() {
        return defaultResizeProperties;
    }

    void setDefaultResizeProperties(ResizeProperties defaultResizeProperties) {
        this.defaultResizeProperties = defaultResizeProperties;
    }

    OrientationProperties getOrientationProperties() {
        return orientationProperties;
    }

    void setOrientationProperties(OrientationProperties orientationProperties) {
        this.orientationProperties = orientationProperties;
    }

    int getRequestedOrientation() {
        return activity != null ? activity.getRequestedOrientation() : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    void setRequestedOrientation(int orientation) {
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    boolean getUseCustomClose() {
        return useCustomClose;
    }

    void setUseCustomClose(boolean useCustomClose) {
        this.useCustomClose = useCustomClose;
    }

    Dialog getDialog() {
        return dialog;
    }

    void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    // #################################################################
    // ####                 VIEWS AND GEOMETRY                        ###
    // #################################################################

    AdWebView getAdWebView() {
        return adWebView;
    }

    AdWebView getTwoPartAdWebView() {
        return twoPartAdWebView;
    }

    void setTwoPartAdWebView(AdWebView twoPartAdWebView) {
        this.twoPartAdWebView = twoPartAdWebView;
    }

    /**
     * @return the two-part web view during a two-part expand, otherwise the ad web view
     */
    AdWebView getActiveWebView() {
        // A TWO_PART ad type without a second web view falls back to the main one.
        if (ENUM.AD_TYPES.TWO_PART.equals(adType) && twoPartAdWebView != null) {
            return twoPartAdWebView;
        }
        return adWebView;
    }

    Size getActiveAdWebViewSize(SIZE_MEASURES target) {
        float density = 1;
        if (target != SIZE_MEASURES.PX) {
            density = helper.getDensity();
        }
        AdWebView webView = getActiveWebView();
        // For DIP the pixel size is divided by the density and truncated: 1080 px at density 2.625
        // gives 411.
        return new Size((int) (webView.getWidth() / density), (int) (webView.getHeight() / density));
    }

    CloseArea getCloseArea() {
        return closeArea;
    }

    Helper getHelper() {
        return helper;
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * @return true if the ad container is shown and completely in the viewable area
     */
    boolean isViewable() {
        Rect visible = new Rect();
        // getGlobalVisibleRect yields the clipped on-screen part, and equal width and height mean
        // nothing is cut off. A 320x50 banner with 10 px below the screen edge gives 320x40 and is
        // not viewable; a zero-size view never is.
        return isShown() && getWidth() > 0 && getHeight() > 0 && getGlobalVisibleRect(visible)
                && visible.width() == getWidth() && visible.height() == getHeight();
    }

    // #################################################################
    // ####                 COMMANDS (CoreHandler)                    ###
    // #################################################################

    void close() {
        sendToHandler(Messages.MESSAGE_CLOSE, null);
    }

    void openBrowser(String url) {
        Bundle data = new Bundle();
        data.putString(Constants.OPEN_URL, url);
        sendToHandler(Messages.MESSAGE_OPEN_BROWSER, data);
    }

    void expand() {
        expand(null);
    }

    /**
     * Expands with the current expand properties: one-part without a URL, two-part with one.
     */
    void expand(String url) {
        // Width, height and isModal are copied at call time, so later changes to the expand
        // properties do not alter a queued expand.
        Bundle data = new Bundle();
        if (url != null) {
            // Without a URL the Bundle has no EXPAND_URL key at all.
            data.putString(Constants.EXPAND_URL, url);
        }
        data.putInt(Constants.EXPAND_WIDTH, expandProperties.width);
        data.putInt(Constants.EXPAND_HEIGHT, expandProperties.height);
        data.putBoolean(Constants.EXPAND_IS_MODAL, expandProperties.isModal);
        sendToHandler(Messages.MESSAGE_EXPAND, data);
    }

    /**
     * Resizes with the current resize properties.
     */
    void resize() {
        // The resize properties are copied into the Bundle now, so a change after this call does
        // not affect the queued resize.
        Bundle data = new Bundle();
        data.putInt(Constants.RESIZE_WIDTH, resizeProperties.width);
        data.putInt(Constants.RESIZE_HEIGHT, resizeProperties.height);
        data.putInt(Constants.RESIZE_OFFSETX, resizeProperties.offsetX);
        data.putInt(Constants.RESIZE_OFFSETY, resizeProperties.offsetY);
        data.putSerializable(Constants.RESIZE_CUSTOMCLOSEPOSITION, resizeProperties.customClosePosition);
        data.putBoolean(Constants.RESIZE_ALLOWOFFSCREEN, resizeProperties.allowOffscreen);
        sendToHandler(Messages.MESSAGE_RESIZE, data);
    }

    void playVideo(String url) {
        Bundle data = new Bundle();
        data.putString(Constants.PLAY_VIDEO_URL, url);
        sendToHandler(Messages.MESSAGE_PLAY_VIDEO, data);
    }

    void showDialog(String type, String title, String text, DialogCallbackHandler dc) {
        Bundle data = new Bundle();
        data.putString(Constants.DIALOG_TYPE, type);
        data.putString(Constants.DIALOG_TITLE, title);
        data.putString(Constants.DIALOG_TEXT, text);
        data.putSerializable(Constants.DIALOG_CALLBACK, dc);
        // All four values travel in one message; the dialog itself is built by the handler.
        sendToHandler(Messages.MESSAGE_SHOW_DIALOG, data);
    }

    /**
     * Moves the window of the current dialog (expanded or resized ad) to x/y in pixels.
     */
    void updateExpandedViewPosition(final int x, final int y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog exists or it has no window yet.
                if (dialog == null || dialog.getWindow() == null) {
                    return;
                }
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                // With TOP|LEFT gravity, x and y are offsets from the top-left corner: x=0, y=100
                // places the window 100 px below the top.
                wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                wmlp.x = x;
                wmlp.y = y;
                dialog.getWindow().setAttributes(wmlp);
            }
        });
    }

    /**
     * Runs the JavaScript in the active web view, on the UI thread.
     */
    void injectJavaScript(final String js) {
        // The web view is chosen now, on the calling thread, so the script goes to the view that
        // was active at call time even if the active view changes before the Runnable runs.
        final AdWebView webView = getActiveWebView();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A javascript: URL runs js in the page already loaded.
                webView.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Passes a command from a URL of the ad page to the active plugin.
     */
    boolean callBackHandler(String command, HashMap<String, String> params) {
        // False when no plugin is active; otherwise whatever the plugin's handleCommand returns.
        return activePlugin != null && activePlugin.handleCommand(command, params);
    }

    private void sendToHandler(int what, Bundle data) {
        // obtainMessage takes a pooled Message addressed to coreHandler; the Bundle is attached
        // only when one is given.
        Message msg = coreHandler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        coreHandler.sendMessage(msg);
    }

    private void runOnUiThread(Runnable r) {
        // On the main thread the Runnable runs at once, synchronously; from any other thread it is
        // posted to coreHandler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            coreHandler.post(r);
        }
    }

    // #################################################################
    // ####                 VIEW EVENTS                               ###
    // #################################################################

    /**
     * Shows the interstitial dialog when this view becomes visible (the app does so on adLoaded)
     * and hides it otherwise; tells the active plugin.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be this view or an ancestor, so both the reported visibility and this
        // view's own visibility must be VISIBLE.
        boolean visible = visibility == VISIBLE && getVisibility() == VISIBLE;
        // Only while the interstitial dialog exists; for other ads only the plugin is told.
        if (isPreloadShowing && dialog != null) {
            try {
                if (visible) {
                    dialog.show();
                } else {
                    dialog.hide();
                }
            } catch (Exception e) {
                Log.e("onVisibilityChanged(): could not show/hide dialog. Exception=" + e.getMessage());
            }
        }
        if (activePlugin != null) {
            activePlugin.onVisibilityChanged(visible);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new configuration, orientation included, goes to the active plugin; nothing happens
        // without one.
        if (activePlugin != null) {
            activePlugin.onOrientationChanged(newConfig);
        }
    }
}

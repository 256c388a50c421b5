/*
 * Decides where each link from the ad goes and reacts when a page finishes or fails. market:,
 * mailto: and permitted tel: links open in another app. With an active plugin, other URLs are
 * split into a command and parameters for core.callBackHandler; without one, they open in an
 * outside app. When a page finishes in any state but HIDDEN, ERROR or OFFLINE, the view is shown,
 * the plugin is initialised, placeholder views are removed and adLoaded may fire. Load errors
 * blank the view and are passed to core.onError.
 */
package com.galvovik.advantage;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvovik.advantage.util.Log;

import java.util.HashMap;

/**
 * This is the default object for handling all URLs
 */
public class AdWebViewClient extends WebViewClient {

    final Core core;

    public AdWebViewClient(Core _core) {
        this.core = _core;
    }


    /**
     * This is needed to override the URL in order to pass commands to the active plugin.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.l("shouldOverrideUrlLoading(): loading url=" + url);

        // true tells WebView not to load the URL itself. It becomes false only when a plugin URL
        // has no protocol or no command, or callBackHandler rejects it, and then WebView loads it.
        boolean return_value = true;

        if (url.startsWith("market://") || url.startsWith("mailto:") || url.startsWith("tel:")) {
            // market: and mailto: links always get an intent. tel: links also need a helper whose
            // features report TEL as permitted.
            if (!url.startsWith("tel:") || (core.getHelper() != null &&
                    core.getHelper().getPermittedAndSupportedFeatures() != null &&
                    core.getHelper().getPermittedAndSupportedFeatures().isActionPermittedByUserAndNativePermission(PermittedAndSupportedFeatures.PermittedAndSupportedFeature.TEL))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK is needed because the context may not be an Activity, and starting an
                // activity from another kind of context without it throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    core.getContext().startActivity(intent);
                } catch (Exception e) {
                    // If no app can handle the link, e.g. no store app is installed, a toast is
                    // shown, and the URL is still kept out of the WebView.
                    Toast.makeText(core.getContext(), "Task cannot be performed...", Toast.LENGTH_LONG).show();
                    Log.e("shouldOverrideUrlLoading(): cannot be performed. url=" + url + ". Exception=" + e.getMessage());
                }
            } else {
                Log.w("shouldOverrideUrlLoading(): protocol tel: Action is not permitted (either by user setting or native permission).");
            }
        } else {
            /**
             * If some plugin is active, we the URL has to contain some valid command.
             */
            if (core.getActivePlugin() != null) {
                /**
                 * Ok since we have an active plugin we can further analyze the URL
                 */
                String protocol = Helper.getProtocol(url);
                if (protocol == null) {
                    Log.e("shouldOverrideUrlLoading(): url does not contain a proper protocol or \"://\". url=" + url);
                    return_value = false;
                } else {
                    String command = Helper.getCommand(url);
                    if (command == null) {
                        Log.e("shouldOverrideUrlLoading(): url does not contain a properly formated command. url=" + url);
                        return_value = false;
                    } else {
                        HashMap<String, String> params = Helper.getParameters(url);
                        if (core.callBackHandler(command, params) == false) {
                            return_value = false;
                        }
                    }
                }
            } else {
                // Without an active plugin, e.g. when no plugin ID was found in the downloaded
                // page, every other link opens in an outside app and the WebView never loads it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    core.getContext().startActivity(intent);
                } catch (Exception e) {
                    Log.e("Couldn't launch the native browser for this Unknown plugin. " + e.getMessage());
                }
            }
        }

        return return_value;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        // In HIDDEN, ERROR or OFFLINE state a finished page gets only the default handling, so
        // nothing is shown, initialised or reported.
        switch (core.getState()) {
            case HIDDEN:
            case ERROR:
            case OFFLINE:
                super.onPageFinished(view, url);
                break;

            default:
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }

                /**
                 * The plugin should be already set BEFORE the onPageFinished()
                 */
                if (core.getActivePlugin() != null) {
                    // Runs on every finished page, so a creative that navigates again causes init
                    // to run again.
                    core.getActivePlugin().init(core.getToolBox());
                }

                /**
                 * remove preloading view first if it was set
                 */
                if (core.getLoadingAnimationImageView() != null) {
                    // Failures while removing the loading image are ignored so the remaining steps
                    // still run.
                    try {
                        core.getLoadingAnimationImageView().setVisibility(View.GONE);
                        core.removeView(core.getLoadingAnimationImageView());
                    } catch (Exception e) {

                    }
                }

                /**
                 * Remove the "DEFAULT_BG" background view
                 */
                if (core.findViewWithTag("DEFAULT_BG") != null) {
                    core.removeView(core.findViewWithTag("DEFAULT_BG"));
                }

                /**
                 * If the AdView is set to preload mode, we show an indicator on the close area
                 * that informs the user
                 */
                if (core.isPreload) {
                    /**
                     * After 3 Seconds we check if the preload view is still showing and
                     * then show the close area and the close indicator.
                     */
                    core.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked when the timer fires, not when it is set, so a preload view
                            // closed within the 3 seconds shows no close area.
                            if (core.getCloseArea() != null && core.isPreloadShowing) {
                                core.getCloseArea().showCloseArea();
                                core.getCloseArea().showCloseIndicator();
                            }
                        }
                    }, 3000);
                }

                // adLoaded fires only when the hit test has no result or an UNKNOWN_TYPE result. A
                // page that finishes after a tap on a link or image does not raise it.
                if (core.getEventHandler() != null && (view.getHitTestResult() == null || view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE)) {
                    core.getEventHandler().adLoaded();
                }

                break;

        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The failed page is replaced with an empty one before the error is reported.
        view.loadData("", "text/html", "UTF-8");
        StringBuilder msg = new StringBuilder();
        msg.append("WebView received an error: ")
                .append("code=").append(errorCode).append(", ")
                .append("description=").append(description).append(", ")
                .append("failingUrl=").append(failingUrl);
        Log.l(msg.toString());
        if (core != null) {
            core.onError(msg.toString());
        }
    }

}

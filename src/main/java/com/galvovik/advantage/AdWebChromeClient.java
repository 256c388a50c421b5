/*
 * Passes JavaScript alerts to the default handling, but catches any exception it throws, logs it
 * and reports the alert as not handled.
 */
package com.galvovik.advantage;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvovik.advantage.util.Log;

/**
 * Needed to show alerts with WebView. Override standard method to successfully catch some exception.
 */
public class AdWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Stays false when the super call throws.
        boolean return_value = false;
        try {
            return_value = super.onJsAlert(view, url, message, result);
        } catch (Exception e) {
            Log.e("onJsAlert(): context might not be from type \"Activity\". Exception=" + e.getMessage());
        }
        return return_value;
    }
}

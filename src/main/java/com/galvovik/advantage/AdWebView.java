/*
 * A WebView for JavaScript-driven ad creatives that fetches URLs accepted by URLUtil itself
 * instead of letting WebView load them. loadUrl hands such URLs to DownloadHtmlTask. That task
 * downloads the HTML off the main thread, flags no-campaign responses using the license string,
 * and activates the first registered plugin whose unique ID appears in the page. onPostExecute
 * then either loads the page with a height-measuring script appended, or loads an empty page and
 * reports an error or no-campaign event through core. Size changes go to the active plugin in
 * density-independent units, and for aspect-ratio ads they also run the height script, which
 * reports back through CoreJSBridge.
 */
package com.galvovik.advantage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galvovik.advantage.objects.HtmlObject;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The AdWebView is the default WebView for ADvantage. All custom settings for Android's WebView (like cache settings etc.)
 * have to be set here.
 * <p/>
 * At the moment we don't set a user-agent.
 */
public class AdWebView extends WebView {

    /**
     * Must be assigned before init runs, because init gives it to the JavaScript bridge. Every
     * callback below reads state, plugins and the helper from it.
     */
    private Core core;

    public AdWebView(Context context, Core _core) {
        super(context);
        this.core = _core;
        // Called after core is set, because the bridge created in init takes core.
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);                   //JavaScript MUST be enabled
        // Caching is disabled for everything the WebView loads itself, such as resources the
        // creative references.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setAppCacheEnabled(false);
        getSettings().setDefaultTextEncodingName("utf-8");          //Encoding for WebView
        setLongClickable(false);
        setFocusable(true);
        // The view can hold focus, but a touch does not give it focus.
        setFocusableInTouchMode(false);

        // Remote debugging is enabled only in debuggable builds and only from KitKat on, where
        // setWebContentsDebuggingEnabled exists. The setting applies to every WebView in the
        // process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }

        // Goes through the override below. Before API 17 the page therefore gets no CoreJSBridge,
        // and the script's setAdHeight call fails inside its try block.
        this.addJavascriptInterface(new CoreJSBridge(core), "CoreJSBridge");
        setTag("ADWEBVIEW");
    }

    /**
     * Adds a bridge only from API 17 on: below it the page could reach every public method of a
     * bridge, not only the @JavascriptInterface ones.
     */
    @Override
    public void addJavascriptInterface(Object object, String name) {
        // On older devices the call is dropped without any log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.addJavascriptInterface(object, name);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if ((w != ow || h != oh) && core.getActivePlugin() != null) {
            /**
             * Only pass a new Size if the sizes have changed.
             */
            float density = core.getHelper().getDensity();
            // Pixels are divided by the helper's density and truncated; e.g. a 720 x 101 px view
            // at density 2.0 is reported as 360 x 50.
            core.getActivePlugin().onSizeChanged(new Size((int) (w / density), (int) (h / density)));
        }

        /**
         * get the real height of the creative
         */
        if (!core.isPreload && core.aspectRatio && core.getState() == ENUM.STATES.DEFAULT && w != ow) {
            // Only a width change on a non-preloaded, aspect-ratio ad in DEFAULT state leads here.
            // The script then runs 150 ms after the resize rather than inside onSizeChanged.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Calls the function that onPostExecute appends to the page. That function
                        // exists only when the page was loaded outside preload mode, which the
                        // isPreload check above mirrors. Its result comes back through
                        // CoreJSBridge.setAdHeight.
                        core.injectJavaScript("Android_ADvantage_GetCreativeHeight();");
                    } catch (Exception ex) {
                        Log.i("Couldn't calculate the height of creative. " + ex.getMessage());
                    }
                }
            }, 150);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When core allows it, parent views such as a scroll container are asked not to intercept
        // this gesture, so the creative receives the scroll itself.
        if (core.getAllowAdWebViewToHandleScrollEvent()) {
            this.requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void loadUrl(String url) {
        // With no core the call is ignored entirely and never reaches WebView.
        if (core != null) {
            invalidate();

            if (!url.startsWith("javascript:") && URLUtil.isValidUrl(url)) {
                //if we've got an standard webaddress we use our complete stack
                new DownloadHtmlTask().execute(url);
            } else {
                //If we used loadUrl() with a javaScript:xxx command. We will use the default url-loading mechanism
                super.loadUrl(url);
            }
        }
    }

    /**
     * This class is used to load external Html content loaded from the Internet.
     *
     */
    private class DownloadHtmlTask extends AsyncTask<String, Integer, HtmlObject> {
        /**
         * Runs on a worker thread. Failures of the request are recorded as error text in the
         * returned HtmlObject rather than thrown.
         */
        @Override
        protected HtmlObject doInBackground(String... url) {
            /**
             * The HtmlObject will contain all content after this AsyncTask execution. All data related
             * to the HTML source and error messages will be held there.
             */
            final HtmlObject htmlObject = new HtmlObject();
            // Kept so onPostExecute can use it, decoded, as the base URL of the loaded page.
            htmlObject.setUrl(url[0]);

            Log.i("DownloadHtmlTask: url=" + url[0]);

            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParameters = httpClient.getParams();
                // Allows 5 s for connecting and 5 s of silence while reading. A slower server ends
                // in the IOException catch with an error message.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                httpClient.setParams(httpParameters);

                try {
                    HttpGet httpGet = new HttpGet(url[0]);
                    HttpResponse response = httpClient.execute(httpGet);
                    final int HTTPStatusCode = response.getStatusLine().getStatusCode();

                    // Only status codes 100 to 202 count as success; e.g. a 204 or 404 response is
                    // stored as "WebView received an error: code 404".
                    if (HTTPStatusCode > 202 || HTTPStatusCode < 100) {
                        htmlObject.setError("WebView received an error: code " + HTTPStatusCode);
                    } else {
                        InputStream in = response.getEntity().getContent();
                        // With no charset given, InputStreamReader uses the platform default,
                        // which is UTF-8 on Android.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder str = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line endings, so each line is re-ended with \n. CRLF
                            // pages are normalised, and a last line without a newline gains one.
                            str.append(line + "\n");
                        }
                        in.close();

                        htmlObject.setSource(str.toString());

                        /**
                         * Check if content is valid.
                         * It can be empty string or has been replaced by the no-campaign string
                         */
                        if (htmlObject.getSource() != null && !htmlObject.getSource().equals("")) {
                            /**
                             * Ask the "Nocampaign" String set by the license to check
                             * if the ad is a NoCampaign ad.
                             */
                            if (core.getLicense() != null) {
                                // With no marker configured, the page is only logged and is never
                                // flagged as no-campaign.
                                if (core.getLicense().getNoCampaign().equals("")) {
                                    Log.w("License does not have an NoCampaign String set.");
                                } else if (htmlObject.getSource().contains(core.getLicense().getNoCampaign())) {
                                    Log.w("WebViews content contains noCampaign string.");
                                    htmlObject.setNoCampaign(true);
                                }
                            } else {
                                // A missing license makes the download count as failed, but plugin
                                // detection below still runs.
                                htmlObject.setError("Could not find a valid licence.");
                            }

                            /**
                             * We are going to search for a plugin and set it as the active one.
                             * We take just the first one we are finding.
                             */
                            if (core.getActivePlugin() == null) {
                                // Registration order breaks ties: the first plugin whose unique ID
                                // appears anywhere in the HTML becomes active. A plugin that is
                                // already active is never replaced here.
                                for (Plugin p : core.getRegisteredPlugins()) {
                                    if (htmlObject.getSource().contains(p.getUniqueId())) {
                                        core.setActivePlugin(p);
                                        break;
                                    }
                                }

                                if (core.getActivePlugin() == null) {
                                    // With no match the active plugin stays null. AdWebViewClient
                                    // then sends links to an outside app instead of to a plugin.
                                    Log.i("Could not find a valid active plugin. Unknown plugin is activated.");
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    htmlObject.setError("IO exception occurred. " + e.getMessage());
                } finally {
                    httpClient.getConnectionManager().shutdown();       //also closes a response that was not read to its end
                }
            }
            //if the httpClient has not been able to create a connection an exception occurred
            catch (Exception e) {
                // Also catches failures outside the request itself, such as a malformed URL that
                // HttpGet rejects with IllegalArgumentException.
                htmlObject.setError("An exception occurred. " + e.getMessage());
            }

            return htmlObject;
        }

        @Override
        protected void onPostExecute(HtmlObject result) {
            // Runs on the main thread. A no-campaign page takes precedence over any recorded error
            // and is shown as a blank page instead of the ad.
            if (result.getNoCampaign()) {
                // No-campaign is reported only through adNoCampaign, never through core.onError.
                loadData("", "text/html", "UTF-8");
                if (core.getEventHandler() != null)
                    core.getEventHandler().adNoCampaign();
            } else {
                // A download with no error but an empty page also lands in the else branch below
                // and is reported with the stored error text.
                if (result.getError().equals("") && !result.getSource().equals("")) {
                    /**
                     * Unless we are preloading, a helper script that reports the creative height
                     * is appended to the HTML source.
                     */
                    String CORE_JS = "";
                    try {
                        // Must match the preload check in onSizeChanged, which calls
                        // Android_ADvantage_GetCreativeHeight only when not preloading.
                        if (!core.isPreload) {
                            // The script starts from the document's scroll offset plus its height.
                            // It raises that value to the lowest bottom edge of visible
                            // absolute-positioned leaf elements, and of visible non-absolute
                            // leaves inside absolute containers. It then reports the result
                            // through CoreJSBridge.setAdHeight; e.g. a 250 px page with an
                            // absolute leaf ending at 300 px reports 300.
                            CORE_JS = " <script>\n" +
                                    "function Android_ADvantage_GetCreativeHeight() {\n" +
                                    "                try {\n" +
                                    "                    var creativeHeight=document.documentElement.scrollTop +document.documentElement.offsetHeight;\n" +
                                    "                    var DOMelements= Array.prototype.slice.call(document.body.getElementsByTagName('*'));\n" +
                                    "                    var DOMabsoluteElements=[];\n" +
                                    "                    DOMelements.forEach(function(entry) {\n" +
                                    "                        style = window.getComputedStyle(entry);\n" +
                                    "                        position= style.getPropertyValue('position');\n" +
                                    "                        viewable=style.getPropertyValue('visibility');\n" +
                                    "                        dsplay=style.getPropertyValue('display');\n" +
                                    "\n" +
                                    "                        if(position=='absolute' && viewable=='visible' && dsplay!=\"none\")\n" +
                                    "                          {\n" +
                                    "                             if(entry.childElementCount==0)\n" +
                                    "                               creativeHeight=Math.max(creativeHeight,(entry.getBoundingClientRect().top+entry.offsetHeight));\n" +
                                    "                             else\n" +
                                    "                               DOMabsoluteElements.push(entry);\n" +
                                    "                          }\n" +
                                    "                    });\n" +
                                    "\n" +
                                    "                    DOMabsoluteElements.forEach(function(entry) {\n" +
                                    "\n" +
                                    "                        Array.prototype.slice.call(entry.getElementsByTagName('*')).forEach(function(element){\n" +
                                    "                            style = window.getComputedStyle(element);\n" +
                                    "                            position= style.getPropertyValue('position');\n" +
                                    "                            viewable=style.getPropertyValue('visibility');\n" +
                                    "                            dsplay=style.getPropertyValue('display');\n" +
                                    "\n" +
                                    "                            if(position!='absolute' && viewable=='visible' && dsplay!=\"none\" && element.childElementCount==0)\n" +
                                    "                               creativeHeight=Math.max(creativeHeight,(element.getBoundingClientRect().top+element.offsetHeight));\n" +
                                    "                        });\n" +
                                    "\n" +
                                    "                    });\n" +
                                    "\n" +
                                    "                    window.CoreJSBridge.setAdHeight(creativeHeight);\n" +
                                    "                } catch (event) {\n" +
                                    "                               /*do something*/\n" +
                                    "                }\n" +
                                    "}\n" +
                                    "\n" +
                                    "</script>\n";
                        }

                        /**
                         * This is important to get HTML source that are additionally URL-Encoded.
                         */
                        loadDataWithBaseURL(URLDecoder.decode(result.getUrl(), "UTF-8"), result.getSource() + CORE_JS, "text/html", "UTF-8", null);
                    } catch (Exception ex) {
                        // A malformed percent escape in the URL makes URLDecoder throw. The view
                        // is then blanked and the message is reported as an error.
                        loadData("", "text/html", "UTF-8");
                        core.onError(ex.getMessage());
                    }
                } else {
                    // Blanks the view so no earlier creative stays visible, then passes on the
                    // stored error text.
                    loadData("", "text/html", "UTF-8");
                    core.onError(result.getError());
                }
            }
        }
    }
}

/*
 * Holds the values a license request returns: ad server URL, separator, app id, no-campaign value
 * and an error text. The error starts as "not_initialized". A License therefore counts as
 * authenticated only after something sets the error to the empty string and the URL is non-empty.
 * isAuthenticated checks both and, when only the URL is missing, overwrites the error to say so.
 */
package com.galvovik.advantage;

import com.galvovik.advantage.util.Log;

/**
 *
 * The LICENSE class holds information requested from the auth server.
 *
 */
public class License {
    /**
     * Marks a License nobody has filled in; any non-empty error makes isAuthenticated return
     * false.
     */
    private final String DEFAULT_ERROR = "not_initialized";

    /**
     * Fields start empty rather than null, so the equals checks below never meet null from the
     * defaults.
     */
    private String adServerURL = "";
    private String adserverSeparator = "";
    private String advantageAppId = "";
    private String noCampaign = "";
    private String error = DEFAULT_ERROR;

    /**
     * Default constructor (not initialized).
     */
    License() {
        error = DEFAULT_ERROR;
    }

    /**
     * Default constructor with params.
     *
     * @param _adServerURL
     * @param _adserverSeparator
     * @param _noCampaign
     * @param _advantageAppId
     * @param _error
     */
    License(String _adServerURL, String _adserverSeparator, String _noCampaign, String _advantageAppId, String _error) {
        adServerURL = _adServerURL;
        adserverSeparator = _adserverSeparator;
        advantageAppId = _advantageAppId;
        noCampaign = _noCampaign;
        // A null error makes isAuthenticated return false, since "".equals(null) is false.
        error = _error;
    }

    /**
     * Default constructor with error message.
     *
     * @param _error
     */
    License(String _error) {
        // this() sets the default error first, then the given text replaces it.
        this();
        error = _error;
    }

    /**
     * Check the license validity, which validity based on a valid error message and a not empty AdServerURL.
     *
     * @return true if everything is set, otherwise false;
     */
    public boolean isAuthenticated() {
        boolean isAuthenticated = false;

        // Success needs an error of exactly "" and a non-empty URL; with an empty error,
        // adServerURL must not be null, or equals throws.
        if ("".equals(error))
            if (!adServerURL.equals("")) {
                Log.i("Authentication succeeded!");
                isAuthenticated = true;
            } else {
                // This overwrites the error, so later calls keep failing even if a URL is set
                // afterwards.
                error = "AdServerURL is empty";
                Log.l("Authentication failed!");
            }
        else
            Log.l("Authentication failed!");

        return isAuthenticated;
    }

    public void setAdServerURL(String _adServerURL) {
        this.adServerURL = _adServerURL;
    }

    public String getAdServerURL() {
        return this.adServerURL;
    }

    public void setAdserverSeparator(String _adserverSeparator) {
        this.adserverSeparator = _adserverSeparator;
    }

    public String getAdserverSeparator() {
        return this.adserverSeparator;
    }

    public void setAdvantageAppId(String _advantageAppId) {
        this.advantageAppId = _advantageAppId;
    }

    public String getAdvantageAppId() {
        return this.advantageAppId;
    }

    public void setNoCampaign(String _noCampaign) {
        this.noCampaign = _noCampaign;
    }

    public String getNoCampaign() {
        return this.noCampaign;
    }

    public void setError(String _error) {
        this.error = _error;
    }

    public String getError() {
        return this.error;
    }
}

/*
 * Mutable result of a page download that the loader fills in through setters and its callers read
 * back.
 */
package com.galvovik.advantage.objects;

/**
 * The result of downloading an ad page: its URL, the HTML source, an error message ("" = none)
 * and whether the page is the ad server's no-campaign answer.
 */
public class HtmlObject {
    /**
     * url starts null until setUrl is called, while source and error start empty, so an unfilled
     * object reads as a successful empty page.
     */
    private String url;
    private String source = "";
    private String error = "";
    private boolean noCampaign = false;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Stays false unless a setter changes it.
     */
    public boolean getNoCampaign() {
        return noCampaign;
    }

    public void setNoCampaign(boolean noCampaign) {
        this.noCampaign = noCampaign;
    }
}

package com.galvovik.advantage;

/**
 * This Interface is used to pass on Ad Server and/or Ad Loading result.
 *
 */
public interface EventHandler {

    /**
     * Ad Server encountered an error.
     *
     * @param errorMessage explaining the error.
     */
    public void adError(String errorMessage);

    /**
     * Ad Server did not had an active campaign for this ad view.
     */
    public void adNoCampaign();

    /**
     * Ad Server received a valid campaign.
     */
    public void adLoaded();

    /**
     * Ad was expanded.
     */
    public void adExpanded();

    /**
     * Ad was resized.
     */
    public void adResized();

    /**
     * Ad was closed.
     */
    public void adClosed();

    /**
     * Notification could hold everything from String Id's to other Objects.
     */
    public void adNotify(Object notification);

}

/*
 * Defines eight distinct integer message codes, 1001 through 1008, one per ad action such as
 * close, expand, resize, video playback or dialog.
 */
package com.galvovik.advantage.util;

public class Messages {

    public static final int MESSAGE_CLOSE = 1001;
    public static final int MESSAGE_OPEN_BROWSER = 1002;
    public static final int MESSAGE_OPEN_INTERSTITIAL = 1003;
    public static final int MESSAGE_DISMISS_INTERSTITIAL = 1004;
    public static final int MESSAGE_EXPAND = 1005;
    public static final int MESSAGE_RESIZE = 1006;
    public static final int MESSAGE_PLAY_VIDEO = 1007;
    public static final int MESSAGE_SHOW_DIALOG = 1008;
}

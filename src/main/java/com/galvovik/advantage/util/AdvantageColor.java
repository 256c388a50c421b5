/*
 * Holds ARGB color constants and cannot be instantiated.
 */
package com.galvovik.advantage.util;

/**
 * Colors (ARGB) of the views the SDK draws itself.
 */
public final class AdvantageColor {

    public static final int CLOSEAREA = 0x00000000;         // transparent, only the indicator shows
    public static final int CLOSEINDICATOR = 0xFF808080;    // used when there is no close image
    public static final int POPUP_EXPAND = 0xB3000000;
    /**
     * The same value as CLOSEAREA, with a zero alpha byte, so this background draws nothing.
     */
    public static final int POPUP_RESIZE = 0x00000000;
    public static final int INTERSTITIAL = 0xE6000000;

    private AdvantageColor() {
    }
}

/*
 * Mutable resize settings in public fields, filled through either constructor and turned into a
 * JavaScript literal by toString.
 */
package com.galvovik.advantage.objects;

import com.galvovik.advantage.util.ENUM;

import java.util.Locale;

/**
 * The properties of a resize: size and absolute offsets in pixels, the position of the close
 * button, whether the ad may leave the screen, and the web view size before the resize.
 */
public class ResizeProperties {
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public ENUM.RESIZE_CUSTOM_CLOSE_POSITION customClosePosition = ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
    public boolean allowOffscreen;
    public Size webViewSize = new Size();

    /**
     * Keeps the field defaults: zero size and offsets, TOP_RIGHT close position, no offscreen, and
     * a fresh Size.
     */
    public ResizeProperties() {
    }

    /**
     * Stores customClosePosition and webViewSize exactly as given, so either one can be null after
     * this call.
     */
    public ResizeProperties(int width, int height, int offsetX, int offsetY,
                            ENUM.RESIZE_CUSTOM_CLOSE_POSITION customClosePosition, boolean allowOffscreen, Size webViewSize) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.customClosePosition = customClosePosition;
        this.allowOffscreen = allowOffscreen;
        this.webViewSize = webViewSize;
    }

    /**
     * @return the properties as a JavaScript object literal, e.g. for mraid.setResizeProperties()
     */
    @Override
    public String toString() {
        // A null value prints as 'top-right'; otherwise, for example, TOP_RIGHT becomes
        // "top_right" and then "top-right".
        String position = customClosePosition == null ? "top-right"
                : customClosePosition.name().toLowerCase(Locale.US).replace('_', '-');
        // webViewSize is not part of the literal.
        return "{width:" + width + ",height:" + height + ",customClosePosition:'" + position
                + "',offsetX:" + offsetX + ",offsetY:" + offsetY + ",allowOffscreen:" + allowOffscreen + "}";
    }
}

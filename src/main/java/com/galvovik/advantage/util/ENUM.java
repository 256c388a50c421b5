/*
 * Groups enumerations for orientation, ad types, placement types, states and the custom close
 * position of a resized ad; each holds only constants, with no fields or methods.
 */
package com.galvovik.advantage.util;

public final class ENUM {

    public enum FORCE_ORIENTATION_PROPERTIES
    {
        PORTRAIT, LANDSCAPE, NONE;
    }

    public enum AD_TYPES
    {
        NONE, ONE_PART, TWO_PART;
    }

    public enum PLACEMENT_TYPES
    {
        INLINE, INTERSTITIAL;
    }

    public enum STATES
    {
        LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN, ERROR, OFFLINE;
    }

    public enum RESIZE_CUSTOM_CLOSE_POSITION {

        TOP_LEFT,
        TOP_RIGHT,
        TOP_CENTER,
        CENTER,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_CENTER;
    }
}

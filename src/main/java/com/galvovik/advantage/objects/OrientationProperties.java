/*
 * Mutable orientation request whose toString turns it into a JavaScript literal.
 */
package com.galvovik.advantage.objects;

import com.galvovik.advantage.util.ENUM;

import java.util.Locale;

/**
 * The orientation properties requested by a creative.
 */
public class OrientationProperties {
    public boolean allowOrientationChange = true;
    public ENUM.FORCE_ORIENTATION_PROPERTIES forceOrientation = ENUM.FORCE_ORIENTATION_PROPERTIES.NONE;

    /**
     * @return the properties as a JavaScript object literal, e.g. for mraid.setOrientationProperties()
     */
    @Override
    public String toString() {
        // A null value prints as 'none'; otherwise the constant's name is lowercased with
        // Locale.US, so the output does not depend on the device's language.
        String force = forceOrientation == null ? "none" : forceOrientation.name().toLowerCase(Locale.US);
        return "{allowOrientationChange:" + allowOrientationChange + ",forceOrientation:'" + force + "'}";
    }
}

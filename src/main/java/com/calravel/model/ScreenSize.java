/*
 * Maps the screen-size bits of the system configuration to a lowercase class name. Reading
 * Resources.getSystem() means no Context is needed, and the private constructor keeps the class
 * static-only.
 */
package com.calravel.model;

import android.content.res.Configuration;
import android.content.res.Resources;

/** The device's screen size class: "small", "normal", "large", "xlarge" or "undefined". */
public final class ScreenSize {
    private ScreenSize() {
    }

    public static String getAsString() {
        // Masking keeps only the size bits of screenLayout and drops the other flags packed into
        // the same int. Any value with no case here, such as the undefined size, falls to the
        // default.
        switch (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }
}

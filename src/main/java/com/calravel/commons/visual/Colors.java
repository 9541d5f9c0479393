/*
 * Formats a colour int as hex; for 0x80FF8800 the mask leaves FF8800, giving "#FF8800".
 */
package com.calravel.commons.visual;

import androidx.annotation.ColorInt;

public final class Colors {
    private Colors() {
    }

    /** "#RRGGBB"; the alpha is dropped. */
    public static String toHex(@ColorInt int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}

/*
 * Wraps a station layout display style name and answers layout questions about it. Pixel heights
 * come straight from dimension resources chosen by the exact name. Aspect ratio and size come from
 * StationLayout.DisplayStyle, parsed from the same name on first use and then cached. Widths apply
 * that aspect ratio to the matching height, so both lookups must recognise the name for a sensible
 * result.
 */
package com.calravel.model.rbm.data;

import android.content.res.Resources;

import androidx.annotation.Nullable;

import com.annimon.stream.Exceptional;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;

import java.io.Serializable;

public class SlDisplayStyle implements Serializable {
    private static final long serialVersionUID = -3284877327617272648L;
    String value;
    /**
     * Transient, so it is null again after deserialization and getDisplayStyle parses the stored
     * name again.
     */
    @Nullable private transient StationLayout.DisplayStyle parsedValue;

    public SlDisplayStyle(String name) {
        value = name;
    }

    public boolean is4x3() {
        return getDisplayStyle().aspectRatio == StationLayout.DisplayStyle.AspectRatio.RATIO_4x3;
    }

    public boolean isRect() {
        return getDisplayStyle().aspectRatio == StationLayout.DisplayStyle.AspectRatio.RECT;
    }

    public boolean isFitWidth() {
        return getDisplayStyle().aspectRatio == StationLayout.DisplayStyle.AspectRatio.FIT_WIDTH;
    }

    public float getHeight() {
        Resources r = Ctx.res();
        // Names must match exactly, including case, unlike in isVisualSchedule. For example
        // "medRect" yields the medium_rect_height dimension, and any unlisted name yields 0.
        switch (value) {
            case "small4x3": return r.getDimension(R.dimen.small_4x3_height);
            case "med4x3": return r.getDimension(R.dimen.medium_4x3_height);
            case "large4x3": return r.getDimension(R.dimen.big_4x3_height);
            case "smallRect": return r.getDimension(R.dimen.small_rect_height);
            case "medRect": return r.getDimension(R.dimen.medium_rect_height);
            case "largeRect": return r.getDimension(R.dimen.big_rect_height);
            case "smallBox": return r.getDimension(R.dimen.small_box_size);
            case "medBox": return r.getDimension(R.dimen.medium_box_size);
            case "largeBox": return r.getDimension(R.dimen.big_box_size);
            // FitWidth names reuse the box dimensions.
            case "smallFitWidth": return r.getDimension(R.dimen.small_box_size);
            case "medFitWidth": return r.getDimension(R.dimen.medium_box_size);
            case "largeFitWidth": return r.getDimension(R.dimen.big_box_size);
            case "small16x9": return r.getDimension(R.dimen.small_16x9_height);
            case "med16x9": return r.getDimension(R.dimen.medium_16x9_height);
            case "large16x9": return r.getDimension(R.dimen.big_16x9_height);
            default: return 0;
        }
    }

    /**
     * Scales the resource height by the parsed aspect ratio; an unlisted name passes a height of 0
     * in.
     */
    public float getWidth() {
        return getDisplayStyle().aspectRatio.applyToHeightSafe(getHeight());
    }

    /**
     * Chosen by the parsed size rather than by the name, so any name the parser maps to SMALL
     * gives 140 whatever its aspect; sizes outside these three give 0.
     */
    public int getImageHeight() {
        switch (getDisplayStyle().size) {
            case SMALL: return 140;
            case MEDIUM: return 196;
            case LARGE: return 238;
            default: return 0;
        }
    }

    public int getImageWidth() {
        return getDisplayStyle().aspectRatio.applyToHeightSafe(getImageHeight());
    }

    /**
     * Ignores case, and only these two names count as visual schedules.
     */
    public boolean isVisualSchedule() {
        return "medVisualSchedule".equalsIgnoreCase(value) || "largeVisualSchedule".equalsIgnoreCase(value);
    }

    public String getValue() {
        return value;
    }

    // Parsed lazily; falls back to the default style when the value cannot be parsed
    private StationLayout.DisplayStyle getDisplayStyle() {
        if (parsedValue == null) {
            // Any exception from parse falls back to the style that parse returns for null.
            // getOrElse receives that fallback eagerly, so parse(null) runs on every first parse,
            // whether it succeeds or not.
            parsedValue = Exceptional.of(() -> StationLayout.DisplayStyle.parse(value))
                    .getOrElse(StationLayout.DisplayStyle.parse(null));
        }
        return parsedValue;
    }
}

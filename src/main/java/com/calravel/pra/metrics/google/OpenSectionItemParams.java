/*
 * Holds the parameters of an item opened from a live-screen section as a map for Metrics.
 * Params.put leaves out any null value, such as a missing section, item id or content type. toMap
 * returns the held map itself.
 */
package com.calravel.pra.metrics.google;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * An item opened from a section of the live screen.
 */
public class OpenSectionItemParams {
    private final Map<String, String> mMap = new HashMap<>();

    public OpenSectionItemParams(String stationId, String stationName, @Nullable String sectionName,
                                 String itemTitle, @Nullable String itemId, @Nullable String contentType) {
        Params.put(mMap, "stationId", stationId, "stationName", stationName, "section", sectionName,
                "title", itemTitle, "itemId", itemId, "contentType", contentType);
    }

    public Map<String, String> toMap() {
        return mMap;
    }
}

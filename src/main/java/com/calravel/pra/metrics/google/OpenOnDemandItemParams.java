/*
 * Holds an opened on-demand item's parameters as a map for Metrics. Params.put leaves out any null
 * value, such as a missing program, item id or content type. toMap returns the held map itself.
 */
package com.calravel.pra.metrics.google;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * An on-demand item opened.
 */
public class OpenOnDemandItemParams {
    private final Map<String, String> mMap = new HashMap<>();

    public OpenOnDemandItemParams(String stationId, String stationName, @Nullable String programName,
                                  String itemTitle, @Nullable String itemId, @Nullable String contentType) {
        Params.put(mMap, "stationId", stationId, "stationName", stationName, "program", programName,
                "title", itemTitle, "itemId", itemId, "contentType", contentType);
    }

    public Map<String, String> toMap() {
        return mMap;
    }
}

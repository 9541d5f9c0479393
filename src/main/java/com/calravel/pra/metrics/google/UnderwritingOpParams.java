package com.calravel.pra.metrics.google;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * An underwriting ad shown or tapped: the ad's extras, where it was placed and an optional label.
 */
public class UnderwritingOpParams {
    private final Map<String, String> mMap = new HashMap<>();

    public UnderwritingOpParams(@Nullable Map<String, String> adExtras, @Nullable String placement, @Nullable String label) {
        if (adExtras != null) {
            mMap.putAll(adExtras);
        }
        Params.put(mMap, "placement", placement, "label", label);
    }

    public Map<String, String> toMap() {
        return mMap;
    }
}

package com.calravel.model.rbm.data.extra;

import androidx.annotation.Nullable;

import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;

import java.io.Serializable;

/**
 * Data the app adds to what the feed sends.
 */
public final class ExtrasService {
    private ExtrasService() {
    }

    /**
     * Tells each layout of a loaded station which station holds it; a failed load (null) is left
     * alone.
     */
    public static void setupParentInfo(@Nullable Station station) {
        if (station == null) return;
        for (StationLayout layout : station.getStationLayouts()) {
            layout.setParentName(station.getName());
        }
    }

    /**
     * What the app keeps about a segment beyond its feed data.
     */
    public static class SegmentExtra implements Serializable {
        private static final long serialVersionUID = 1L;
    }
}

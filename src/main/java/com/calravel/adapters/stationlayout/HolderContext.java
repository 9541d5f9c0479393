/*
 * Wraps one Station in a small object whose only field is set once in the constructor.
 */
package com.calravel.adapters.stationlayout;

import com.calravel.model.rbm.data.Station;

public class HolderContext {
    public final Station station;

    public HolderContext(Station station) {
        this.station = station;
    }
}

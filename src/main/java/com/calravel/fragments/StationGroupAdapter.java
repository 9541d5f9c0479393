package com.calravel.fragments;

import android.view.View;

/**
 * The pages of a {@link StationGroupView}, one per station.
 */
public abstract class StationGroupAdapter {
    public enum StationViewType {
        /** The station's layouts as rows. */
        STATION_LAYOUTS,
        /** A station whose only layout is a PBS TV schedule grid. */
        SINGLE_PBS_SCHEDULE_GRID
    }

    public abstract int getCount();

    /** A {@link StationViewType} ordinal. */
    public abstract int getItemViewType(int position);

    /** The station's page; the same view until the adapter drops its pages. */
    public abstract View getView(int position);
}

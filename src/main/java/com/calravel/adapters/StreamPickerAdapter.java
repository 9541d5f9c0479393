package com.calravel.adapters;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.commons.lang.MathUtils;
import com.calravel.model.rbm.data.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * Stations to pick from, with the one picked. The News and On Demand screens share one picker each,
 * over the live stations.
 */
public class StreamPickerAdapter {
    @Nullable
    private static StreamPickerAdapter sNewsInstance;
    @Nullable
    private static StreamPickerAdapter sOnDemandInstance;

    private final List<Station> mStations;
    private final boolean mNamesOnly;
    private int mSelectedIndex;

    /**
     * @param namesOnly true: every title is the station's name; false: a station with a channel
     *                  logo has a blank title, so its logo is shown instead
     */
    public StreamPickerAdapter(List<Station> stations, boolean namesOnly) {
        mStations = stations;
        mNamesOnly = namesOnly;
    }

    public static StreamPickerAdapter getNewsInstance() {
        return sNewsInstance = upToDate(sNewsInstance);
    }

    public static StreamPickerAdapter getOnDemandInstance() {
        return sOnDemandInstance = upToDate(sOnDemandInstance);
    }

    /**
     * The picker again while the live stations are the same; else a new one over them that keeps the
     * picked station where it still is.
     */
    private static StreamPickerAdapter upToDate(@Nullable StreamPickerAdapter current) {
        final List<Station> live = App.ctx().model().getLiveStations();
        if (current != null && current.mStations.equals(live)) {
            return current;
        }
        final StreamPickerAdapter fresh = new StreamPickerAdapter(new ArrayList<>(live), true);
        fresh.setSelectedIndex(current == null ? 0 : fresh.getStationInfoIndex(current.getSelectedStation()));
        return fresh;
    }

    public int getCount() {
        return mStations.size();
    }

    public Station get(int position) {
        return mStations.get(position);
    }

    public String getPageTitle(int position) {
        final Station station = get(position);
        return !mNamesOnly && station.getChannelLogo() != null ? "" : station.getName();
    }

    /**
     * The position of the station (by id), -1 when it is not here.
     */
    public int getStationInfoIndex(@Nullable Station station) {
        for (int i = 0; station != null && i < mStations.size(); i++) {
            if (mStations.get(i).getId() == station.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clamped to the stations' range.
     */
    public void setSelectedIndex(int index) {
        mSelectedIndex = MathUtils.opt(index, 0, mStations.size() - 1);
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Nullable
    public Station getSelectedStation() {
        return mStations.isEmpty() ? null : mStations.get(mSelectedIndex);
    }
}

package com.calravel.model.entity;

import com.calravel.model.rbm.data.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * The live stations, where a station whose parent is in the group is one of that parent's
 * channels. First-level stations are the others, in the group's order.
 */
public class StationGroup {
    private final List<Station> mStations;

    public StationGroup(List<Station> stations) {
        mStations = stations;
    }

    public List<Station> getStations() {
        return mStations;
    }

    public Station get(int index) {
        return mStations.get(index);
    }

    /** The index of the station with the id; -1 when none has it. */
    public int getIndexById(int stationId) {
        for (int i = 0; i < mStations.size(); i++) {
            if (mStations.get(i).getId() == stationId) return i;
        }
        return -1;
    }

    public List<Station> getFirstLevelStations() {
        List<Station> result = new ArrayList<>();
        for (Station station : mStations) {
            if (searchParent(station) == station) result.add(station);
        }
        return result;
    }

    /** The station's parent when it is in the group, else the station itself. */
    public Station searchParent(Station station) {
        int index = station.getParentId() == 0 || station.getParentId() == station.getId()
                ? -1 : getIndexById(station.getParentId());
        return index == -1 ? station : mStations.get(index);
    }

    /** The parent itself, then its channels in the group's order. */
    public List<Station> getChildStationsFor(Station parent) {
        List<Station> result = new ArrayList<>();
        result.add(parent);
        for (Station station : mStations) {
            if (station != parent && searchParent(station).equals(parent)) result.add(station);
        }
        return result;
    }
}

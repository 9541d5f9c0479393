/*
 * Turns a station list into rows for a sectioned list. It measures each station's distance from
 * the location passed to setCurrentLocation, which must be set first, and sorts the stations
 * within 100 miles and those within 250 miles nearest first. Each non-empty group follows its
 * label. It also keeps both groups, in row order and without labels, for getNearbyStations.
 */
package com.calravel.component;

import android.location.Location;

import com.calravel.model.rbm.data.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups stations by their distance from the current location: within 100 miles, then from 100 to
 * 250 miles, each band nearest first under its label; farther stations are left out.
 */
public class LocationComposer {
    static final double METERS_PER_MILE = 1609.344;

    private Location mCurrentLocation;
    private List<Station> mNearbyStations = new ArrayList<>();

    public void setCurrentLocation(Location location) {
        mCurrentLocation = location;
    }

    public List<Object> aggregate(List<Station> stations, String label100, String label250) {
        // Each station's distance is computed once and looked up by identity while sorting,
        // instead of being recomputed in the comparator.
        final Map<Station, Float> distances = new IdentityHashMap<>();
        final List<Station> within100 = new ArrayList<>();
        final List<Station> within250 = new ArrayList<>();
        // distanceBetween writes the distance in metres into results[0].
        final float[] meters = new float[1];
        for (Station station : stations) {
            Location.distanceBetween(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(),
                    station.getLatitude(), station.getLongitude(), meters);
            distances.put(station, meters[0]);
            // For example, 200,000 m / 1609.344 ≈ 124.3 miles, which falls in the second band; a
            // station over 250 miles is in neither band.
            final double miles = meters[0] / METERS_PER_MILE;
            if (miles <= 100) {
                within100.add(station);
            } else if (miles <= 250) {
                within250.add(station);
            }
        }
        final Comparator<Station> nearestFirst = (a, b) -> Float.compare(distances.get(a), distances.get(b));
        Collections.sort(within100, nearestFirst);
        Collections.sort(within250, nearestFirst);

        final List<Object> rows = new ArrayList<>();
        if (!within100.isEmpty()) {
            rows.add(label100);
            rows.addAll(within100);
        }
        if (!within250.isEmpty()) {
            rows.add(label250);
            rows.addAll(within250);
        }
        // Replaced rather than cleared, so a list returned earlier by getNearbyStations keeps its
        // contents.
        mNearbyStations = new ArrayList<>(within100);
        mNearbyStations.addAll(within250);
        return rows;
    }

    public List<Station> getNearbyStations() {
        return mNearbyStations;
    }
}

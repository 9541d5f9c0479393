/*
 * Maps a "stations" XML response for ListResponse. The station elements sit directly under the
 * root, and getItems hands back the parsed list unchanged.
 */
package com.calravel.model.rbm.impl;

import com.calravel.model.rbm.data.Station;
import com.calravel.utils.xml.ListResponse;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "stations", strict = false)
public class StationList extends ListResponse<Station> {
    @ElementList(inline = true, entry = "station", required = false)
    private List<Station> stations;

    @Override
    protected List<Station> getItems() {
        return stations;
    }
}

package com.calravel.adapters.stationlayout;

import com.calravel.App;
import com.calravel.async.AsyncExtra;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;

import java.util.List;

/**
 * The tiles of one RSS row, loaded once through the model, and where the row was scrolled to.
 */
public class RssGridState extends AsyncExtra<List<Segment.ShortInfo>> {
    private final Station mStation;
    public final StationLayout stationLayout;
    public int position;
    public int scrollDx;

    public RssGridState(Station station, StationLayout stationLayout) {
        mStation = station;
        this.stationLayout = stationLayout;
    }

    @Override
    protected List<Segment.ShortInfo> loadData() throws Exception {
        return App.ctx().model().loadSegments(mStation, stationLayout);
    }
}

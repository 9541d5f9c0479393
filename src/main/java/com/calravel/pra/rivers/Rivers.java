/*
 * Pairs the news screen's view with the interactor that fetches the river. The interactor answers
 * through a RequestListener, and the presenter gives the view static layouts, river items, errors
 * and progress changes.
 */
package com.calravel.pra.rivers;

import com.calravel.commons.android.app.RequestListener;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;

import java.util.List;

/**
 * The news screen: a station's static layouts above, its news river below.
 */
public interface Rivers {

    interface View {
        void setRiverItems(StationLayout stationLayout, List<Segment.ShortInfo> items);

        void showError(String message);

        void showStaticStationLayouts(Station station, List<StationLayout> stationLayouts);

        void showProgress();

        void hideProgress();
    }

    interface Interactor {
        void loadNews(Station station, StationLayout stationLayout, RequestListener<List<Segment.ShortInfo>> listener);
    }
}

/*
 * loadScreen splits the station's layouts in one pass, shows the static ones at once, then loads
 * the news river through the interactor and reports the result to the view. Progress is shown only
 * while that request runs. Each outcome hides progress before it shows items or an error.
 */
package com.calravel.pra.rivers;

import com.calravel.R;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.Res;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a station's layouts on the news screen: the news river layout as the list below, every
 * other layout as a static row above it.
 */
public class Presenter {
    private final Rivers.View mView;
    private final Rivers.Interactor mInteractor = new Interactor();

    public Presenter(Rivers.View view) {
        mView = view;
    }

    public void loadScreen(Station station) {
        List<StationLayout> staticLayouts = new ArrayList<>();
        StationLayout river = null;
        // Only the first news-river layout is used; a later one is neither shown as a static row
        // nor loaded.
        for (StationLayout layout : station.getStationLayouts()) {
            if (!layout.isNewsRiver()) {
                staticLayouts.add(layout);
            } else if (river == null) {
                river = layout;
            }
        }
        mView.showStaticStationLayouts(station, staticLayouts);
        // The static rows were already sent to the view, so a station with no river still gets
        // them along with this error.
        if (river == null) {
            mView.showError(Res.str(R.string.rivers__no_news));
            return;
        }

        // Copied to a final local because the listener captures it and river is reassigned in the
        // loop.
        final StationLayout newsLayout = river;
        mView.showProgress();
        mInteractor.loadNews(station, newsLayout, new RequestListener<List<Segment.ShortInfo>>() {
            @Override
            public void onRequestFailure(RequestException e) {
                mView.hideProgress();
                mView.showError(Res.str(R.string.rivers__cannot_load_news));
            }

            @Override
            public void onRequestSuccess(List<Segment.ShortInfo> items) {
                mView.hideProgress();
                // A null or empty list counts as no news rather than as a failure.
                if (items == null || items.isEmpty()) {
                    mView.showError(Res.str(R.string.rivers__no_news));
                } else {
                    mView.setRiverItems(newsLayout, items);
                }
            }
        });
    }
}

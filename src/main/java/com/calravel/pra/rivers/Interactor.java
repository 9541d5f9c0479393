/*
 * Loads a station layout's news segments through a request task: loadNews starts the task, its
 * network step asks the application model for the segments, and the result or failure goes to the
 * given listener.
 */
package com.calravel.pra.rivers;

import com.calravel.App;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.RequestTask;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;

import java.net.MalformedURLException;
import java.util.List;

class Interactor implements Rivers.Interactor {

	@Override
	public void loadNews(Station station, StationLayout stationLayout, RequestListener<List<Segment.ShortInfo>> listener) {
		new NewsRequestTask(station, stationLayout).execute(listener);
	}

	/**
	 * Keeps the station and layout so that the load uses the values passed to loadNews.
	 */
	private static class NewsRequestTask extends RequestTask<List<Segment.ShortInfo>> {

		private final Station mStation;
		private final StationLayout mStationLayout;

		NewsRequestTask(Station station, StationLayout stationLayout) {
			mStation = station;
			mStationLayout = stationLayout;
		}

		@Override
		protected List<Segment.ShortInfo> loadDataFromNetwork() throws MalformedURLException {
			return App.ctx().model().loadSegments(mStation, mStationLayout);
		}
	}
}

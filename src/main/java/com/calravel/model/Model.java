package com.calravel.model;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.calravel.commons.android.app.BaseAppModel;
import com.calravel.model.entity.StationGroup;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.model.rbm.data.Underwriting;
import com.calravel.pra.registration.Registration;

import java.net.MalformedURLException;
import java.util.List;

/**
 * The app's model: the user's stations, loaded by {@link #initialize()} from the settings'
 * station ids, and the feeds their layouts show.
 */
public interface Model extends BaseAppModel {

    /** The live stations in the user's order: always the same list, which callers may edit. */
    List<Station> getLiveStations();

    /** The live station of the saved tab; the primary station when there are no live stations. */
    Station getLiveSelectedStation();

    /**
     * The user's chosen station.
     *
     * @throws com.calravel.commons.lang.LangUtils.ApplicationErrorException when none is loaded
     */
    Station getPrimaryStation();

    /** A group over the live stations. */
    StationGroup getStationGroup();

    /** A loaded station by id; null when none is. */
    @Nullable
    Station getStation(int stationId);

    /** The full segment of a tile given by {@link #loadSegments}. */
    Segment getSegment(Segment.ShortInfo info);

    /** The station's underwriting for the layout, or for the screen when the layout is null. */
    @Nullable
    Underwriting getUnderwriting(Station station, @Nullable StationLayout layout);

    /** Whether any live station has layouts for signed-in users only. */
    boolean hasAuthenticatedContent();

    /** Whether the user has signed in. */
    boolean isUserAuthorized();

    Registration.Model registration();

    FavoriteManager getFavoriteManager(Station station);

    /** The tiles of a feed (RSS, YouTube or Facebook); empty when it cannot be read. */
    @WorkerThread
    List<Segment.ShortInfo> loadSegments(String url);

    /** The tiles of a layout's feed, at most its maximum. */
    @WorkerThread
    List<Segment.ShortInfo> loadSegments(Station station, StationLayout layout) throws MalformedURLException;
}

/*
 * Backs the app model with stations fetched through the stations cache service and with feed tiles
 * parsed by LiveFeeds. initialize() fills the primary station and the live list, and every station
 * lookup, group and authenticated-content check reads those fields. Each feed load turns every
 * parsed segment into a lightweight tile with a fresh numeric id. The full segment is kept in a
 * bounded map in insertion order, so a later getSegment call with that tile returns it until newer
 * loads push it out.
 */
package com.calravel.model.impl;

import android.content.Context;

import androidx.annotation.Nullable;

import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.MathUtils;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.FavoriteManager;
import com.calravel.model.LiveFeeds;
import com.calravel.model.Model;
import com.calravel.model.entity.StationGroup;
import com.calravel.model.rbm.RbmApi;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.model.rbm.data.Underwriting;
import com.calravel.model.rbm.impl.RbmApiFactory;
import com.calravel.pra.registration.Registration;
import com.calravel.pra.registration.app.RegistrationModelImpl;
import com.calravel.service.StationsCacheService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ModelImpl implements Model {
    /**
     * Passed to every fetchNews call as its timeout argument.
     */
    private static final int FEED_TIMEOUT_MILLIS = 30000;
    /** How many loaded segments are kept for getSegment. */
    private static final int SEGMENTS_KEPT = 1000;

    private final Context mContext;
    /**
     * Edited in place by initialize, so the reference that getLiveStations returns and
     * StationGroup wraps stays the same list.
     */
    private final List<Station> mLiveStations = new ArrayList<>();
    /**
     * Marked volatile so a value written by initialize is seen by readers on other threads.
     */
    @Nullable private volatile Station mPrimaryStation;
    /**
     * Created lazily under the lock of registration() and reused afterwards.
     */
    @Nullable private RbmApi mApi;
    /**
     * Starts at 1 and grows with each stored segment, so every key in the cache is distinct across
     * all loads.
     */
    private final AtomicLong mNextSegmentId = new AtomicLong(1);
    /**
     * Wrapping the LinkedHashMap in a synchronized map stops puts from worker-thread loads and
     * gets from racing on it.
     */
    private final Map<Long, Segment> mSegments = Collections.synchronizedMap(new LinkedHashMap<Long, Segment>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Segment> eldest) {
            // Evicts the oldest inserted entry once the size passes SEGMENTS_KEPT. For example,
            // the 1001st put drops the segment with id 1.
            return size() > SEGMENTS_KEPT;
        }
    });

    public ModelImpl(Context context) {
        mContext = context;
    }

    private static SettingsProvider settings() {
        return SettingsProvider.getInstance();
    }

    private static StationsCacheService service() {
        return StationsCacheService.getInstance(settings().getCredentialsProvider());
    }

    /** Loads the primary station and the live stations from the feed. */
    @Override
    public void initialize() {
        // A stored id of 0 means no primary station is chosen, so the service is not asked.
        int stationId = settings().getStationId();
        Station primary = stationId == 0 ? null : service().getStationInfo(stationId);
        List<Station> live = service().getStationsInfo(settings().getLiveStationIds());
        // The fields are assigned only after both service calls return, so a call that throws
        // leaves the previous stations in place.
        mPrimaryStation = primary;
        // Clearing and refilling, rather than reassigning, keeps the list held by callers and
        // groups current.
        mLiveStations.clear();
        mLiveStations.addAll(live);
    }

    @Override
    public List<Station> getLiveStations() {
        return mLiveStations;
    }

    @Override
    public Station getLiveSelectedStation() {
        List<Station> live = mLiveStations;
        // With no live stations this falls back to the primary station, which throws if none is
        // loaded.
        if (live.isEmpty()) return getPrimaryStation();
        return live.get(MathUtils.opt(settings().getSelectedTabStationIndex(), 0, live.size() - 1));
    }

    @Override
    public Station getPrimaryStation() {
        Station primary = mPrimaryStation;
        // Throws instead of returning null, unlike getStation, which returns null when nothing
        // matches.
        if (primary == null) throw LangUtils.error("No primary station loaded");
        return primary;
    }

    @Override
    public StationGroup getStationGroup() {
        // A new group is made on each call, but it wraps the live list itself, so it sees later
        // edits to that list.
        return new StationGroup(mLiveStations);
    }

    @Nullable
    @Override
    public Station getStation(int stationId) {
        // Live stations are searched before the primary one.
        for (Station station : mLiveStations) {
            if (station.getId() == stationId) return station;
        }
        Station primary = mPrimaryStation;
        return primary != null && primary.getId() == stationId ? primary : null;
    }

    /** A tile no longer kept gives a segment made from the tile itself. */
    @Override
    public Segment getSegment(Segment.ShortInfo info) {
        // A miss happens once newer loads have evicted the segment. The rebuilt segment then
        // carries only the fields the tile holds.
        Segment segment = mSegments.get(info.internalId);
        if (segment == null) {
            segment = new Segment();
            segment.setInternalId(info.internalId);
            segment.setTitle(info.title);
            segment.setImageUrl(info.getImageUrl());
            segment.setCategory(info.category);
            segment.setShortDescription(info.getSummary());
        }
        return segment;
    }

    @Nullable
    @Override
    public Underwriting getUnderwriting(Station station, @Nullable StationLayout layout) {
        // A null layout maps to id 0, so screen-level underwriting is the entry whose layout id is
        // 0. The first match in the station's list wins.
        int layoutId = layout == null ? 0 : layout.getId();
        for (Underwriting underwriting : station.getUnderwritings()) {
            if (underwriting.getStationLayoutId() == layoutId) return underwriting;
        }
        return null;
    }

    @Override
    public boolean hasAuthenticatedContent() {
        for (Station station : mLiveStations) {
            for (StationLayout layout : station.getStationLayouts()) {
                // Returns on the first signed-in-only layout found across all live stations.
                if (layout.getAuthenticateMode() == StationLayout.AuthenticateMode.displayAuthenticated) return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUserAuthorized() {
        // The user counts as signed in when credentials can be restored from settings.
        return settings().restoreCreds() != null;
    }

    @Override
    public synchronized Registration.Model registration() {
        // The API is built once and shared by every registration model returned. Synchronization
        // stops two callers from each building one.
        if (mApi == null) mApi = new RbmApiFactory().create();
        return new RegistrationModelImpl(mApi);
    }

    @Override
    public FavoriteManager getFavoriteManager(Station station) {
        return new FavoriteManagerImpl(mContext, station);
    }

    @Override
    public List<Segment.ShortInfo> loadSegments(String url) {
        try {
            // An unparsable URL gives an empty list instead of throwing. A null result from
            // fetchNews also becomes empty, in toShortInfos.
            return toShortInfos(LiveFeeds.fetchNews(new URL(url), null, FEED_TIMEOUT_MILLIS, null, null, null));
        } catch (MalformedURLException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<Segment.ShortInfo> loadSegments(Station station, StationLayout layout) throws MalformedURLException {
        // A maximum of 0 or less is passed as null rather than as a limit.
        Integer max = layout.getMaxSegments() > 0 ? layout.getMaxSegments() : null;
        // Unlike the overload that takes a url, a bad feed URL here throws MalformedURLException
        // to the caller.
        return toShortInfos(LiveFeeds.fetchNews(new URL(layout.getFeedUrl()), null, FEED_TIMEOUT_MILLIS, max, null, null));
    }

    /** Keeps each segment under a new id for getSegment and gives its tile. */
    private List<Segment.ShortInfo> toShortInfos(@Nullable List<Segment> segments) {
        List<Segment.ShortInfo> infos = new ArrayList<>();
        if (segments == null) return infos;
        for (Segment segment : segments) {
            // Each segment gets a fresh id even when the same feed is loaded again, so repeated
            // loads add new cache entries.
            long id = mNextSegmentId.getAndIncrement();
            segment.setInternalId(id);
            mSegments.put(id, segment);
            // The tile summary prefers the short description and falls back to the full
            // description when the short one is empty.
            String summary = LangUtils.isNotEmpty(segment.getShortDescription())
                    ? segment.getShortDescription() : segment.getSegmentDescription();
            infos.add(new Segment.ShortInfo(id, segment.getTitle(), segment.getImageUrl(), segment.hasAudio(),
                    segment.hasVideo(), segment.getCategory(), segment.isSelected(), summary));
        }
        return infos;
    }
}

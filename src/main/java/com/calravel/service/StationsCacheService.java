package com.calravel.service;

import androidx.annotation.Nullable;

import com.annimon.stream.function.Supplier;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.dao.DAOException;
import com.calravel.exception.BookmarkDAOException;
import com.calravel.model.rbm.Credentials;
import com.calravel.model.rbm.RbmApi;
import com.calravel.model.rbm.data.Bookmark;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Schedule;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.impl.RbmApiFactory;
import com.calravel.model.rbm.impl.StationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's front to the station feed: the DAO with the media types and date ranges filled in,
 * the API calls with the user's account, and a cache of station infos and schedules. Calls
 * block; run them off the main thread.
 */
public class StationsCacheService {
    /** How far back on-demand programs are listed. */
    private static final int ON_DEMAND_DAYS = 90;

    private static StationsCacheService sInstance;

    private final AndroidPullStationsDAO mDao = new AndroidPullStationsDAO();
    private final Map<Integer, Station> mStations = new ConcurrentHashMap<>();
    private final Map<String, List<Schedule>> mSchedules = new ConcurrentHashMap<>();
    private volatile Supplier<Credentials> mCredentials;

    private StationsCacheService() {
    }

    /**
     * The one service; its calls send the account the provider gives at the time.
     */
    public static synchronized StationsCacheService getInstance(Supplier<Credentials> credentialsProvider) {
        if (sInstance == null) sInstance = new StationsCacheService();
        sInstance.mCredentials = credentialsProvider;
        return sInstance;
    }

    /**
     * A station's info, fresh from the feed, else the last one loaded; null for an unknown station.
     * A station whose streams differ from the last load sets {@link StationUtils#isStreamsChanged}.
     */
    @Nullable
    public Station getStationInfo(int stationId) {
        Station station = mDao.getStationInfo(stationId);
        if (station == null) return mStations.get(stationId);
        Station last = mStations.put(stationId, station);
        if (last != null && !last.getStreams().equals(station.getStreams())) {
            StationUtils.isStreamsChanged = true;
        }
        return station;
    }

    /**
     * The infos of the stations with the ids, in their order, skipping those that cannot be had.
     */
    public List<Station> getStationsInfo(List<Integer> stationIds) {
        List<Station> result = new ArrayList<>();
        for (Integer id : stationIds) {
            Station station = id == null ? null : getStationInfo(id);
            if (station != null) result.add(station);
        }
        return result;
    }

    /**
     * The station's programs with content in the last {@value #ON_DEMAND_DAYS} days.
     */
    public List<Program> getIndividualOnDemandPrograms(int stationId, boolean enableLogo) {
        Calendar to = startOfDay(new Date());
        to.add(Calendar.DAY_OF_MONTH, 1);
        Calendar from = (Calendar) to.clone();
        from.add(Calendar.DAY_OF_MONTH, -ON_DEMAND_DAYS - 1);
        return mDao.getIndividualOnDemandPrograms(stationId, from.getTime(), to.getTime(),
                StationUtils.getSupportedMediaTypes(), enableLogo);
    }

    /** The on-demand programs of every station. */
    public List<Program> getOnDemandPrograms() {
        return mDao.getOnDemandPrograms(StationUtils.getSupportedMediaTypes());
    }

    /**
     * The program with its segments aired between the dates; null for an unknown program.
     */
    @Nullable
    public Program getOnDemandProgramSegments(int programId, Date from, Date to) {
        return mDao.getOnDemandProgramSegments(programId, from, to);
    }

    public List<Segment> searchSegments(String text, int offset, int limit) throws DAOException {
        return mDao.searchSegments(text, offset, limit);
    }

    /**
     * The station's schedule for the day of the date, kept once loaded; empty when it cannot be had.
     */
    public List<Schedule> getLiveSchedule(int stationId, Date date) {
        String key = stationId + "@" + startOfDay(date).getTimeInMillis();
        List<Schedule> schedule = mSchedules.get(key);
        if (schedule == null) {
            schedule = mDao.getLiveSchedule(stationId, date);
            if (!schedule.isEmpty()) mSchedules.put(key, schedule);
        }
        return schedule;
    }

    public Bookmark createBookmarkByProgramAndSegment(int accountId, int programId, int segmentId) throws BookmarkDAOException {
        return api().createBookmark(accountId, programId, segmentId);
    }

    public Bookmark createBookmarkByStationIdAndGuid(int stationId, String guid) throws BookmarkDAOException {
        return api().createBookmark(stationId, guid);
    }

    /** Bookmarks what the station aired at the time. */
    public Bookmark createBookmarkByTime(int accountId, int stationId, Date time) throws BookmarkDAOException {
        return api().createBookmark(accountId, stationId, time);
    }

    private RbmApi api() {
        RbmApi api = new RbmApiFactory().create();
        api.setCredentials(mCredentials.get());
        return api;
    }

    private static Calendar startOfDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}

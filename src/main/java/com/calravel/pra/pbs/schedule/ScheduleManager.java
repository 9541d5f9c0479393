package com.calravel.pra.pbs.schedule;

import android.net.Uri;

import com.calravel.commons.connection.http.Httpx;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.pra.pbs.schedule.model.Schedule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.DateTime;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads a call sign's TV listings from the feed host.
 */
public class ScheduleManager {
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    private final String mCallSign;
    private final int mStationId;

    public ScheduleManager(String callSign, int stationId) {
        mCallSign = callSign;
        mStationId = stationId;
    }

    /**
     * The listings of the day, with their image URLs; loaded off the main thread, delivered on it.
     */
    public Single<Schedule> loadScheduleWithImages(DateTime day) {
        final String url = AndroidPullStationsDAO.HOST + "/pbs/schedule/" + Uri.encode(mCallSign) + "/"
                + day.toString("yyyyMMdd") + ".json?station_id=" + mStationId;
        return Single.fromCallable(() -> GSON.fromJson(Httpx.get(url).string(), Schedule.class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}

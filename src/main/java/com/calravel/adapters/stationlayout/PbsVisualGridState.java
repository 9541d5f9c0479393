/*
 * Loads today's and tomorrow's PBS schedules for one call sign and shows one channel's listings in
 * a PbsScheduleHolder. loadSchedule shows progress and starts both requests at once. Each day
 * keeps its own Disposable and disposes the previous one before subscribing again, so a repeated
 * load replaces the earlier subscription. Day one hides the progress on success or failure and
 * fills updateViews. Day two fills updateViews2 and leaves progress alone.
 */
package com.calravel.adapters.stationlayout;

import androidx.annotation.Nullable;

import com.calravel.adapters.stationlayout.holders.PbsScheduleHolder;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.pbs.schedule.ScheduleManager;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.pra.pbs.schedule.model.Schedule;
import com.calravel.utils.TimeUtils;

import io.reactivex.disposables.Disposable;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class PbsVisualGridState {
    public final String mChannelId;
    public final String mScheduleCallSign;

    private Schedule mSchedule;
    private Schedule mSchedule2;
    private List<Listing> mListings;
    private List<Listing> mListings2;
    private final ScheduleManager mScheduleManager;
    public PbsScheduleHolder holder;
    public Disposable asyncState;
    public Disposable asyncState2;

    public PbsVisualGridState(PbsScheduleHolder holder, Station station, String scheduleCallSign, String channelId) {
        mChannelId = channelId;
        mScheduleCallSign = scheduleCallSign;
        // One ScheduleManager per state, bound to the call sign and the station id.
        mScheduleManager = new ScheduleManager(scheduleCallSign, station.getId());
        this.holder = holder;
    }

    public void loadSchedule() {
        holder.showProgress();
        loadScheduleDay1();
        loadScheduleDay2();
    }

    private void loadScheduleDay1() {
        if (asyncState != null) {
            asyncState.dispose();
        }

        asyncState = mScheduleManager.loadScheduleWithImages(DateTime.now()) //
                .subscribe(this::onRequestSuccess1, e -> {
                    holder.hideProgress();
                    onRequestFailure(e);
                });
    }

    private void loadScheduleDay2() {
        if (asyncState2 != null) {
            asyncState2.dispose();
        }

        // Day two is now plus one day, which is the same time of day tomorrow.
        asyncState2 = mScheduleManager.loadScheduleWithImages(DateTime.now().plus(Days.ONE)) //
                .subscribe(this::onRequestSuccess2, this::onRequestFailure);
    }

    /**
     * Shared by both days. It does not hide progress; day 1 hides it first, as on success.
     */
    public void onRequestFailure(Throwable throwable) {
        holder.showGenericErrorMsg();
    }

    public void onRequestSuccess1(Schedule schedule) {
        holder.hideProgress();
        // A null schedule is shown as an error after progress has been hidden.
        if (schedule == null) {
            holder.showGenericErrorMsg();
            return;
        }

        mSchedule = schedule;
        // Listings are looked up using the channel id as the feed short name.
        mListings = mSchedule.searchFeedListingsByShortName(mChannelId);
        holder.updateViews(mListings);
    }

    public void onRequestSuccess2(Schedule schedule) {
        if (schedule == null) {
            holder.showGenericErrorMsg();
            return;
        }

        mSchedule2 = schedule;
        mListings2 = mSchedule2.searchFeedListingsByShortName(mChannelId);
        holder.updateViews2(mListings2);
    }

    public boolean isToday() {
        // Reads the day-one schedule, so onRequestSuccess1 must have stored a non-null schedule
        // first.
        return TimeUtils.isToday(mSchedule.getDate());
    }

    /**
     * Null until day one has loaded.
     */
    public @Nullable List<Listing> getListings() {
        return mListings;
    }
}

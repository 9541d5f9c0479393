/*
 * Rotates one list row through the model's live stations, showing each station's name and its
 * current program after prefixes from resources. A java.util.Timer ticks at a period read from a
 * resource integer, in seconds, and starts at once. Each tick is posted to a Handler, which
 * advances the shared index, wrapping to zero, and calls update again. update ignores its argument
 * and reads the station from that index, so both the timer path and the adapter path show the same
 * station. onPause cancels the timer, and onResume builds a new one.
 */
package com.calravel.adapters.stationlayout.holders;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.pra.nowplaying.LoadSchedule;
import com.calravel.utils.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduleHolder extends Holder {
    /**
     * Bound to the Looper of the thread that builds the holder, so the Timer's background ticks
     * are moved back to that thread before views are touched.
     */
    private final Handler mHandler = new Handler();
    private final TextView mTitleTextView;
    private final TextView mProgramTextView;
    /**
     * Index into getLiveStations(); it starts at 0 and is kept below the list size by
     * showNextSchedule.
     */
    private int mCurrentStreamIndex;
    private Timer mTimer;

    public ScheduleHolder(ViewGroup parent) {
        super(R.layout.item_live_schedule, parent);

        mTitleTextView = Ui.findView(itemView, R.id.title);
        mProgramTextView = Ui.findView(itemView, R.id.programTextView);

        int schedulerRotationTimeSeconds = parent.getResources()
                .getInteger(R.integer.stationLayoutScheduleRotationTime);
        long schedulerRotationTimeMillis = TimeUtils.seconds(schedulerRotationTimeSeconds);
        // With delay 0 the first tick runs at once and moves the index from 0 to 1, so with three
        // stations the row shows station 1 first, then 2, then 0.
        scheduleTimer(itemView, schedulerRotationTimeMillis);
    }

    @Override
    public void update(ListItem<StationLayout> listItem) {
        Station station = App.ctx().model().getLiveStations().get(mCurrentStreamIndex);
        Resources resources = itemView.getResources();
        String scheduleTitlePrefix = resources.getString(R.string.stationLayoutScheduleTitlePrefix);
        String scheduleProgramPrefix = resources.getString(R.string.stationLayoutScheduleProgramPrefix);

        mTitleTextView.setText(scheduleTitlePrefix + station.getName());

        // The program comes from a shared map keyed by station id; a missing entry shows the prefix
        // alone.
        String programName = scheduleProgramPrefix +
                Strings.nullToEmpty(LoadSchedule.STATION_CURRENT_PROGRAM_MAP.get(station.getId()));
        mProgramTextView.setText(programName);
    }

    private void scheduleTimer(View view, long schedulerRotationTimeMillis) {
        // Cancelling the previous timer keeps a single rotation running when onResume calls this
        // again.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNextSchedule(view);
                    }
                });
            }
        }, 0, schedulerRotationTimeMillis);
    }

    /**
     * The rotation stops while the row's page is paused or dropped, and starts again on resume.
     */
    @Override
    public void onPause() {
        mTimer.cancel();
    }

    @Override
    public void onResume() {
        scheduleTimer(itemView, TimeUtils.seconds(itemView.getResources().getInteger(R.integer.stationLayoutScheduleRotationTime)));
    }

    /**
     * Update mini-schedule for next station
     */
    private void showNextSchedule(View view) {
        // Example with three stations: 2 becomes 3, which is not below the size, so it wraps back
        // to 0.
        mCurrentStreamIndex++;
        if (App.ctx().model().getLiveStations().size() <= mCurrentStreamIndex) {
            mCurrentStreamIndex = 0;
        }
        if (view != null) {
            update(null);
        }
    }

}

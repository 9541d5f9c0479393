/*
 * Keeps the now-playing data of the shown live station current by polling off the main thread and
 * publishing on it. The owner holds one SnapshotLoading through the hacks field, and startStation
 * replaces any earlier poll, so one instance runs at most one station's loading at a time. Each
 * tick loads the station's playlist and the current program of every live station, which also
 * refreshes the map shared in LoadSchedule. The main thread then sets NowPlayingService's program
 * and name, and sends the station-info broadcast when anything changed.
 */
package com.calravel.pra.nowplaying;

import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.commons.lang.LangUtils;
import com.calravel.fragments.LiveFragment;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.utils.PlaylistDatasource;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Keeps the now-playing data of the live station shown up to date.
 */
public class NowPlayingLiveData {
    public final Hacks hacks = new Hacks();

    public static class Hacks {
        public final SnapshotLoading snapshotLoading = new SnapshotLoading();
    }

    /**
     * Polls, for one station at a time, its playlist and the current program of every live station.
     * A change is published to {@link NowPlayingService} and announced with
     * {@link LiveFragment#STATION_INFO_UPDATE_BROADCAST}.
     */
    public static class SnapshotLoading {
        private static final String TAG = "SnapshotLoading";
        /**
         * Seconds between polls; the first poll runs at once because the interval's initial delay
         * is 0.
         */
        private static final long PERIOD_SECONDS = 30;
        @Nullable
        private Disposable mLoading;

        public void startStation(Station station) {
            // Disposing the earlier poll first keeps two stations from publishing over each other.
            stopLastStation();
            // The interval ticks on the io scheduler, so load's blocking calls stay off the main
            // thread; an error reaching subscribe ends this poll, but failures of the playlist or
            // of a schedule are caught inside load and do not.
            mLoading = Observable.interval(0, PERIOD_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                    .map(tick -> load(station))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SnapshotLoading::publish, e -> Log.w(TAG, "Now playing loading stopped", e));
        }

        public void stopLastStation() {
            if (mLoading != null) {
                mLoading.dispose();
                mLoading = null;
            }
        }

        /** The station's program (if any) and whether anything shown changed. */
        private static Pair<Program, Boolean> load(Station station) {
            // changed starts from the playlist result, so a failed playlist load counts as no
            // change.
            boolean changed = false;
            try {
                changed = PlaylistDatasource.load(station.getId());
            } catch (Exception e) {
                Log.w(TAG, "Can't load the playlist of " + station.getId(), e);
            }
            Program program = null;
            // Iterates a copy of the live stations, not the model's own list.
            for (Station each : new ArrayList<>(App.ctx().model().getLiveStations())) {
                // The map entry is read before and after loadCurrentProgram; a title going to no
                // entry (null) sets changed, while a failed load leaves the entry as it was and
                // adds no change.
                final String before = LoadSchedule.STATION_CURRENT_PROGRAM_MAP.get(each.getId());
                try {
                    final Program current = NowPlayingService.loadCurrentProgram(each);
                    // Only the polled station's program is returned; the other stations are loaded
                    // just for their map entries.
                    if (each.getId() == station.getId()) program = current;
                } catch (Exception e) {
                    Log.w(TAG, "Can't load the schedule of " + each.getId(), e);
                }
                changed |= !LangUtils.equals(before, LoadSchedule.STATION_CURRENT_PROGRAM_MAP.get(each.getId()));
            }
            return new Pair<>(program, changed);
        }

        /**
         * Runs on the main thread, where MutableLiveData.setValue must be called.
         */
        private static void publish(Pair<Program, Boolean> snapshot) {
            final NowPlayingService nowPlaying = App.ctx().nowPlaying();
            final Program program = snapshot.first;
            // A null program clears both the cached program and the shown name.
            nowPlaying.currentLiveProgram = program;
            nowPlaying.programName.setValue(program == null ? null : program.getTitle());
            if (snapshot.second) {
                App.ctx().sendLocalBroadcast(new Intent(LiveFragment.STATION_INFO_UPDATE_BROADCAST));
            }
        }
    }
}

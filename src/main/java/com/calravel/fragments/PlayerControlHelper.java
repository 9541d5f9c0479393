/*
 * Static helpers that point the audio service at a station and decide whether live audio should
 * start without a tap.
 */
package com.calravel.fragments;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.model.rbm.data.Station;
import com.calravel.service.ProgramDataProvider;
import com.calravel.utils.SavedValues;

import java.util.Date;

public class PlayerControlHelper {

    /**
     * Sets the station as live data, starts its snapshot loading and requests its program schedule
     * from the current time.
     */
    public static void updatePlayerState(final Station station) {
        App.getAudioService().setLiveData(station, false);
        App.ctx().nowPlayingLiveData().hacks.snapshotLoading.startStation(station);
        new ProgramDataProvider(App.getStationsService()).getProgramSchedule(station, new Date());
    }

    public static void autoplayIfNeeded() {
        final boolean startAudioAutomatically = Ctx.resBool(R.bool.startLiveAudioAutomatically);
        final boolean showTutorial = Ctx.resBool(R.bool.showTutorial);
        boolean notStarted = !App.getAudioService().isStarted();
        // No station yet (no live data, or the service is not running): nothing to play.
        Station station = App.getAudioService().getStation();
        if (station == null) return;
        boolean audioStartedForStation = App.getAudioService().wasStationAudioStarted(station.getId());
        // The started flag is set before the check below, so only the first call for a station can
        // start playback; later calls see it already set.
        App.getAudioService().setStationAudioStarted(station.getId());
        if (notStarted
                && startAudioAutomatically) {

            // Plays when the service has not started, auto-start is enabled, and either this is
            // not the first start or the tutorial is turned off.
            if (!SavedValues.isFirstStart() || !showTutorial) {
                if (!audioStartedForStation) {
                    App.getAudioService().playLive();
                }
            }
        }
    }
}

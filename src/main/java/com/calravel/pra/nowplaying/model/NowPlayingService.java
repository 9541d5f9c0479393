package com.calravel.pra.nowplaying.model;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.annimon.stream.Optional;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Schedule;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.nowplaying.LoadSchedule;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.utils.PlaylistDatasource;

import java.util.Date;

/**
 * What the live station shown plays now: its current program; songs come from the playlists.
 */
public class NowPlayingService {
    /** The name of the shown live station's current program; null while none is known. */
    public final MutableLiveData<String> programName = new MutableLiveData<>();
    @Nullable
    public volatile Program currentLiveProgram;

    public static Optional<SongInfo> getMostRecentSong(Station station) {
        return Optional.ofNullable(PlaylistDatasource.getMostRecentSong(station.getId()));
    }

    /**
     * Loads the station's schedule of today (blocking) and returns the program on air now, or null;
     * the program's name is kept in {@link LoadSchedule#STATION_CURRENT_PROGRAM_MAP}.
     */
    @Nullable
    public static Program loadCurrentProgram(Station station) {
        final Date now = new Date();
        Program current = null;
        for (Schedule schedule : new AndroidPullStationsDAO().getLiveSchedule(station.getId(), now)) {
            if (schedule.getProgram() != null && schedule.getStartDate() != null && !now.before(schedule.getStartDate())
                    && (schedule.getEndDate() == null || now.before(schedule.getEndDate()))) {
                current = schedule.getProgram();
            }
        }
        if (current == null || current.getTitle() == null) {
            LoadSchedule.STATION_CURRENT_PROGRAM_MAP.remove(station.getId());
        } else {
            LoadSchedule.STATION_CURRENT_PROGRAM_MAP.put(station.getId(), current.getTitle());
        }
        return current;
    }
}

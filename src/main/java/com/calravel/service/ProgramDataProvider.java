package com.calravel.service;

import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Schedule;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.nowplaying.LoadSchedule;

import java.util.Date;

/**
 * Loads live schedules in the background.
 */
public class ProgramDataProvider {
    private final StationsCacheService mService;

    public ProgramDataProvider(StationsCacheService service) {
        mService = service;
    }

    /**
     * Starts loading the station's schedule for the day of the date into the service's cache, and
     * records the program airing at that date as the station's current program.
     */
    public void getProgramSchedule(final Station station, final Date date) {
        new Thread(() -> {
            for (Schedule slot : mService.getLiveSchedule(station.getId(), date)) {
                Program program = slot.getProgram();
                if (slot.isAiringAt(date) && program != null) {
                    LoadSchedule.STATION_CURRENT_PROGRAM_MAP.put(station.getId(), program.getTitle());
                }
            }
        }, "ProgramDataProvider").start();
    }
}

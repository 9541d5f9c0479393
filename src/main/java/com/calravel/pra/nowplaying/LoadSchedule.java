package com.calravel.pra.nowplaying;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program on air of each live station, as the now-playing loading last found it.
 */
public final class LoadSchedule {
    /** Station id to the name of its current program; no entry while none is known. */
    public static Map<Integer, String> STATION_CURRENT_PROGRAM_MAP = new ConcurrentHashMap<>();

    private LoadSchedule() {
    }
}

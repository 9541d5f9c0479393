package com.calravel.utils;

import androidx.annotation.Nullable;

import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recent songs of each station, newest first, as last loaded from the station's playlist.
 */
public final class PlaylistDatasource {
    private static final Gson GSON = new Gson();
    private static final Map<Integer, List<SongInfo>> sPlaylists = new ConcurrentHashMap<>();

    private PlaylistDatasource() {
    }

    @Nullable
    public static SongInfo getMostRecentSong(int stationId) {
        final List<SongInfo> songs = sPlaylists.get(stationId);
        return songs == null || songs.isEmpty() ? null : songs.get(0);
    }

    /**
     * A song is shown only when it names its track.
     */
    public static boolean isValidToShowInPlaylist(@Nullable SongInfo song) {
        return song != null && LangUtils.isNotEmpty(song.trackName);
    }

    /**
     * A new list on each call, which the caller may change.
     */
    public static List<SongInfo> getPlaylistForPlaylist(int stationId) {
        final List<SongInfo> songs = sPlaylists.get(stationId);
        return songs == null ? new ArrayList<>() : new ArrayList<>(songs);
    }

    /**
     * Loads the station's playlist (blocking). Returns whether the newest song changed.
     */
    public static boolean load(int stationId) throws Exception {
        final String json = Httpx.get(AndroidPullStationsDAO.HOST + "/v2/stations/" + stationId + "/playlist.json").string();
        final SongInfo[] songs = GSON.fromJson(json, SongInfo[].class);
        final SongInfo before = getMostRecentSong(stationId);
        sPlaylists.put(stationId, songs == null ? Collections.emptyList() : Arrays.asList(songs));
        return !GSON.toJson(before).equals(GSON.toJson(getMostRecentSong(stationId)));
    }
}

package com.calravel.pra.nowplaying.service;

/**
 * A played song as the station's playlist gives it; any field may be null.
 */
public class SongInfo {
    public String trackName;
    public String artistName;
    public String collectionName;
    public String composerName;
    public String conductor;
    public String ensembles;
    public String trackNumber;
    public String copyright;
    public String thumbnailUrl;
    public String itunesUrl;
    public String amazonUrl;
    public String arkivUrl;
}

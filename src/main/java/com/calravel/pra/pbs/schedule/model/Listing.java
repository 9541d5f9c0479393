package com.calravel.pra.pbs.schedule.model;

import com.google.gson.annotations.SerializedName;

/**
 * One program of a TV channel's day.
 */
public class Listing {
    /** "HHmm", local time. */
    @SerializedName("start_time")
    public String startTime;
    /** Minutes. */
    public int duration;
    public String title;
    @SerializedName("episode_title")
    public String episodeTitle;
    public String description;
    public String image;
}

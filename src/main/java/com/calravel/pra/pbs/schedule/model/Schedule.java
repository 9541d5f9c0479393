package com.calravel.pra.pbs.schedule.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A day of TV listings of one call sign: one feed per channel.
 */
public class Schedule {
    private Date date;
    private List<Feed> feeds;

    public Date getDate() {
        return date;
    }

    /**
     * The listings of the channel with the short name (any case); empty when there is none.
     */
    public List<Listing> searchFeedListingsByShortName(String shortName) {
        if (feeds != null) {
            for (Feed feed : feeds) {
                if (feed.shortName != null && feed.shortName.equalsIgnoreCase(shortName) && feed.listings != null) {
                    return feed.listings;
                }
            }
        }
        return Collections.emptyList();
    }

    static class Feed {
        @SerializedName("short_name")
        String shortName;
        List<Listing> listings;
    }
}

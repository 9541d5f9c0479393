package com.calravel.model.rbm.impl;

import android.content.Context;

import com.calravel.R;
import com.calravel.model.rbm.RbmApi;
import com.calravel.model.rbm.data.Bookmark;

/**
 * Station helpers shared by the screens.
 */
public final class StationUtils {
    /** Set when a reload finds a station's streams changed; the main screen shows its notice and clears it. */
    public static boolean isStreamsChanged;

    private StationUtils() {
    }

    /** The media types the player plays, asked of the feed. */
    public static RbmApi.MediaType[] getSupportedMediaTypes() {
        return new RbmApi.MediaType[]{RbmApi.MediaType.MP3, RbmApi.MediaType.AAC, RbmApi.MediaType.HLS};
    }

    /** The station a branded build is fixed to; 0 in the general build. */
    public static int getBrandStation(Context ctx) {
        return ctx.getResources().getInteger(R.integer.brandStationId);
    }

    /** The bookmarked program's title, else the name the bookmark gives; "" when neither is known. */
    public static String getProgramName(Bookmark bookmark) {
        if (bookmark.getProgram() != null && bookmark.getProgram().getTitle() != null) {
            return bookmark.getProgram().getTitle();
        }
        return bookmark.getProgramName() != null ? bookmark.getProgramName() : "";
    }
}

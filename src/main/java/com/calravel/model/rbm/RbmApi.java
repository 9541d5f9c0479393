package com.calravel.model.rbm;

import androidx.annotation.Nullable;

import com.calravel.commons.serialization.SerializedName;
import com.calravel.exception.BookmarkDAOException;
import com.calravel.model.rbm.data.Bookmark;
import com.calravel.model.rbm.data.Schedule;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * The feed's account API: schedules, bookmarks and sign-in. Calls block; run them off the main thread.
 */
public interface RbmApi {

    /**
     * Media types of streams and programs; toString gives the wire name the feed takes.
     */
    enum MediaType {
        @SerializedName("mp3") MP3,
        @SerializedName("aac") AAC,
        @SerializedName("hls") HLS,
        @SerializedName("authenticated_mp3") AUTHENTICATED_MP3,
        @SerializedName("authenticated_aac") AUTHENTICATED_AAC,
        @SerializedName("video") VIDEO,
        UNKNOWN;

        @Override
        public String toString() {
            return com.calravel.model.rbm.impl.EnumConverter.nameOf(this);
        }
    }

    /**
     * The account sent with later calls; null sends none.
     */
    void setCredentials(@Nullable Credentials credentials);

    /**
     * The station's schedule for the day of the given date; an empty list when it cannot be had.
     */
    List<Schedule> getSchedules(int stationId, Date date);

    Bookmark createBookmark(int accountId, int programId, int segmentId) throws BookmarkDAOException;

    Bookmark createBookmark(int stationId, String guid) throws BookmarkDAOException;

    Bookmark createBookmark(int accountId, int stationId, Date time) throws BookmarkDAOException;

    /**
     * Signs in, registering the login first if the feed does not know it.
     *
     * @return false when the feed refuses the login and password
     * @throws IOException when the feed cannot be reached or answers otherwise
     */
    boolean signIn(String login, String password, String name, int stationId) throws IOException;
}

/*
 * Declares the playback service that the player screens drive. It plays either a station's live
 * stream or an on-demand segment, reports state, position and duration, and passes events to ICY
 * metadata listeners, player listeners, callbacks and timeline listeners. Each add or register
 * method has a matching remove or unregister method.
 */
package com.calravel.pra.player.service;

import androidx.annotation.Nullable;

import com.calravel.component.OnSegmentChangedListener;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.Stream;
import com.calravel.player.icy.IcyReader;
import com.calravel.player.legacy.PlayerListener;
import com.calravel.pra.player.OnTimelineChangeListener;

import java.util.Collection;

public interface IAudioService {

    interface Callback {

        void onSwitchToLive(Station liveStream);

        void onSwitchToOnDemand(Segment segment);

        void onPrerollStarted();
    }

    boolean isStarted();

    boolean isPlaying();

    boolean isPaused();

    boolean isLiveMode();

    default boolean isOnDemandMode() {
        // On-demand mode needs live mode to be off and a segment to be set; with no segment and
        // live mode off, neither mode reports true.
        return !isLiveMode() && getSegment() != null;
    }

    boolean wasStationAudioStarted(int stationId);

    void setStationAudioStarted(int stationId);

    @Nullable
    Station getStation();

    @Nullable
    Stream getStream();

    @Nullable
    Segment getSegment();

    /** Seconds. */
    int getPosition();

    /** Seconds; 0 for the live stream. */
    int getDuration();

    /** Seconds behind live. */
    long getTimeToLive();

    void setLiveData(@Nullable Station station, boolean isDark);

    void playLive();

    void setSegments(@Nullable Collection<Segment> segments);

    void playOnDemand(@Nullable Segment segment);

    /**
     * Takes milliseconds, while getPosition and getDuration report seconds, so a position read
     * from them must be scaled first: 90 s becomes 90000.
     */
    void seekTo(int timeMs);

    /**
     * Takes seconds, unlike seekTo.
     */
    void seekRelative(int secs);

    void resume();

    void pause();

    void play();

    void stop();

    void addIcyMetadataListener(IcyReader.OnMetadataListener listener);

    void removeIcyMetadataListener(IcyReader.OnMetadataListener listener);

    void addPlayerListener(PlayerListener listener);

    void removePlayerListener(PlayerListener listener);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setOnSegmentChangeListener(OnSegmentChangedListener listener);

    void registerOnTimelineChangeListener(OnTimelineChangeListener listener);

    void unregisterOnTimelineChangeListener(OnTimelineChangeListener listener);
}

package com.calravel.pra.player;

import androidx.annotation.Nullable;

import com.calravel.component.OnSegmentChangedListener;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.Stream;
import com.calravel.player.icy.IcyReader;
import com.calravel.player.legacy.PlayerListener;
import com.calravel.pra.player.service.IAudioService;

import java.util.Collection;

public class DummyAudioService implements IAudioService {

    @Override
    public boolean isStarted() {
        // isStarted, isPlaying and isPaused all return false, so a caller sees the player as
        // neither playing nor paused.
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isLiveMode() {
        return false;
    }

    @Override
    public boolean wasStationAudioStarted(int stationId) {
        // Returns false every time, because setStationAudioStarted below records nothing and the
        // answer can never change.
        return false;
    }

    @Override
    public void setStationAudioStarted(int stationId) {
        // ignore
    }

    /**
     * Station, stream and segment are all null, which the Nullable annotations allow.
     */
    @Nullable
    @Override
    public Station getStation() {
        return null;
    }

    @Nullable
    @Override
    public Stream getStream() {
        return null;
    }

    @Nullable
    @Override
    public Segment getSegment() {
        return null;
    }

    /**
     * Position and duration are both zero, and BluetoothHelper's scaling by 1000 keeps them at
     * zero.
     */
    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public long getTimeToLive() {
        // A time to live of zero, with no live data ever held.
        return 0;
    }

    @Override
    public void setLiveData(@Nullable Station station, boolean isDark) {
        // ignore
    }

    @Override
    public void playLive() {
        // ignore
    }

    @Override
    public void setSegments(@Nullable Collection<Segment> segments) {
        // ignore
    }

    @Override
    public void playOnDemand(@Nullable Segment segment) {
        // ignore
    }

    @Override
    public void seekTo(int timeMs) {
        // ignore
    }

    @Override
    public void seekRelative(int secs) {
        // ignore
    }

    @Override
    public void resume() {
        // ignore
    }

    @Override
    public void pause() {
        // ignore
    }

    @Override
    public void play() {
        // ignore
    }

    @Override
    public void stop() {
        // ignore
    }

    @Override
    public void addIcyMetadataListener(IcyReader.OnMetadataListener listener) {
        // ignore
    }

    @Override
    public void removeIcyMetadataListener(IcyReader.OnMetadataListener listener) {
        // ignore
    }

    /**
     * Listeners are not kept, so adding and then removing one has no effect.
     */
    @Override
    public void addPlayerListener(PlayerListener listener) {
        // ignore
    }

    @Override
    public void removePlayerListener(PlayerListener listener) {
        // ignore
    }

    @Override
    public void addCallback(IAudioService.Callback callback) {
        // ignore
    }

    @Override
    public void removeCallback(IAudioService.Callback callback) {
        // ignore
    }

    @Override
    public void setOnSegmentChangeListener(OnSegmentChangedListener listener) {
        // ignore
    }

    /**
     * Timeline listeners are dropped in the same way as the other listeners.
     */
    @Override
    public void registerOnTimelineChangeListener(OnTimelineChangeListener listener) {
        // ignore
    }

    @Override
    public void unregisterOnTimelineChangeListener(OnTimelineChangeListener listener) {
        // ignore
    }
}

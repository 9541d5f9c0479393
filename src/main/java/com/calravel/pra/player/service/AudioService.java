/*
 * Plays one MediaPlayer at a time, for the live stream or an on-demand segment, and reports to
 * static listener sets. start releases any earlier player, creates a new one and prepares it
 * asynchronously; onPrepared starts it unless a pause came first, then runs the one-second
 * timeline ticker on the main looper and the ICY reader. No player means stopped, a player with
 * mPaused means paused, otherwise playing, even while preparing. Completion moves to the next
 * segment of the setSegments list; an error or the list's end stops and releases the player.
 */
package com.calravel.pra.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.component.OnSegmentChangedListener;
import com.calravel.fragments.MenuFragment;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.Stream;
import com.calravel.player.icy.IcyReader;
import com.calravel.player.legacy.AudioServiceStatus;
import com.calravel.player.legacy.PlayerListener;
import com.calravel.pra.player.OnTimelineChangeListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the selected station's live stream or on-demand segments with a MediaPlayer. Positions
 * and durations are read in seconds, seeks are given in milliseconds. The listener sets are static
 * so that registrations outlive a service the system stopped and started again.
 */
public class AudioService extends Service implements IAudioService {

    private static final String TAG = "AudioService";
    /**
     * Period of the timeline ticks in milliseconds.
     */
    private static final int TIMELINE_PERIOD_MS = 1000;

    @Nullable
    private static AudioService sInstance;

    /**
     * CopyOnWriteArraySet lets a listener add or remove listeners while being notified; adding the
     * same listener twice keeps one entry.
     */
    private static final Set<PlayerListener> sPlayerListeners = new CopyOnWriteArraySet<>();
    private static final Set<Callback> sCallbacks = new CopyOnWriteArraySet<>();
    private static final Set<OnTimelineChangeListener> sTimelineListeners = new CopyOnWriteArraySet<>();
    private static final Set<IcyReader.OnMetadataListener> sIcyListeners = new CopyOnWriteArraySet<>();
    @Nullable
    private static OnSegmentChangedListener sSegmentListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids of stations whose live audio was started in this service instance; entries are only ever
     * added.
     */
    private final Set<Integer> mStartedStations = new HashSet<>();
    /**
     * The play-all list that onCompletion walks; the current segment is found in it with indexOf,
     * by equals.
     */
    private final List<Segment> mSegments = new ArrayList<>();

    @Nullable
    private MediaPlayer mPlayer;
    /**
     * True once the current player is prepared; release resets it, so before then positions read 0
     * and seeks are ignored.
     */
    private boolean mPrepared;
    /**
     * Set by pause, cleared by resume and release; isPlaying checks only this and mPlayer, so a
     * preparing player counts as playing.
     */
    private boolean mPaused;
    private boolean mLiveMode = true;
    @Nullable
    private Station mStation;
    @Nullable
    private Stream mStream;
    @Nullable
    private Segment mSegment;
    @Nullable
    private IcyReader mIcyReader;
    /** Time the live stream spent paused since it was last (re)started, and when the pause began. */
    private long mLiveDelayMs;
    /**
     * elapsedRealtime at the last pause, so time spent in deep sleep counts as paused time too.
     */
    private long mPausedAt;

    /**
     * Posts itself again each second only while playing; pause and release remove it, and
     * startTicker removes a pending run first so two chains never run together.
     */
    private final Runnable mTimelineTicker = new Runnable() {
        @Override
        public void run() {
            notifyTimeline();
            if (isPlaying()) mHandler.postDelayed(this, TIMELINE_PERIOD_MS);
        }
    };

    @Nullable
    public static AudioService getInstance() {
        return sInstance;
    }

    /**
     * Starts the service unless it runs already; a start refused while the app is in the
     * background is left for the next call.
     */
    public static void start(Context context) {
        // Sends no start intent while an instance exists.
        if (sInstance != null) return;
        try {
            // Starting a service from the background can throw IllegalStateException on newer
            // Android versions; it is logged and the next call tries again.
            context.startService(new Intent(context, AudioService.class));
        } catch (IllegalStateException e) {
            Log.w(TAG, "service not started: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // The notification's presenter listens only while the service exists, from onCreate to
        // onDestroy.
        App.ctx().notification().getPresenter().onViewLifecycleStart();
    }

    @Override
    public void onDestroy() {
        App.ctx().notification().getPresenter().onViewLifecycleStop();
        // release stops the ticker, the player and the ICY reader before the instance is cleared.
        release();
        sInstance = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null refuses it.
        return null;
    }

    @Override
    public boolean isStarted() {
        return mPlayer != null;
    }

    @Override
    public boolean isPlaying() {
        // True also while the player is still preparing, as long as it was not paused.
        return mPlayer != null && !mPaused;
    }

    @Override
    public boolean isPaused() {
        return mPlayer != null && mPaused;
    }

    @Override
    public boolean isLiveMode() {
        return mLiveMode;
    }

    @Override
    public boolean wasStationAudioStarted(int stationId) {
        return mStartedStations.contains(stationId);
    }

    @Override
    public void setStationAudioStarted(int stationId) {
        mStartedStations.add(stationId);
    }

    @Nullable
    @Override
    public Station getStation() {
        return mStation;
    }

    @Nullable
    @Override
    public Stream getStream() {
        return mStream;
    }

    @Nullable
    @Override
    public Segment getSegment() {
        return mSegment;
    }

    @Override
    public int getPosition() {
        // Whole seconds, truncated: 61500 ms gives 61; always 0 in live mode.
        return mLiveMode ? 0 : getPositionMs() / 1000;
    }

    @Override
    public int getDuration() {
        return mLiveMode ? 0 : getDurationMs() / 1000;
    }

    @Override
    public long getTimeToLive() {
        if (!mLiveMode || mPlayer == null) return 0;
        // Stored delay plus the running pause: an earlier 10 s pause and 5 s into the current one
        // give 15000 ms, returned as 15.
        long delay = mLiveDelayMs + (mPaused ? SystemClock.elapsedRealtime() - mPausedAt : 0);
        return delay / 1000;
    }

    /**
     * A dark station has no live audio. A new station replaces the live stream that plays.
     */
    @Override
    public void setLiveData(@Nullable Station station, boolean isDark) {
        // Only a different non-null station counts as a change; null or the same id leaves
        // playback as it is, though mStream is still updated.
        boolean changed = station != null && (mStation == null || station.getId() != mStation.getId());
        mStation = station;
        // A dark station keeps mStation but has no stream, so playLive then refuses to start.
        mStream = station == null || isDark ? null : station.getDefaultStream();
        if (changed && mLiveMode) {
            // A playing live stream switches to the new station at once; otherwise the callbacks
            // only learn of the new station.
            if (isPlaying()) {
                playLive();
            } else {
                for (Callback c : sCallbacks) c.onSwitchToLive(station);
            }
        }
    }

    @Override
    public void playLive() {
        // Without a station, a stream or its URL nothing changes, not even the mode.
        if (mStation == null || mStream == null || Strings.isNullOrEmpty(mStream.getUrl())) {
            Log.w(TAG, "playLive(): no live stream");
            return;
        }
        mLiveMode = true;
        mSegment = null;
        // Marked as started before preparing, so it counts even if preparing then fails.
        setStationAudioStarted(mStation.getId());
        for (Callback c : sCallbacks) c.onSwitchToLive(mStation);
        start(mStream.getUrl());
    }

    @Override
    public void setSegments(@Nullable Collection<Segment> segments) {
        mSegments.clear();
        // A null collection leaves the list empty, so the next completion stops.
        if (segments != null) mSegments.addAll(segments);
    }

    @Override
    public void playOnDemand(@Nullable Segment segment) {
        if (segment == null || !segment.hasAudio()) {
            Log.w(TAG, "playOnDemand(): no audio");
            return;
        }
        mLiveMode = false;
        mSegment = segment;
        for (Callback c : sCallbacks) c.onSwitchToOnDemand(segment);
        start(segment.getAudioUrl());
    }

    @Override
    public void seekTo(int timeMs) {
        // Ignored for live and before preparation; the target is clamped to 0 through the
        // duration, so -5000 becomes 0.
        if (mLiveMode || mPlayer == null || !mPrepared) return;
        mPlayer.seekTo(Math.max(0, Math.min(timeMs, getDurationMs())));
        notifyTimeline();
    }

    @Override
    public void seekRelative(int secs) {
        // Position 10000 ms with -15 s gives -5000, which seekTo clamps to 0.
        seekTo(getPositionMs() + secs * 1000);
    }

    @Override
    public void resume() {
        if (!isPaused()) return;
        mPaused = false;
        // Adds the finished pause to the live delay so getTimeToLive keeps counting it after
        // resuming.
        if (mLiveMode) mLiveDelayMs += SystemClock.elapsedRealtime() - mPausedAt;
        if (mPrepared) {
            // mPlayer is non-null here, because isPaused checked it.
            mPlayer.start();
            notifyStatus(AudioServiceStatus.RESUMED);
            startTicker();
        } else {
            // Not yet prepared: onPrepared starts the player, as it now sees mPaused false.
            notifyStatus(AudioServiceStatus.PREPARING);
        }
    }

    /**
     * A pause before the media is prepared keeps it from starting once prepared.
     */
    @Override
    public void pause() {
        if (!isPlaying()) return;
        mPaused = true;
        mPausedAt = SystemClock.elapsedRealtime();
        // An unprepared player is not paused; mPaused alone holds it back in onPrepared.
        if (mPrepared) mPlayer.pause();
        mHandler.removeCallbacks(mTimelineTicker);
        notifyStatus(AudioServiceStatus.PAUSED);
    }

    @Override
    public void play() {
        // A pause is resumed; otherwise play starts over from the source, live from the station's
        // stream or on-demand from the current segment, which only logs when it is null.
        if (isPaused()) {
            resume();
        } else if (mLiveMode) {
            playLive();
        } else {
            playOnDemand(mSegment);
        }
    }

    @Override
    public void stop() {
        // Without a player nothing happens, so the menu reset and STOPPED are sent once per
        // player.
        if (mPlayer == null) return;
        release();
        MenuFragment.updateNowPlayingNone();
        notifyStatus(AudioServiceStatus.STOPPED);
    }

    @Override
    public void addIcyMetadataListener(IcyReader.OnMetadataListener listener) {
        sIcyListeners.add(listener);
        // Adding or removing a listener may start or stop the ICY reader at once.
        updateIcyReader();
    }

    @Override
    public void removeIcyMetadataListener(IcyReader.OnMetadataListener listener) {
        sIcyListeners.remove(listener);
        updateIcyReader();
    }

    @Override
    public void addPlayerListener(PlayerListener listener) {
        sPlayerListeners.add(listener);
    }

    @Override
    public void removePlayerListener(PlayerListener listener) {
        sPlayerListeners.remove(listener);
    }

    @Override
    public void addCallback(Callback callback) {
        sCallbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        sCallbacks.remove(callback);
    }

    @Override
    public void setOnSegmentChangeListener(OnSegmentChangedListener listener) {
        // Only one segment listener is held; a new one replaces the previous.
        sSegmentListener = listener;
    }

    @Override
    public void registerOnTimelineChangeListener(OnTimelineChangeListener listener) {
        sTimelineListeners.add(listener);
    }

    @Override
    public void unregisterOnTimelineChangeListener(OnTimelineChangeListener listener) {
        sTimelineListeners.remove(listener);
    }

    private void start(String url) {
        // The previous player and ticker are released first, so only one MediaPlayer exists at a
        // time.
        release();
        // Each new start, live or on-demand, begins the live delay again from 0.
        mLiveDelayMs = 0;
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnCompletionListener(mp -> onCompletion());
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        player.setOnErrorListener((mp, what, extra) -> {
            onError("MediaPlayer error " + what + "/" + extra);
            return true;
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            for (PlayerListener l : sPlayerListeners) l.onBufferingUpdate(percent);
        });
        // PREPARING goes out before setDataSource, so a failing source gives PREPARING and then
        // STOPPED through onError.
        notifyStatus(AudioServiceStatus.PREPARING);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            onError(e);
        }
    }

    private void onPrepared() {
        mPrepared = true;
        // A pause during preparation leaves the player prepared but not started; resume starts it.
        if (mPaused) return;
        mPlayer.start();
        if (!mLiveMode) {
            MenuFragment.updateNowPlayingOnDemand(mSegment);
        } else if (mStation != null) {
            String program = App.ctx().nowPlaying().programName.getValue();
            // Live notification: the station name and the last published program name, or "" when
            // none is known.
            App.ctx().notification().update(mStation.getName(), Strings.nullToEmpty(program), "", true);
        }
        notifyStatus(AudioServiceStatus.START_PLAYING);
        startTicker();
        updateIcyReader();
    }

    /**
     * An on-demand segment of the play-all list goes on with the next one.
     */
    private void onCompletion() {
        for (PlayerListener l : sPlayerListeners) l.onCompletion();
        // indexOf gives -1 when the segment is not in the list, so next is 0 and playback stops; a
        // segment at index 2 of 3 gives next 3 and also stops.
        int next = mLiveMode ? -1 : mSegments.indexOf(mSegment) + 1;
        if (next > 0 && next < mSegments.size()) {
            Segment segment = mSegments.get(next);
            playOnDemand(segment);
            // The segment listener is told after playback of the new segment has begun.
            if (sSegmentListener != null) sSegmentListener.onSegmentChanged(segment);
        } else {
            stop();
        }
    }

    private void onError(Object error) {
        Log.w(TAG, "playback error: " + error);
        for (PlayerListener l : sPlayerListeners) l.onError(error);
        // Every error ends in stop, which releases the player and sends STOPPED.
        stop();
    }

    private void release() {
        mHandler.removeCallbacks(mTimelineTicker);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mPaused = false;
        // mPrepared is false by now, so this stops any running ICY reader.
        updateIcyReader();
    }

    /**
     * The metadata reader runs only while a live stream plays and someone listens.
     */
    private void updateIcyReader() {
        // Needs live mode, a prepared player, a stream and at least one listener.
        boolean wanted = mLiveMode && mPrepared && mStream != null && !sIcyListeners.isEmpty();
        if (mIcyReader != null && !wanted) {
            mIcyReader.stop();
            mIcyReader = null;
        } else if (mIcyReader == null && wanted) {
            mIcyReader = new IcyReader(mStream.getUrl(), title -> {
                for (IcyReader.OnMetadataListener l : sIcyListeners) l.onMetadata(title);
            });
            mIcyReader.start();
        }
    }

    private void startTicker() {
        mHandler.removeCallbacks(mTimelineTicker);
        mHandler.post(mTimelineTicker);
    }

    private int getPositionMs() {
        return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    private int getDurationMs() {
        // MediaPlayer gives -1 when no duration is known, as for streams; that is clamped to 0.
        return mPlayer != null && mPrepared && !mLiveMode ? Math.max(0, mPlayer.getDuration()) : 0;
    }

    private void notifyStatus(AudioServiceStatus status) {
        // Position is read once and the same value goes to every listener.
        long position = getPositionMs();
        for (PlayerListener l : sPlayerListeners) l.onStatusUpdated(status, position);
    }

    private void notifyTimeline() {
        int position = getPositionMs();
        int duration = getDurationMs();
        for (OnTimelineChangeListener l : sTimelineListeners) l.onTimelineChanged(position, duration);
    }
}

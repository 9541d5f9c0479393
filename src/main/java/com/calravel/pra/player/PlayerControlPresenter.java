/*
 * Connects one player view to the audio service. onViewLifecycleStart registers as player listener
 * and callback and brings the view to the service's current mode and play state;
 * onViewLifecycleStop removes those and the timeline registration. Status and buffering reports
 * drive the view's buttons and seek bar, timeline ticks store the duration that buffering
 * percentages are scaled by, and the view's commands go straight to the service.
 */
package com.calravel.pra.player;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.player.legacy.AudioServiceStatus;
import com.calravel.player.legacy.PlayerListener;
import com.calravel.pra.player.service.IAudioService;

/**
 * Drives a player view from the audio service's states and passes the view's commands on to it.
 * The view starts and stops it with its own lifecycle; times reach the view in milliseconds.
 */
public class PlayerControlPresenter implements Player.Presenter, PlayerListener, IAudioService.Callback,
        OnTimelineChangeListener {

    /**
     * Step of doBackward and doForward in seconds; the service turns it into milliseconds.
     */
    private static final int SEEK_STEP_SECS = 15;

    private final Player.View mView;
    /**
     * Last duration from a timeline tick in ms; reset to 0 on each mode switch and left at 0 for
     * live.
     */
    private int mDurationMs;

    public PlayerControlPresenter(Player.View view) {
        mView = view;
    }

    @Override
    public void onViewLifecycleStart() {
        IAudioService service = App.getAudioService();
        service.addPlayerListener(this);
        service.addCallback(this);
        // Replays the current mode and then the play state, since a view starting late has missed
        // the earlier callbacks.
        if (service.isOnDemandMode()) {
            onSwitchToOnDemand(service.getSegment());
        } else {
            onSwitchToLive(service.getStation());
        }
        if (service.isPlaying()) {
            mView.goPlay();
        } else if (service.isPaused()) {
            mView.goPause();
        } else {
            mView.goStop();
        }
    }

    @Override
    public void onViewLifecycleStop() {
        IAudioService service = App.getAudioService();
        service.removePlayerListener(this);
        service.removeCallback(this);
        // Timeline listening is turned on only through listenToTimelineChange, but is removed here
        // as well so a stopped view gets no ticks.
        service.unregisterOnTimelineChangeListener(this);
    }

    @Override
    public void doTogglePlayPause() {
        IAudioService service = App.getAudioService();
        // A playing service always pauses; a paused one resumes from any view.
        if (service.isPlaying()) {
            service.pause();
        } else if (service.isPaused() || !(mView instanceof NotificationHelper)) {
            // The notification's button (also a video's) only resumes audio it shows; it starts none.
            service.play();
        }
    }

    @Override
    public void doStop() {
        App.getAudioService().stop();
    }

    @Override
    public void doSwitchToLive() {
        App.getAudioService().playLive();
    }

    @Override
    public void listenToTimelineChange(boolean doListen) {
        if (doListen) {
            App.getAudioService().registerOnTimelineChangeListener(this);
        } else {
            App.getAudioService().unregisterOnTimelineChangeListener(this);
        }
    }

    @Override
    public void doBackward() {
        App.getAudioService().seekRelative(-SEEK_STEP_SECS);
    }

    @Override
    public void doForward() {
        App.getAudioService().seekRelative(SEEK_STEP_SECS);
    }

    @Override
    public void onStatusUpdated(AudioServiceStatus status, long position) {
        switch (status) {
            case PREPARING:
                mView.goStart();
                mView.showDisabledPause();
                break;
            case START_PLAYING:
                mView.goPlay();
                break;
            case RESUMED:
                mView.goResume();
                break;
            case PAUSED:
                mView.goPause();
                break;
            case STOPPED:
                mView.goStop();
                break;
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        mView.setBufferProgress(percent);
        // Seek-available position in ms: a duration of 600000 at 40 percent gives 240000; with a
        // duration of 0, as for live, it stays 0.
        mView.setSeekAvailablePos(mDurationMs * percent / 100);
    }

    @Override
    public void onCompletion() {
        // STOPPED or the next segment follows
    }

    @Override
    public void onError(@Nullable Object error) {
        // STOPPED follows
    }

    @Override
    public void onSwitchToLive(@Nullable Station station) {
        // The duration is reset so buffering does not scale by the previous item's length; seek
        // buttons go off because the service ignores seeks in live mode.
        mDurationMs = 0;
        mView.setSeekBkwdButtonEnabled(false);
        mView.setSeekFrwdButtonEnabled(false);
        mView.goLive(station);
    }

    @Override
    public void onSwitchToOnDemand(Segment segment) {
        // The duration stays unknown until the first timeline tick; on-demand audio can be sought
        // both ways.
        mDurationMs = 0;
        mView.setSeekBkwdButtonEnabled(true);
        mView.setSeekFrwdButtonEnabled(true);
        mView.goOnDemand(segment);
    }

    @Override
    public void onPrerollStarted() {
        mView.showDisabledPause();
    }

    @Override
    public void onTimelineChanged(int positionMs, int durationMs) {
        mDurationMs = durationMs;
        mView.setSeekMaxPos(durationMs);
        mView.setSeekCurrentPos(positionMs);
        mView.showPassedTime(positionMs);
        // Remaining time is clamped at 0: position 605000 with duration 600000 shows 0, and live,
        // with duration 0, always shows 0.
        mView.showRemainingTime(Math.max(0, durationMs - positionMs));
    }
}

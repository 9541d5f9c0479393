/*
 * Acts as the player view for a presenter created with it. The presenter's go, set and show
 * callbacks drive the play button, titles, seek bar and times, while clicks call the presenter or
 * the audio service from App. Attaching to a window starts the audio service and then the
 * presenter's lifecycle and timeline listening; detaching stops them in reverse order. A segment
 * offered through setTempAudioSegment holds the title area and makes goLive and goOnDemand return
 * early until the play button starts it or back to live clears it.
 */
package com.calravel.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.R;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.PlayerControlPresenter;
import com.calravel.pra.player.service.AudioService;
import com.calravel.pra.player.service.IAudioService;

import java.util.Locale;

/**
 * The player bar: play/pause, stop, back to live and the title on top; below, while not
 * collapsed, the seek panel (on demand only) and the share panel.
 */
public class PlayerControl extends LinearLayout implements Player.View, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private final Player.Presenter mPresenter = new PlayerControlPresenter(this);

    private final ImageButton mPlayPauseButton;
    private final ProgressBar mBufferingProgress;
    private final TextView mTitle;
    private final TextView mSubtitle;
    private final View mLiveButton;
    private final View mDetails;
    private final View mSeekPanel;
    private final View mBackwardButton;
    private final View mForwardButton;
    private final SeekBar mSeekBar;
    private final TextView mPassedTime;
    private final TextView mRemainingTime;
    private final ProgressBar mBufferProgress;

    /**
     * True while live is shown: goLive sets it and showSegment clears it. updateLiveButton reads
     * it.
     */
    private boolean mLive = true;
    /**
     * True while the user drags the seek bar, so position updates don't move the thumb under the
     * finger.
     */
    private boolean mTracking;
    /** A segment shown ready to play without having been started. */
    @Nullable
    private Segment mTempSegment;

    public PlayerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_player_control, this);
        mPlayPauseButton = findViewById(R.id.playPauseButton);
        mBufferingProgress = findViewById(R.id.bufferingProgress);
        mTitle = findViewById(R.id.playerTitle);
        mSubtitle = findViewById(R.id.playerSubtitle);
        mLiveButton = findViewById(R.id.liveButton);
        mDetails = findViewById(R.id.playerDetails);
        mSeekPanel = findViewById(R.id.seekPanel);
        mBackwardButton = findViewById(R.id.backwardButton);
        mForwardButton = findViewById(R.id.forwardButton);
        mSeekBar = findViewById(R.id.seekBar);
        mPassedTime = findViewById(R.id.passedTimeTextView);
        mRemainingTime = findViewById(R.id.remainingTimeTextView);
        mBufferProgress = findViewById(R.id.bufferProgress);

        mPlayPauseButton.setOnClickListener(this);
        findViewById(R.id.stopButton).setOnClickListener(this);
        findViewById(R.id.playerInfo).setOnClickListener(this);
        mLiveButton.setOnClickListener(this);
        mBackwardButton.setOnClickListener(this);
        mForwardButton.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The service is started before the presenter begins listening to it.
        AudioService.start(getContext());
        mPresenter.onViewLifecycleStart();
        mPresenter.listenToTimelineChange(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        mPresenter.listenToTimelineChange(false);
        mPresenter.onViewLifecycleStop();
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.playPauseButton) {
            // A pending offered segment is started directly on the audio service, then forgotten
            // so the next click toggles play and pause.
            if (mTempSegment != null) {
                App.getAudioService().playOnDemand(mTempSegment);
                mTempSegment = null;
            } else {
                mPresenter.doTogglePlayPause();
            }
        } else if (id == R.id.stopButton) {
            mPresenter.doStop();
        } else if (id == R.id.liveButton) {
            // Cleared first, because goLive returns early while a segment is offered.
            mTempSegment = null;
            mPresenter.doSwitchToLive();
        } else if (id == R.id.backwardButton) {
            mPresenter.doBackward();
        } else if (id == R.id.forwardButton) {
            mPresenter.doForward();
        } else if (id == R.id.playerInfo) {
            // Collapses the details when they are visible, and expands them otherwise.
            collapse(mDetails.getVisibility() == VISIBLE);
        }
    }

    /**
     * True hides the seek and share panels, false shows them again.
     */
    public void collapse(boolean collapse) {
        mDetails.setVisibility(collapse ? GONE : VISIBLE);
    }

    /**
     * Shows the bar where on-demand content is shown, or hides it there.
     */
    public void forceOnDemandVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Offers the segment for playing; the play button starts it.
     */
    public void setTempAudioSegment(Segment segment) {
        IAudioService service = App.getAudioService();
        // Nothing to offer if this segment is already started; the check uses equals, so an equal
        // segment object also counts.
        if (segment.equals(service.getSegment()) && service.isStarted()) return;
        mTempSegment = segment;
        showSegment(segment);
        // Shows play, since the offered segment isn't playing until it is clicked.
        showPlayButton(true);
    }

    @Override
    public void goLive(@Nullable Station station) {
        // While a segment is offered, presenter updates leave its title in place.
        if (mTempSegment != null) return;
        mLive = true;
        mTitle.setText(station != null ? station.getName() : "");
        mSubtitle.setText(R.string.player_control_live);
        mSeekPanel.setVisibility(GONE);
        updateLiveButton();
    }

    @Override
    public void goOnDemand(Segment segment) {
        if (mTempSegment != null) return;
        showSegment(segment);
    }

    @Override
    public void goStart() {
        mBufferingProgress.setVisibility(VISIBLE);
    }

    @Override
    public void goPlay() {
        // While a segment is still offered, the button stays on play even if something else is
        // playing.
        showPlayButton(mTempSegment != null);
        updateLiveButton();
    }

    @Override
    public void goResume() {
        goPlay();
    }

    @Override
    public void showDisabledPause() {
        mPlayPauseButton.setImageResource(R.drawable.ic_action_pause);
        mPlayPauseButton.setEnabled(false);
    }

    /**
     * Also pauses what plays, for callers that hide the bar.
     */
    @Override
    public void goPause() {
        if (App.getAudioService().isPlaying()) {
            App.getAudioService().pause();
        }
        showPlayButton(true);
        updateLiveButton();
    }

    @Override
    public void goStop() {
        showPlayButton(true);
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mPassedTime.setText("");
        mRemainingTime.setText("");
        updateLiveButton();
    }

    @Override
    public void setSeekFrwdButtonEnabled(boolean enabled) {
        mForwardButton.setEnabled(enabled);
    }

    @Override
    public void setSeekBkwdButtonEnabled(boolean enabled) {
        mBackwardButton.setEnabled(enabled);
    }

    @Override
    public void showRemainingTime(int timeMs) {
        // For example, 95,000 ms shows as -1:35.
        mRemainingTime.setText("-" + formatTime(timeMs));
    }

    @Override
    public void showPassedTime(int timeMs) {
        mPassedTime.setText(formatTime(timeMs));
    }

    @Override
    public void setSeekAvailablePos(int value) {
        mSeekBar.setSecondaryProgress(value);
    }

    @Override
    public void setSeekCurrentPos(int value) {
        // Skipped while the user drags; the final position is sent to the service on release.
        if (!mTracking) mSeekBar.setProgress(value);
    }

    @Override
    public void setSeekMaxPos(int value) {
        mSeekBar.setMax(value);
    }

    @Override
    public void setBufferProgress(int value) {
        mBufferProgress.setProgress(value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's drags preview the time here.
        if (fromUser) mPassedTime.setText(formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mTracking = false;
        // Seeks once on release rather than on every progress change.
        App.getAudioService().seekTo(seekBar.getProgress());
    }

    private void showSegment(Segment segment) {
        mLive = false;
        mTitle.setText(segment.getTitle());
        Program program = segment.getProgram();
        // Subtitle order: the news label for news feeds first, then the program title, and
        // otherwise a general on-demand label.
        if (segment.isNewsFeed()) {
            mSubtitle.setText(R.string.player_control_news);
        } else if (program != null) {
            mSubtitle.setText(program.getTitle());
        } else {
            mSubtitle.setText(R.string.player_control_on_demand);
        }
        mSeekPanel.setVisibility(VISIBLE);
        updateLiveButton();
    }

    private void showPlayButton(boolean play) {
        mBufferingProgress.setVisibility(GONE);
        // Hides the spinner shown by goStart and enables the button again after showDisabledPause.
        mPlayPauseButton.setImageResource(play ? R.drawable.ic_action_play : R.drawable.ic_action_pause);
        mPlayPauseButton.setEnabled(true);
    }

    /**
     * Back to live is offered on demand when a live stream is set, and live once it lags.
     */
    private void updateLiveButton() {
        IAudioService service = App.getAudioService();
        // Live with a time-to-live of 0 hides the button; on demand shows it whenever the service
        // has a stream.
        boolean show = mLive ? service.getTimeToLive() > 0 : service.getStream() != null;
        mLiveButton.setVisibility(show ? VISIBLE : GONE);
    }

    private static String formatTime(int timeMs) {
        // Integer division truncates, so 61,999 ms shows as 1:01. Minutes don't roll into hours,
        // so 3,700 s shows as 61:40. Locale.US keeps the digits ASCII.
        int secs = timeMs / 1000;
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
    }
}

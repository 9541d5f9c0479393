/*
 * Wraps an ExoPlayer instance and its PlayerView so that SbtVideoView can drive it through the
 * Player interface, and it also acts as its own SbtVideoViewAdapter by returning itself as the
 * player and the PlayerView as the view. The constructor builds the player once and binds it to
 * the view, so the two fields stay tied together for the object's lifetime. setUri picks an HLS or
 * progressive source from the URI and prepares the player, while start and pause only toggle
 * play-when-ready, so playback begins once a source is prepared. Listener callbacks are translated
 * from ExoPlayer events into the smaller Player.Listener set.
 */
package com.calravel.player.video;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.calravel.commons.lang.LangUtils;

import java.util.Arrays;

public class ExoVideoPlayerAdapter implements Player, SbtVideoViewAdapter {

    private final SimpleExoPlayer mExoPlayer;
    private final PlayerView mSimpleExoPlayerView;
    @Nullable private Player.Listener mListener;
    private final Context mContext;

    public ExoVideoPlayerAdapter(Context context) {
        this.mContext = context;
        mExoPlayer = createExoPlayer(context);
        mSimpleExoPlayerView = new PlayerView(context);
        mSimpleExoPlayerView.setPlayer(mExoPlayer);
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    @Override
    public void setExtraAdGroupMarkers(long[] msArray) {
        // Every marker is flagged as already played, so three markers give {true, true, true}, and
        // a null array passes null for both arrays.
        final boolean[] playedAdGroups;
        if (msArray == null) {
            playedAdGroups = null;
        } else {
            playedAdGroups = trueArray(msArray.length);
        }
        mSimpleExoPlayerView.setExtraAdGroupMarkers(msArray, playedAdGroups);
    }

    @Override
    public void start() {
        // Only sets play-when-ready, so nothing plays until setUri has prepared a source, and the
        // flag carries over to a later prepare.
        mExoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        mExoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void stop() {
        // After stopping, the player must be prepared again through setUri before it can play.
        mExoPlayer.stop();
    }

    @Override
    public void next() {
        LangUtils.notImplemented();
    }

    @Override
    public void prev() {
        LangUtils.notImplemented();
    }

    @Override
    public void seekTo(int msec) {
        mExoPlayer.seekTo(msec);
    }

    @Override
    public void seek(int sec) {
        // A relative seek in seconds is converted to milliseconds, so at position 30000 with sec =
        // 10 this seeks to 40000, and a negative sec seeks backward.
        int current = getPosition();
        seekTo(current + sec * 1000);
    }

    @Override
    public int getPosition() {
        // ExoPlayer reports a long in milliseconds, which is narrowed here to the int that the
        // Player interface uses.
        return (int) mExoPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return (int) mExoPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // STATE_IDLE is the lowest state, so this is true while buffering, ready or ended as long
        // as play-when-ready is set.
        return mExoPlayer.getPlaybackState() > ExoPlayer.STATE_IDLE &&
                mExoPlayer.getPlayWhenReady();
    }

    @Override
    public void setListener(Player.Listener listener) {
        // A null listener is ignored, and each non-null call registers an additional ExoPlayer
        // listener, none of which are removed here.
        if (listener != null) {
            mExoPlayer.addListener(new ExoPlayer.EventListener() {
                // Remembers the last seen playback state, so completion is reported only on
                // entering STATE_ENDED and not on repeated callbacks in that state.
                private int mOldState = ExoPlayer.STATE_IDLE;

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    // onPrepared is signalled whenever loading starts, which can happen more than
                    // once per source.
                    if (isLoading) {
                        listener.onPrepared();
                    }
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState != mOldState) {
                        if (playbackState == ExoPlayer.STATE_ENDED) {
                            listener.onCompletion();
                        }
                    }
                    mOldState = playbackState;
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    listener.onError();
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                    // Do nothing (for now).
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    // Do nothing (for now).
                }

                @Override
                public void onSeekProcessed() {
                    // Do nothing (for now).
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroupArray,
                                            TrackSelectionArray trackSelectionArray) {
                    // Do nothing (for now).
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    // Do nothing (for now).
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    // Do nothing (for now).
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    // Do nothing (for now).
                }
            });
        }
    }

    @Override
    public void setUri(Uri uri) {
        final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // A new bandwidth meter and data source factory are built on each call, so nothing is
        // shared between successive URIs.
        final String userAgent = Util.getUserAgent(mContext, "SbtPlayer");
        final DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(mContext, userAgent, bandwidthMeter);
        final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        final BaseMediaSource mediaSource;
        // HLS URIs get an HlsMediaSource, and every other inferred type falls back to the
        // progressive source with the default extractors.
        int type = inferContentType(uri.toString());
        if (type == C.TYPE_HLS) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                    extractorsFactory).createMediaSource(uri);
        }
        // Preparing replaces any previous source, and if start has already set play-when-ready,
        // playback begins once buffered.
        mExoPlayer.prepare(mediaSource);
    }

    @Override
    public void setController(Object controller) {
        // Any non-null controller enables the PlayerView's built-in controls, and the object
        // itself is not used.
        mSimpleExoPlayerView.setUseController(controller != null);
    }

    @Override
    public View getView(SbtVideoView sbtVideoView) {
        return mSimpleExoPlayerView;
    }

    //
    // Private
    //

    SimpleExoPlayer getExoPlayer() {
        return mExoPlayer;
    }

    private static SimpleExoPlayer createExoPlayer(Context context) {
        final AdaptiveTrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        // Adaptive selection lets the player switch between track variants as the measured
        // bandwidth changes.
        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        // CaptioningManager exists from KitKat on, and when the user has system captions enabled,
        // English text tracks are preferred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final CaptioningManager captioningManager
                    = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);

            if (captioningManager.isEnabled()) {
                trackSelector.setParameters(trackSelector.getParameters()
                        .buildUpon()
                        .setPreferredTextLanguage("en")
                        .build());
            }
        }
        final DefaultLoadControl loadControl = new DefaultLoadControl();
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        return new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
    }

    private static int inferContentType(String uri) {
        // Checks the raw string first and then the parsed Uri, returning HLS as soon as either
        // form is detected as HLS, so a path ending in .m3u8 returns on the first check.
        int type = Util.inferContentType(uri);
        if (type == C.TYPE_HLS) {
            return C.TYPE_HLS;
        }
        final Uri parsedUri = Uri.parse(uri);
        type = Util.inferContentType(parsedUri);
        if (type == C.TYPE_HLS) {
            return C.TYPE_HLS;
        }
        // When a scheme is present the parsed-Uri result is returned, and without one the
        // string-based result is returned instead.
        if (LangUtils.isNotEmpty(parsedUri.getScheme())) {
            return type;
        }
        return Util.inferContentType(uri);
    }

    private static boolean[] trueArray(int len) {
        final boolean[] bools = new boolean[len];
        Arrays.fill(bools, true);
        return bools;
    }
}

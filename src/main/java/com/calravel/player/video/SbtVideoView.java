/*
 * A FrameLayout that hosts a playback view supplied by an SbtVideoViewAdapter and forwards the
 * Player calls to that adapter's player, adding extra controls when the adapter is an
 * ExoVideoPlayerAdapter. setAdapter must run before any Player method, because the forwarding
 * calls use the player it stores. While attached to a window, the view listens for cast sessions.
 * When a session connects, it pauses local playback and hands the current URI, media info,
 * duration and position to SbtPlayer.sRemote, which also receives the URI from setUri whenever a
 * remote is already connected.
 */
package com.calravel.player.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.common.net.MediaType;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.util.Ui;
import com.calravel.player.MediaInfoBuilder;
import com.calravel.player.R;
import com.calravel.player.SbtPlayer;
import com.calravel.player.remote.cast.CastHelper;
import com.calravel.player.remote.cast.RemoteCastSessionListener;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class SbtVideoView extends FrameLayout implements Player {

    private static final String TAG = SbtVideoView.class.getSimpleName();
    private View mView;
    private SbtVideoViewAdapter adapter;
    private Player mPlayer;
    private Uri mUri;
    /**
     * Registered with the cast session manager when the view attaches and removed when it
     * detaches.
     */
    private CastSessionListener mCastSessionListener = new CastSessionListener();
    /**
     * Media metadata filled in by the caller, which startRemote copies into the remote player's
     * info before setting the URL, type, live flag and duration.
     */
    public final MediaInfoBuilder info = new MediaInfoBuilder();

    public SbtVideoView(Context context) {
        super(context);
    }

    public SbtVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SbtVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SbtVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setAdapter(SbtVideoViewAdapter adapter) {
        // Removes the previous adapter's view so that only one playback surface is hosted.
        if (mView != null) {
            removeView(mView);
        }

        this.adapter = adapter;

        mView = adapter.getView(this);
        if (mView != null) {
            // Index 0 places the playback view beneath the controls layout that is inflated
            // afterwards.
            addView(mView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        mPlayer = adapter.getPlayer();

        if (adapter instanceof ExoVideoPlayerAdapter) {
            // The added controls layout holds the media route button that the cast setup below and
            // setDisplayCast look up, and it is inflated only for the Exo adapter.
            inflate(getContext(), R.layout.sbtplayer__additional_video_controls, this);

            if (CastHelper.isCastOk()) {
                final MediaRouteButton mediaRouteButton =
                        Ui.find(this, R.id.media_route_button);
                CastButtonFactory.setUpMediaRouteButton(
                        getContext().getApplicationContext(),
                        mediaRouteButton);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (CastHelper.isCastOk()) {
            CastContext.getSharedInstance(BaseApp.getInstance()).getSessionManager()
                    .addSessionManagerListener(mCastSessionListener, CastSession.class);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (CastHelper.isCastOk()) {
            CastContext.getSharedInstance(BaseApp.getInstance()).getSessionManager()
                    .removeSessionManagerListener(mCastSessionListener, CastSession.class);
        }
    }

    @Override
    public void start() {
        if (adapter instanceof ExoVideoPlayerAdapter) {
            // For the Exo adapter, local playback is skipped while a remote device is connected,
            // so the video is not started locally as well.
            if (!SbtPlayer.sRemote.isConnected()) {
                mPlayer.start();
            }
        } else {
            mPlayer.start();
        }
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void next() {
        mPlayer.next();
    }

    @Override
    public void prev() {
        mPlayer.prev();
    }

    @Override
    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    @Override
    public void seek(int sec) {
        mPlayer.seek(sec);
    }

    @Override
    public int getPosition() {
        return mPlayer.getPosition();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public void setListener(@Nullable Player.Listener listener) {
        mPlayer.setListener(listener);
    }

    @Override
    public void setUri(Uri uri) {
        // Kept so that startRemote can send the same URI when a cast session connects later.
        this.mUri = uri;

        mPlayer.setUri(uri);

        // The local player is prepared in both cases, and when a remote is already connected the
        // URI is also sent there.
        if (SbtPlayer.sRemote.isConnected()) {
            startRemote();
        }
    }

    @Override
    public void setController(Object controller) {
        mPlayer.setController(controller);
    }

    public void setShareIntent(@Nullable Intent intent) {
        final View shareView = findViewById(R.id.share);
        if (intent != null) {
            shareView.setVisibility(VISIBLE);
            shareView.setContentDescription(getContext().getString(R.string.sbt_video_view_share));
            // On each click the intent is wrapped in a system chooser.
            shareView.setOnClickListener(v -> startShareChooser(intent));
        } else {
            shareView.setVisibility(GONE);
            shareView.setOnClickListener(null);
        }
    }

    public void setShareIntentLoader(@Nullable Single<Intent> single) {
        final View shareView = findViewById(R.id.share);
        // If the layout has no share view, the loader is ignored entirely.
        if (shareView == null) {
            return;
        }
        if (single != null) {
            shareView.setVisibility(VISIBLE);
            shareView.setContentDescription(getContext().getString(R.string.sbt_video_view_share));
            // The Single is subscribed afresh on each click, so its work reruns for every tap, and
            // its result is moved to the main thread before the chooser starts.
            shareView.setOnClickListener(v ->
                single
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SbtVideoView.this::startShareChooser)
            );
        } else {
            shareView.setVisibility(GONE);
            shareView.setOnClickListener(null);
        }
    }

    public void setExtraAdGroupMarkers(long[] msArray) {
        adapter.setExtraAdGroupMarkers(msArray);
    }

    private void startShareChooser(@NonNull Intent intent) {
        getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.sbt_video_view_share)));
    }

    private void startRemote() {
        // Without a URI from setUri there is nothing to cast, so only a warning is logged.
        if (mUri == null) {
            Log.w(TAG, "SBT Player Remote: No data to play");
            return;
        }

        SbtPlayer.sRemote.hacks.localAudioPlayerImpl = null;
        // Starts from the caller's info and then overrides the URL, a generic video content type,
        // the non-live flag and the local duration.
        SbtPlayer.sRemote.info
                .copyFrom(info)
                .url(mUri.toString())
                .contentType(MediaType.ANY_VIDEO_TYPE.toString())
                .live(false)
                .duration(getDuration());
        // A negative local position is clamped to zero, so -1 becomes 0.
        SbtPlayer.sRemote.setPosition(Math.max(getPosition(), 0));
        SbtPlayer.sRemote.start();
    }

    public void setDisplayCast(boolean value) {
        // The media route button exists only in the controls inflated for the Exo adapter.
        if (adapter instanceof ExoVideoPlayerAdapter) {
            Ui.setDisplaying(findViewById(R.id.media_route_button), value);
        }
    }

    private class CastSessionListener implements RemoteCastSessionListener {

        @Override
        public void onConnected(CastSession session) {
            // Local playback is paused before casting starts, and since disconnecting does nothing
            // here, it stays paused until another call resumes it.
            SbtVideoView.this.pause();
            startRemote();
        }

        @Override public void onDisconnected(CastSession session) {}
    }
}

/*
 * Adapts the YouTube Android Player API to the app's Player and SbtVideoViewAdapter interfaces.
 * The constructor places a YouTubePlayerSupportFragment in a FrameLayout through the activity's
 * fragment manager, and getView returns that container. initialize starts asynchronous player
 * setup, and youTubePlayer is assigned only in onInitializationSuccess. Playback calls therefore
 * depend on the listener's onSuccess having fired first.
 */
package com.calravel.video;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.calravel.R;
import com.calravel.player.video.Player;
import com.calravel.player.video.SbtVideoView;
import com.calravel.player.video.SbtVideoViewAdapter;
import com.calravel.utils.UrlUtils;

public class YoutubeViewAdapter implements Player, SbtVideoViewAdapter, YouTubePlayer.OnInitializedListener {
    private final Context mContext;
    private final YouTubePlayerSupportFragment youTubePlayerSupportFragment;
    private final String devKey;
    private final FrameLayout view;
    private YouTubePlayer youTubePlayer;
    private SbtVideoViewAdapter.Listener listener;

    public YoutubeViewAdapter(Context context) {
        this.mContext = context;
        youTubePlayerSupportFragment = new YouTubePlayerSupportFragment();
        devKey = context.getString(R.string.youtubeDeveloperKey);
        view = new FrameLayout(this.mContext);
        // A generated unique id lets the fragment transaction target this container.
        view.setId(ViewCompat.generateViewId());
        // The context must be an AppCompatActivity or the cast throws. commit is asynchronous, so
        // the fragment attaches later.
        FragmentManager supportFragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.add(view.getId(), youTubePlayerSupportFragment);
        transaction.commit();
    }

    @Override
    public void initialize(SbtVideoViewAdapter.Listener listener) {
        // The listener is stored before initializing because both initialization callbacks call
        // it.
        this.listener = listener;
        youTubePlayerSupportFragment.initialize(devKey, this);
    }

    @Override
    public void setController(@Nullable Object o) {

    }

    @Override
    public void start() {
        youTubePlayer.play();
    }

    @Override
    public void pause() {
        youTubePlayer.pause();
    }

    @Override
    public void stop() {
        // Stop is mapped to pause.
        youTubePlayer.pause();
    }

    @Override
    public void next() {
        youTubePlayer.next();
    }

    @Override
    public void prev() {
        youTubePlayer.previous();
    }

    @Override
    public void seekTo(int seekPos) {
        // Takes an absolute position in milliseconds.
        youTubePlayer.seekToMillis(seekPos);
    }

    @Override
    public void seek(int jump) {
        // Takes seconds relative to the current position. For example, jump 10 becomes 10000 ms
        // forward and -5 becomes 5000 ms back.
        youTubePlayer.seekRelativeMillis(jump * 1000);
    }

    @Override
    public int getPosition() {
        return youTubePlayer.getCurrentTimeMillis();
    }

    @Override
    public int getDuration() {
        return youTubePlayer.getDurationMillis();
    }

    @Override
    public boolean isPlaying() {
        return youTubePlayer.isPlaying();
    }

    @Override
    public void setListener(@Nullable Player.Listener listener) {
        // The listener is not kept. onPrepared is reported right away.
        if (listener != null) {
            listener.onPrepared();
        }
    }

    @Override
    public void setUri(Uri uri) {
        // The id is found as it was when this player was chosen, without any later query
        // parameters. URLs without an id are ignored.
        String videoId = UrlUtils.findYoutubeId(uri.toString());
        if (videoId != null) {
            youTubePlayer.loadVideo(videoId);
        }
    }

    @Override
    @Nullable
    public View getView(SbtVideoView videoView) {
        // The same container is returned for every videoView.
        return view;
    }

    @Override
    public boolean useShareIntent() {
        return false;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // wasRestored is not consulted.
        this.youTubePlayer = player;
        listener.onSuccess();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Failure leaves the player null before the listener's onError is called.
        this.youTubePlayer = null;
        listener.onError();
    }

    @Override
    public Player getPlayer() {
        return this;
    }
}

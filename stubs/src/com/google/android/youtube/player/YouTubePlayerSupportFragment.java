// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which no registry serves;
// an androidx Fragment here. It shows nothing: its player keeps the state the calls give it, and it plays
// only a loaded 11-character video id.
package com.google.android.youtube.player;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new StandInPlayer(), false);
    }

    private static class StandInPlayer implements YouTubePlayer {
        private boolean mPlaying, mLoaded;
        private int mPosition;

        @Override public void loadVideo(String videoId) { mPosition = 0; mPlaying = mLoaded = videoId.matches("[\\w-]{11}"); }
        @Override public void play() { mPlaying = mLoaded; }
        @Override public void pause() { mPlaying = false; }
        @Override public void next() { }
        @Override public void previous() { }
        @Override public void seekToMillis(int millis) { mPosition = Math.max(millis, 0); }
        @Override public void seekRelativeMillis(int millis) { seekToMillis(mPosition + millis); }
        @Override public int getCurrentTimeMillis() { return mPosition; }
        @Override public int getDurationMillis() { return 0; }
        @Override public boolean isPlaying() { return mPlaying; }
    }
}

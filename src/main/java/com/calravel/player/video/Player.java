package com.calravel.player.video;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * A video backend's playback calls; positions and durations are in milliseconds, a relative seek in
 * seconds.
 */
public interface Player {
    void start();

    void pause();

    void stop();

    void next();

    void prev();

    void seekTo(int msec);

    void seek(int amount);

    int getPosition();

    int getDuration();

    boolean isPlaying();

    void setListener(@Nullable Listener listener);

    void setUri(Uri uri);

    void setController(@Nullable Object controller);

    interface Listener {
        void onPrepared();

        void onError();

        void onCompletion();
    }
}

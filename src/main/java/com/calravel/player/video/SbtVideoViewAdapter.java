/*
 * Defines what a backend supplies to SbtVideoView: a player and an optional view, plus hooks whose
 * defaults succeed immediately, ignore markers and allow sharing.
 */
package com.calravel.player.video;

import android.view.View;

import androidx.annotation.Nullable;

public interface SbtVideoViewAdapter {

    default void initialize(Listener l) {
        l.onSuccess();
    }

    @Nullable View getView(SbtVideoView sbtVideoView);

    Player getPlayer();

    default void setExtraAdGroupMarkers(long[] msArray) {
    }

    default boolean useShareIntent() {
        return true;
    }

    interface Listener {

        void onSuccess();

        default void onError() {
            // Intentionally do nothing.
        }
    }
}

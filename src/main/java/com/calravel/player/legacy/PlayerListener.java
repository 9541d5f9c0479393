/*
 * Callbacks through which a player reports status with position, buffering percent, completion and
 * errors.
 */
package com.calravel.player.legacy;

import androidx.annotation.Nullable;

public interface PlayerListener {

    void onStatusUpdated(AudioServiceStatus status, long position);

    void onBufferingUpdate(int percent);

    void onCompletion();

    void onError(@Nullable Object error);
}

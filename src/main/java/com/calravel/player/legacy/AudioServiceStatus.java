package com.calravel.player.legacy;

/**
 * PREPARING while the media loads, START_PLAYING when it starts to sound, RESUMED after a pause,
 * STOPPED when playback ends for any reason.
 */
public enum AudioServiceStatus {
    PREPARING, START_PLAYING, PAUSED, RESUMED, STOPPED
}

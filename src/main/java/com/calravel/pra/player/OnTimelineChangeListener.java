package com.calravel.pra.player;

/**
 * Position and duration in milliseconds; duration is 0 for the live stream.
 */
public interface OnTimelineChangeListener {

    void onTimelineChanged(int positionMs, int durationMs);
}

/*
 * Narrows the nine cast session callbacks to two. Started and resumed call onConnected, and ended
 * and suspended call onDisconnected. Starting, ending, resuming and the failure callbacks do
 * nothing by default. Implementers write only the two methods, but any default can still be
 * overridden.
 */
package com.calravel.player.remote.cast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * A cast session listener told only when a session becomes usable (started or resumed) and when
 * it stops being so (ended or suspended).
 */
public interface RemoteCastSessionListener extends SessionManagerListener<CastSession> {
    void onConnected(CastSession session);

    void onDisconnected(CastSession session);

    @Override default void onSessionStarting(CastSession session) {}
    @Override default void onSessionStarted(CastSession session, String sessionId) { onConnected(session); }
    @Override default void onSessionStartFailed(CastSession session, int error) {}
    @Override default void onSessionEnding(CastSession session) {}
    @Override default void onSessionEnded(CastSession session, int error) { onDisconnected(session); }
    @Override default void onSessionResuming(CastSession session, String sessionId) {}
    @Override default void onSessionResumed(CastSession session, boolean wasSuspended) { onConnected(session); }
    @Override default void onSessionResumeFailed(CastSession session, int error) {}
    /**
     * A suspended session counts as disconnected, and a later onSessionResumed reports onConnected
     * again.
     */
    @Override default void onSessionSuspended(CastSession session, int reason) { onDisconnected(session); }
}

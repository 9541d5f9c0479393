/*
 * Plays media on a connected cast device through the one shared Remote. Callers fill its info
 * builder and position, start() loads that item, and the cast framework's status callbacks are
 * turned into the app's PlayerListener events. Each call looks up the current cast session again
 * through client(). When cast is unusable or no session is connected, start() does nothing and
 * status updates are ignored.
 */
package com.calravel.player;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.player.legacy.AudioServiceStatus;
import com.calravel.player.legacy.PlayerListener;
import com.calravel.player.remote.cast.CastHelper;

public final class SbtPlayer {
    /** The player of the connected cast device; without a cast session it is not connected and plays nothing. */
    public static final Remote sRemote = new Remote();

    private SbtPlayer() {
    }

    public static class Hacks {
        /** The local audio player the remote side hands playback back to, if any. */
        @Nullable public Object localAudioPlayerImpl;
    }

    public static class Remote extends RemoteMediaClient.Callback {
        public final Hacks hacks = new Hacks();
        public final MediaInfoBuilder info = new MediaInfoBuilder();
        @Nullable private PlayerListener mListener;
        private long mPosition;
        /**
         * The last player state onStatusUpdated saw. It is reset to unknown on each load, so the
         * first PLAYING after a load reports START_PLAYING.
         */
        private int mLastState = MediaStatus.PLAYER_STATE_UNKNOWN;

        public boolean isConnected() {
            return client() != null;
        }

        public void setAudioServiceListener(@Nullable PlayerListener listener) {
            mListener = listener;
        }

        public void setPosition(long positionMs) {
            mPosition = positionMs;
        }

        /** Loads {@link #info} on the cast device from the set position and plays it. */
        public void start() {
            RemoteMediaClient client = client();
            if (client == null) {
                return;
            }
            // Removing the callback before adding it keeps repeated start() calls from registering
            // this object twice on the same client.
            client.unregisterCallback(this);
            client.registerCallback(this);
            mLastState = MediaStatus.PLAYER_STATE_UNKNOWN;
            // Autoplay starts playback without a separate play call. The start point is the
            // position set earlier, in milliseconds, and it is not cleared after loading.
            client.load(info.build(), new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(mPosition).build());
        }

        @Override
        public void onStatusUpdated() {
            RemoteMediaClient client = client();
            // Without a listener the update is dropped, and mLastState is not updated either.
            if (client == null || mListener == null) {
                return;
            }
            int state = client.getPlayerState();
            long position = client.getApproximateStreamPosition();
            switch (state) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    // PLAYING after PAUSED reports RESUMED, after any other state reports
                    // START_PLAYING, and repeated PLAYING updates report nothing. For example,
                    // LOADING, PLAYING, PAUSED, PLAYING gives PREPARING, START_PLAYING, PAUSED,
                    // RESUMED.
                    if (mLastState == MediaStatus.PLAYER_STATE_PAUSED) {
                        mListener.onStatusUpdated(AudioServiceStatus.RESUMED, position);
                    } else if (mLastState != state) {
                        mListener.onStatusUpdated(AudioServiceStatus.START_PLAYING, position);
                    }
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    mListener.onStatusUpdated(AudioServiceStatus.PAUSED, position);
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_LOADING:
                    mListener.onStatusUpdated(AudioServiceStatus.PREPARING, position);
                    break;
                // The idle state is split by reason: finished becomes onCompletion, an error
                // becomes onError with no detail, and any other reason becomes STOPPED.
                case MediaStatus.PLAYER_STATE_IDLE:
                    int reason = client.getIdleReason();
                    if (reason == MediaStatus.IDLE_REASON_FINISHED) {
                        mListener.onCompletion();
                    } else if (reason == MediaStatus.IDLE_REASON_ERROR) {
                        mListener.onError(null);
                    } else {
                        mListener.onStatusUpdated(AudioServiceStatus.STOPPED, position);
                    }
                    break;
            }
            // This runs for states outside the switch too, so the next PLAYING is compared against
            // them.
            mLastState = state;
        }

        @Nullable
        private static RemoteMediaClient client() {
            if (!CastHelper.isCastOk()) {
                return null;
            }
            CastSession session = CastContext.getSharedInstance(BaseApp.getInstance()).getSessionManager().getCurrentCastSession();
            // A session that exists but is not connected counts as having no client.
            return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
        }
    }
}

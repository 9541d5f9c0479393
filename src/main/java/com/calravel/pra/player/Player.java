/*
 * Contracts for a presenter-driven player UI. Presenter takes user actions and view lifecycle
 * events, and the view interfaces receive state to display. View combines the control, seek-bar
 * and buffer views with switching between live and on-demand, so a single implementation such as
 * NotificationHelper receives every callback and can ignore the ones it doesn't show.
 */
package com.calravel.pra.player;

import androidx.annotation.Nullable;

import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;

public interface Player {

    interface Presenter {

        void onViewLifecycleStart();

        void onViewLifecycleStop();

        void doTogglePlayPause();

        void doStop();

        void doSwitchToLive();

        void listenToTimelineChange(boolean doListen);

        void doBackward();

        void doForward();
    }

    interface SimpleControlView {

        /**
         * A default that does nothing, so views that don't react to start need not override it.
         */
        default void goStart() {
            // ignore
        }

        void goPlay();

        void goResume();

        void showDisabledPause();

        void goPause();

        void goStop();
    }

    /**
     * Adds enabling and disabling of the seek buttons to the simple play, pause and stop controls.
     */
    interface FullControlView extends SimpleControlView {

        void setSeekFrwdButtonEnabled(boolean enabled);

        void setSeekBkwdButtonEnabled(boolean enabled);
    }

    interface SeekBarControlView {

        void showRemainingTime(int timeMs);

        void showPassedTime(int timeMs);

        void setSeekAvailablePos(int value);

        void setSeekCurrentPos(int value);

        void setSeekMaxPos(int value);
    }

    interface PlayerBufferView {

        void setBufferProgress(int value);
    }

    /**
     * Extending all three view interfaces means every implementer must handle seek and buffer
     * updates, even if it does nothing with them.
     */
    interface View extends FullControlView, SeekBarControlView, PlayerBufferView {

        void goLive(@Nullable Station station);

        void goOnDemand(Segment segment);

    }
}

/*
 * register and unregister attach and detach one receiver for both actions on the given context,
 * and a flag makes each act once. The PendingIntents built here broadcast those actions to this
 * package; once registered, the receiver turns them into presenter calls.
 */
package com.calravel.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.calravel.App;
import com.calravel.pra.player.Player;

/**
 * Carries the play/pause and stop taps of the notification and the widget, as broadcasts of this
 * app, to a presenter.
 */
public class BroadcastCommunicator {

    private static final String ACTION_PLAY_PAUSE = App.keys.action("player.PLAY_PAUSE");
    private static final String ACTION_STOP = App.keys.action("player.STOP");

    private final Context mContext;
    private final Player.Presenter mPresenter;
    /**
     * Guards both directions: unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered.
     */
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action that matches neither constant is ignored.
            if (ACTION_PLAY_PAUSE.equals(intent.getAction())) {
                mPresenter.doTogglePlayPause();
            } else if (ACTION_STOP.equals(intent.getAction())) {
                mPresenter.doStop();
            }
        }
    };

    public BroadcastCommunicator(Context context, Player.Presenter presenter) {
        mContext = context;
        mPresenter = presenter;
    }

    /**
     * Repeated calls register once; unregister() without a registration does nothing.
     */
    public void register() {
        if (mRegistered) return;
        mRegistered = true;
        IntentFilter filter = new IntentFilter(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_STOP);
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    public void unregister() {
        if (!mRegistered) return;
        mRegistered = false;
        mContext.unregisterReceiver(mReceiver);
    }

    public PendingIntent createPlayPauseIntent() {
        return createIntent(ACTION_PLAY_PAUSE, 1);
    }

    public PendingIntent createStopIntent() {
        return createIntent(ACTION_STOP, 2);
    }

    private PendingIntent createIntent(String action, int requestCode) {
        // Limits delivery to receivers in this app's package.
        Intent intent = new Intent(action).setPackage(mContext.getPackageName());
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
        // FLAG_IMMUTABLE stops the holder from changing the intent, and Android requires a
        // mutability flag from API 31.
        return PendingIntent.getBroadcast(mContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

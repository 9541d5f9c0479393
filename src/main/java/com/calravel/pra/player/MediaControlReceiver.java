/*
 * Maps media-button broadcasts to the notification presenter's commands. Only key-down events act,
 * so one press makes one command. Play and pause check the audio service's state and toggle only
 * when it differs, while the play/pause and headset keys always toggle. Next and fast-forward seek
 * forward; previous and rewind seek back.
 */
package com.calravel.pra.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.calravel.App;

/**
 * Takes the media buttons of headsets, cars and remote controls to the notification's presenter.
 */
public class MediaControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press sends a down and an up event; acting on both would toggle twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        Player.Presenter presenter = App.ctx().notification().getPresenter();
        boolean playing = App.getAudioService().isPlaying();
        // Key codes not listed fall through the switch and do nothing.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                presenter.doTogglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!playing) presenter.doTogglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (playing) presenter.doTogglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                presenter.doStop();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                presenter.doForward();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                presenter.doBackward();
                break;
        }
    }
}

/*
 * Publishes the current title, artist and play or pause state to one media session shared by the
 * whole process, so that Bluetooth audio devices can show them. notify creates and activates that
 * session on its first call and registers the media button receiver. It then returns early unless
 * A2DP audio is on. Otherwise it reads duration and position from the app's audio service, scales
 * them by 1000 and writes them into the session's metadata and playback state. isEnabled and
 * isPairedAudioDevice are separate checks on the adapter and on audio routing.
 */
package com.calravel.pra.player;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calravel.App;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.pra.player.service.IAudioService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BluetoothHelper {

    /**
     * Created by the first notify call and reused by every later call; no code here releases it.
     */
    private static MediaSessionCompat sMediaSession;

    public static void notify(String channelName, String artistName, boolean playbackState) {
        BaseApp ctx = BaseApp.getInstance();
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        // initialize media session
        if (sMediaSession == null) {
            sMediaSession = new MediaSessionCompat(ctx, "PlayerServiceMediaSession");
            sMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            sMediaSession.setActive(true);
            ComponentName mediaButtonReceiver = new ComponentName(App.ctx().getPackageName(), MediaControlReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }

        if (!audioManager.isBluetoothA2dpOn()) {
            return;
        }

        IAudioService player = App.getAudioService();
        // Live mode reports zero duration and position. Otherwise the service values are
        // multiplied by 1000, so a duration of 180 becomes 180000.
        long duration = player.isLiveMode() ? 0 : player.getDuration();
        duration *= 1000;
        long currentPos = !player.isLiveMode() ? player.getPosition() : 0;
        currentPos *= 1000;

        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, channelName);
        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, channelName);
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        sMediaSession.setMetadata(metadata.build());

        int state = playbackState ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // setActions(0) offers no transport actions. The state carries the scaled position, speed
        // 1 and the current elapsed realtime, which a remote device can use to move progress
        // forward on its own.
        PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
                .setActions(0)
                .setState(state, currentPos, 1, SystemClock.elapsedRealtime())
                .build();
        sMediaSession.setPlaybackState(playbackStateCompat);
    }

    /**
     * A source-retention annotation type that serves only to hold two broadcast action strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Avrcp {
        String META_CHANGED = "com.android.music.metachanged";

        String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    }

    /**
     * False when getDefaultAdapter returns null, which happens on a device with no Bluetooth, and
     * also when the adapter is switched off.
     */
    public static boolean isEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * True when audio is routed over either Bluetooth SCO or A2DP.
     */
    public static boolean isPairedAudioDevice() {
        AudioManager audioManager = (AudioManager) App.ctx().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
    }
}

/*
 * Sets up the shared image loader and starts the audio service when the application is created,
 * then hands out shared objects through static and instance accessors. The static helpers reach
 * the running application through ctx(), so they work only after the application object exists.
 * The model, notification helper, underwriting manager, now-playing objects, alarm and PBS object
 * are each built by a synchronized getter on first call, so concurrent first calls get one
 * instance. close() combines a package-scoped broadcast, the audio service's stop and the
 * notification's cancel.
 */
package com.calravel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calravel.alarm.Alarm;
import com.calravel.commons.android.app.AppModelProvider;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.app.Res;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.Model;
import com.calravel.model.impl.ModelImpl;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.nowplaying.NowPlayingLiveData;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.pbs.passport.PbsCove;
import com.calravel.pra.player.DummyAudioService;
import com.calravel.pra.player.NotificationHelper;
import com.calravel.pra.player.service.AudioService;
import com.calravel.pra.player.service.IAudioService;
import com.calravel.service.StationsCacheService;
import com.calravel.underwriting.UnderwritingManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: the app model and the app-wide services, each created on first use.
 */
public class App extends BaseApp implements AppModelProvider<Model> {

    /**
     * Sent by {@link #close()}; screens that must stop with the app listen for it (VideoPlayerActivity).
     */
    private static final String ACTION_CLOSE_APPLICATION = "close-application-event";

    /**
     * One shared instance for building names, e.g. App.keys.extra("PROGRAM") gives
     * "com.calravel.extra.PROGRAM".
     */
    public static final Keys keys = new Keys();

    /**
     * Returned by getAudioService while AudioService.getInstance() is null, so callers can call it
     * without a null check.
     */
    private static final IAudioService sDummyAudioService = new DummyAudioService();

    /**
     * Config holds no state, so it is created once with the application rather than on demand.
     */
    private final Config mConfig = new Config();
    private Model mModel;
    private NotificationHelper mNotification;
    private UnderwritingManager mUnderwritingManager;
    private NowPlayingService mNowPlaying;
    private NowPlayingLiveData mNowPlayingLiveData;
    private Alarm mAlarm;
    private PbsCove mPbsCove;

    /**
     * The cast holds only while the running application object is this class.
     */
    public static App ctx() {
        return (App) BaseApp.getInstance();
    }

    /**
     * Same result as ctx(), for callers that use the getInstance name.
     */
    public static App getInstance() {
        return ctx();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every image shown through the default options is cached in memory and on disk; this must
        // run before any displayImage call, such as the on-demand grid's.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                .build());
        // Started early so the screens find the running service when they register with it.
        AudioService.start(this);
    }

    @Override
    public synchronized Model model() {
        // All the synchronized getters share the lock of this App object, so a slow constructor in
        // one holds up the others until it returns.
        if (mModel == null) {
            mModel = new ModelImpl(this);
        }
        return mModel;
    }

    /**
     * The running audio service, or a stand-in that ignores every command while none runs.
     */
    public static IAudioService getAudioService() {
        // Null when the service is not running, for example before start(this) has taken effect or
        // after it stops.
        final AudioService service = AudioService.getInstance();
        return service != null ? service : sDummyAudioService;
    }

    public static StationsCacheService getStationsService() {
        // The credentials provider is read from the current settings on each call.
        return StationsCacheService.getInstance(getSettings().getCredentialsProvider());
    }

    public static SettingsProvider getSettings() {
        return SettingsProvider.getInstance();
    }

    /**
     * Shows a short toast; from another thread it is posted to the main thread.
     */
    public static void toast(final String text) {
        // Toasts must be shown on the main thread; the posted call runs toast again there, where
        // this check takes the first branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx(), text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> toast(text));
        }
    }

    /**
     * Leaves the app: screens listening for the close broadcast finish, the audio stops and its
     * notification goes.
     */
    public static void close() {
        final App app = ctx();
        // setPackage keeps the broadcast inside this app's package.
        app.sendBroadcast(new Intent(ACTION_CLOSE_APPLICATION).setPackage(app.getPackageName()));
        // With no running service, stop goes to sDummyAudioService.
        getAudioService().stop();
        // notification() may create the helper just to cancel.
        app.notification().cancel();
    }

    public static boolean isAccessibilityWithTouchEnabled() {
        final AccessibilityManager am = (AccessibilityManager) ctx().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // True only when accessibility is on and touch exploration is on as well; a null manager
        // gives false.
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    public Metrics metrics() {
        return Metrics.getInstance();
    }

    public Config config() {
        return mConfig;
    }

    public synchronized NotificationHelper notification() {
        if (mNotification == null) {
            mNotification = new NotificationHelper(this);
        }
        return mNotification;
    }

    public synchronized UnderwritingManager getUnderwritingManager() {
        if (mUnderwritingManager == null) {
            mUnderwritingManager = new UnderwritingManager();
        }
        return mUnderwritingManager;
    }

    public synchronized NowPlayingService nowPlaying() {
        if (mNowPlaying == null) {
            mNowPlaying = new NowPlayingService();
        }
        return mNowPlaying;
    }

    public synchronized NowPlayingLiveData nowPlayingLiveData() {
        if (mNowPlayingLiveData == null) {
            mNowPlayingLiveData = new NowPlayingLiveData();
        }
        return mNowPlayingLiveData;
    }

    public synchronized Alarm getAlarm() {
        if (mAlarm == null) {
            mAlarm = new Alarm(this);
        }
        return mAlarm;
    }

    public synchronized PbsCove pbsCove() {
        if (mPbsCove == null) {
            mPbsCove = new PbsCove(this);
        }
        return mPbsCove;
    }

    public void sendLocalBroadcast(Intent intent) {
        // LocalBroadcastManager delivers only within this process, to receivers added by
        // registerLocalReceiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Builds action and extra names in the app's namespace.
     */
    public static class Keys {
        public String action(String name) {
            // For example action("PLAY") gives "com.calravel.action.PLAY".
            return "com.calravel.action." + name;
        }

        public String extra(String name) {
            return "com.calravel.extra." + name;
        }
    }

    public static class Config {
        /**
         * Whether a segment's audio starts by itself when its details open; news feed items and
         * on-demand segments each have their own setting.
         */
        public boolean isAutoplayEnabled(boolean isNewsFeed) {
            // True picks the news feed flag, false the on-demand flag; both are read from boolean
            // resources on each call.
            return Res.bool(isNewsFeed ? R.bool.startNewsFeedAudioAutomatically : R.bool.startOnDemandAudioAutomatically);
        }
    }
}

/*
 * Exercises the audio service end to end under Robolectric. Each test builds a fresh AudioService
 * and then drives it either through the app's screens (player bar, segment details, broadcasts,
 * notification) or by direct calls. The tests then check the service state, the notification, the
 * home-screen widget and the drawer. The test class registers itself as player, callback, timeline
 * and segment listener, so status changes arrive in log as an ordered list of short strings that
 * whole sequences are compared against. Time moves only when the main looper is idled, so
 * positions follow the idle calls.
 */
package com.calravel;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RemoteViews;

import com.calravel.activity.InitialActivity;
import com.calravel.activity.MainActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.adapters.ExpandedMenuAdapter;
import com.calravel.component.OnSegmentChangedListener;
import com.calravel.component.PlayerControl;
import com.calravel.component.PlayerWidgetProvider;
import com.calravel.fragments.MenuFragment.PlayingSource;
import com.calravel.fragments.PlayerControlHelper;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.player.legacy.AudioServiceStatus;
import com.calravel.player.legacy.PlayerListener;
import com.calravel.pra.player.OnTimelineChangeListener;
import com.calravel.pra.player.service.AudioService;
import com.calravel.pra.player.service.IAudioService;
import com.calravel.utils.SavedValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.app.Activity.RESULT_CANCELED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPlayerTest.HomeScreen.class)
public class AudioPlayerTest implements PlayerListener, IAudioService.Callback, OnTimelineChangeListener,
        OnSegmentChangedListener {
    private ServiceController<AudioService> svc;
    private AudioService s;
    /**
     * Entries are status names, "done", "error", and "od " or "next " followed by a segment title,
     * in the order they arrive.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Holds the last position and duration in milliseconds; both are -1 until the first timeline
     * update.
     */
    private int[] timeline = {-1, -1};
    /**
     * Set only by the create listener in seekIsClamped.
     */
    private ShadowMediaPlayer player;

    /** The home screen: a provider's update reaches its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Routes an update addressed to a provider to each widget id placed for it, so
            // getViewFor on a created widget shows what the provider sent.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void setUp() {
        Host.start();
        svc = Robolectric.buildService(AudioService.class).create();
        s = svc.get();
    }

    @After
    public void tearDown() {
        Host.close();
        // Listeners are removed before destroy so that the service's shutdown does not call back
        // into this test instance.
        s.removePlayerListener(this);
        s.removeCallback(this);
        s.unregisterOnTimelineChangeListener(this);
        s.setOnSegmentChangeListener(null);
        svc.destroy();
    }

    /**
     * Only the status name is kept and the position is ignored, so sequences compare independently
     * of timing.
     */
    public void onStatusUpdated(AudioServiceStatus status, long position) {
        log.add(status.name());
    }

    public void onBufferingUpdate(int percent) {
    }

    public void onCompletion() {
        log.add("done");
    }

    public void onError(Object error) {
        log.add("error");
    }

    public void onSwitchToLive(Station station) {
    }

    public void onSwitchToOnDemand(Segment segment) {
        log.add("od " + segment.getTitle());
    }

    public void onPrerollStarted() {
    }

    public void onTimelineChanged(int positionMs, int durationMs) {
        timeline = new int[]{positionMs, durationMs};
    }

    public void onSegmentChanged(Segment segment) {
        log.add("next " + segment.getTitle());
    }

    /**
     * Starts the app as a first-time or returning user with station 101 already chosen, and
     * returns the main screen once the service holds that station.
     */
    private MainActivity main(boolean firstStart) {
        SavedValues.setFirstStart(firstStart);
        App.getSettings().setStationId(101);
        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(initial).getNextStartedActivityForResult();
        // An activity the initial screen launched for a result is answered with RESULT_CANCELED,
        // as if the user went back, so the initial screen can finish.
        if (asked != null) {
            shadowOf(initial).receiveResult(asked.intent, RESULT_CANCELED, null);
        }
        assertTrue(Host.until(initial::isFinishing));
        MainActivity m = Host.next(initial, MainActivity.class);
        assertTrue(Host.until(() -> s.getStation() != null));
        return m;
    }

    private SegmentDetailsActivity details(MainActivity m) {
        // Opens the latest episode of program 201 and waits until its audio reports a duration,
        // which means on-demand playback has loaded.
        new SegmentDetailsActivity.Launcher().lastEpisodeFromProgramId(201).start(m);
        SegmentDetailsActivity d = Host.next(m, SegmentDetailsActivity.class);
        assertTrue(Host.until(() -> s.getDuration() > 0));
        return d;
    }

    private static void idle(int secs) {
        // Advances the main looper's clock and runs the tasks that fall due; this is how player
        // time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs));
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // idle(0) runs only tasks that are already due, such as those the click posted.
        idle(0);
    }

    private static Segment seg(String title) {
        Segment g = new Segment();
        g.setTitle(title);
        // Each title maps to an audio file under the host's /audio path.
        g.setAudioUrl(Host.url + "/audio/" + title + ".wav");
        return g;
    }

    private static Station station(int id) {
        App.ctx().model().initialize();
        return App.getStationsService().getStationInfo(id);
    }

    private static PlayingSource drawer(MainActivity m) {
        return ((ExpandedMenuAdapter) ((ExpandableListView) m.findViewById(R.id.listView)).getExpandableListAdapter())
                .getPlayingSource();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(App.ctx()));
    }

    private Notification note() {
        return shadowOf(s).getLastForegroundNotification();
    }

    private static String text(Notification n, String key) {
        // Throws NullPointerException if the notification lacks the key.
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void livePlaysFromLiveScreenBar() {
        // A widget is placed before start so the provider has an id to update.
        int w = widgets().createWidget(PlayerWidgetProvider.class, R.layout.app_widget_layout);
        MainActivity m = main(true);
        PlayerControl bar = m.findViewById(R.id.player);
        idle(1);
        // A first start does not autoplay; playback begins only when the button is pressed.
        assertFalse(s.isStarted());
        click(bar, R.id.playPauseButton);
        assertTrue(s.isPlaying() && s.isLiveMode());
        String name = s.getStation().getName();
        // Live mode plays the station's default stream.
        assertEquals(s.getStation().getDefaultStream().getUrl(), s.getStream().getUrl());
        assertTrue(Host.texts(bar).contains(name));
        assertEquals(name, text(note(), Notification.EXTRA_TITLE));
        assertTrue(Host.texts(widgets().getViewFor(w)).contains(name));
        assertEquals(PlayingSource.LIVE, drawer(m));
    }

    @Test
    public void autoplayPlaysLiveForReturningUser() {
        main(false);
        assertTrue(s.isPlaying() && s.isLiveMode() && note() != null);
        assertTrue(s.wasStationAudioStarted(s.getStation().getId()));
    }

    @Test
    public void onDemandPlaysFromSegmentDetails() {
        MainActivity m = main(true);
        SegmentDetailsActivity d = details(m);
        Segment g = s.getSegment();
        assertTrue(s.isPlaying() && s.isOnDemandMode());
        assertTrue(Host.texts(d.findViewById(R.id.player)).contains(g.getTitle()));
        // Durations and positions here are in seconds; the served file lasts 60.
        assertEquals(60, s.getDuration());
        assertEquals(g.getTitle(), text(note(), Notification.EXTRA_TEXT));
        idle(1);
        assertEquals(PlayingSource.ON_DEMAND, drawer(m));
    }

    @Test
    public void videoNotificationPauseStartsNoAudio() {
        MainActivity m = main(true);
        List<Runnable> check = new ArrayList<>(); // the clip's address check, held so that the press comes while it plays
        // Background tasks are queued in check instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(check::add);
        new VideoPlayerActivity.Launcher().videoPath(Host.url + "/audio/clip.wav").videoTitle("Clip").start(m);
        VideoPlayerActivity v = Host.next(m, VideoPlayerActivity.class);
        assertEquals("Clip", text(note(), Notification.EXTRA_TEXT));
        // The held check runs only after the notification shows the clip, so the play/pause
        // broadcast below arrives while the video is playing.
        check.forEach(Runnable::run);
        App.ctx().sendBroadcast(new Intent(App.keys.action("player.PLAY_PAUSE")).setPackage(App.ctx().getPackageName()));
        idle(1);
        // The pause press closes the video screen and must not start the audio service.
        assertTrue(v.isFinishing());
        assertFalse(s.isStarted());
    }

    @Test
    public void pauseAndResume() {
        View bar = details(main(true)).findViewById(R.id.player);
        idle(5);
        click(bar, R.id.playPauseButton);
        assertTrue(s.isPaused());
        // Ten paused seconds leave the position at 5, and the service leaves the foreground with a
        // notification that is no longer ongoing, so the user can dismiss it.
        idle(10);
        assertEquals(5, s.getPosition());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertEquals(0, note().flags & Notification.FLAG_ONGOING_EVENT);
        // A media-button PLAY key event resumes playback; three more seconds give 5 + 3 = 8.
        App.ctx().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(App.ctx().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        idle(3);
        assertTrue(s.isPlaying());
        assertEquals(8, s.getPosition());
        assertTrue((note().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void stopFromNotification() throws Exception {
        int w = widgets().createWidget(PlayerWidgetProvider.class, R.layout.app_widget_layout);
        MainActivity m = main(false);
        assertEquals(PlayingSource.LIVE, drawer(m));
        // Sending the delete intent is what dismissing the notification does: it stops playback,
        // removes the notification, clears the drawer's source and puts the widget into its idle
        // text.
        note().deleteIntent.send();
        idle(0);
        assertFalse(s.isStarted());
        assertNull(note());
        assertEquals(PlayingSource.NONE, drawer(m));
        assertTrue(Host.texts(widgets().getViewFor(w)).contains(App.ctx().getString(R.string.widget_idle_text)));
    }

    @Test
    public void statusesReachListeners() {
        s.addPlayerListener(this);
        s.addCallback(this);
        s.registerOnTimelineChangeListener(this);
        s.setOnSegmentChangeListener(this);
        // A segment without audio is not played and adds nothing to log, which is why the expected
        // list starts with "od a".
        s.playOnDemand(new Segment());
        assertFalse(s.isStarted());
        s.setSegments(Arrays.asList(seg("a"), seg("b")));
        s.playOnDemand(seg("a"));
        // Pausing at once keeps the position at 0 through five idle seconds.
        s.pause();
        idle(5);
        assertTrue(s.isPaused() && s.getPosition() == 0);
        s.play();
        // Segment a lasts 60 s, so after 70 s segment b has played about 10 s: a position above
        // 9000 ms of 60000.
        idle(70);
        assertEquals("b", s.getSegment().getTitle());
        assertTrue(timeline[0] > 9000 && timeline[1] == 60000);
        // Another 60 s ends b; with no segment after it, the service stops.
        idle(60);
        assertEquals(Arrays.asList("od a", "PREPARING", "PAUSED", "RESUMED", "done", "od b", "PREPARING", "next b",
                "START_PLAYING", "done", "STOPPED"), log);
        assertFalse(s.isStarted());
        log.clear();
        Segment bad = seg("bad");
        // The media player throws IOException for this address, which gives error and then STOPPED
        // without any idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getAudioUrl()), new IOException("gone"));
        s.playOnDemand(bad);
        assertEquals(Arrays.asList("od bad", "PREPARING", "error", "STOPPED"), log);
        assertFalse(s.isStarted());
    }

    @Test
    public void seekIsClamped() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            player = shadow;
            // ASSERT makes any call made in a state the media player does not allow fail the test.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        s.playOnDemand(seg("a"));
        // Seeks take milliseconds while getPosition answers in seconds. This first seek, made
        // right after playOnDemand, leaves the position at 0, and the next one lands at 50.
        s.seekTo(30000);
        idle(0);
        assertEquals(0, s.getPosition());
        s.seekTo(50000);
        idle(0);
        assertEquals(50, s.getPosition());
        // Seeking -15 s from 50 s gives 35000 ms; the later seeks clamp to 0 at the low end and to
        // the 60000 ms duration at the high end.
        s.seekRelative(-15);
        assertEquals(35000, player.getPendingSeek());
        s.seekTo(-4000);
        assertEquals(0, player.getPendingSeek());
        s.seekTo(90000);
        assertEquals(60000, player.getPendingSeek());
    }

    @Test
    public void timeToLiveCountsPausesUntilBackToLive() {
        View bar = main(false).findViewById(R.id.player);
        assertEquals(0, s.getTimeToLive());
        click(bar, R.id.playPauseButton);
        // Thirty paused seconds put playback 30 s behind live.
        idle(30);
        assertEquals(30, s.getTimeToLive());
        click(bar, R.id.playPauseButton);
        idle(10);
        // Playing again keeps the lag; it only returns to 0 by going back to live, which also
        // hides the live button.
        assertEquals(30, s.getTimeToLive());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.liveButton).getVisibility());
        click(bar, R.id.liveButton);
        assertTrue(s.isPlaying());
        assertEquals(0, s.getTimeToLive());
        assertEquals(View.GONE, bar.findViewById(R.id.liveButton).getVisibility());
        s.playOnDemand(seg("a"));
        // On-demand playback has no time to live.
        assertEquals(0, s.getTimeToLive());
    }

    @Test
    public void autoplaySkips() {
        // Called before any live data is set.
        PlayerControlHelper.autoplayIfNeeded();
        SavedValues.setFirstStart(true);
        s.setLiveData(station(101), false);
        PlayerControlHelper.autoplayIfNeeded();
        assertFalse(s.isStarted());
        // Station 101's live data arrived while autoplay was skipped, and clearing the flag
        // afterwards still does not start it.
        SavedValues.setFirstStart(false);
        PlayerControlHelper.autoplayIfNeeded();
        assertFalse(s.isStarted());
        s.playOnDemand(seg("a"));
        // New live data while on-demand audio plays does not switch to live.
        s.setLiveData(station(102), false);
        PlayerControlHelper.autoplayIfNeeded();
        assertFalse(s.isLiveMode());
        s.stop();
        // After a stop, station 102 is not autoplayed either; only station 103, whose live data
        // comes after that, starts live.
        PlayerControlHelper.autoplayIfNeeded();
        assertFalse(s.isStarted());
        s.setLiveData(station(103), false);
        PlayerControlHelper.autoplayIfNeeded();
        assertTrue(s.isStarted() && s.isLiveMode());
    }
}

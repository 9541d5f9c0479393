/*
 * Robolectric tests for the live screen: LiveFragment inside MainActivity, its tab strip of
 * stations, its rows of station content and the launches those rows trigger. open() seeds the
 * settings and model with station ids, builds the activity and keeps the activity, its controller
 * and the fragment in fields that every helper reads. The helpers read the page's texts, click
 * tabs, find tiles by text and wait for the next started activity. fresh() resets the
 * SettingsProvider singleton before and after each test, and close() also closes Host and destroys
 * any AudioService a test created. Static data in PlaylistDatasource and LoadSchedule is shared
 * across tests and is cleared or filled directly where a test depends on it.
 */
package com.calravel.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.App;
import com.calravel.Host;
import com.calravel.R;
import com.calravel.activity.FavoriteSelectActivity;
import com.calravel.activity.InitialActivity;
import com.calravel.activity.MainActivity;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.activity.WebActivity;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.OnSegmentClickHelper;
import com.calravel.adapters.stationlayout.StationLayoutAdapter;
import com.calravel.adapters.stationlayout.holders.*;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.FavoriteManager;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.pra.allegsw.membership.AllegswMembershipLoginActivity;
import com.calravel.pra.nowplaying.LoadSchedule;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.pra.player.service.AudioService;
import com.calravel.utils.PlaylistDatasource;
import com.calravel.view.UnderwritingWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 3000dp height leaves room for many rows to lay out at once, and page() and find() only see
 * texts of views that exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class LiveScreenTest {
    /**
     * Set by each call to open(); tests drive the lifecycle through it and a second open()
     * replaces it.
     */
    ActivityController<MainActivity> ctl;
    MainActivity main;
    LiveFragment live;
    /**
     * Only created by tests that need the audio service; close() destroys it when it is not null.
     */
    ServiceController<AudioService> audio;

    /** The live screen as InitialActivity opens it, for these live stations and remembered tab (-1: kept). */
    void open(int tab, Integer... ids) {
        // Host is started before settings and model are touched, and the settings are written
        // before initialize() so the model reads them.
        Host.start();
        // Station 101 is the primary station in every test, whatever the live list holds.
        App.getSettings().setStationId(101);
        App.getSettings().setLiveStations(asList(ids));
        App.getSettings().setSelectedTabStationIndex(tab);
        App.ctx().model().initialize();
        // The empty Bundle under EXTRA_STARTER_DATA is what InitialActivity would hand over;
        // setup() runs create, start and resume, and visible() attaches the views.
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(InitialActivity.EXTRA_STARTER_DATA, new Bundle())).setup().visible();
        main = ctl.get();
        // Launches made during startup are dropped so next() and started() only see those a test
        // causes.
        shadowOf(main).clearNextStartedActivities();
        // The cast fails the test if the content frame holds anything other than a LiveFragment.
        live = (LiveFragment) content();
    }

    /** A SettingsProvider on this test's preferences; none of ours left behind. */
    @Before
    public void fresh() throws Exception {
        // The static instance is set to null so the next App.getSettings() call builds a fresh
        // provider.
        Field f = SettingsProvider.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Host is closed before the service is destroyed, then the settings singleton is reset again
     * so no state leaks into the next test.
     */
    @After
    public void close() throws Exception {
        Host.close();
        if (audio != null) audio.destroy();
        fresh();
    }

    Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Texts currently in the station group view; it changes as pages and rows rebuild, so callers
     * poll it.
     */
    List<String> page() {
        return Host.texts(live.mStationGroupView);
    }

    void shows(String... texts) {
        // Waits through Host.until until every given text is on the page; the failure message is
        // the page's texts at the time of the check.
        assertTrue(page().toString(), Host.until(() -> page().containsAll(asList(texts))));
    }

    /**
     * The indicator's first child holds one view per tab, so i is the tab's position in the strip.
     */
    void tab(int i) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(i).performClick();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; the loop
     * condition stops at the first match.
     */
    static View find(View v, String text) {
        View found = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    View tile(String title) {
        shows(title);
        // Returns the parent of the matching text view, the view that takes the tile's clicks;
        // shows() first waits for the title so find() does not return null.
        return (View) find(live.mStationGroupView, title).getParent();
    }

    Intent next() {
        // A one-element array lets the lambda store the intent it polled.
        Intent[] i = {null};
        // Polls for a started activity with a limit of 3000 passed to Host.until; returns null if
        // none appeared.
        Host.until(() -> (i[0] = shadowOf(main).getNextStartedActivity()) != null, 3000);
        return i[0];
    }

    String started() {
        Intent i = next();
        // Gives "" when nothing started, the class name for an explicit intent, otherwise action
        // and data, e.g. "android.intent.action.VIEW " + Host.url + "/web/sponsors/501".
        return i == null ? "" : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
    }

    static void idle() {
        // Advances the main looper by 400 ms of fake time, running posted work due in that window
        // such as a fragment switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static boolean logged(String event, String param) {
        // Matches a Metrics log line that begins with the event name and " {" and contains the
        // parameter anywhere, e.g. "placement=Fixed_Top".
        return ShadowLog.getLogsForTag("Metrics").stream().anyMatch(l -> l.msg.startsWith(event + " {") && l.msg.contains(param));
    }

    /** The songs PlaylistDatasource holds, by station id. */
    @SuppressWarnings("unchecked")
    static Map<Integer, List<SongInfo>> playlists() throws Exception {
        // The static map is returned itself, so clearing or filling it changes what
        // PlaylistDatasource serves to later code and tests.
        Field loaded = PlaylistDatasource.class.getDeclaredField("sPlaylists");
        loaded.setAccessible(true);
        return (Map<Integer, List<SongInfo>>) loaded.get(null);
    }

    static StationLayout layout(String xml) throws Exception {
        // Wraps the fragment in a station-layout root so short snippets such as one display-style
        // element parse; AnnotationStrategy enables the model's annotated converters.
        return new Persister(new AnnotationStrategy()).read(StationLayout.class, "<station-layout>" + xml + "</station-layout>");
    }

    /**
     * Four live ids are passed but the strip shows three names; tapping the selected tab opens a
     * picker dialog whose third child is the item list.
     */
    @Test
    public void liveStationsAsPagesUnderTabStrip() {
        open(0, 101, 102, 103, 104);
        assertEquals(asList("WCAL", "KMUS", "KNWS"), Host.texts(main.findViewById(R.id.indicator)));
        shows("Today on WCAL");
        tab(0);
        ListView first = (ListView) ((ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getChildAt(2);
        View onScreen = first.getAdapter().getView(0, null, first).findViewById(R.id.image);
        // The first picker item is highlighted as the one currently on screen.
        assertEquals(main.getColor(R.color.stream_popup_current_item_highlight), ((ColorDrawable) onScreen.getBackground()).getColor());
        ShadowDialog.getLatestDialog().dismiss();
        tab(1);
        shows("KMUS");
        // After tab(1) the saved index is 2 and the on-demand picker is set to station 103, so the
        // tab position and the saved index differ here.
        assertEquals(2, App.getSettings().getSelectedTabStationIndex());
        assertEquals(103, StreamPickerAdapter.getOnDemandInstance().getSelectedStation().getId());
        tab(0);
        ListView children = (ListView) ((ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getChildAt(2);
        // Tapping the now-current tab lists two entries; picking the second shows the now-playing
        // page and saves index 1.
        assertEquals(2, children.getCount());
        children.performItemClick(null, 1, 0);
        shows("Now playing");
        assertEquals(1, App.getSettings().getSelectedTabStationIndex());
        ctl.pause().stop().destroy();
        // Reopening with -1 leaves the saved index alone, so the same page comes back.
        open(-1, 101, 102, 103, 104);
        shows("Now playing");
    }

    /**
     * programName is cleared first so the wait below only passes once the app sets a new value.
     */
    @Test
    public void pageRebuiltOnInfoUpdateAndAfter15Minutes() {
        App.ctx().nowPlaying().programName.setValue(null);
        open(0, 102);
        assertTrue(Host.until(() -> App.ctx().nowPlaying().programName.getValue() != null));
        App.ctx().nowPlaying().programName.setValue("Test hour");
        // The broadcast makes the page rebuild with the program name set just above.
        App.ctx().sendLocalBroadcast(new Intent(LiveFragment.STATION_INFO_UPDATE_BROADCAST));
        shows("Program: Test hour");
        live.onConfigurationChanged(main.getResources().getConfiguration());
        View before = live.mStationGroupView.getChildAt(0);
        // Backdating the last update by the refresh interval makes the next resume treat the page
        // as stale and build a new first child.
        live.mLastUpdateTime -= LiveFragment.STATION_LAYOUT_UPDATE_MILLIS;
        ctl.pause().resume();
        assertTrue(Host.until(() -> live.mStationGroupView.getChildAt(0) != before));
    }

    /**
     * The first page holds one row of each kind; its fourth child is the underwriting web view,
     * here showing ad 502.
     */
    @Test
    public void rowsOfEachKindFilledFromFeed() {
        open(0, 101, 103);
        shows("Today on WCAL", "Food bank sets donation record", "Inside the newsroom", "Photos from the spring concert",
                "A word from our sponsor", "Station: WCAL");
        UnderwritingWebView ad = (UnderwritingWebView) ((ViewGroup) live.mStationGroupView.getChildAt(0)).getChildAt(3);
        assertEquals(Host.url + "/img/ad-502-300x250.png", ad.getSelectedAd().getVisualUrl());
        tab(1);
        shows("KMUS", "Record store day picks", "Today", "Tomorrow");
        // Two schedule lines start with "06:00  Morning Kids Block - " (two spaces), one under
        // Today and one under Tomorrow.
        assertTrue(Host.until(() -> page().stream().filter(t -> t.startsWith("06:00  Morning Kids Block - ")).count() == 2));
    }

    @Test
    public void nowPlayingRowsFollowPlaylistAndSchedule() throws Exception {
        playlists().clear();
        open(0, 102, 103);
        assertTrue(Host.until(() -> {
            SongInfo s = PlaylistDatasource.getMostRecentSong(102);
            // The now-playing line is "Now playing: " + "artist - " + track, with the artist part
            // dropped when the artist is null.
            return s != null && page().containsAll(asList(s.trackName, "Now playing: " + (s.artistName == null ? "" : s.artistName + " - ") + s.trackName,
                    "Program: " + App.ctx().nowPlaying().programName.getValue()));
        }));
        tab(1);
        assertTrue(Host.until(() -> {
            View list = main.findViewById(R.id.playlistListView);
            SongInfo s = PlaylistDatasource.getMostRecentSong(103);
            // The playlist list is shown exactly when the newest song passes
            // isValidToShowInPlaylist.
            return list != null && s != null && list.isShown() == PlaylistDatasource.isValidToShowInPlaylist(s);
        }));
    }

    @Test
    public void favouritesRowAddsOpensAndEdits() {
        open(0, 103);
        tile("Add favorite").performClick();
        FavoriteSelectActivity select = Host.next(main, FavoriteSelectActivity.class);
        ListView programs = select.findViewById(R.id.list);
        assertTrue(Host.until(() -> programs.getAdapter() != null && programs.getCount() > 1));
        int pos = 0;
        while (!(programs.getItemAtPosition(pos) instanceof Program)) pos++;
        Program picked = (Program) programs.getItemAtPosition(pos);
        programs.performItemClick(null, pos, 0);
        // A condition that never holds just lets up to 300 pass so the selection settles.
        Host.until(() -> false, 300);
        assertEquals(asList(picked.getTitle(), "Remove"), Host.texts(select.findViewById(android.R.id.list)));
        // Stopping and restarting the activity makes the live page reload favourites; the
        // favourites row is the first child of the page.
        ctl.pause().stop().start().resume();
        RecyclerView row = (RecyclerView) ((ViewGroup) live.mStationGroupView.getChildAt(0)).getChildAt(0);
        // The row holds two children, the first being the picked program.
        assertTrue(Host.until(() -> row.getChildCount() == 2));
        assertEquals(asList(picked.getTitle()), Host.texts(row.getChildAt(0)));
        row.getChildAt(0).performClick();
        Intent opened = next();
        assertEquals(ProgramDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(picked.getId(), ((Program) opened.getSerializableExtra(App.keys.extra("PROGRAM"))).getId());
        // Button1 in the selection screen removes the favourite, leaving the station's favourites
        // empty.
        select.findViewById(android.R.id.button1).performClick();
        assertTrue(App.ctx().model().getFavoriteManager(live.getModel().getStation(103)).getFavorites().isEmpty());
    }

    @Test
    public void underwritingBannerShownTappedAndRecorded() {
        open(0, 101);
        UnderwritingWebView top = main.findViewById(R.id.underwritingAdView);
        ctl.pause().resume(); // attached now (Robolectric gives a WebView no size, so no load on layout)
        assertTrue(shadowOf(top).getLastLoadedUrl().startsWith(Host.url + "/img/ad-501-"));
        // A down and an up at the same point 10 ms apart make a tap on the banner.
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("android.intent.action.VIEW " + Host.url + "/web/sponsors/501", started());
        assertTrue(logged("UnderwritingImpression", "placement=Fixed_Top") && logged("UnderwritingClick", "placement=Fixed_Top"));
        // The manager keeps ad 501 as the segment banner after it was shown.
        assertEquals(501, App.ctx().getUnderwritingManager().getSegmentBannerUnderwriting().getUnderwritingId());
    }

    @Test
    public void tileTapRoutesThroughClickHelper() throws Exception {
        // The audio service is created before the screen opens; close() destroys it.
        audio = Robolectric.buildService(AudioService.class).create();
        // With no stored credentials the displayAuthenticated case below shows a message and
        // starts nothing.
        App.getSettings().storeCreds(null);
        open(0, 101);
        View tile = tile("Food bank sets donation record");
        tile.performClick();
        assertEquals(SegmentDetailsActivity.class.getName(), started());
        Segment.ShortInfo info = (Segment.ShortInfo) tile.getTag();
        // The test edits the model's segment for the tile's ShortInfo in place, and the click
        // helper is expected to look up that same segment.
        Segment s = App.ctx().model().getSegment(info);
        // Resets every field that routing reads to empty or default, sets a URL, then applies one
        // case's change, so cases never carry over into each other.
        Consumer<Consumer<Segment>> set = c -> {
            s.setVideoUrl(null);
            s.setPbsMmShowId(null);
            s.setPbsMmAssetId(null);
            s.setOnDemandSource(null);
            s.setProgram(null);
            s.setId(null);
            s.setSelectNavigation(Segment.Navigation.UNKNOWN);
            s.setDisplayMethod(Segment.DisplayMethod.UNSPECIFIED);
            s.setUrl(Host.url + "/web/x");
            c.accept(s);
        };
        StationLayout plain = layout("<header-title>Head</header-title>");
        // Each case is a layout snippet, a change to the segment, and the expected started()
        // result; "" means nothing is launched.
        Object[][] cases = {
                {"<authenticate-mode>displayAuthenticated</authenticate-mode>", null, ""},
                {"", (Consumer<Segment>) x -> x.setPbsMmShowId("s1"), ShowActivity.class.getName()},
                {"", (Consumer<Segment>) x -> x.setPbsMmAssetId("a1"), ShowActivity.class.getName()},
                {"", (Consumer<Segment>) x -> x.setVideoUrl(Host.url + "/v.mp4"), SegmentDetailsActivity.class.getName()},
                {"", (Consumer<Segment>) x -> {x.setOnDemandSource("RBMOnDemandLastEpisode"); x.setProgram(new Program(201));}, SegmentDetailsActivity.class.getName()},
                {"", (Consumer<Segment>) x -> {x.setOnDemandSource("RBMOnDemand"); x.setProgram(new Program(201)); x.setId(7);}, SegmentDetailsActivity.class.getName()},
                {"", (Consumer<Segment>) x -> {x.setOnDemandSource("RBMOnDemand"); x.setProgram(new Program(201));}, ProgramDetailsActivity.class.getName()},
                {"", (Consumer<Segment>) x -> x.setSelectNavigation(Segment.Navigation.SELECT_NAVIGATION_ALLEGIANCE_AUTHORIZED_LOGIN), AllegswMembershipLoginActivity.class.getName()},
                {"", (Consumer<Segment>) x -> x.setDisplayMethod(Segment.DisplayMethod.IN_BROWSER_LINK), "android.intent.action.VIEW " + Host.url + "/web/x"},
                {"", (Consumer<Segment>) x -> {x.setDisplayMethod(Segment.DisplayMethod.IN_BROWSER_LINK); x.setUrl("");}, ""},
                {"", (Consumer<Segment>) x -> x.setDisplayMethod(Segment.DisplayMethod.IN_APP_LINK), WebActivity.class.getName()},
                {"<element-overlays><element-overlay><element-overlay-type>selectDisplayMethod</element-overlay-type><value>InBrowserLink</value></element-overlay></element-overlays>",
                        (Consumer<Segment>) x -> {}, "android.intent.action.VIEW " + Host.url + "/web/x"},
                {"<element-overlays><element-overlay><element-overlay-type>selectNavigation</element-overlay-type><value>AllegianceAuthorizedLogin</value></element-overlay></element-overlays>",
                        (Consumer<Segment>) x -> x.setVideoUrl(Host.url + "/v.mp4"), AllegswMembershipLoginActivity.class.getName()},
        };
        // Case order shows the routes: PBS show or asset ids go to ShowActivity, a video URL or an
        // on-demand source to the detail screens, and layout overlays take precedence over the
        // segment, e.g. the login overlay wins over a video URL.
        for (Object[] c : cases) {
            set.accept(c[1] == null ? x -> {} : (Consumer<Segment>) c[1]);
            OnSegmentClickHelper.handleSegmentClick(main, layout("<header-title>Head</header-title>" + c[0]), info);
            if (c[1] == null) {
                assertEquals(main.getString(R.string.displayAuthenticatedContentMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
            // The layout snippet is the assertion message, naming the failing case.
            assertEquals((String) c[0], c[2], started());
        }
        // hidePlayer is turned into the opposite SHOW_PLAYER extra; passing hide as the default
        // makes a missing extra fail.
        for (boolean hide : new boolean[]{false, true}) {
            set.accept(x -> {x.setDisplayMethod(Segment.DisplayMethod.IN_APP_LINK); x.setHidePlayer(hide);});
            OnSegmentClickHelper.handleSegmentClick(main, plain, info);
            assertEquals(!hide, next().getBooleanExtra(WebActivity.SHOW_PLAYER, hide));
        }
        // Sent through the application context, the on-demand route leaves the live fragment in
        // place; the same tile tapped in the activity switches to OnDemandFragment and fills in
        // the program.
        set.accept(x -> x.setSelectNavigation(Segment.Navigation.SELECT_NAVIGATION_ONDEMAND_SCREEN));
        OnSegmentClickHelper.handleSegmentClick(App.ctx(), plain, info);
        idle();
        assertSame(live, content());
        tile.performClick();
        idle();
        assertTrue(content() instanceof OnDemandFragment);
        assertEquals("Local News", s.getProgram().getTitle());
    }

    @Test
    public void feedItemsReachEachRoute() {
        audio = Robolectric.buildService(AudioService.class).create();
        open(0, 101);
        tile("Latest Morning Report").performClick();
        Intent i = next();
        assertEquals(SegmentDetailsActivity.class.getName() + 201, i.getComponent().getClassName() + i.getIntExtra(App.keys.extra("PROGRAM_ID"), 0));
        tile("All of Ohio Tonight").performClick();
        i = next();
        assertEquals(ProgramDetailsActivity.class.getName() + 202, i.getComponent().getClassName() + ((Program) i.getSerializableExtra(App.keys.extra("PROGRAM"))).getId());
        tile("Ohio Outdoors on PBS").performClick();
        assertEquals(ShowActivity.class.getName(), started());
        tile("Video: the harvest outlook").performClick();
        SegmentDetailsActivity d = Host.next(main, SegmentDetailsActivity.class);
        ViewGroup root = d.findViewById(R.id.contentRoot);
        // The web view is the last child of the detail screen's content root; its HTML contains
        // the video URL and its client intercepts that URL.
        WebView w = (WebView) root.getChildAt(root.getChildCount() - 1);
        String video = d.getSegment().getVideoUrl();
        assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains(video) && shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, video));
        // The intercepted URL starts a video player whose path contains the given fragment.
        assertTrue(VideoPlayerActivity.Launcher.from(next()).videoPath().contains("/audio/vimeo-76979871-"));
        // The search tile is captured before leaving the live page, since its view is needed after
        // the switch to on demand.
        View search = tile("Search the archive");
        tile("Browse on demand").performClick();
        idle();
        assertTrue(content() instanceof OnDemandFragment);
        search.performClick();
        idle();
        assertTrue(content() instanceof SearchFragment);
    }

    @Test
    public void pledgeButtonRunsEachDonationChoice() {
        open(0, 101, 104);
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        String[] expected = {"android.intent.action.SENDTO smsto:20222", "android.intent.action.DIAL tel:%2B16145550199",
                "android.intent.action.VIEW " + Host.url + "/web/stations/101/renew", "android.intent.action.VIEW " + Host.url + "/web/stations/101"};
        for (int i = 0; i < 4; i++) {
            main.getSupportActionBar().getCustomView().findViewById(R.id.pledgeImageView).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(4, shadowOf(d).getItems().length);
            shadowOf(d).clickOnItem(i);
            if (i < 2) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            assertEquals(expected[i], started());
        }
        // After moving to tab 1 (station 104) only two choices remain and the first opens that
        // station's renew page.
        tab(1);
        assertTrue(Host.until(() -> App.getSettings().getSelectedTabStationIndex() == 1));
        main.getSupportActionBar().getCustomView().findViewById(R.id.pledgeImageView).performClick();
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("android.intent.action.VIEW " + Host.url + "/web/stations/104/renew", started());
    }

    /**
     * Counts Metrics impression lines for the Fixed_Top placement.
     */
    static long impressions() {
        return ShadowLog.getLogsForTag("Metrics").stream().filter(l -> l.msg.startsWith("UnderwritingImpression {") && l.msg.contains("Fixed_Top")).count();
    }

    @Test
    public void bannerRefreshesAfterPauseAndResume() throws Exception {
        open(0, 101);
        Field delay = Station.class.getDeclaredField("refreshUnderwritingDelay");
        delay.setAccessible(true);
        delay.set(live.getModel().getPrimaryStation(), 1);
        ctl.pause().resume();
        long before = impressions();
        assertTrue(Host.until(() -> impressions() > before + 1, 5000));
    }

    @Test
    public void missingProgramOrArtistShowsNoNull() throws Exception {
        open(0, 101);
        SongInfo song = new SongInfo();
        song.trackName = "Aria";
        playlists().put(101, asList(song));
        LoadSchedule.STATION_CURRENT_PROGRAM_MAP.put(101, "Evening Jazz");
        StationLayoutAdapter a = new StationLayoutAdapter(main, live.getModel().getStation(101), asList(layout("<display-style>smallPlaylist</display-style>"),
                layout("<display-style>medPlaylist</display-style>"), layout("<display-style>schedule</display-style>")));
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (i == 2) LoadSchedule.STATION_CURRENT_PROGRAM_MAP.remove(101);
            Holder h = a.onCreateViewHolder(live.mStationGroupView, a.getItemViewType(i));
            a.onBindViewHolder(h, i);
            rows.add(Host.texts(h.itemView));
        }
        assertTrue(rows.get(0).toString(), rows.get(0).contains("Now playing: Aria"));
        assertTrue(rows.get(1).toString(), rows.get(1).contains("Program: Evening Jazz"));
        assertEquals(asList("Station: WCAL", "On air: "), rows.get(2));
        // Pausing the adapter stops its rows' work before the test ends.
        a.onPause();
    }

    @Test
    public void donationChoicesFollowStation() {
        open(1, 101, 104);
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertEquals(asList(main.getString(R.string.popup_member), main.getString(R.string.popup_visit)), live.getStationItems());
    }

    @Test
    public void noStationsDialogOnlyExits() {
        open(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_stations_error), shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(main::isFinishing));
    }

    @Test
    public void rememberedTabIndexClampedAndSaved() {
        open(9, 101, 103);
        shows("KMUS");
        App.getSettings().setSelectedTabStationIndex(7);
        ctl.pause();
        assertEquals(1, App.getSettings().getSelectedTabStationIndex());
        ctl.resume();
    }

    @Test
    public void holderChosenForEachDisplayStyle() throws Exception {
        open(0, 103);
        String[] styles = {"header", "med4x3", "small16x9", "largeBox", "medRect", "largeFitWidth", "nonsense", "smallPlaylist",
                "medPlaylist", "largePlaylist", "underwriting", "schedule", "medVisualSchedule", "largeVisualSchedule"};
        Class<?>[] holders = {TitleHolder.class, RssHolder.class, RssHolder.class, RssHolder.class, RssHolder.class, RssHolder.class,
                RssHolder.class, PlaylistSmallHolder.class, PlaylistMediumHolder.class, PlaylistLargeHolder.class,
                UnderwritingHolder.class, ScheduleHolder.class, PbsScheduleHolder.class, PbsScheduleHolder.class};
        List<StationLayout> layouts = new ArrayList<>();
        for (String s : styles) layouts.add(layout("<display-style>" + s + "</display-style>"));
        Station kmus = live.getModel().getStation(103);
        StationLayoutAdapter a = new StationLayoutAdapter(main, kmus, layouts).withFavorites();
        ViewGroup parent = live.mStationGroupView;
        assertEquals(FavoritesHolder.class, a.onCreateViewHolder(parent, a.getItemViewType(0)).getClass());
        for (int i = 0; i < styles.length; i++) {
            assertEquals(styles[i], holders[i], a.onCreateViewHolder(parent, a.getItemViewType(i + 1)).getClass());
        }
        a.onPause();
        // Removing the first three of KMUS's layouts changes the page's view type to the single
        // PBS schedule grid.
        assertEquals(StationGroupAdapter.StationViewType.STATION_LAYOUTS.ordinal(), live.mStationGroupAdapter.getItemViewType(0));
        kmus.getStationLayouts().subList(0, 3).clear();
        assertEquals(StationGroupAdapter.StationViewType.SINGLE_PBS_SCHEDULE_GRID.ordinal(), live.mStationGroupAdapter.getItemViewType(0));
    }

    @Test
    public void favouritesPositionClamped() {
        open(0, 103);
        FavoriteManager f = live.getModel().getFavoriteManager(live.getModel().getStation(103));
        f.setLayoutPosition(-3);
        assertEquals(0, f.getLayoutPosition());
        f.setLayoutPosition(9);
        assertEquals(4, f.getLayoutPosition());
        // Position 2 survives recreating the activity, putting the favourites row third on the
        // page.
        f.setLayoutPosition(2);
        ctl.pause().stop().destroy();
        open(0, 103);
        shows("Add favorite");
        assertTrue(((ViewGroup) live.mStationGroupView.getChildAt(0)).getChildAt(2) instanceof RecyclerView);
        f.setEnabled(false);
        Station kmus = live.getModel().getStation(103);
        assertEquals(4, new StationLayoutAdapter(main, kmus, kmus.getStationLayouts()).withFavorites().getItemCount());
    }

    /**
     * Counts "forced." log lines tagged with UnderwritingWebView's simple class name.
     */
    static long forcedLoads() {
        return ShadowLog.getLogsForTag(UnderwritingWebView.class.getSimpleName()).stream().filter(l -> l.msg.equals("forced.")).count();
    }

    @Test
    public void underwritingRowBoundWithoutForcedReload() {
        open(0, 101);
        Station wcal = live.getModel().getStation(101);
        StationLayoutAdapter a = new StationLayoutAdapter(main, wcal, wcal.getStationLayouts());
        Holder h = a.onCreateViewHolder(live.mStationGroupView, a.getItemViewType(2));
        live.mStationGroupView.addView(h.itemView); // a row on screen bound again
        long before = forcedLoads();
        a.onBindViewHolder(h, 2);
        assertEquals(before, forcedLoads());
        assertEquals(Host.url + "/img/ad-502-300x250.png", shadowOf((WebView) h.itemView).getLastLoadedUrl());
    }

    @Test
    public void pbsScheduleFailureHidesProgress() throws Exception {
        open(0, 103);
        StationLayoutAdapter a = new StationLayoutAdapter(main, live.getModel().getStation(103), asList(layout("<display-style>largeVisualSchedule</display-style>"
                + "<schedule-call-sign>NONE</schedule-call-sign><schedule-channel-id>X</schedule-channel-id>")));
        Holder h = a.onCreateViewHolder(live.mStationGroupView, a.getItemViewType(0));
        a.onBindViewHolder(h, 0);
        assertTrue(Host.until(() -> h.itemView.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 5000));
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.errorTextView).getVisibility());
    }

    @Test
    public void scheduleRowOfRebuiltPageStopsRotating() {
        open(0, 101, 103);
        String[] t = {null};
        assertTrue(Host.until(() -> (t[0] = page().stream().filter(x -> x.startsWith("Station: ")).findFirst().orElse(null)) != null));
        TextView row = (TextView) find(live.mStationGroupView, t[0]);
        live.onConfigurationChanged(main.getResources().getConfiguration());
        idle();
        String shown = row.getText().toString();
        assertFalse(Host.until(() -> !row.getText().toString().equals(shown), 6000));
    }
}

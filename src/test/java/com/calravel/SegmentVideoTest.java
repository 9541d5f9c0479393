/*
 * Robolectric tests of the segment detail screen, news rivers, program lists, article link
 * routing, the video player, YouTube id parsing and Vimeo file choice. Every test starts the Host
 * and creates an AudioService whose playback state the tests read. main() stores station 101 and
 * an email account so InitialActivity goes straight to MainActivity. Helpers search the decor view
 * depth-first: tiles are matched by their Segment.ShortInfo tag title, and the next activity of a
 * given class is fetched with Host.next. The class qualifiers give a very tall default screen, and
 * one test overrides them with a normal height.
 */
package com.calravel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.calravel.activity.*;
import com.calravel.fragments.OnDemandFragment;
import com.calravel.model.rbm.Credentials;
import com.calravel.model.rbm.data.*;
import com.calravel.news.NewsFragment;
import com.calravel.player.video.SbtVideoView;
import com.calravel.pra.player.service.AudioService;
import com.calravel.pra.rivers.NewsRiversView;
import com.calravel.utils.Vimeo;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.Predicate;

import static android.net.ConnectivityManager.TYPE_WIFI;
import static java.util.Arrays.asList;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.RuntimeEnvironment.setQualifiers;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static com.calravel.utils.UrlUtils.findYoutubeId;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SegmentVideoTest {
    ServiceController<AudioService> svc;
    ActivityController<MainActivity> mc;
    MainActivity m;

    @Before
    public void setUp() {
        Host.start();
        // Created but never started; the same instance is read for isPlaying and getSegment and is
        // destroyed in tearDown.
        svc = Robolectric.buildService(AudioService.class).create();
    }

    @After
    public void tearDown() {
        Host.close();
        svc.destroy();
        App.getSettings().storeCreds(null);
        App.getSettings().setStationId(0);
    }

    void main() {
        // With a station and an email username stored, InitialActivity is expected to finish
        // without asking for registration.
        App.getSettings().setStationId(101);
        App.getSettings().storeCreds(new Credentials("t8@example.com", "x"));
        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        assertTrue(Host.until(initial::isFinishing));
        // visible() attaches the window so views are laid out; mc is kept so tests can pause and
        // resume MainActivity.
        mc = Robolectric.buildActivity(MainActivity.class, shadowOf(initial).getNextStartedActivity()).setup().visible();
        m = mc.get();
    }

    static View find(View v, Predicate<View> p) {
        // Pre-order depth-first: the root itself is tested first, and the first match wins. A leaf
        // that is not a ViewGroup fails the loop condition at once, and null comes back when
        // nothing matches.
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    static View tile(Activity a, String title) {
        View[] t = {null};
        // The one-element array carries the found view out of the lambda; the tile title doubles
        // as the assertion message.
        assertTrue(title, Host.until(() -> (t[0] = find(a.getWindow().getDecorView(), v -> v.getTag() instanceof Segment.ShortInfo
                && title.equals(((Segment.ShortInfo) v.getTag()).title))) != null));
        return t[0];
    }

    static void idle(int s) {
        // Advances the main looper's clock by s seconds and runs whatever falls due in that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    static WebView web(Activity a) {
        // Compares the exact class, so subclasses of WebView are not matched.
        return (WebView) find(a.getWindow().getDecorView(), v -> v.getClass() == WebView.class);
    }

    static <T extends Activity> T open(Activity from, Class<T> c) {
        Object[] a = {null};
        // Waits up to 5000 ms and fails the test if no activity of class c was started from
        // `from`.
        assertTrue(Host.until(() -> (a[0] = Host.next(from, c)) != null, 5000));
        return c.cast(a[0]);
    }

    static String title(SegmentDetailsActivity d) {
        return d.getSupportActionBar().getTitle().toString();
    }

    static Segment clip(String video) {
        // A news-feed segment with no program; the video URL may be null, for share-text tests.
        Segment g = new Segment();
        g.setTitle("Clip");
        g.setNewsFeed(true);
        g.setSegmentDescription("About the clip.");
        g.setVideoUrl(video);
        return g;
    }

    @Test
    public void tileOpensLocalArticleWithBannerAndAudio() {
        main();
        tile(m, "Downtown library to expand hours").performClick();
        SegmentDetailsActivity d = open(m, SegmentDetailsActivity.class);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web(d)).getLastLoadDataWithBaseURL();
        // A local article is rendered from an HTML string, not loaded by URL, and the page must
        // carry the title, the author, and image and web links on the Host.
        assertEquals("http://127.0.0.1", page.baseUrl);
        assertTrue(page.data, page.data.contains(">Downtown library to expand hours<") && page.data.contains("Dana Ortiz")
                && page.data.contains(Host.url + "/img/ln-1.png") && page.data.contains(Host.url + "/web/feeds/local-news/ln-1\""));
        assertEquals("Local News", title(d));
        assertEquals(View.VISIBLE, d.findViewById(R.id.adContainerView).getVisibility());
        assertTrue(shadowOf(d).getOptionsMenu().findItem(R.id.menu_share).isVisible());
        assertTrue(Host.texts(d.findViewById(R.id.player)).contains("Downtown library to expand hours"));
        // Opening the article shows the player row without starting playback.
        assertFalse(svc.get().isPlaying());
    }

    @Test
    public void riverTileShowsRiverThenArticle() {
        main();
        Segment before = clip(null);
        before.setAudioUrl(Host.url + "/audio/ln-1.wav");
        // A different clip is already playing, so the later player check proves the row switched
        // to the river article.
        svc.get().playOnDemand(before);
        tile(m, "World news river").performClick();
        SegmentDetailsActivity r = open(m, SegmentDetailsActivity.class);
        tile(r, "Markets rally in Asia").performClick();
        // The river screen shows no WebView, no progress bar and no share item.
        assertNull(web(r));
        assertEquals(View.GONE, r.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(shadowOf(r).getOptionsMenu().findItem(R.id.menu_share).isVisible());
        SegmentDetailsActivity a = open(r, SegmentDetailsActivity.class);
        assertTrue(shadowOf(web(a)).getLastLoadDataWithBaseURL().data.contains("Stocks rose for a third day."));
        assertTrue(Host.texts(a.findViewById(R.id.player)).contains("Markets rally in Asia"));
        // An article opened from the river keeps the river's title in the action bar.
        assertEquals("World news river", title(a));
    }

    @Test
    public void nowPlayingRowFollowsPlaybackWhileAway() {
        main();
        // Main is paused and stopped while details play program 201's last episode, then resumed,
        // to check that the now-playing row caught up.
        mc.pause().stop();
        new SegmentDetailsActivity.Launcher().lastEpisodeFromProgramId(201).start(m);
        open(m, SegmentDetailsActivity.class);
        assertTrue(Host.until(() -> svc.get().isPlaying()));
        idle(2);
        mc.start().resume();
        ExpandableListView lv = m.findViewById(R.id.listView);
        String title = svc.get().getSegment().getTitle();
        assertTrue(Host.texts(lv).contains(title));
        lv.findViewById(R.id.nowPlayingButton).performClick();
        assertEquals(title, open(m, SegmentDetailsActivity.class).getSegment().getTitle());
    }

    @Test
    public void programListShowsPagesAndPlaysAll() {
        main();
        for (Program p : App.getStationsService().getIndividualOnDemandPrograms(101, true)) {
            // Only program 201 is opened from the station's list.
            if (p.getId() == 201) ProgramDetailsActivity.start(m, p);
        }
        Activity pd = open(m, ProgramDetailsActivity.class);
        ListView list = pd.findViewById(R.id.list);
        assertTrue(Host.until(() -> list.getCount() > 1));
        list.performItemClick(null, 0, 0);
        SegmentDetailsActivity d = open(pd, SegmentDetailsActivity.class);
        WebView w = web(d);
        assertTrue(Host.until(() -> svc.get().isPlaying()));
        Segment first = svc.get().getSegment();
        // Program segments are loaded by URL, and the progress bar stays until onPageFinished is
        // called by hand.
        assertEquals(first.getUrl(), shadowOf(w).getLastLoadedUrl());
        assertEquals(first.getTitle(), title(d));
        assertEquals(View.VISIBLE, d.findViewById(R.id.progress_bar).getVisibility());
        shadowOf(w).getWebViewClient().onPageFinished(w, first.getUrl());
        assertEquals(View.GONE, d.findViewById(R.id.progress_bar).getVisibility());
        // After 61 simulated seconds a different segment is expected to play, and the same details
        // screen follows it.
        idle(61);
        assertTrue(Host.until(() -> svc.get().getSegment() != first && svc.get().isPlaying()));
        assertEquals(svc.get().getSegment().getUrl(), shadowOf(w).getLastLoadedUrl());
        assertEquals(svc.get().getSegment().getTitle(), title(d));
        assertSame(svc.get().getSegment(), d.getSegment()); // share and video act on the playing one
    }

    @Test
    public void lastEpisodeOfProgramById() {
        main();
        StationLayout l = new StationLayout();
        l.setHeaderTitle("Latest report");
        // The program id picks its last episode, segment 3002, while the title comes from the
        // layout header.
        SegmentDetailsActivity.start(m, 201, l);
        SegmentDetailsActivity d = open(m, SegmentDetailsActivity.class);
        assertTrue(Host.until(() -> web(d) != null));
        assertEquals(Host.url + "/web/segments/3002", shadowOf(web(d)).getLastLoadedUrl());
        assertEquals("Latest report", title(d));
        // Program 999 has no episode, so the screen finishes and shows the cannot-load toast.
        SegmentDetailsActivity.start(m, 999, l);
        SegmentDetailsActivity none = open(m, SegmentDetailsActivity.class);
        assertTrue(Host.until(none::isFinishing));
        assertEquals(m.getString(R.string.segment_details_activity_cannot_load_data), getTextOfLatestToast());
    }

    static Intent started() {
        Intent[] i = {null};
        // Returns null instead of failing when nothing starts within 3000 ms; tap on about:blank
        // relies on that.
        Host.until(() -> (i[0] = shadowOf(getApplication()).getNextStartedActivity()) != null, 3000);
        return i[0];
    }

    static Intent tap(SegmentDetailsActivity d, String url) {
        WebView w = web(d);
        // The WebViewClient must claim every tapped URL, even one that starts nothing.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url));
        return started();
    }

    @Test
    public void articleLinksRoute() {
        main();
        String video = Host.url + "/audio/clip.wav";
        Segment g = clip(video);
        // With a Vimeo id, the tap opens the player on the resolved Vimeo file; id "404" falls
        // back to VimeoVideoActivity on the original URL; no id plays the segment's own video URL
        // and title.
        g.setVimeoId("76979871");
        SegmentDetailsActivity.start(m, g);
        SegmentDetailsActivity d = open(m, SegmentDetailsActivity.class);
        // A segment built in the test renders with the asset base URL, not the Host.
        assertEquals("file:///android_asset/", shadowOf(web(d)).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(VideoPlayerActivity.Launcher.from(tap(d, video)).videoPath().endsWith("/audio/vimeo-76979871-mobile.wav"));
        d.getSegment().setVimeoId("404");
        Intent vimeo = tap(d, video);
        VimeoVideoActivity v = Robolectric.buildActivity(VimeoVideoActivity.class, vimeo).setup().get();
        assertEquals("Clip", v.getSupportActionBar().getTitle().toString());
        assertEquals(video, shadowOf(web(v)).getLastLoadedUrl());
        d.getSegment().setVimeoId(null);
        VideoPlayerActivity.Launcher own = VideoPlayerActivity.Launcher.from(tap(d, video));
        assertEquals(video + "|Clip", own.videoPath() + "|" + own.videoTitle());

        assertEquals("http://www.youtube.com/watch?v=abcdefghijk", tap(d, "https://youtu.be/abcdefghijk").getDataString());
        Intent yt = new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START").setPackage("com.google.android.youtube");
        shadowOf(d.getPackageManager()).addResolveInfoForIntent(yt, new ResolveInfo());
        assertEquals("abcdefghijk", tap(d, "https://www.youtube.com/watch?v=abcdefghijk").getStringExtra("video_id"));
        // Other links open WebActivity with the Uri in "urlKey", and about:blank starts nothing.
        Intent other = tap(d, "https://example.org/story");
        assertEquals(WebActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(Uri.parse("https://example.org/story"), other.getParcelableExtra("urlKey"));
        assertNull(tap(d, "about:blank"));
    }

    @Test
    public void displayMethodChoice() {
        main();
        View t = tile(m, "New bike lanes on High Street"), river = tile(m, "Local news river");
        Segment g = App.ctx().model().getSegment((Segment.ShortInfo) t.getTag());
        // IN_BROWSER_LINK opens the segment URL in a view intent, and IN_APP_LINK passes it as
        // "urlKey".
        g.setDisplayMethod(Segment.DisplayMethod.IN_BROWSER_LINK);
        t.performClick();
        assertEquals(g.getUrl(), started().getDataString());
        g.setDisplayMethod(Segment.DisplayMethod.IN_APP_LINK);
        t.performClick();
        assertEquals(Uri.parse(g.getUrl()), started().getParcelableExtra("urlKey"));
        App.ctx().model().getSegment((Segment.ShortInfo) river.getTag()).setDisplayMethod(Segment.DisplayMethod.IN_BROWSER_LINK);
        // The river tile ignores its segment's display method and still opens the river on the
        // details screen.
        river.performClick(); // the layout forces its river
        assertNotNull(tile(open(m, SegmentDetailsActivity.class), "Zoo welcomes twin otters"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void newsScreenShowsLayoutsAndRiver() {
        main();
        // Switching to OnDemand and back, with a second of idle after each switch, is followed by
        // a check that the News content has a nonzero height.
        m.switchMenuFragment(OnDemandFragment.class.getName());
        idle(1);
        m.switchMenuFragment(NewsFragment.class.getName());
        idle(1);
        assertEquals("News", m.getSupportActionBar().getTitle().toString());
        assertTrue(m.findViewById(R.id.content_frame).findViewById(android.R.id.content).getHeight() > 0);
        tile(m, "Markets rally in Asia").performClick();
        assertTrue(Host.texts(m.findViewById(R.id.content_frame)).containsAll(asList("Today on WCAL", "Summit ends with climate pledge",
                "Columbus Bakery: fresh bread daily.")));
        assertEquals("Markets rally in Asia", open(m, SegmentDetailsActivity.class).getSegment().getTitle());
        // Feeding station 103 into the rivers view is expected to show the no-news text.
        NewsRiversView news = (NewsRiversView) find(m.findViewById(R.id.content_frame), v -> v instanceof NewsRiversView);
        news.updateWith(App.getStationsService().getStationInfo(103));
        assertTrue(Host.until(() -> Host.texts(news).contains(m.getString(R.string.rivers__no_news))));
    }

    @Test
    public void videoShareTextKeepsDollarAndBackslash() {
        Segment g = clip(null);
        // "$" and "\" are special in regex replacement strings, so the title must come out
        // verbatim. Without a program the text is "Check out <title>"; with a program and no news
        // flag it is "Listen to <title> from <program>".
        g.setTitle("Save $1 \\ more");
        assertEquals("Check out Save $1 \\ more", SegmentDetailsActivity.segmentVideoLauncher(g).shareText());
        Program p = new Program();
        p.setTitle("Cash $ Talk");
        g.setProgram(p);
        g.setNewsFeed(false);
        assertEquals("Listen to Save $1 \\ more from Cash $ Talk", SegmentDetailsActivity.segmentVideoLauncher(g).shareText());
    }

    static ActivityController<VideoPlayerActivity> player(VideoPlayerActivity.Launcher l) {
        l.start(getApplication());
        // Only create() runs, so each caller drives the rest of the lifecycle itself.
        return Robolectric.buildActivity(VideoPlayerActivity.class, started()).create();
    }

    @Test
    public void videoPlayerShowsTurnsAndShares() {
        Segment g = clip(Host.url + "/audio/clip.wav");
        g.setUrl(Host.url + "/web/segments/3101");
        // The video collection is shown under the title, and the route button stays hidden.
        ActivityController<VideoPlayerActivity> c = player(SegmentDetailsActivity.segmentVideoLauncher(g).videoCollection("Ohio Tonight")).start().resume();
        VideoPlayerActivity v = c.get();
        assertEquals(asList("Clip", "Ohio Tonight"), Host.texts(v.findViewById(R.id.videoDetails)).subList(0, 2));
        assertEquals(View.GONE, v.findViewById(com.calravel.player.R.id.media_route_button).getVisibility());
        // Turning to landscape hides the details block.
        setQualifiers("+land");
        c.configurationChange(getApplication().getResources().getConfiguration());
        assertEquals(View.GONE, v.findViewById(R.id.videoDetails).getVisibility());
        v.findViewById(com.calravel.player.R.id.share).performClick();
        // Share starts a chooser whose inner intent carries a /s/ short link in its text.
        String text = ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(Host.url + "/s/"));
        SbtVideoView video = v.findViewById(R.id.videoView);
        assertTrue(Host.until(() -> v.findViewById(R.id.progress_bar).getVisibility() == View.GONE && video.getDuration() == 5000));
        // seekTo(1000) sets the position in ms, then seek(2) moves 2 s further, to 3000.
        video.seekTo(1000);
        video.seek(2); // seconds
        assertEquals(3000, video.getPosition());
        assertNull(getTextOfLatestToast());
    }

    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(android.content.Context c) {
            // Returns 0, which is ConnectionResult.SUCCESS; instrumentedPackages lets this shadow
            // replace the library class.
            return 0;
        }
    }

    @Test
    @Config(shadows = PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void youTubeVideoPlaysInYouTubeAdapter() {
        // Both broadcasts must stop playback, but only the PLAY_PAUSE one, in round 1, is expected
        // to finish the activity.
        for (int i = 0; i < 2; i++) {
            VideoPlayerActivity v = player(new VideoPlayerActivity.Launcher().videoPath("https://www.youtube.com/watch?v=abcdefghijk&t=30s&list=x")
                    .videoTitle("Tube").shareIntent(new Intent(Intent.ACTION_SEND))).start().resume().get();
            SbtVideoView video = v.findViewById(R.id.videoView);
            assertTrue(Host.until(() -> v.findViewById(R.id.progress_bar).getVisibility() == View.GONE && video.isPlaying()));
            // The YouTube adapter shows no share button even though a share intent was given.
            assertNull(v.findViewById(com.calravel.player.R.id.share));
            assertTrue(Host.texts(v.findViewById(R.id.videoDetails)).contains("Tube"));
            v.sendBroadcast(new Intent(i == 0 ? "close-application-event" : App.keys.action("player.PLAY_PAUSE")).setPackage(v.getPackageName()));
            assertTrue(Host.until(() -> !video.isPlaying()));
            assertEquals(i == 1, v.isFinishing());
        }
    }

    @Test
    public void rules() throws Exception {
        // The YouTube id is found in watch, mobile, short, embed, nocookie and shorts URLs. Null,
        // Vimeo, an id that is not 11 characters, and a non-YouTube host give null.
        for (String u : new String[]{"https://www.youtube.com/watch?v=abcdefghijk", "https://m.youtube.com/watch?feature=share&v=abcdefghijk",
                "https://youtu.be/abcdefghijk?t=3", "https://www.youtube.com/embed/abcdefghijk", "https://www.youtube-nocookie.com/v/abcdefghijk",
                "https://youtube.com/shorts/abcdefghijk"}) {
            assertEquals(u, "abcdefghijk", findYoutubeId(u));
            assertTrue(VideoPlayerActivity.TypeOfPlayer.YOUTUBE.canPlay(u));
        }
        for (String u : new String[]{null, "https://vimeo.com/76979871", "https://www.youtube.com/watch?v=short", "https://example.org/watch?v=abcdefghijk"}) {
            assertNull(u, findYoutubeId(u));
            assertFalse(VideoPlayerActivity.TypeOfPlayer.YOUTUBE.canPlay(u));
        }
        // without Play services a viewer plays YouTube
        assertTrue(player(new VideoPlayerActivity.Launcher().videoPath("https://youtu.be/abcdefghijk")).get().isFinishing());
        // The viewer intent carries the original youtu.be URL unchanged.
        assertEquals("https://youtu.be/abcdefghijk", started().getDataString());

        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "t");
        // Every Launcher value must survive the round trip through the intent, and childSecurity
        // defaults to true.
        new VideoPlayerActivity.Launcher().videoPath("p").videoTitle("t").description("d").imageUrl("i").videoCollection("c")
                .videoSubtitle("s").parentName("n").parentType("y").chapters(new long[]{5}).shareIntent(send)
                .shareSubject("ss").shareText("st").shareUrl("su").start(getApplication());
        VideoPlayerActivity.Launcher l = VideoPlayerActivity.Launcher.from(started());
        assertEquals("p t d i c s n y 5 ss st su t true", String.join(" ", l.videoPath(), l.videoTitle(), l.description(), l.imageUrl(),
                l.videoCollection(), l.videoSubtitle(), l.parentName(), l.parentType(), "" + l.chapters()[0], l.shareSubject(),
                l.shareText(), l.shareUrl(), l.shareIntent().getStringExtra(Intent.EXTRA_TEXT), "" + l.childSecurity()));
        // shareIntent(null) clears it, and childSecurity(false) is kept.
        assertNull(new VideoPlayerActivity.Launcher().shareIntent(null).shareIntent());
        assertFalse(new VideoPlayerActivity.Launcher().childSecurity(false).childSecurity());

        Context ctx = getApplication();
        // Before Wi-Fi is set the mobile file is chosen, and connected Wi-Fi gives sd. An xlarge
        // screen still gets sd when no hd file exists, and a small screen goes back to mobile.
        assertTrue(Vimeo.fetchVideoUrl(ctx, "76979871").endsWith("-mobile.wav")); // slow network
        shadowOf(ctx.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Vimeo.fetchVideoUrl(ctx, "76979871").endsWith("-sd.wav"));
        setQualifiers("xlarge"); // no hd: the next smaller
        assertTrue(Vimeo.fetchVideoUrl(ctx, "76979871").endsWith("-sd.wav"));
        setQualifiers("small");
        assertTrue(Vimeo.fetchVideoUrl(ctx, "76979871").endsWith("-mobile.wav"));
        // Id "404" throws an IOException, while an id with no files returns null.
        assertThrows(java.io.IOException.class, () -> Vimeo.fetchVideoUrl(ctx, "404"));
        assertNull(Vimeo.fetchVideoUrl(ctx, "76979872")); // no files yet
    }
}

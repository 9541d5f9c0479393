/*
 * Checks the station data layer against the local feed server started by Host.start: the pull DAO,
 * the cached stations service, schedules, bookmarks and sign-in, the Model's live stations and
 * segment tiles, news feeds chosen by URL, and the XML converters, date parsing and display
 * styles. Fixture times are placed relative to FeedServer.dataDay(now), so several expected values
 * are worked out from the current time rather than fixed. tearDown runs around every test and
 * resets Host, stored credentials, the SettingsProvider singleton and the static current-program
 * map, so no test sees another's state.
 */
package com.calravel;

import com.calravel.configuration.SettingsProvider;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.exception.BookmarkDAOException;
import com.calravel.model.LiveFeeds;
import com.calravel.model.Model;
import com.calravel.model.entity.StationGroup;
import com.calravel.model.rbm.RbmApi;
import com.calravel.model.rbm.data.Bookmark;
import com.calravel.model.rbm.data.ElementOverlay;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Schedule;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.model.rbm.data.StationLayout.DisplayStyle;
import com.calravel.model.rbm.data.Stream;
import com.calravel.model.rbm.data.VisualAd;
import com.calravel.model.rbm.impl.ElementOverlayTypeConverter;
import com.calravel.model.rbm.impl.MediaTypeConverter;
import com.calravel.model.rbm.impl.ProgramGroupingStyleConverter;
import com.calravel.model.rbm.impl.RbmApiFactory;
import com.calravel.model.rbm.impl.SegmentNavigationConverter;
import com.calravel.model.rbm.impl.StationUtils;
import com.calravel.model.rbm.Credentials;
import com.calravel.utils.TimeUtils;
import com.calravel.news.NewsFeedHandler;
import com.calravel.pra.nowplaying.LoadSchedule;
import com.calravel.service.ProgramDataProvider;
import com.calravel.service.StationsCacheService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import feedserver.FeedServer;

import static com.calravel.model.rbm.RbmApi.MediaType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StationFeedTest {
    static final long DAY = 86400000L;
    String host;
    /**
     * now is the test clock, day0 the start of its UTC day, and data0 the day the server's fixture
     * times count from.
     */
    long now, day0, data0;
    AndroidPullStationsDAO dao;

    @Before
    public void setUp() {
        host = Host.start();
        now = System.currentTimeMillis();
        // For example, now equal to 1.25 days in milliseconds gives day0 = 86400000, and airingNow
        // then sees hour 6.
        day0 = now - now % DAY;
        data0 = FeedServer.dataDay(now);
        dao = new AndroidPullStationsDAO(); // after Host.start: HOST is read once
    }

    @Before
    @After
    public void tearDown() throws Exception {
        Host.close();
        // Credentials are cleared through the live instance first, before the singleton is
        // dropped.
        SettingsProvider.getInstance().storeCreds(null);
        // Clearing the private static sInstance by reflection makes the next getInstance build a
        // fresh SettingsProvider.
        java.lang.reflect.Field f = SettingsProvider.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        // ProgramDataProvider fills this static map, so it must be emptied between tests.
        LoadSchedule.STATION_CURRENT_PROGRAM_MAP.clear();
    }

    /**
     * Applies f to each element in order into a new list, so results can be compared with asList.
     */
    static <T> List<Object> map(List<T> list, Function<T, Object> f) {
        List<Object> out = new ArrayList<>();
        for (T t : list) out.add(f.apply(t));
        return out;
    }

    static List<Object> ids(List<Station> list) {
        return map(list, Station::getId);
    }

    @Test
    public void stationsFromDao() throws Exception {
        assertEquals(asList(101, 102, 103, 104, 105), ids(AndroidPullStationsDAO.getAllStations()));
        // Ten days back only 101 and 103 exist, so the date filters out the later stations.
        assertEquals(asList(101, 103), ids(AndroidPullStationsDAO.getAllStations(new Date(now - 10 * DAY))));
        List<Station> all = AndroidPullStationsDAO.getAllStations();
        Collections.sort(all);
        // Natural order differs from the display-name order below, which shows compareTo does not
        // sort by name.
        assertEquals(asList(104, 102, 101, 105, 103), ids(all));
        all.sort(new Station.ByDisplayNameComparator());
        assertEquals(asList(103, 104, 102, 101, 105), ids(all));

        Station s = dao.getStationInfo(101);
        assertEquals("WCAL Public Radio", s.getDisplayName());
        assertEquals(39.9612, s.getLatitude(), 1e-6);
        // Streams keep the feed's order, MP3 before AAC.
        assertEquals(asList(MP3, AAC), map(s.getStreams(), Stream::getMediaType));
        // Relative URLs in the feed are resolved against the test server's host.
        assertEquals(host + "/live/101.wav", s.getDefaultStream().getUrl());
        assertEquals(9, s.getStationLayouts().size());
        StationLayout news = s.getStationLayouts().get(1);
        assertEquals("WCAL", news.getParentName());
        assertEquals(host + "/feeds/local-news.rss", news.getFeedUrl());
        assertEquals(4, news.getMaxSegments());
        assertEquals(Integer.valueOf(8), news.getAutoscrollDelay());
        ElementOverlay overlay = s.getStationLayouts().get(5).getElementOverlays().get(0);
        assertTrue(overlay.isTypeSelectDisplayMethod() && overlay.forceOverride);
        assertEquals("InNewsRiverLink", overlay.value);
        assertEquals(asList(501, 502), map(s.getUnderwritings(), u -> u.getUnderwritingId()));
        // The chosen banner from underwriting 501 must be 320 wide and keep its "campaign" extra.
        VisualAd ad = s.getUnderwritings().get(0).pickTheBestAdSize(new VisualAd.Style(VisualAd.Type.BANNER, VisualAd.Size.NORMAL), 1, 400, 0);
        assertEquals(320, ad.getWidth());
        assertEquals("spring", ad.extras().get("campaign"));

        // The authenticated view of the station lists only the authenticated stream.
        assertEquals(asList(AUTHENTICATED_MP3), map(dao.getAuthenticatedStationInfo(101).getStreams(), Stream::getMediaType));
        assertEquals(StationLayout.AuthenticateMode.displayAuthenticated,
                dao.getStationInfo(104).getStationLayouts().get(1).getAuthenticateMode());
        assertNull(dao.getStationInfo(999));
        // Null and unknown ids are dropped, and the rest keep the requested order, 103 before 101.
        assertEquals(asList(103, 101), ids(dao.getStationsInfo(asList(103, null, 999, 101))));
    }

    @Test
    public void programsSegmentsAndSearchFromDao() throws Exception {
        RbmApi.MediaType[] types = StationUtils.getSupportedMediaTypes();
        Date from = new Date(now - 10 * DAY), to = new Date(now - 4 * DAY);
        // Asks for station 101's programs aired from ten to four days back, with logos off.
        List<Program> progs = dao.getIndividualOnDemandPrograms(101, from, to, types, false);
        assertEquals(asList(201, 204), map(progs, Program::getId));
        assertNull(progs.get(0).getProgramLogo());
        // The same arguments return the same list instance, so the result is cached.
        assertSame(progs, dao.getIndividualOnDemandPrograms(101, from, to, types, false));
        // With the flag set, logos are filled in.
        assertEquals(host + "/img/morning-report.png", dao.getIndividualOnDemandPrograms(101, from, to, types, true).get(0).getProgramLogo());
        assertTrue(dao.getIndividualOnDemandPrograms(999, from, to, types, true).isEmpty());
        assertEquals(asList(201, 202, 204, 301, 302, 401), map(dao.getOnDemandPrograms(types), Program::getId));

        Program p = dao.getOnDemandProgramSegments(201, from, new Date(now - 2 * DAY));
        assertEquals("Morning Report", p.getTitle());
        assertEquals(Program.ProgramGroupingStyle.DAY, p.getGroupingStyle());
        assertEquals("Public Radio Network", p.getNetwork().title);
        assertEquals(asList(3004), map(p.getSegments(), Segment::getId));
        // Segment 3004 aired at 06:00, eight days before the data day: data0 - 8 * DAY + 6 h.
        assertEquals(data0 - 8 * DAY + 6 * 3600000L, p.getSegments().get(0).getAirDate().getTime());
        assertEquals(host + "/audio/3004.wav", p.getSegments().get(0).getAudioUrl());
        assertNull(dao.getOnDemandProgramSegments(999, from, to));

        // One midday newscast counts only once now is at least 12 h 5 min past data0, so 29
        // segments match before and 30 after; at 12 h 4 min page2 holds 9.
        int total = now - data0 >= 12 * 3600000L + 300000 ? 30 : 29;
        // The query ignores case, and the pages are offsets 0 and 20, each of size 20.
        List<Segment> page1 = dao.searchSegments("midday NEWSCAST", 0, 20), page2 = dao.searchSegments("midday newscast", 20, 20);
        assertEquals(20, page1.size());
        assertEquals(total - 20, page2.size());
        Segment last = page1.get(19), next = page2.get(0);
        assertTrue(last.getAirDate().after(next.getAirDate()));
        // Across the page break air dates fall while ids rise by one, so the pages join with no
        // gap or overlap.
        assertEquals(last.getId() + 1, (int) next.getId());
        assertEquals("WCAL Newscast", next.getProgram().getTitle());
        assertEquals(204, (int) next.getProgram().getId());
        assertEquals(host + "/web/segments/" + next.getId(), next.getUrl());
        assertTrue(dao.searchSegments("no such words", 0, 20).isEmpty());
    }

    String airingNow() {
        // Whole hours since the UTC day began; for example 7.5 h gives h = 7 and "Morning Report".
        long h = (now - day0) / 3600000L;
        return h < 6 ? "Members Hour" : h < 9 ? "Morning Report" : "Ohio Tonight";
    }

    @Test
    public void stationsServiceSchedulesAndProgramData() {
        StationsCacheService svc = App.getStationsService();
        assertEquals("KMUS Austin", svc.getStationInfo(103).getDisplayName());
        assertNull(svc.getStationInfo(999));
        // The service takes no date window, so 202, absent from the windowed DAO query, appears
        // here.
        List<Program> progs = svc.getIndividualOnDemandPrograms(101, true);
        assertEquals(asList(201, 202, 204), map(progs, Program::getId));
        assertTrue(svc.getIndividualOnDemandPrograms(999, false).isEmpty());
        assertEquals(6, svc.getOnDemandPrograms().size());
        // The window runs from nine days before data0 to half a day before it.
        assertEquals(asList(3003, 3004), map(svc.getOnDemandProgramSegments(201, new Date(data0 - 9 * DAY), new Date(data0 - DAY / 2)).getSegments(), Segment::getId));
        assertNull(svc.getOnDemandProgramSegments(999, new Date(0), new Date(now)));

        List<Schedule> day = new RbmApiFactory().create().getSchedules(101, new Date(now));
        Schedule on = null;
        // The loop keeps the last schedule airing at now.
        for (Schedule sc : day) if (sc.isAiringAt(new Date(now))) on = sc;
        assertEquals(airingNow(), on.getProgram().getTitle());
        assertTrue(new RbmApiFactory().create().getSchedules(999, new Date(now)).isEmpty());
        // getLiveSchedule must return the cached instance on a second call.
        assertSame(svc.getLiveSchedule(101, new Date(now)), svc.getLiveSchedule(101, new Date(now)));

        new ProgramDataProvider(svc).getProgramSchedule(svc.getStationInfo(101), new Date(now));
        new ProgramDataProvider(svc).getProgramSchedule(svc.getStationInfo(105), new Date(now));
        // getProgramSchedule fills the map in the background, so the test waits for station 101's
        // entry.
        assertTrue(Host.until(() -> LoadSchedule.STATION_CURRENT_PROGRAM_MAP.containsKey(101)));
        assertEquals(airingNow(), LoadSchedule.STATION_CURRENT_PROGRAM_MAP.get(101));
        // Station 105 must get no entry.
        assertFalse(LoadSchedule.STATION_CURRENT_PROGRAM_MAP.containsKey(105));
    }

    @Test
    public void bookmarksAndSignIn() throws Exception {
        StationsCacheService svc = App.getStationsService();
        Bookmark b = svc.createBookmarkByProgramAndSegment(1, 201, 3004);
        assertEquals(3004, (int) b.getSegment().getId());
        assertEquals("Morning Report", StationUtils.getProgramName(b));
        // The guid is looked up in the station's feeds, so the bookmark names the local news
        // program.
        b = svc.createBookmarkByStationIdAndGuid(101, "ln-3");
        assertEquals("WCAL Local News", StationUtils.getProgramName(b));
        assertEquals("Food bank sets donation record", b.getSegment().getTitle());
        assertEquals(3003, (int) svc.createBookmarkByStationIdAndGuid(101, "mr-yday-1").getSegment().getId());
        // One minute after segment 3004 begins, the time lookup returns that segment.
        assertEquals(3004, (int) svc.createBookmarkByTime(1, 101, new Date(data0 - 8 * DAY + 6 * 3600000L + 60000)).getSegment().getId());
        b = svc.createBookmarkByTime(1, 102, new Date(now - 60000));
        assertNull(b.getSegment());
        // For 102 a minute ago nothing has aired yet, so the bookmark has no segment and expects
        // one later.
        assertTrue(b.getSegmentExpectedAt().getTime() > now);
        // Each case must throw BookmarkDAOException: an unknown segment, an unknown station, and a
        // time lookup on station 105.
        Callable<?>[] bad = {() -> svc.createBookmarkByProgramAndSegment(1, 201, 9999),
                () -> svc.createBookmarkByStationIdAndGuid(999, "ln-3"), () -> svc.createBookmarkByTime(1, 105, new Date(now - 60000))};
        for (Callable<?> c : bad) {
            try {
                c.call();
                fail();
            } catch (BookmarkDAOException expected) {
            }
        }
        RbmApi api = new RbmApiFactory().create();
        assertTrue(api.signIn("ann@example.com", "any", "Ann", 101));
        // A malformed address with an empty name must fail sign-in.
        assertFalse(api.signIn("ann.example.com", "any", "", 101));
    }

    @Test
    public void modelLoadsLiveStationsAndTiles() throws Exception {
        SettingsProvider st = App.getSettings();
        st.setStationId(101);
        // Unknown station 999 must be dropped when the model initializes.
        st.setLiveStations(asList(101, 102, 104, 999));
        // Index 2 points into the filtered list, so the selected live station is 104.
        st.setSelectedTabStationIndex(2);
        Model m = App.ctx().model();
        m.initialize();
        assertEquals(asList(101, 102, 104), ids(m.getLiveStations()));
        assertEquals(101, m.getPrimaryStation().getId());
        assertEquals(104, m.getLiveSelectedStation().getId());
        StationGroup g = m.getStationGroup();
        assertEquals(asList(101, 104), ids(g.getFirstLevelStations()));
        // A first-level station lists itself among its children, so 101 gives 101 and 102.
        assertEquals(asList(101, 102), ids(g.getChildStationsFor(g.get(0))));
        assertEquals(101, g.searchParent(g.get(1)).getId());
        assertEquals(-1, g.getIndexById(103));
        assertNull(m.getStation(103));
        assertTrue(m.hasAuthenticatedContent());
        assertFalse(m.isUserAuthorized());
        st.storeCreds(new Credentials("ann@example.com", "pw"));
        // Storing credentials changes authorization at once, without calling initialize again.
        assertTrue(m.isUserAuthorized());

        Station s = m.getStation(101);
        // A null layout gives underwriting 501, layout 2 gives 502, and layout 0 gives none.
        assertEquals(501, m.getUnderwriting(s, null).getUnderwritingId());
        assertEquals(502, m.getUnderwriting(s, s.getStationLayouts().get(2)).getUnderwritingId());
        assertNull(m.getUnderwriting(s, s.getStationLayouts().get(0)));
        long t = now - data0;
        // Three news items are always out, one more from 405 min past data0 and another from 450
        // min; at t = 7 h aired is 4, and at t = 8 h it is 5.
        int aired = 3 + (t >= 405 * 60000L ? 1 : 0) + (t >= 450 * 60000L ? 1 : 0);
        List<Segment.ShortInfo> tiles = m.loadSegments(s, s.getStationLayouts().get(1));
        // The news layout caps tiles at its max of 4 segments.
        assertEquals(Math.min(4, aired), tiles.size());
        // getSegment expands a tile into a full Segment with the same title.
        Segment seg = m.getSegment(tiles.get(tiles.size() - 1));
        assertEquals(tiles.get(tiles.size() - 1).title, seg.getTitle());
        assertTrue(seg.isNewsFeed() && seg.getUrl().startsWith(host + "/web/feeds/local-news/ln-"));
        List<Segment.ShortInfo> world = m.loadSegments(host + "/feeds/world.rss");
        assertEquals(host + "/web/feeds/world/w-3", m.getSegment(world.get(world.size() - 1)).getUrl());
        Segment.ShortInfo sponsor = world.get(world.size() - 2);
        assertEquals("Columbus Bakery: fresh bread daily.", sponsor.getSummary());
        // The sponsor's image URL gets the same "&c=" and nine digits as the ShortInfo ad.
        assertTrue(sponsor.getImageUrl(), sponsor.getImageUrl().matches(".*/gampad/ad\\?.*&c=\\d{9}"));
        // A missing feed gives an empty list and no exception.
        assertTrue(m.loadSegments(host + "/feeds/none.rss").isEmpty());
    }

    @Test
    public void feedsRoutedByUrlAndLimited() throws Exception {
        List<Segment> got = new ArrayList<>();
        // With a consumer and a limit of 2, this feed's items go only to the consumer and the
        // return is null.
        assertNull(LiveFeeds.fetchNews(new URL(host + "/feeds/local-news.rss"), null, 5000, 2, null, got::add));
        assertEquals(2, got.size());
        // Newest first: ln-1 from 450 min past data0, ln-2 from 405 min, else ln-3; at 7 h it is
        // ln-2.
        assertEquals("ln-" + (now - data0 >= 450 * 60000L ? 1 : now - data0 >= 405 * 60000L ? 2 : 3), got.get(0).getGuid());
        List<Segment> all = LiveFeeds.fetchNews(new URL(host + "/feeds/local-news.rss"), null, 5000, null, null, null);
        Segment oldest = all.get(all.size() - 1);
        // The oldest item aired at noon two days before data0 and keeps its title and image.
        assertEquals(asList("Zoo welcomes twin otters", host + "/img/ln-5.png", data0 - 2 * DAY + 12 * 3600000L),
                asList(oldest.getTitle(), oldest.getImageUrl(), oldest.getAirDate().getTime()));
        assertEquals(host + "/audio/ln-3.wav", all.get(all.size() - 3).getAudioUrl());

        got.clear();
        // The path under the test host picks the video playlist parser, whose list is returned and
        // also passed to the consumer.
        List<Segment> yt = LiveFeeds.fetchNews(new URL(host + "/www.googleapis.com/youtube/v3/playlistItems?playlistId=wcal-video"), null, 5000, null, null, got::add);
        assertEquals(yt, got);
        assertEquals("https://www.youtube.com/watch?v=vid-101b", yt.get(yt.size() - 1).getVideoUrl());
        List<Segment> graph = LiveFeeds.fetchNews(new URL(host + "/graph.facebook.com/wcal-social/posts?access_token=t"), null, 5000, null, null, null);
        Segment post = graph.get(graph.size() - 1);
        // The graph post's authors hold only the page's display name.
        assertEquals(asList("Photos from the spring concert", "[WCAL Public Radio]", host + "/web/feeds/wcal-social/fb-2"),
                asList(post.getTitle(), post.getAuthors().toString(), post.getUrl()));
        List<Segment> page = LiveFeeds.fetchNews(new URL(host + "/www.facebook.com/feeds/page.php?format=json&id=kmus-scene"), null, 5000, null, null, null);
        assertEquals("Our DJs choose their favourite releases.", page.get(page.size() - 1).getShortDescription());
        // Without an access token the graph feed gives an empty list.
        assertTrue(LiveFeeds.fetchNews(new URL(host + "/graph.facebook.com/wcal-social/posts"), null, 5000, null, null, null).isEmpty());
    }

    @Test
    public void convertersDatesAndStyles() throws Exception {
        MediaTypeConverter mt = new MediaTypeConverter();
        // Parsing trims spaces and ignores case, and an unknown or null value gives UNKNOWN.
        assertEquals(asList(AUTHENTICATED_AAC, HLS, UNKNOWN, UNKNOWN), asList(mt.deserialize("Authenticated_AAC"), mt.deserialize(" hls "),
                mt.deserialize("ogg"), mt.deserialize(null)));
        assertEquals("authenticated_mp3", AUTHENTICATED_MP3.toString());
        SegmentNavigationConverter nav = new SegmentNavigationConverter();
        assertEquals(Segment.Navigation.SELECT_NAVIGATION_ONDEMAND_SCREEN, nav.deserialize("OnDemand"));
        assertEquals(Segment.Navigation.UNKNOWN, nav.deserialize("Podcasts"));
        ElementOverlayTypeConverter ov = new ElementOverlayTypeConverter();
        assertEquals(asList(ElementOverlay.Type.THUMBNAIL, ElementOverlay.Type.UNKNOWN), asList(ov.deserialize("Thumbnail"), ov.deserialize("")));
        assertEquals(Program.ProgramGroupingStyle.WEEK, new ProgramGroupingStyleConverter().deserialize("week"));
        // Unlike the other converters, an unknown grouping style gives null instead of UNKNOWN.
        assertNull(new ProgramGroupingStyleConverter().deserialize("fortnight"));

        Persister xml = new Persister(new AnnotationStrategy());
        assertEquals(UNKNOWN, xml.read(Stream.class, "<stream><media-type>ogg</media-type></stream>").getMediaType());
        // A missing media-type element also gives UNKNOWN.
        assertEquals(UNKNOWN, xml.read(Stream.class, "<stream/>").getMediaType());
        Program p = xml.read(Program.class, "<program><segment-grouping-style>YEAR</segment-grouping-style><segments><segment>"
                + "<air-date>2024-05-01T15:00:00+0200</air-date></segment></segments></program>");
        assertEquals(Program.ProgramGroupingStyle.YEAR, p.getGroupingStyle());
        // The same instant as the air date above, 15:00 at +0200, in milliseconds.
        long may1 = 1714568400000L;
        assertEquals(may1, p.getSegments().get(0).getAirDate().getTime());
        for (String d : asList("Wed, 01 May 2024 13:00:00 +0000", "2024-05-01T13:00:00Z", "2024-05-01T15:00:00.250+02:00"))
            assertEquals(d, may1, NewsFeedHandler.parseDate(d).getTime());
        assertNull(NewsFeedHandler.parseDate("yesterday"));
        // getDateFormat prints UTC wall time with no zone suffix.
        assertEquals("2024-05-01T13:00:00", TimeUtils.getDateFormat().format(new Date(may1)));

        DisplayStyle d = DisplayStyle.parse("largeFitWidth");
        assertEquals(asList(DisplayStyle.Size.LARGE, DisplayStyle.AspectRatio.FIT_WIDTH), asList(d.size, d.aspectRatio));
        d = DisplayStyle.parse(null);
        assertEquals(asList(DisplayStyle.Size.MEDIUM, DisplayStyle.AspectRatio.RATIO_4x3), asList(d.size, d.aspectRatio));
        // The 16x9 ratio scales a height of 90 to a width of 90 * 16 / 9 = 160.
        assertEquals(160, DisplayStyle.parse("small16x9").aspectRatio.applyToHeight(90));
        // parse is static though called through d, and this ratio returns the height of 90
        // unchanged.
        assertEquals(90, d.parse("medVisualSchedule").aspectRatio.applyToHeightSafe(90));
        try {
            DisplayStyle.parse("header");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

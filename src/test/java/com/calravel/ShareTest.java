/*
 * Robolectric tests of sharing: the share menu on segment details, the share panel in live and
 * on-demand modes, ShareUtils type lists, message templates, SMS truncation, short links and
 * bookmark results. setUp starts the Host, turns on telephony, grants INTERNET and gives the
 * Facebook SDK an executor that drops every task. tearDown clears static fields of FacebookSdk and
 * SettingsProvider by reflection, so each test initialises them again. start() goes through
 * InitialActivity and cancels registration if asked; live() adds an AudioService and the main
 * screen in live mode; details() opens the second item of program 202 on station 101. Long links
 * are read back from short ones through the Location header, with redirects turned off.
 */
package com.calravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.calravel.activity.*;
import com.calravel.activity.share.*;
import com.calravel.component.SharePanel;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.rbm.data.*;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.player.service.AudioService;
import com.calravel.service.StationsCacheService;
import com.calravel.utils.*;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import feedserver.FeedServer;

import static android.content.Intent.*;
import static android.content.pm.PackageManager.FEATURE_TELEPHONY;
import static com.calravel.utils.ShareUtils.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Robolectric.buildService;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * OD is the shared start of on-demand captions and ends with a space, so each test appends its
     * own handle, tag or link.
     */
    static final String SEG = "Interview: the mayor on transit", OD = "Listening to " + SEG + " from Ohio Tonight ";
    App app;
    /**
     * Static so the static helpers can build expected URLs from the Host's address.
     */
    static String host, seg;
    ServiceController<AudioService> svc;

    @Before
    public void setUp() {
        // The long URL of segment 3102; short links in shares must redirect here.
        seg = (host = Host.start()) + "/web/segments/3102";
        app = App.ctx();
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        FacebookSdk.setExecutor(r -> { }); // the SDK fetches nothing from Facebook
    }

    @After
    public void tearDown() throws Exception {
        Host.close();
        if (svc != null) svc.destroy();
        reset(FacebookSdk.class, "sdkInitialized", false);
        // Cleared so a later test does not reuse the initialised SDK or cached settings.
        reset(SettingsProvider.class, "sInstance", null);
    }

    static void reset(Class<?> c, String name, Object value) throws Exception {
        // The field is static, so null is passed as the target object.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Activity start(int id) {
        App.getSettings().setStationId(id);
        Activity initial = buildActivity(InitialActivity.class).setup().get();
        IntentForResult reg = shadowOf(initial).getNextStartedActivityForResult();
        // Answering RESULT_CANCELED lets InitialActivity move on even when no account is stored.
        if (reg != null) shadowOf(initial).receiveResult(reg.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Host.until(initial::isFinishing));
        return initial;
    }

    MainActivity live(int id) {
        // The service is created before the main screen, then the test waits until it has a
        // station and station id has a recent song.
        AudioService s = (svc = buildService(AudioService.class).create()).get();
        MainActivity main = Host.next(start(id), MainActivity.class);
        assertTrue(Host.until(() -> s.getStation() != null && PlaylistDatasource.getMostRecentSong(id) != null));
        App.ctx().nowPlayingLiveData().hacks.snapshotLoading.stopLastStation(); // the song stays
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Playback is started only if it isn't running; the panel must then be in live mode with
        // more than three children.
        if (!s.isPlaying()) click(main, R.id.playPauseButton);
        SharePanel panel = main.findViewById(R.id.sharePanel);
        assertTrue(Host.until(() -> s.isLiveMode() && panel.getChildCount() > 3));
        return main;
    }

    SegmentDetailsActivity details() {
        start(101);
        for (Program p : App.getStationsService().getIndividualOnDemandPrograms(101, true)) {
            // ProgramDetailsActivity is started from the application, so its intent is read from
            // the application's shadow.
            if (p.getId() == 202) ProgramDetailsActivity.start(app, p);
        }
        Activity pd = buildActivity(ProgramDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = pd.findViewById(R.id.list);
        assertTrue(Host.until(() -> list.getCount() > 1));
        // Index 1 is expected to be SEG, which the details screen must show before it is returned.
        list.performItemClick(null, 1, 0);
        SegmentDetailsActivity a = Host.next(pd, SegmentDetailsActivity.class);
        assertTrue(Host.until(() -> Host.texts(a.getWindow().getDecorView()).contains(SEG)));
        return a;
    }

    static Station get(int id) {
        return App.getStationsService().getStationInfo(id);
    }

    static String program(int station) {
        return NowPlayingService.loadCurrentProgram(get(station)).getTitle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static List<String> share(Activity a, String type) {
        shadowOf(a).clickMenuItem(R.id.menu_share);
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) labels.add(items.getItem(i).toString());
        // type must be one of the labels; all labels are returned so a test can check the full
        // list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(labels.indexOf(type));
        return labels;
    }

    static Intent started(Activity a) {
        Intent[] i = {null};
        // Fails the test if a's shadow records no started activity.
        assertTrue(Host.until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null));
        return i[0];
    }

    static String extra(Activity a, String name) {
        return started(a).getStringExtra(name);
    }

    static List<String> fb(Activity a) {
        Intent i = started(a);
        assertEquals(FacebookActivity.class.getName(), i.getComponent().getClassName());
        // Facebook dialog arguments sit in a "params" bundle inside METHOD_ARGS; only quote and
        // link are compared.
        Bundle p = i.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        return asList(p.getString("quote"), p.getString("link"));
    }

    static String dialog(String part) {
        String[] t = {""};
        // Keeps the latest texts joined by "|" even if `part` never appears, so the caller's
        // assertEquals shows what was there.
        Host.until(() -> (t[0] = String.join("|", Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()))).contains(part));
        return t[0];
    }

    static String longUrl(String shortUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
        // Redirects are not followed, so the Location header of a short link is the long URL.
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    @Test
    public void detailsShareTypesAndBookmark() {
        SegmentDetailsActivity a = details();
        // Station 101 offers all seven types, and a bookmark names the program, not the segment.
        assertEquals(asList("Bookmark", "Email", "Text message", "Facebook", "Twitter", "Email the station", "Call the station"),
                share(a, "Bookmark"));
        assertEquals("Ohio Tonight was bookmarked.|OK", dialog("bookmarked"));
    }

    @Test
    public void detailsEmailAndSmsWithShortLink() throws Exception {
        SegmentDetailsActivity a = details();
        share(a, "Email");
        Intent mail = started(a);
        assertEquals(ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
        String[] lines = mail.getStringExtra(EXTRA_TEXT).split("\n");
        assertEquals(asList("", "Ohio Tonight", SEG), asList(lines).subList(0, 3));
        assertEquals(seg, longUrl(lines[3]));
        assertEquals("Shared from the Calravel Radio app", lines[5]);
        share(a, "Text message");
        Intent sms = started(a);
        assertEquals("sms:", sms.getDataString());
        // The SMS body is OD followed by the same short link as the email.
        assertEquals(OD + lines[3], sms.getStringExtra("sms_body"));
    }

    @Test
    public void detailsFacebook() {
        SegmentDetailsActivity a = details();
        share(a, "Facebook");
        // Facebook gets the long segment URL, not the short link.
        assertEquals(asList(OD + "wcalradio", seg), fb(a));
    }

    @Test
    public void detailsTwitter() throws Exception {
        SegmentDetailsActivity a = details();
        share(a, "Twitter");
        Intent i = started(a);
        // The Twitter intent carries the caption and a short link; TwitterActivity's send opens a
        // view intent whose text parameter is that caption, then finishes.
        assertEquals(OD + "@wcal", i.getStringExtra("twitterCaption"));
        assertEquals(seg, longUrl(i.getStringExtra("twitterUrl")));
        TwitterActivity t = buildActivity(TwitterActivity.class, i).setup().get();
        click(t, R.id.twitterSend);
        assertEquals(OD + "@wcal", started(t).getData().getQueryParameter("text"));
        assertTrue(t.isFinishing());
    }

    @Test
    public void detailsFeedbackEmailAndPhone() {
        SegmentDetailsActivity a = details();
        share(a, "Email the station");
        // Feedback email is wrapped in a chooser, and the phone share dials the station number.
        Intent mail = started(a).getParcelableExtra(EXTRA_INTENT);
        assertEquals("mailto:listeners@wcal.example Feedback for WCAL", mail.getDataString() + " " + mail.getStringExtra(EXTRA_SUBJECT));
        share(a, "Call the station");
        Intent call = started(a);
        assertEquals(ACTION_DIAL + " +16145550101", call.getAction() + " " + call.getData().getSchemeSpecificPart());
    }

    @Test
    public void panelLiveBookmark() {
        MainActivity a = live(103);
        click(a, R.id.bookmarkButton);
        // The availability wording depends on the current time, so soon, an hour and N hours are
        // all accepted.
        assertTrue(dialog("|").matches(program(103) + " was bookmarked\\. It will be available (soon|in an hour|in \\d+ hours)\\.\\|OK"));
    }

    @Test
    public void panelLiveEmailNowOrWhenReady() {
        MainActivity a = live(103);
        String p = program(103);
        click(a, R.id.emailButton);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How do you want to share it?|Share " + p + " now|Share " + p + " as soon as it is ready|Cancel|Share", dialog(p));
        // With no list item chosen, the positive button shares now, with the station page and
        // live-stream links.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent mail = started(a).getParcelableExtra(EXTRA_INTENT);
        assertEquals("I am listening to " + p + " (" + host + "/web/stations/103). Listen live: " + host + "/live/103-mp3.wav",
                mail.getStringExtra(EXTRA_TEXT));
        click(a, R.id.emailButton);
        popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing item 1, "as soon as it is ready", starts LiveShareActivity, whose mail is
        // either a ready link or an "about N hours" notice with a program page.
        popup.getListView().performItemClick(null, 1, 1);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LiveShareActivity later = buildActivity(LiveShareActivity.class, started(a)).setup().get();
        mail = started(later).getParcelableExtra(EXTRA_INTENT);
        assertTrue(mail.getStringExtra(EXTRA_TEXT).matches("Listen to " + p + ": .+|" + p + " will be ready to listen to in about \\d+ hours: " + host + "/web/programs/30\\d"));
    }

    @Test
    public void panelLiveSocialWithSong() throws Exception {
        MainActivity a = live(103);
        SongInfo song = PlaylistDatasource.getMostRecentSong(103);
        // When the latest song may be shown, captions name "track by artist"; otherwise they fall
        // back to the program title.
        String p = program(103), now = PlaylistDatasource.isValidToShowInPlaylist(song) ? song.trackName + " by " + song.artistName : p;
        click(a, R.id.twitterButton);
        Intent t = started(a);
        assertEquals("Listening to " + now + " on KMUS @kmus", t.getStringExtra("twitterCaption"));
        String url = longUrl(t.getStringExtra("twitterUrl"));
        assertTrue(url.startsWith(host + "/web/programs/30"));
        click(a, R.id.messageButton);
        assertEquals("Listening to " + now + " on KMUS " + t.getStringExtra("twitterUrl"), extra(a, "sms_body"));
        click(a, R.id.facebookButton);
        // Facebook puts the song and program into one quote and uses the long URL taken from the
        // Twitter link.
        assertEquals(asList("Listening to " + (now.equals(p) ? "" : now + " in ") + p + " on KMUS ", url), fb(a));
    }

    @Test
    public void panelOnDemand() throws Exception {
        AudioService s = (svc = buildService(AudioService.class).create()).get();
        SegmentDetailsActivity a = details();
        if (s.getSegment() == null) click(a, R.id.playPauseButton);
        SharePanel panel = a.findViewById(R.id.sharePanel);
        // Seven panel children are expected once a segment is loaded.
        assertTrue(Host.until(() -> s.getSegment() != null && panel.getChildCount() == 7));
        click(a, R.id.bookmarkButton);
        assertEquals("Ohio Tonight was bookmarked.|OK", dialog("bookmarked"));
        click(a, R.id.emailButton);
        assertEquals(SEG, extra(a, EXTRA_TEXT).split("\n")[2]);
        click(a, R.id.feedbackPhoneButton);
        assertEquals(ACTION_DIAL, started(a).getAction());
        click(a, R.id.facebookButton);
        assertEquals(asList(OD + "wcalradio", seg), fb(a));
        Host.close(); // the screens are destroyed with the panel still shown
        Iterable<?> callbacks = org.robolectric.util.ReflectionHelpers.getStaticField(AudioService.class, "sCallbacks");
        // After the screens are destroyed, no object whose class name starts with SharePanel,
        // nested classes included, may stay registered in AudioService.
        for (Object c : callbacks) assertFalse(c.getClass().getName().startsWith(SharePanel.class.getName()));
    }

    List<String> types(Station s, Segment seg) {
        // A fresh ShareUtils per call keeps items from an earlier station out of the list.
        ShareUtils u = new ShareUtils();
        u.updateShareItems(app, s, seg);
        return u.getShareTypes();
    }

    @Test
    public void shareTypesOfStation() {
        Segment news = new Segment();
        news.setNewsFeed(true);
        List<String> all = asList(BOOKMARK_TYPE, EMAIL_TYPE, SMS_TYPE, FACEBOOK_TYPE, TWITTER_TYPE, FEEDBACK_EMAIL_TYPE, FEEDBACK_PHONE_TYPE);
        assertEquals(all, types(get(101), null));
        // A news segment drops Bookmark. Station 102 and a null station drop both feedback types,
        // and no telephony drops only the phone type.
        assertEquals(all.subList(1, 7), types(get(101), news));
        assertEquals(all.subList(0, 5), types(get(102), null));
        assertEquals(all.subList(0, 5), types(null, null));
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_TELEPHONY, false);
        assertEquals(all.subList(0, 6), types(get(101), null));
    }

    @Test
    public void templatesTruncationAndLink() throws Exception {
        Activity a = buildActivity(Activity.class).setup().get();
        Station kmus = get(103), classical = get(102);
        SongInfo song = new SongInfo();
        song.trackName = "River Road";
        shareWithSmsLive(a, classical, song, "Jazz", "");
        // A song with a track but no artist still reads "by " followed by an empty artist, hence
        // the double space.
        assertEquals("Listening to River Road by  on WCAL Classical", extra(a, "sms_body"));
        song.trackName = null;
        shareWithTwitterLive(a, classical, song, "Jazz", "");
        // With no track the program name "Jazz" is used; the empty link leaves a trailing space.
        assertEquals("Listening to Jazz on WCAL Classical ", extra(a, "twitterCaption"));

        String url = host + "/web/stations/103", s = UrlUtils.shorten(url).blockingGet();
        assertEquals(url, longUrl(s));
        // Counting the space before the link, fits plus " " plus s is exactly 140 characters. For
        // a 30-character s, fits is 109 x's and fits + "y" is cut to 104 x's.
        String fits = new String(new char[139 - s.length()]).replace('\0', 'x');
        shareWithSms(a, fits, url);
        assertEquals(fits + " " + s, extra(a, "sms_body"));
        shareWithSms(a, fits + "y", url);
        // Once cut, the text plus "…", a space and s comes to 136 characters.
        assertEquals(fits.substring(0, 134 - s.length()) + "\u2026 " + s, extra(a, "sms_body"));
        shareWithTwitterLive(a, kmus, null, fits, url);
        // The Twitter caption is cut the same way but carries no link.
        assertEquals(("Listening to " + fits).substring(0, 134 - s.length()) + "\u2026", extra(a, "twitterCaption"));
    }

    @Test
    public void bookmarkResults() {
        Activity a = buildActivity(Activity.class).setup().get();
        StationsCacheService s = App.getStationsService();
        Segment seg = new Segment();
        seg.setTitle("School budget hearing");
        seg.setId(3003);
        seg.setProgram(new Program(201));
        // A known id with a program bookmarks that program; an unknown id gives the generic error.
        // Without a program, the guid picks the program, and an empty guid gives the
        // cannot-be-bookmarked alert.
        shareThroughBookmark(a, 101, seg, s);
        assertEquals("Morning Report was bookmarked.|OK", dialog("|"));
        seg.setId(9999);
        shareThroughBookmark(a, 101, seg, s);
        assertEquals("Something went wrong. Please try again.|OK", dialog("|"));
        seg.setProgram(null);
        seg.setGuid("ot-2");
        shareThroughBookmark(a, 101, seg, s);
        assertEquals("Ohio Tonight was bookmarked.|OK", dialog("|"));
        seg.setGuid("");
        shareThroughBookmark(a, 101, seg, s);
        assertEquals("Alert|School budget hearing cannot be bookmarked.|OK", dialog("|"));
        // day0 is the start of the current UTC day; data0 comes from the feed server's own day
        // function.
        long now = System.currentTimeMillis(), day0 = now - now % 86400000L, data0 = FeedServer.dataDay(now);
        // now minus this many seconds is data0 - 86400000 + 21780000 ms, and 21780000 ms is 6 h 3
        // min.
        shareThroughBookmark(a, 101, (int) ((now - data0 + 86400000L - 21780000L) / 1000), s); // the data's yesterday 06:03
        assertEquals("Morning Report was bookmarked.|OK", dialog("|"));
        // The value is negative: now minus it gives day0 + 86400000 + 25200000 ms, which is 7 h
        // into the next UTC day.
        shareThroughBookmark(a, 101, (int) ((now - day0 - 86400000L - 25200000L) / 1000), s); // tomorrow 07:00
        assertTrue(dialog("|").matches("Morning Report was bookmarked\\. It will be available in \\d+ hours\\.\\|OK"));
    }
}

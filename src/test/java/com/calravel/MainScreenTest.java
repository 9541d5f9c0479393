package com.calravel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calravel.activity.InitialActivity;
import com.calravel.activity.MainActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.activity.TutorialActivity;
import com.calravel.activity.WebActivity;
import com.calravel.adapters.ExpandedMenuAdapter;
import com.calravel.fragments.AlarmFragment;
import com.calravel.fragments.BookmarksFragment;
import com.calravel.fragments.LiveFragment;
import com.calravel.fragments.MenuFragment;
import com.calravel.fragments.WebFragment;
import com.calravel.model.rbm.Credentials;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.impl.StationUtils;
import com.calravel.pra.allegsw.membership.AllegswMembershipLoginActivity;
import com.calravel.pra.pbs.passport.LoginActivity;
import com.calravel.pra.voicerecording.view.VoiceRecordingFragment;
import com.calravel.utils.SavedValues;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Runs after every test, failed ones included, so activities built in one test do not keep
     * running into the next.
     */
    @After
    public void close() {
        Host.close();
    }

    /**
     * The MainActivity under test; set by main(), replaced by again() and by the recreation test,
     * and read by every helper below.
     */
    private MainActivity m;

    /**
     * idleFor moves the looper's clock forward and runs the tasks that fall due. Posted delays
     * such as the back-press window therefore pass without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Station and credentials are stored before InitialActivity is built, so they are already in
     * place when it decides what to start. The extras go onto InitialActivity's intent, which is
     * how the starter-links test feeds in its links.
     */
    private MainActivity main(int station, Bundle extras) {
        Host.start();
        App.getSettings().setStationId(station);
        App.getSettings().storeCreds(new Credentials("t4@example.com", "x")); // no sign-up form
        Activity initial = Robolectric.buildActivity(InitialActivity.class,
                new Intent(App.ctx(), InitialActivity.class).putExtras(extras)).setup().get();
        // Fails the test if InitialActivity has not finished within the 15 s that Host.until
        // allows.
        assertTrue(Host.until(initial::isFinishing));
        // Host.next drains InitialActivity's started intents and builds the last MainActivity
        // among them; m is null if none was started.
        m = Host.next(initial, MainActivity.class);
        settle();
        return m;
    }

    /**
     * Station 103 is the default; its drawer lacks the login entries that station 104 shows in
     * navigationByMenuKey.
     */
    private MainActivity main() {
        return main(103, new Bundle());
    }

    /** MainActivity again, as the app opens it; the dialog it shows, or null. */
    private AlertDialog again() {
        // Clears dialogs from earlier builds, so a null result means this build showed none.
        ShadowAlertDialog.reset();
        // Reuses the old intent so the new activity sees the same extras; m now points at the new
        // instance.
        m = Robolectric.buildActivity(MainActivity.class, m.getIntent()).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the looper and the drawer's slide for a second. */
    private void settle() {
        // 50 steps of 20 ms give one second of looper time. computeScroll advances the drawer's
        // settle animation, which no frame drawing drives here.
        for (int i = 0; i < 50; i++) {
            idle(20);
            m.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    private boolean open() {
        // Settling first means a drawer that is still sliding reports where it ends up.
        settle();
        return ((DrawerLayout) m.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    private Fragment content() {
        // Settling lets pending fragment transactions run before the lookup.
        settle();
        return m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private List<String> texts() {
        return Host.texts(m.findViewById(R.id.content_frame));
    }

    /**
     * Drains the shadow's queue of started intents. Tests call it with the result unused to throw
     * away earlier starts, so the next check sees only new ones.
     */
    private List<Intent> started(Activity a) {
        List<Intent> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            out.add(i);
        }
        return out;
    }

    /**
     * Returns the first ACTION_VIEW intent; started() has already drained every other intent, so
     * those are lost.
     */
    private Intent startedView(Activity a) {
        for (Intent i : started(a)) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** The drawer's entries as its adapter draws them, tagged with their list positions. */
    private List<TextView> rows() {
        // Group 0 is skipped. Each child view is made fresh with no convertView, so its text and
        // background show how the adapter renders that entry.
        ExpandableListView lv = m.findViewById(R.id.listView);
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        List<TextView> out = new ArrayList<>();
        for (int g = 1; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                TextView v = (TextView) a.getChildView(g, c, false, null, lv);
                // The flat position counts group headers and expanded children the way the list
                // view does; click() passes it to performItemClick.
                v.setTag(lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)));
                out.add(v);
            }
        }
        return out;
    }

    private List<String> entries() {
        return rows().stream().map(v -> v.getText().toString()).collect(Collectors.toList());
    }

    private void click(String entry) {
        // The drawer is opened first, as a user would do. findFirst().get() throws
        // NoSuchElementException when no entry has that exact text.
        m.showMenu();
        TextView v = rows().stream().filter(r -> r.getText().toString().equals(entry)).findFirst().get();
        ((ExpandableListView) m.findViewById(R.id.listView)).performItemClick(v, (int) v.getTag(), 0);
    }

    private String selected() {
        // An entry counts as selected when its background is a ColorDrawable in
        // menu_selected_background. The cast fails for any other background, and get() fails when
        // no entry matches.
        return rows().stream().filter(r -> ((ColorDrawable) r.getBackground()).getColor()
                == m.getColor(R.color.menu_selected_background)).findFirst().get().getText().toString();
    }

    @Test
    public void drawerOpensClosesAndSwitchesContent() {
        main();
        assertEquals("Live", selected());
        assertFalse(open());
        shadowOf(m).clickMenuItem(android.R.id.home);
        assertTrue(open());
        shadowOf(m).clickMenuItem(android.R.id.home);
        assertFalse(open());
        m.showMenu();
        assertTrue(open());
        m.onBackPressed();
        assertFalse(open());
        assertTrue(content() instanceof LiveFragment);

        click("Alarm");
        Fragment alarm = content();
        assertTrue(alarm instanceof AlarmFragment);
        assertFalse(open());
        assertTrue(texts().contains("Alarm"));
        assertEquals("Alarm", selected());
        click("Alarm");
        // assertSame proves that reselecting Alarm built no new fragment.
        assertSame(alarm, content());
        assertFalse(open());
        m.onBackPressed();
        assertTrue(content() instanceof LiveFragment);
        assertEquals("Live", selected());
        assertFalse(m.isFinishing());
    }

    @Test
    public void everyScreenEntryOpensItsScreen() {
        main();
        List<String> all = entries();
        assertFalse(all.contains("Login"));
        assertFalse(all.contains("Membership Login"));
        ExpandableListView lv = m.findViewById(R.id.listView);
        ExpandedMenuAdapter a = (ExpandedMenuAdapter) lv.getExpandableListAdapter();
        int screens = 0;
        for (int g = 1; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                String key = a.getChild(g, c).key;
                if (key.startsWith("com.") && !key.contains("#")) {
                    click(m.getString(a.getChild(g, c).titleResId));
                    assertEquals(key, content().getClass().getName());
                    assertTrue(key, content().isResumed());
                    screens++;
                }
            }
        }
        assertEquals(9, screens);
    }

    @Test
    public void backOnLiveTwiceWithinTwoSecondsLeaves() {
        main();
        m.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        idle(2100);
        m.onBackPressed();
        assertFalse(m.isFinishing());
        idle(1900);
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void nowPlayingRowShowsWhatPlaysAndGoesThere() {
        main();
        click("Alarm");
        ExpandableListView lv = m.findViewById(R.id.listView);
        MenuFragment.updateNowPlayingLive("Morning Show");
        // Gives the posted row update time to run before the texts are read.
        idle(100);
        assertTrue(Host.texts(lv).contains("Morning Show"));
        lv.findViewById(R.id.nowPlayingButton).performClick();
        assertTrue(content() instanceof LiveFragment);

        Segment s = new Segment();
        s.setTitle("Episode 7");
        MenuFragment.updateNowPlayingOnDemand(s);
        idle(100);
        assertTrue(Host.texts(lv).contains("Episode 7"));
        // Drops earlier starts so getNextStartedActivity below returns the one this click made.
        started(m);
        lv.findViewById(R.id.nowPlayingButton).performClick();
        assertEquals(SegmentDetailsActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        MenuFragment.updateNowPlayingNone();
        idle(100);
        assertTrue(Host.texts(lv).contains("Nothing is playing"));
    }

    /**
     * Boxed Integers, so asList comparisons with the recorded paint colours use equals.
     */
    private static final Integer BLUE = 0xFF1E88E5, GREY = 0xFFBDBDBD;

    /** The colours of the circles the view draws. */
    private static List<Integer> circles(View v) {
        List<Integer> out = new ArrayList<>();
        v.draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float r, Paint paint) {
                out.add(paint.getColor());
            }
        });
        return out;
    }

    private static void tap(View v) {
        // A down and an up at the same point and event time; the test relies on the tutorial
        // advancing one page per such tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void recreatedMainAndWebScreensKeepOneMenuAndOnePage() {
        main();
        m = Robolectric.buildActivity(MainActivity.class, m.getIntent()).setup().recreate().get();
        assertEquals(1, m.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MenuFragment).count());
        assertSame(m.menuFragment, m.getSupportFragmentManager().findFragmentById(R.id.left_drawer));
        WebActivity w = Robolectric.buildActivity(WebActivity.class, new Intent(m, WebActivity.class)
                .putExtra(WebActivity.URLKEY, Uri.parse(Host.url + "/pages/about"))).setup().recreate().get();
        assertEquals(1, w.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof WebFragment).count());
    }

    @Test
    public void tutorialOnFirstStartEndsBySkipLastTapOrBack() {
        main();
        TutorialActivity t = Host.next(m, TutorialActivity.class);
        ViewPager p = t.findViewById(R.id.viewPager);
        assertEquals(3, p.getAdapter().getCount());
        View dots = t.findViewById(R.id.pageIndicator);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(asList(BLUE, GREY, GREY), circles(dots));
        ImageView page = (ImageView) t.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(R.drawable.tutorial_screen_portrait, shadowOf(page.getDrawable()).getCreatedFromResId());
        tap(p);
        assertEquals(asList(GREY, BLUE, GREY), circles(dots));
        tap(p);
        assertEquals(2, p.getCurrentItem());
        assertFalse(t.isFinishing());
        tap(p);
        assertTrue(t.isFinishing());
        // Host.next now drains the rebuilt activity's intents; null means it started no tutorial.
        again();
        assertNull(Host.next(m, TutorialActivity.class));

        SavedValues.setFirstStart(true);
        t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        t.findViewById(R.id.skipTextView).performClick();
        assertTrue(t.isFinishing());
        assertFalse(SavedValues.isFirstStart());
        SavedValues.setFirstStart(true);
        t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        t.onBackPressed();
        assertTrue(t.isFinishing());
        assertFalse(SavedValues.isFirstStart());
    }

    @Test
    public void rateDialogTwicePerVersionSevenDaysApart() {
        main();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, SavedValues.getRateDialogCounter());
        assertNull(again());
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, more than the seven-day gap.
        long eightDays = 8 * 24 * 3600 * 1000L;
        SavedValues.setRateDialogLastShowTime(System.currentTimeMillis() - eightDays);
        AlertDialog d = again();
        assertNotNull("no rate dialog (manifest versionName?)", d);
        assertEquals("Rate this app", shadowOf(d).getTitle());
        started(m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("market://details?id=com.calravel", startedView(m).getDataString());
        assertNull(again());
        SavedValues.setRateDialogLastShowTime(System.currentTimeMillis() - eightDays);
        assertNotNull(again());
        assertEquals(2, SavedValues.getRateDialogCounter());
        SavedValues.setRateDialogLastShowTime(System.currentTimeMillis() - eightDays);
        assertNull(again());
        SavedValues.setAppVersion("0.1");
        assertNull(again());
        assertEquals(0, SavedValues.getRateDialogCounter());
        assertNotEquals("0.1", SavedValues.getAppVersion());
    }

    @Test
    public void notificationSettingsOfferedOnceWhenOff() {
        // Notifications are turned off in the shadowed manager before the screen opens.
        shadowOf((NotificationManager) App.ctx().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        main();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.notifications_disabled), shadowOf(d).getMessage());
        started(m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
        // A second opening offers nothing, so the prompt appears once.
        assertNull(again());
    }

    @Test
    public void starterLinksAndStreamsNoticeAndWebActivity() {
        Bundle links = new Bundle();
        links.putString("InBrowserLink", "www.example.org/news");
        // start() returns the already-set url on later calls, so calling it here before main() is
        // harmless and gives the address for the link.
        links.putString("InAppLink", Host.start() + "/pages/about");
        links.putString("gcm.notification.title", "About");
        StationUtils.isStreamsChanged = true;
        main(103, links);
        assertEquals(m.getString(R.string.streams_updated), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(StationUtils.isStreamsChanged);
        Intent web = null, view = null;
        for (Intent i : started(m)) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                view = i;
            } else if (i.getComponent().getClassName().equals(WebActivity.class.getName())) {
                web = i;
            }
        }
        assertEquals("http://www.example.org/news", view.getDataString());
        WebActivity w = Robolectric.buildActivity(WebActivity.class, web).setup().visible().get();
        idle(100);
        WebView wv = w.findViewById(R.id.webView);
        assertEquals(Host.url + "/pages/about", shadowOf(wv).getLastLoadedUrl());
        assertEquals("About", w.getSupportActionBar().getTitle());
        w.onBackPressed();
        assertTrue(w.isFinishing());

        w = Robolectric.buildActivity(WebActivity.class, new Intent(web).putExtra(WebActivity.BROWSER, true)).setup().get();
        assertTrue(w.isFinishing());
        assertEquals(Host.url + "/pages/about", startedView(w).getDataString());
    }

    @Test
    @Config(shadows = Flurry.class)
    public void webEntriesAndDonationRecordedThroughFlurry() {
        main();
        click("About Us");
        Fragment f = content();
        assertTrue(f instanceof WebFragment);
        assertEquals(Host.url + "/pages/about", shadowOf((WebView) f.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("About Us", m.getSupportActionBar().getTitle());
        started(m);
        click("Website");
        assertEquals(Host.url + "/pages/website", startedView(m).getDataString());
        m.switchMenu("DonationClass");
        settle();
        assertEquals("Donate", selected());
        assertEquals(Host.url + "/web/stations/103/renew", startedView(m).getDataString());
        // Events are stored as name plus the parameter map's toString, hence the brace form in
        // this match.
        assertTrue(Flurry.events.toString(), Flurry.events.contains("ScreenView {screen=Navigation View: About Us}"));
        assertTrue(Flurry.events.toString(), Flurry.events.stream().anyMatch(e -> e.startsWith("SelectDonation {")));
    }

    @Implements(FlurryAgent.class)
    public static class Flurry {
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String event, Map<String, String> params) {
            events.add(event + " " + params);
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }
    }

    @Test
    public void navigationByMenuKey() {
        main(104, new Bundle());
        assertTrue(entries().containsAll(asList("Login", "Membership Login")));
        MenuFragment mf = m.menuFragment;
        mf.performNavigationByMenuKey(BookmarksFragment.class.getName());
        assertTrue(content() instanceof BookmarksFragment);
        mf.performNavigationByMenuKey("VoiceRecording");
        assertTrue(content() instanceof VoiceRecordingFragment);
        assertTrue(texts().contains(m.getString(R.string.voicerecording__screen_text)));
        mf.performNavigationByMenuKey("com.calravel.NoSuchScreen");
        assertTrue(content() instanceof VoiceRecordingFragment);
        started(m);
        mf.performNavigationByMenuKey("PartnerApp");
        assertEquals("market://details?id=com.calravel.partner", startedView(m).getDataString());
        mf.performNavigationByMenuKey("PbsPassportLogin");
        assertNotNull(Host.next(m, LoginActivity.class));
        mf.performNavigationByMenuKey("AllegswMembershipLogin");
        Activity login = Host.next(m, AllegswMembershipLoginActivity.class);
        assertTrue(Host.texts(login.getWindow().getDecorView()).contains(m.getString(R.string.sign_in_unavailable)));
    }
}

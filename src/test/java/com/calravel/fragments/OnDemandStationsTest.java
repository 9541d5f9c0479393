/*
 * Robolectric tests that run the app's on-demand list, program details, search, add-station,
 * edit-stations and account settings screens against the feed server that Host starts, and check
 * rows, headers, dialogs, saved settings and started intents. The helpers share the fields m, a
 * and list. main() and add() point list at the current screen's list, and rows(), tap(), query(),
 * touchLetter() and headers() read whatever list points at then, so a test must repoint it before
 * using them on another screen. idle() and settle() only move the main looper's clock forward,
 * while Host.until also waits in real time so background loads can finish.
 */
package com.calravel.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.calravel.App;
import com.calravel.Host;
import com.calravel.R;
import com.calravel.activity.*;
import com.calravel.adapters.ExpandedMenuAdapter;
import com.calravel.adapters.GridOnDemandAdapter;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.rbm.Credentials;
import com.calravel.model.rbm.data.*;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.refactoring.persistence.mem.MemoryStorage;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.*;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static com.calravel.model.rbm.data.Program.ProgramGroupingStyle.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/** On demand, program details and search; adding, picking and editing stations; account settings. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandStationsTest {
    /**
     * Runs after each test. Host.close ends every activity created during the test before the
     * settings singleton is dropped.
     */
    @After
    public void close() {
        Host.close();
        setStaticField(SettingsProvider.class, "sInstance", null); // the stations picked here stay here
    }

    /**
     * The All tab's rows in order, state header rows included: California, Ohio, Pennsylvania and
     * Texas sit at positions 0, 2, 5 and 7.
     */
    private static final List<String> ALL = asList("California", "KNWS News", "Ohio", "WCAL Classical",
            "WCAL Public Radio", "Pennsylvania", "WOLD Oldies", "Texas", "KMUS Austin");
    /**
     * Main screen from the last main() call; a holds the last add-station screen.
     */
    private MainActivity m;
    private AddStationActivity a;
    /**
     * The list the row helpers act on; each screen helper reassigns it.
     */
    private ListView list;

    /**
     * Runs the main-looper tasks that fall due within ms of looper time; no real time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * One second of looper time, taken in 50 steps of 20 ms.
     */
    private static void settle() {
        for (int i = 0; i < 50; i++) {
            idle(20);
        }
    }

    /** The app started on these live stations, the drawer entry opened; the list of its screen. */
    private Fragment main(String entry, int listId, Integer... live) {
        // Host.start is called each time; it starts the server only once.
        Host.start();
        // The first live id becomes the selected station, and all of them become the live list.
        App.getSettings().setStationId(live[0]);
        App.getSettings().setLiveStations(asList(live));
        App.getSettings().storeCreds(new Credentials("t7@example.com", "x"));
        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // InitialActivity must finish; the MainActivity it started is then built and shown by
        // Host.next.
        assertTrue(Host.until(initial::isFinishing));
        m = Host.next(initial, MainActivity.class);
        settle();
        m.showMenu();
        ExpandableListView lv = m.findViewById(R.id.listView);
        ExpandedMenuAdapter ma = (ExpandedMenuAdapter) lv.getExpandableListAdapter();
        // Clicks every drawer child whose title equals entry; getFlatListPosition turns the packed
        // group and child pair into the list position performItemClick needs.
        for (int g = 0; g < ma.getGroupCount(); g++) {
            for (int c = 0; c < ma.getChildrenCount(g); c++) {
                if (m.getString(ma.getChild(g, c).titleResId).equals(entry)) {
                    lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
            }
        }
        settle();
        list = m.findViewById(listId);
        // The result of until is ignored, so an empty list only shows up in the test's own
        // assertions.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Rows are compared through String.valueOf of each adapter item, so header items count as rows
     * too.
     */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    /**
     * The position is also used as the child index, which names the right view only while the list
     * shows its first row at the top.
     */
    private void tap(String row) {
        int pos = rows().indexOf(row);
        list.performItemClick(list.getChildAt(pos), pos, pos);
    }

    /**
     * The query is set without being submitted. The test waits up to 3 s for an exact match of
     * rows, and on failure the message shows the actual rows.
     */
    private void query(MenuItem item, String q, String... expect) {
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(q, false);
        assertTrue(rows().toString(), Host.until(() -> rows().equals(asList(expect)), 3000));
    }

    /**
     * The side index is split into 26 equal bands, and the touch lands mid-band: on a 520 px
     * index, letter 12 gives y = 12.5 × 20 = 250. Returns the list's selected position 40 ms
     * later.
     */
    private int touchLetter(Activity host, int letter) {
        View side = host.findViewById(R.id.sideIndex);
        side.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, (letter + 0.5f) * side.getHeight() / 26, 0));
        idle(40);
        return list.getSelectedItemPosition();
    }

    /**
     * Takes the next started intent off the shadow and checks its class; with none started it
     * fails on the null.
     */
    private static Intent started(Activity from, Class<?> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Picks the sort by action bar navigation index. The rule test shows 1 as popularity, highest
     * first, and 2 as most recently viewed first.
     */
    private void sort(int i) {
        m.getSupportActionBar().setSelectedNavigationItem(i);
        idle(100);
    }

    private void filter(String q, String... expect) {
        query(shadowOf(m).getOptionsMenu().findItem(R.id.action_search), q, expect);
    }

    /**
     * Unwraps the sticky-header grid's adapter. Each entry is a header's text followed at once by
     * its row count, e.g. "WCAL2".
     */
    private List<String> headers() {
        GridOnDemandAdapter g = (GridOnDemandAdapter) ((StickyGridHeadersBaseAdapterWrapper)
                ((AdapterView<?>) m.findViewById(R.id.news_grid)).getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<>();
        for (int h = 0; h < g.getNumHeaders(); h++) {
            out.add(((TextView) g.getHeaderView(h, null, list)).getText() + "" + g.getCountForHeader(h));
        }
        return out;
    }

    @Test
    public void onDemandFromDrawerSortsFiltersTogglesAndOpens() {
        assertTrue(main("On Demand", R.id.list, 101, 103) instanceof OnDemandFragment);
        // Rows hold header rows ("WCAL", "M") between programs. Letter 0 selects row 1, and letter
        // 12 ('M') selects row 4, the row below header M.
        assertEquals(asList("WCAL", "WCAL Newscast", "Ohio Tonight", "M", "Morning Report"), rows());
        assertEquals(asList(1, 4), asList(touchLetter(m, 0), touchLetter(m, 12)));
        sort(1);
        assertEquals(asList("Morning Report", "WCAL Newscast", "Ohio Tonight"), rows());
        filter("ohio", "Ohio Tonight");
        filter("", "Morning Report", "WCAL Newscast", "Ohio Tonight");
        // The mode item switches from the list to the grid; the second click switches back before
        // tapping.
        shadowOf(m).clickMenuItem(R.id.menu_mode);
        assertEquals(View.VISIBLE, m.findViewById(R.id.news_grid).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.listContainer).getVisibility());
        assertEquals(asList("M1", "WCAL2"), headers());
        shadowOf(m).clickMenuItem(R.id.menu_mode);
        tap("Ohio Tonight");
        Intent details = started(m, ProgramDetailsActivity.class);
        assertEquals("Ohio Tonight", ((Program) details.getSerializableExtra("com.calravel.extra.PROGRAM")).getTitle());

        ((ViewGroup) ((ViewGroup) m.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(1).performClick();
        java.util.concurrent.locks.LockSupport.parkNanos(1_500_000_000L); // the load ends while the main thread waits
        // The load has finished, but its result waits on the main looper, which has not run yet,
        // so the fragment's program list is still empty.
        assertEquals(0, ((List<?>) org.robolectric.util.ReflectionHelpers.getField(m.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame), "mPrograms")).size());
        // Once Host.until runs the looper, the rows of the newly picked indicator tab take over.
        assertTrue(Host.until(() -> rows().equals(asList("Austin Sessions", "Jazz After Dark"))));
        tap("Austin Sessions");
        // This program opens ShowActivity, not ProgramDetailsActivity.
        started(m, ShowActivity.class);
    }

    @Test
    public void letterIndexShownAfterOpeningInPopularSort() {
        // The screen is opened once and popularity sort is picked, then main() builds a new app
        // start; m and list now belong to the second screen.
        main("On Demand", R.id.list, 101);
        sort(1);
        ((OnDemandFragment) main("On Demand", R.id.list, 101)).onNavigationItemSelected(0, 0); // the user picks All
        idle(100);
        // After switching back to All, the letter index gives the same positions as in a fresh
        // start.
        assertEquals(asList(1, 4), asList(touchLetter(m, 0), touchLetter(m, 12)));
    }

    @Test
    public void favoriteSelectPicksProgramInKeptSort() {
        main("On Demand", R.id.list, 101);
        sort(1);
        Station s = m.getModel().getLiveStations().get(0);
        // The picker's rows come in the popularity order that sort(1) chose on the main screen.
        FavoriteSelectActivity.start(m, s);
        FavoriteSelectActivity f = Host.next(m, FavoriteSelectActivity.class);
        list = f.findViewById(R.id.list);
        assertTrue(Host.until(() -> rows().equals(asList("Morning Report", "WCAL Newscast", "Ohio Tonight"))));
        tap("WCAL Newscast");
        idle(200);
        assertEquals("WCAL Newscast", m.getModel().getFavoriteManager(s).getFavorites().get(0).title);
        // Picking a favorite starts no further activity.
        assertNull(shadowOf(f).getNextStartedActivity());
    }

    @Test
    public void ruleSortsLetterIndexAndGridHeaders() {
        OnDemandFragment f = (OnDemandFragment) main("On Demand", R.id.list, 101);
        List<Program> ps = new ArrayList<>();
        // Each pair is {display order, popularity score} for the title at the same index in t.
        int[][] d = {{1, 5}, {3, 50}, {1, 7}, {3, 9}, {1, 60}, {1, 1}};
        String[] t = {"delta", "Zed", "Alpha", "beta", "9 Lives", "apple"};
        for (int i = 0; i < d.length; i++) {
            Program p = new Program(900 + i);
            p.setTitle(t[i]);
            p.setDisplayOrder(d[i][0]);
            p.setPopularityScore(d[i][1]);
            ps.add(p);
        }
        // Replaces the loaded programs with these six, ids 900 to 905.
        f.setPrograms(ps);
        sort(1);
        // Popularity, highest first: 60, 50, 9, 7, 5, 1.
        assertEquals(asList("9 Lives", "Zed", "beta", "Alpha", "delta", "apple"), rows());
        // Only apple (905) and delta (900) have view dates. Delta's is later, so it leads, and the
        // unviewed rest follow in plain string order: '9' < 'A' < 'Z' < 'b'.
        MemoryStorage.Daos.programViewDate.put(905, new Date(1000));
        MemoryStorage.Daos.programViewDate.put(900, new Date(2000));
        sort(2);
        assertEquals(asList("delta", "apple", "9 Lives", "Alpha", "Zed", "beta"), rows());
        sort(0);
        // Display order 3 (beta, Zed) goes under the "WCAL" header, ignoring case. Display order 1
        // goes under letter headers, with "#" for the leading digit of "9 Lives".
        assertEquals(asList("WCAL", "beta", "Zed", "#", "9 Lives", "A", "Alpha", "apple", "D", "delta"), rows());
        assertEquals(asList("WCAL2", "#1", "A2", "D1"), headers());
        // A selects Alpha (6), the row below header A. D selects delta (9). C has no header and
        // falls back to A's row (6). Z falls back to the last header present, D (9).
        assertEquals(asList(6, 9, 6, 9), asList(touchLetter(m, 0), touchLetter(m, 3), touchLetter(m, 2), touchLetter(m, 25)));
        // Filtering on "a" ignores case, drops Zed and 9 Lives, removes the emptied "#" header and
        // lowers WCAL's count to 1.
        filter("a", "WCAL", "beta", "A", "Alpha", "apple", "D", "delta");
        assertEquals(asList("WCAL1", "A2", "D1"), headers());
    }

    private ProgramDetailsActivity details(Program p) {
        // Started from the application context, the intent is recorded on the application's shadow
        // and is built from there.
        ProgramDetailsActivity.start(App.ctx(), p);
        ProgramDetailsActivity d = Robolectric.buildActivity(ProgramDetailsActivity.class,
                shadowOf(App.ctx()).getNextStartedActivity()).setup().visible().get();
        // The details list is read only after the progress bar is gone.
        assertTrue(Host.until(() -> d.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        idle(100);
        list = d.findViewById(R.id.list);
        return d;
    }

    @Test
    public void programDetailsShowsSegmentsOrWhatItWasHandedAndOpensOne() {
        Host.start();
        Program p = null;
        // Keeps the last program titled "Ohio Tonight" among station 101's programs.
        for (Program each : App.getStationsService().getIndividualOnDemandPrograms(101, false)) {
            p = "Ohio Tonight".equals(each.getTitle()) ? each : p;
        }
        ProgramDetailsActivity d = details(p);
        assertTrue(Host.texts(d.findViewById(android.R.id.content)).containsAll(asList("Ohio Tonight",
                "Farm report and harvest outlook", "Interview: the mayor on transit")));
        list.performItemClick(null, 1, 1);
        // List position 1 opens the segment with index 1. By then the program has a view date
        // stored.
        assertEquals(1, started(d, SegmentDetailsActivity.class).getIntExtra("com.calravel.extra.SEGMENT_INDEX", -1));
        assertNotNull(MemoryStorage.Daos.programViewDate.get(p.getId()));

        // The feed does not know this id, so the screen shows the segments the program carries.
        Program lost = new Program(99999);
        lost.setTitle("Lost");
        Segment s = new Segment();
        s.setTitle("Handed segment");
        s.setAirDate(new Date());
        lost.getSegments().add(s);
        assertTrue(Host.texts(details(lost).findViewById(android.R.id.content)).containsAll(asList("Lost", "Handed segment")));
    }

    @Test
    public void ruleRangeFollowsGroupingStyle() {
        Host.start();
        Program p = new Program(204);
        List<Integer> n = new ArrayList<>();
        // One Program object is reused; each details() call builds a new screen and repoints list.
        for (Program.ProgramGroupingStyle st : asList(DAY, WEEK, SEPARATE, YEAR)) {
            p.setGroupingStyle(st);
            details(p);
            n.add(list.getAdapter().getCount());
        }
        // a segment a day for 30 days; today's may not have aired yet
        assertTrue(n.toString(), n.get(0) <= 1 && n.get(1) >= 6 && n.get(1) <= 7 && n.get(2) >= 27 && n.get(3) >= n.get(2));
    }

    /**
     * Submits the query and waits for the progress bar to hide and exactly n rows to show; any
     * other count fails by timeout.
     */
    private void search(String q, int n) {
        ((SearchView) m.findViewById(R.id.search_box)).setQuery(q, true);
        View busy = m.findViewById(R.id.content_frame).findViewById(R.id.progress_bar);
        assertTrue(Host.until(() -> busy.getVisibility() == View.GONE && rows().size() == n));
    }

    @Test
    public void searchFromDrawerListsAndOpens() {
        assertTrue(main("Search", R.id.list, 101) instanceof SearchFragment);
        search("farm", 1);
        assertTrue(Host.texts(list).contains("Farm report and harvest outlook"));
        tap(rows().get(0));
        assertEquals("Farm report and harvest outlook", ((Segment) started(m, SegmentDetailsActivity.class)
                .getSerializableExtra("com.calravel.extra.SELECTED_SEGMENT")).getTitle());
        search("no such words", 0);
        assertEquals(View.VISIBLE, m.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void ruleSearchPages() {
        main("Search", R.id.list, 101);
        // The first page holds 20 results.
        search("midday newscast", 20);
        // Selecting row 19, the last of the page, loads the next page.
        list.setSelection(19);
        assertTrue(Host.until(() -> rows().size() > 20));
        idle(500);
        list.setSelection(rows().size() - 1);
        idle(500);
        // Two pages give 29 or 30 rows, and no row repeats, compared by text.
        assertTrue(rows().size() >= 29 && rows().size() <= 30);
        assertEquals(new HashSet<>(rows()).size(), rows().size());
        // A fresh search starts again from a single page of 20.
        search("midday newscast", 20);
    }

    private void add(Intent i) {
        Host.start();
        a = Robolectric.buildActivity(AddStationActivity.class, i).setup().visible().get();
        list = a.findViewById(R.id.list);
        // Waits until the station list has rows.
        assertTrue(Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
    }

    private List<String> tab(int i) {
        ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(i).performClick();
        idle(100);
        return rows();
    }

    private void find(String q, String... expect) {
        // The add-station screen's first menu item is its search.
        query(shadowOf(a).getOptionsMenu().getItem(0), q, expect);
    }

    private static void locate(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Sets the last known GPS fix on the shadow location manager.
        shadowOf((LocationManager) App.ctx().getSystemService(App.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private void grant(String permission) {
        shadowOf(App.ctx()).grantPermissions(permission);
    }

    private String dialog() {
        // Message of the newest alert dialog.
        return shadowOf(getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void addStationTabsSearchIndexAndPick() {
        add(AddStationActivity.getIntent(App.ctx()));
        assertEquals(ALL, rows());
        assertEquals(asList("All", "News/Talk", "Music", "Local"), Host.texts(a.findViewById(R.id.indicator)));
        assertEquals(asList("California", "KNWS News", "Ohio", "WCAL Public Radio"), tab(1));
        assertEquals(asList("Ohio", "WCAL Classical", "Pennsylvania", "WOLD Oldies", "Texas", "KMUS Austin"), tab(2));
        assertEquals(ALL, tab(0));
        // Letter 19 ('T') selects KMUS Austin (8), the row below the Texas header.
        assertEquals(8, touchLetter(a, 19));
        find("AUSTIN", "KMUS Austin");
        // Closing the search brings back the full list.
        shadowOf(a).getOptionsMenu().getItem(0).collapseActionView();
        assertEquals(ALL, rows());
        tap("KNWS News");
        assertTrue(Host.until(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A plain pick returns the station (104) as the activity result.
        assertEquals(104, AddStationActivity.getSelectedStation(shadowOf(a).getResultIntent()).getId());

        // The select-primary intent instead stores the tapped station as the selected station
        // (105).
        add(AddStationActivity.getIntentSelectPrimaryStation(Robolectric.buildActivity(Activity.class).get()));
        tap("WOLD Oldies");
        assertTrue(a.isFinishing());
        assertEquals(105, App.getSettings().getStationId());
    }

    @Test
    public void localTabShowsStationsNearTheLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        locate(39.96, -83.0);
        add(AddStationActivity.getIntent(App.ctx()));
        // The local tab groups stations under distance band headers, nearest band first, and hides
        // the side index.
        assertEquals(asList("Within 100 miles", "WCAL Classical", "WCAL Public Radio", "Within 250 miles", "WOLD Oldies"), tab(3));
        assertEquals(View.GONE, a.findViewById(R.id.sideIndex).getVisibility());
    }

    @Test
    public void localTabRefusedOrWithoutLocationShowsDialog() {
        add(AddStationActivity.getIntent(App.ctx()));
        tab(3);
        // Both location permissions are refused.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        idle(100);
        String none = a.getString(R.string.local_no_location);
        assertEquals(none, dialog());
        // With coarse location granted, the local tab shows a dialog with some other message.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        tab(3);
        assertNotEquals(none, dialog());
        // After 31 s of looper time without a fix, the no-location message shows again.
        idle(31000);
        assertEquals(none, dialog());
    }

    @Test
    public void ruleLetterIndexSearchMatchingAndDistanceBands() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        add(AddStationActivity.getIntent(App.ctx()));
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < 26; i++) {
            at.add(touchLetter(a, i));
        }
        // headers C(0) O(2) P(5) T(7); the station below is selected
        assertEquals(asList(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 6, 6, 6, 6, 8, 8, 8, 8, 8, 8, 8), at);
        // Matching ignores case and reaches beyond the station name: neither query appears in the
        // matched names.
        find("central OHIO", "WCAL Public Radio");
        find("Members", "KNWS News");
        find("", "California", "KNWS News", "Ohio", "WCAL Classical", "WCAL Public Radio", "Pennsylvania", "WOLD Oldies", "Texas", "KMUS Austin");
        locate(40.3, -81.2);
        // From this spot WOLD Oldies comes first within the band.
        assertEquals(asList("Within 100 miles", "WOLD Oldies", "WCAL Classical", "WCAL Public Radio"), tab(3));
        // The search also filters the local tab, leaving no band header.
        find("old", "WOLD Oldies");
        find("KMUS");
        locate(0, 0);
        // With nothing near the fix, the local tab has no rows at all, headers included.
        assertEquals(asList(), tab(3));
    }

    /**
     * Reads and clears the live table's update mark, so each check sees only marks set since the
     * previous read.
     */
    private boolean marked() {
        boolean b = LiveFragment.updateStationsTable;
        LiveFragment.updateStationsTable = false;
        return b;
    }

    private void drag(int from, int to) {
        // Grabs each row 5 px below its top and 10 px in from the list's right edge; the events
        // are 10 ms apart.
        int x = list.getWidth() - 10, y0 = list.getChildAt(from).getTop() + 5, y1 = list.getChildAt(to).getTop() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y1, 0));
        idle(100);
    }

    private void edited(List<String> names, Integer... ids) {
        assertEquals(names, rows());
        // The saved live station ids must follow the new row order.
        assertEquals(asList(ids), App.getSettings().getLiveStationIds());
        assertTrue(marked());
    }

    @Test
    public void editStationsReordersDeletesAndAdds() {
        assertTrue(main("Stations", R.id.edit_live_stations, 101, 103, 105, 104) instanceof EditStationsFragment);
        assertEquals(asList("WCAL Public Radio", "KMUS Austin", "WOLD Oldies", "KNWS News"), rows());
        // Clears any mark left over from setup.
        marked();
        // Moving row 0 to 2 gives 103, 105, 101, 104.
        drag(0, 2);
        edited(asList("KMUS Austin", "WOLD Oldies", "WCAL Public Radio", "KNWS News"), 103, 105, 101, 104);
        drag(3, 1);
        edited(asList("KMUS Austin", "KNWS News", "WOLD Oldies", "WCAL Public Radio"), 103, 104, 105, 101);
        // Taps toggle selection. WCAL Public Radio is tapped twice and ends unselected, so delete
        // removes only KMUS Austin and WOLD Oldies.
        tap("KMUS Austin");
        tap("WOLD Oldies");
        tap("WCAL Public Radio");
        tap("WCAL Public Radio");
        m.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        idle(100);
        edited(asList("KNWS News", "WCAL Public Radio"), 104, 101);

        ListView edit = list;
        for (String pick : asList("KMUS Austin", "KNWS News")) {
            shadowOf(m).clickMenuItem(R.id.menu_add_stations);
            Intent req = shadowOf(m).getNextStartedActivityForResult().intent;
            // add() repoints list to the picker; it is restored to the edit list after each round.
            add(req);
            tap(pick);
            assertTrue(Host.until(a::isFinishing));
            shadowOf(m).receiveResult(req, Activity.RESULT_OK, shadowOf(a).getResultIntent());
            idle(100);
            list = edit;
        }
        // KNWS News is already live, so picking it again adds no row.
        edited(asList("KNWS News", "WCAL Public Radio", "KMUS Austin"), 104, 101, 103);
    }

    private AccountSettingsActivity account() {
        return Robolectric.buildActivity(AccountSettingsActivity.class, new Intent(App.ctx(), AccountSettingsActivity.class)).setup().get();
    }

    private void save(AccountSettingsActivity s, String email, String password) {
        ((EditText) s.findViewById(R.id.email)).setText(email);
        ((EditText) s.findViewById(R.id.password)).setText(password);
        shadowOf(s).clickMenuItem(R.id.menu_save);
        // The dialog shown by save; the test waits for it to close.
        android.app.Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(Host.until(() -> !busy.isShowing()));
        idle(100);
    }

    @Test
    public void accountSettingsSavesShowsAndChangesFavourite() {
        Host.start();
        App.getSettings().setStationId(101);
        App.getSettings().storeCreds(new Credentials("old@example.com", "old"));
        assertTrue(Host.until(Robolectric.buildActivity(InitialActivity.class).setup().get()::isFinishing));
        ActivityController<AccountSettingsActivity> c = Robolectric.buildActivity(AccountSettingsActivity.class,
                new Intent(App.ctx(), AccountSettingsActivity.class)).setup();
        AccountSettingsActivity s = c.get();
        assertEquals(asList("Email", "old@example.com", "Password", "old", "Favorite station", "WCAL", "Change favorite station"),
                Host.texts(s.findViewById(R.id.accountSettingsPage)));
        // The email is stored trimmed.
        save(s, " new@example.com ", "pw");
        assertEquals("new@example.com", App.getSettings().restoreCreds().username);
        assertEquals("pw", App.getSettings().restoreCreds().password);
        save(s, "not-an-email", "pw");
        // A failed sign-in keeps the stored credentials.
        assertEquals("Sign-in failed", dialog());
        assertEquals("new@example.com", App.getSettings().restoreCreds().username);

        s.findViewById(R.id.change_favourite_button).performClick();
        // Changing the favorite clears the station id to 0 and restarts InitialActivity in a
        // cleared task.
        assertEquals(0, App.getSettings().getStationId());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started(s, InitialActivity.class).getFlags());
        int receivers = shadowOf(App.ctx()).getRegisteredReceivers().size();
        c.pause().stop().destroy();
        // Destroying the screen unregisters exactly one receiver.
        assertEquals(receivers - 1, shadowOf(App.ctx()).getRegisteredReceivers().size());
    }

    @Test
    public void ruleAccountFormEmptyFields() {
        Host.start();
        App.getSettings().storeCreds(null);
        AccountSettingsActivity s = account();
        assertEquals("", ((EditText) s.findViewById(R.id.email)).getText().toString());
        assertEquals("", ((EditText) s.findViewById(R.id.password)).getText().toString());
        // Empty fields also fail sign-in, and the credentials stay null.
        save(s, "", "");
        assertEquals("Sign-in failed", dialog());
        assertNull(App.getSettings().restoreCreds());
    }
}

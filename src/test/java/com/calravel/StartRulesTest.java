/*
 * Checks framework rules under Robolectric: intent data handed to an activity is restorable only
 * once, the default Scheduler runs an owner's tasks only while that owner is resumed,
 * LocalIntentStarter sets the new-task flag only outside an activity, and several commons-lang
 * helpers. Only the intent-data test calls Host.start, but close runs after every test.
 */
package com.calravel;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;

import com.calravel.activity.FavoriteSelectActivity;
import com.calravel.activity.share.TwitterActivity;
import com.calravel.commons.android.app.LocalIntentStarter;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.commons.lang.*;
import com.calravel.fragments.LiveFragment;
import com.calravel.model.rbm.data.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import static com.calravel.app.FrameworkActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    @After
    public void close() {
        Host.close();
    }

    @Test
    public void intentDataIsHandedOverOnce() {
        Host.start();
        Station st = App.getStationsService().getStationInfo(101);
        Activity from = buildActivity(Activity.class).setup().get();
        // Both starts store the same station, each under its own key; the two intents are then
        // read back in start order.
        FavoriteSelectActivity.start(from, st);
        FavoriteSelectActivity.startWithList(from, st);
        Intent first = shadowOf(from).getNextStartedActivity();
        // The intents carry only string keys, and the station itself is fetched back through
        // restoreData.
        String k1 = first.getStringExtra(EXTRA_DATA_FOR_INTENT_ID), k2 = shadowOf(from).getNextStartedActivity().getStringExtra(EXTRA_DATA_FOR_INTENT_ID);
        // Setting up the activity from the first intent takes the data behind k1, so
        // restoreData(k1) then gives null.
        ActivityController<FavoriteSelectActivity> c = buildActivity(FavoriteSelectActivity.class, first).setup();
        assertNull(restoreData(k1));
        // restoreData hands out the stored array once and drops it, so the second call on k2
        // returns null.
        assertSame(st, restoreData(k2)[0]);
        assertNull(restoreData(k2));
        // The recreated activity finds its data already taken, and the test requires it to be
        // finishing.
        assertTrue(c.recreate().get().isFinishing());
    }

    @Test
    public void schedulerRunsTasksOfRegisteredOwners() {
        ActivityController<TwitterActivity> c = buildActivity(TwitterActivity.class).setup();
        Object a = c.get();
        Scheduler s = Scheduler.getDefault();
        // at counts the one-shot task, keyed the task under key "k", every the 20 ms task, and
        // dropped tasks that must never run.
        AtomicInteger at = new AtomicInteger(), keyed = new AtomicInteger(), every = new AtomicInteger(), dropped = new AtomicInteger();
        s.scheduleAtTime(a, at::incrementAndGet, System.currentTimeMillis() + 50);
        s.schedulePeriodically(a, "k", keyed::incrementAndGet, 0, 60000);
        // Same owner and key as the line above; the 60 s period keeps any second run of a "k" task
        // out of the test.
        s.schedulePeriodically(a, "k", keyed::incrementAndGet, 0, 60000);
        s.schedulePeriodically(a, every::incrementAndGet, 0, 20);
        s.scheduleAtTime(new Object(), dropped::incrementAndGet, 0);
        assertTrue(Host.until(() -> at.get() == 1 && keyed.get() == 1 && every.get() > 2));
        s.register(a);
        s.schedulePeriodically(a, "k", keyed::incrementAndGet, 0, 60000);
        c.pause();
        // The condition is never true, so this is just a 50 ms wait before the count is frozen.
        Host.until(() -> false, 50);
        int n = every.get();
        // Scheduled while paused; dropped must stay 0.
        s.schedulePeriodically(a, dropped::incrementAndGet, 0, 20);
        Host.until(() -> false, 300);
        // One string shows all three counters on failure: every stuck at n, keyed still 1, dropped
        // 0.
        assertEquals(n + " 1 0", every.get() + " " + keyed.get() + " " + dropped.get());
        c.resume();
        s.schedulePeriodically(a, "k", keyed::incrementAndGet, 0, 60000);
        // After resume a fresh "k" task runs, taking keyed to 2.
        assertTrue(Host.until(() -> keyed.get() == 2));
        c.pause();
    }

    @Test
    public void starterAddsNewTaskOnlyOutsideAnActivity() {
        LocalIntentStarter s = new LocalIntentStarter(TwitterActivity.class);
        // A ContextWrapper is not an Activity, so the flag must be set; the intent is read from
        // the app context because the wrapper forwards startActivity to it.
        s.start(new ContextWrapper(App.ctx()));
        assertTrue((shadowOf(App.ctx()).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity a = buildActivity(Activity.class).setup().get();
        s.start(a);
        assertEquals(0, shadowOf(a).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void commonsLangRules() throws Exception {
        // opt clamps into the range, giving 0 for -1 and 4 for 9 in 0..4, 0 for the inverted range
        // 0..-1, and 900 for 5000 in 0..900; intValue(null) gives 0.
        assertEquals("0 4 0 900 0", MathUtils.opt(-1, 0, 4) + " " + MathUtils.opt(9, 0, 4) + " " + MathUtils.opt(2, 0, -1) + " "
                + MathUtils.opt(5000L, 0L, 900L) + " " + LangUtils.intValue(null));
        assertFalse(LangUtils.isNotEmpty((Object[]) null) || LangUtils.isNotEmpty(new Object[0]) || LangUtils.isNotEmpty(""));
        try {
            // Host is not started here, so the model has no primary station and must throw.
            App.ctx().model().getPrimaryStation();
            fail();
        } catch (LangUtils.ApplicationErrorException expected) {
        }
        assertNotNull(Reflections.create(LiveFragment.class, (Object[]) null));
        try {
            // Integer has no no-argument constructor, which must surface as NoSuchMethodException.
            Reflections.create(Integer.class, (Object[]) null);
            fail();
        } catch (NoSuchMethodException expected) {
        }
        try {
            // The URL constructor throws on this text, and create must report that wrapped in
            // InvocationTargetException.
            Reflections.create(URL.class, "no url");
            fail();
        } catch (InvocationTargetException expected) {
        }
        Segment.ShortInfo ad = new Segment.ShortInfo(1, "Ad", "https://pubads.g.doubleclick.net/gampad/ad?sz=1", false, false, null, false, "s");
        // generateNextDfpUid appends "&c=" and nine digits to the image URL, and a second call
        // must change the number.
        ad.generateNextDfpUid();
        String url = ad.getImageUrl();
        assertTrue(url.matches(".*sz=1&c=\\d{9}"));
        ad.generateNextDfpUid();
        assertNotEquals(url, ad.getImageUrl());
    }
}

/*
 * Runs Runnables later, at a set time or periodically, grouped by a context object. register gives
 * each context its own java.util.Timer and key set. Scheduling calls for an unregistered context
 * are dropped without error, and unregister cancels the timer and forgets the keys, which ends all
 * of that context's tasks. Timer tasks fire on the Timer's thread and only post the Runnable to a
 * Handler, so the Runnable itself runs on that Handler's thread. The keyed schedulePeriodically
 * skips a key already present for a context until unregister clears it.
 */
package com.calravel.commons.android.app;

import android.os.Handler;
import android.util.Log;

import com.calravel.commons.android.util.LogUtils;
import com.calravel.commons.lang.LangUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Scheduler {
    private static final String TAG = Scheduler.class.getSimpleName();

    private static Scheduler sDefaultScheduler = new Scheduler();
    /**
     * Bound to the Looper of the thread that constructs the Scheduler; for the default instance
     * that is the thread that first uses the class.
     */
    private final Handler mHandler = new Handler();
    /**
     * Holding an entry here is what makes a context registered.
     */
    private final Map<Object, Timer> mTimers = new HashMap<Object, Timer>();
    /**
     * Keys of keyed periodic tasks for each context, added and removed together with its Timer.
     */
    private final Map<Object, Set> mKeys = new HashMap<Object, Set>();

    public static Scheduler getDefault() {
        return sDefaultScheduler;
    }

    public Scheduler() {
    }

    public void scheduleAtTime(Object context, final Runnable what, final long when) {
        LogUtils.v(TAG, "#scheduleAtTime," +
                "context = [" + simpleObjectName(context) + "]," +
                " what = [" + simpleObjectName(what) + "]," +
                " when = [" + when + "]");

        if (isNotRegistered(context)) {
            return;
        }

        Timer timer = mTimers.get(context);
        // when is epoch milliseconds; a time already past runs as soon as the Timer thread gets to
        // it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.v(TAG, "#run, at time, " + simpleObjectName(what));
                mHandler.post(what);
            }
        }, new Date(when));
    }

    public void schedulePeriodically(Object context, final Runnable what, final long delay, final long period) {
        Log.v(TAG, "#schedulePeriodically," +
                "context = [" + simpleObjectName(context) + "]," +
                " what = [" + simpleObjectName(what) + "]," +
                " delay = [" + delay + "]," +
                " period = [" + period + "]");

        if (isNotRegistered(context)) {
            return;
        }
        Timer timer = mTimers.get(context);
        // Timer's fixed-delay scheduling: each run is timed from the previous run's start, so late
        // runs push later ones back; delay 0 with period 5000 runs now, then roughly every five
        // seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.v(TAG, "#run, periodically, " + simpleObjectName(what));
                mHandler.post(what);
            }
        }, delay, period);
    }

    public void schedulePeriodically(Object context, Object key, final Runnable what, final long delay, final long period) {
        Log.v(TAG, "#schedulePeriodically," +
                "context = [" + simpleObjectName(context) + "]," +
                " key = [" + key + "]," +
                " what = [" + simpleObjectName(what) + "]," +
                " delay = [" + delay + "]," +
                " period = [" + period + "]");

        if (isNotRegistered(context)) {
            Log.d(TAG, "#schedulePeriodically, skip - out of context");
            return;
        }
        // Keys are compared with equals, so an equal key blocks a second task for the same
        // context.
        if (isKeyPresent(context, key)) {
            Log.d(TAG, "#schedulePeriodically, skip - already registered");
            return;
        }
        mKeys.get(context).add(key);

        Timer timer = mTimers.get(context);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.v(TAG, "#run, periodically, " + simpleObjectName(what));
                mHandler.post(what);
            }
        }, delay, period);
    }

    public void register(Object target) {
        Log.v(TAG, "#register, context = [" + simpleObjectName(target) + "]");

        LangUtils.require(target != null, "context can't be null");

        // A second register keeps the existing Timer and keys, so tasks already scheduled keep
        // running.
        if (isRegistered(target)) {
            return;
        }

        // Each java.util.Timer runs its own background thread; the name holds the target's class
        // and hash.
        mTimers.put(target, new Timer("Scheduler Timer for " + simpleObjectName(target)));
        mKeys.put(target, new HashSet());
    }

    public void unregister(Object target) {
        Log.d(TAG, "#unregister, " +
                " context = [" + simpleObjectName(target) + "]");
        if (isNotRegistered(target)) {
            return;
        }

        Timer timer = mTimers.get(target);
        // cancel drops pending tasks and lets a running task finish; Runnables already posted to
        // the Handler still run, since nothing removes them.
        timer.cancel();
        timer.purge();
        mTimers.remove(target);
        mKeys.remove(target);
    }

    private boolean isRegistered(Object target) {
        return mTimers.containsKey(target);
    }

    private boolean isNotRegistered(Object target) {
        return !isRegistered(target);
    }

    private boolean isKeyPresent(Object target, Object key) {
        // Callers check registration first, since mKeys has no set for an unregistered target.
        return mKeys.get(target).contains(key);
    }

    private static String simpleObjectName(Object target) {
        // Example: a Runnable from class Foo shows as "Foo@" followed by its hash code in hex.
        return target == null ? "null" :
                target.getClass().getSimpleName() + "@" +
                        Integer.toHexString(target.hashCode());
    }
}

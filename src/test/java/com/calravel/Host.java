package com.calravel;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

/** The host's part for tests and runs: the feed stand-in, the app pointed at it, the main looper's waits. */
public final class Host {
    public static String url;
    private static Application watched;
    private static final List<Activity> OPEN = new ArrayList<>();

    /** Starts the feed stand-in once and points the app's settings (system properties) at it. */
    public static synchronized String start() {
        if (url == null) {
            try {
                url = "http://127.0.0.1:" + FeedServer.start(0).getAddress().getPort();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("feed.host", url);
            System.setProperty("vimeo.host", url + "/vimeo");
        }
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new MediaInfo(60000, 0));
        if (watched != App.ctx()) {
            (watched = App.ctx()).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                    Host.class.getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                        if (method.getName().equals("onActivityCreated")) OPEN.add((Activity) args[0]);
                        return null;
                    }));
        }
        return url;
    }

    /** Pauses, stops and destroys the screens a test left open, as leaving the app does, so that none of their timers and receivers reach the next test. */
    public static void close() {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        for (Activity a : OPEN) {
            Lifecycle.State s = a instanceof LifecycleOwner ? ((LifecycleOwner) a).getLifecycle().getCurrentState() : Lifecycle.State.DESTROYED;
            if (s.isAtLeast(Lifecycle.State.RESUMED)) in.callActivityOnPause(a);
            if (s.isAtLeast(Lifecycle.State.STARTED)) callInstanceMethod(a, "performStop", from(boolean.class, false), from(String.class, "test end"));
            if (s.isAtLeast(Lifecycle.State.CREATED)) in.callActivityOnDestroy(a);
            View decor = a.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow()) a.getWindowManager().removeViewImmediate(decor);
        }
        OPEN.clear();
    }

    /** Runs the main looper and the background work until the condition holds (at most 15 s). */
    public static boolean until(BooleanSupplier done) {
        return until(done, 15000);
    }

    public static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The activity of that class the given one started last, created and shown; null when it started none. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent, found = null;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                found = intent;
            }
        }
        return found == null ? null : Robolectric.buildActivity(cls, found).setup().visible().get();
    }

    /** The texts the screen shows, in view order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private Host() {
    }
}

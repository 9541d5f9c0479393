package com.calravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for tests and runs: the feed stand-in, the app pointed at it, the main looper's waits. */
public final class Host {
    public static String url;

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
        return url;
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

/*
 * Singleton analytics recorder. Every event goes through log(), which writes it to logcat and
 * hands it to Flurry as a named event with a string map. Plain events build their maps with
 * params(), which drops null values. Analytics takes maps from the parameter classes, and Sessions
 * keeps one timed video event open from playVideo until stop. The instance is created on the first
 * getInstance().
 */
package com.calravel.pra.metrics;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.R;
import com.calravel.model.rbm.data.Segment;
import com.calravel.pra.metrics.google.OpenOnDemandItemParams;
import com.calravel.pra.metrics.google.OpenSectionItemParams;
import com.calravel.pra.metrics.google.UnderwritingOpParams;
import com.flurry.android.FlurryAgent;
import com.google.common.base.Supplier;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics: each event is recorded as a Flurry event with its parameters.
 */
public class Metrics {

    private static final String TAG = "Metrics";
    private static final String EVENT_PLAY_VIDEO = "PlayVideo";

    public static class Action {
        public enum Type {UserAction}

        public enum User {SelectHeaderPledge, SelectHeaderBookmark, SelectDonation, SelectBannerAd}
    }

    /**
     * Created in getInstance under the class lock, so only one instance is made and Flurry is
     * initialised at most once.
     */
    private static Metrics sInstance;

    private final Analytics mAnalytics = new Analytics();
    private final Sessions mSessions = new Sessions();

    public static synchronized Metrics getInstance() {
        if (sInstance == null) {
            sInstance = new Metrics(App.ctx());
        }
        return sInstance;
    }

    private Metrics(Context ctx) {
        // Without an API key (the default) Flurry stays uninitialised and drops the events.
        String apiKey = ctx.getString(R.string.flurry_api_key);
        if (!apiKey.isEmpty()) {
            new FlurryAgent.Builder().build(ctx, apiKey);
        }
    }

    static void log(String event, Map<String, String> params) {
        // Events reach logcat even when Flurry was never initialised.
        Log.d(TAG, event + " " + params);
        FlurryAgent.logEvent(event, params);
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read as key, value pairs. A trailing lone key is ignored and a null value
        // drops its key. For example, params("a", "1", "b", null, "c") gives {a=1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                map.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return map;
    }

    public void sendMetrics(Context ctx, Action.Type type, Action.User action, int value) {
        sendMetrics(type, action, value, null);
    }

    public void sendMetrics(Action.Type type, Action.User action, int value, @Nullable String label) {
        // The action's name is the event name. For example, SelectDonation with value 5 and no
        // label logs {type=UserAction, value=5}.
        log(action.name(), params("type", type.name(), "value", String.valueOf(value), "label", label));
    }

    public void openSegment(Segment segment, @Nullable String parentName) {
        // A null title or parent name is left out of the map.
        log("OpenSegment", params("id", String.valueOf(segment.getId()), "title", segment.getTitle(), "parent", parentName));
    }

    public void selectMenuLive() {
        log("SelectMenuLive", params());
    }

    public void selectMenuOnDemand() {
        log("SelectMenuOnDemand", params());
    }

    public void selectTabLive(int stationId) {
        log("SelectTabLive", params("stationId", String.valueOf(stationId)));
    }

    public void selectTabOnDemand(int stationId) {
        log("SelectTabOnDemand", params("stationId", String.valueOf(stationId)));
    }

    public void setScreenName(Context ctx, String screenName) {
        log("ScreenView", params("screen", screenName));
    }

    public Analytics analytics() {
        return mAnalytics;
    }

    public Sessions sessions() {
        return mSessions;
    }

    public static class Analytics {
        public void openSectionItem(OpenSectionItemParams p) {
            log("OpenSectionItem", p.toMap());
        }

        public void openOnDemandItem(OpenOnDemandItemParams p) {
            log("OpenOnDemandItem", p.toMap());
        }

        public void underwritingImpression(UnderwritingOpParams p) {
            log("UnderwritingImpression", p.toMap());
        }

        public void underwritingClick(UnderwritingOpParams p) {
            log("UnderwritingClick", p.toMap());
        }
    }

    /**
     * Timed events: a video session runs from playVideo to stop, which records the position reached.
     */
    public static class Sessions {
        /**
         * Gives the position of the open video session, and is null when no session is open.
         */
        @Nullable
        private Supplier<Integer> mPosition;

        public void playVideo(Context ctx, @Nullable String title, Supplier<Integer> positionSeconds) {
            // Calling this again before stop() replaces the supplier, so stop() reports the newest
            // session's position.
            mPosition = positionSeconds;
            FlurryAgent.logEvent(EVENT_PLAY_VIDEO, params("title", title), true);
        }

        public void stop(Context ctx) {
            if (mPosition != null) {
                // The position is read when the session stops. Clearing the supplier afterwards
                // makes a second stop() do nothing.
                FlurryAgent.endTimedEvent(EVENT_PLAY_VIDEO, params("position", String.valueOf(mPosition.get())));
                mPosition = null;
            }
        }
    }
}

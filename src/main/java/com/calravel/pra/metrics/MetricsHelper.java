package com.calravel.pra.metrics;

import com.calravel.App;

/**
 * Screen names for analytics.
 */
public final class MetricsHelper {

    /**
     * An argument or extra naming the screen for analytics instead of its title.
     */
    public static final String EXTRA_OVERRIDE_SCREEN_NAME = App.keys.extra("OVERRIDE_SCREEN_NAME");

    private MetricsHelper() {
    }

    /**
     * The name of a screen opened from the navigation drawer.
     */
    public static String navigationViewScreenName(String screenName) {
        return "Navigation View: " + screenName;
    }
}

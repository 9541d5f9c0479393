package com.calravel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravel.commons.android.app.BaseApp;

/**
 * Values the app keeps between starts: the first start, and the rate dialog's counter per app
 * version.
 */
public class SavedValues {

    private static final String FIRST_START = "firstStart";
    private static final String APP_VERSION = "appVersion";
    private static final String RATE_DIALOG_COUNTER = "rateDialogCounter";
    private static final String RATE_DIALOG_LAST_SHOW_TIME = "rateDialogLastShowTime";

    private static SharedPreferences prefs() {
        return BaseApp.getInstance().getSharedPreferences("saved_values", Context.MODE_PRIVATE);
    }

    /**
     * True until the tutorial has been left once.
     */
    public static boolean isFirstStart() {
        return prefs().getBoolean(FIRST_START, true);
    }

    public static void setFirstStart(boolean firstStart) {
        prefs().edit().putBoolean(FIRST_START, firstStart).apply();
    }

    /**
     * The app version the rate dialog counter belongs to; "" before any is stored.
     */
    public static String getAppVersion() {
        return prefs().getString(APP_VERSION, "");
    }

    public static void setAppVersion(String version) {
        prefs().edit().putString(APP_VERSION, version).apply();
    }

    public static int getRateDialogCounter() {
        return prefs().getInt(RATE_DIALOG_COUNTER, 0);
    }

    public static void setRateDialogCounter(int counter) {
        prefs().edit().putInt(RATE_DIALOG_COUNTER, counter).apply();
    }

    public static long getRateDialogLastShowTime() {
        return prefs().getLong(RATE_DIALOG_LAST_SHOW_TIME, 0);
    }

    public static void setRateDialogLastShowTime(long time) {
        prefs().edit().putLong(RATE_DIALOG_LAST_SHOW_TIME, time).apply();
    }
}

package com.calravel.pra.migration.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class MigrationHelper {

    /**
     * The version of the stored data's format. Raise it, with a step in check(), when the format
     * changes.
     */
    private static final int DATA_VERSION = 1;
    private static final String KEY_DATA_VERSION = "dataVersion";

    private MigrationHelper() {
    }

    /**
     * Brings the data an older version of the app stored to the current format, once.
     */
    public static void check(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("migration", Context.MODE_PRIVATE);
        if (prefs.getInt(KEY_DATA_VERSION, 0) < DATA_VERSION) {
            // Data stored before versioning (0) is already in format 1: no step to run.
            prefs.edit().putInt(KEY_DATA_VERSION, DATA_VERSION).apply();
        }
    }
}

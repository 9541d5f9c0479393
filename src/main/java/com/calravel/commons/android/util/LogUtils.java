/*
 * Forwards verbose logging to android.util.Log unchanged.
 */
package com.calravel.commons.android.util;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}

/*
 * Static wrappers that forward each tag and message unchanged to android.util.Log at verbose,
 * debug, info or error level.
 */
package com.calravel.utils;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

/*
 * Static shortcuts to the application's resources, read through the instance BaseApp keeps, so
 * they work only after the process has created that application object; activity() unwraps a
 * context to the activity behind it.
 */
package com.calravel.commons.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import androidx.annotation.BoolRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.Nullable;

public class Ctx {

    public static Resources res() {
        return BaseApp.getInstance().getResources();
    }

    public static boolean resBool(@BoolRes int id) {
        return res().getBoolean(id);
    }

    public static int resInt(@IntegerRes int id) {
        return res().getInteger(id);
    }

    /**
     * The activity a context is or wraps; null for the application or a service.
     */
    @Nullable
    public static Activity activity(Context ctx) {
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            // Steps one wrapper inward; a chain that reaches a non-wrapper context without meeting
            // an Activity leaves the loop and gives null.
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }
}

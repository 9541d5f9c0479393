/*
 * Starts an activity or service by class through one reusable Intent, setting the target class on
 * first use. Any other class is only logged. The Fragment overload uses the fragment's Context, or
 * the app instance when the fragment has none.
 */
package com.calravel.commons.android.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class LocalIntentStarter {

    private static final String TAG = LocalIntentStarter.class.getSimpleName();
    private final Class<?> mCls;
    private final Intent mIntent;

    public LocalIntentStarter(Class<?> cls, Intent intent) {
        mCls = cls;
        mIntent = intent;
    }

    public LocalIntentStarter(Class<?> cls) {
        this(cls, new Intent());
    }

    public void start(Context ctx) {
        if (Activity.class.isAssignableFrom(mCls)) {
            // Only an activity context has a task, so activities started from any other need
            // FLAG_ACTIVITY_NEW_TASK, set on a copy so that later starts do not keep it.
            ctx.startActivity(ctx instanceof Activity ? get(ctx) : new Intent(get(ctx)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (Service.class.isAssignableFrom(mCls)) {
            ctx.startService(get(ctx));
        } else {
            Log.i(TAG, "Can't start component " + mCls.getName());
        }
    }

    public Intent get(Context ctx) {
        // The class is set only when no component is present, so an intent built with an explicit
        // component keeps it; the same Intent object is returned and reused by every start.
        if (mIntent.getComponent() == null) {
            mIntent.setClass(ctx, mCls);
        }
        return mIntent;
    }

    public void start(Fragment fragment) {
        final Context ctx = fragment.getContext();
        if (ctx != null) {
            start(ctx);
        } else {
            // The app instance is not an Activity, so starting an activity from here goes through
            // the FLAG_ACTIVITY_NEW_TASK branch.
            start(BaseApp.getInstance());
        }
    }
}

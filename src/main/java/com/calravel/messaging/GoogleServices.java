package com.calravel.messaging;

import android.util.Log;

import com.calravel.commons.android.app.BaseApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Google Play services on this device, and the app's report of unexpected errors.
 */
public class GoogleServices {

    private static final String TAG = "GoogleServices";

    /**
     * Whether Google Play services are installed, enabled and up to date here.
     */
    public static boolean isAvailable() {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BaseApp.getInstance()) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            // e.g. a build without the services' version meta-data
            Log.w(TAG, "Google Play services check failed", e);
            return false;
        }
    }

    /**
     * Whether the Play services APIs (Cast, YouTube) can be used: the same answer as
     * {@link #isAvailable()}.
     */
    public static boolean isApiAvailable() {
        return isAvailable();
    }

    /**
     * Records an error that was caught but should not have happened.
     */
    public static void reportCrash(Throwable e) {
        Log.e(TAG, "Unexpected error", e);
    }
}

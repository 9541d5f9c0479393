/*
 * Decides whether Chromecast casting can be used and whether a cast session is connected.
 * isEnabled needs three things: a receiver app id from string resources that parses as a nonzero
 * hex number, available Google APIs, and a cast context that can be obtained. isCastConnected runs
 * isEnabled first and only then asks for the cast state.
 */
package com.calravel.pra.player;

import androidx.annotation.MainThread;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.lang.LangUtils;
import com.calravel.messaging.GoogleServices;

public final class CastHelper {

    public static String appId() {
        return App.ctx().getString(R.string.player__chromecast_app_id);
    }

    public static boolean isEnabled() {
        return hasSetReceiverAppId()
                && GoogleServices.isApiAvailable()
                && isCastContextAvailable();
    }

    private static boolean hasSetReceiverAppId() {
        // An id that fails to parse falls back to 0, so it counts as unset.
        long asLong = LangUtils.parseHexLongQuietly(appId()).or(0L);
        return asLong != 0;
    }

    private static boolean isCastContextAvailable() {
        boolean result = false;
        // Any exception while getting the context is reported and treated as the context being
        // unavailable.
        try {
            if (CastContext.getSharedInstance(App.ctx()) != null) {
                result = true;
            }
        } catch (Exception ex) {
            GoogleServices.reportCrash(ex);
        }
        return result;
    }

    @MainThread
    public static boolean isCastConnected() {
        // Short-circuit evaluation means getSharedInstance is only called here after isEnabled has
        // confirmed it returns non-null.
        return isEnabled() && CastContext.getSharedInstance(App.ctx()).getCastState() == CastState.CONNECTED;
    }
}

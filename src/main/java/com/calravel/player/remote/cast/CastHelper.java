package com.calravel.player.remote.cast;

/**
 * Whether the cast framework can be used here: it needs a receiver app id and Google Play services.
 */
public final class CastHelper {
    private CastHelper() {
    }

    public static boolean isCastOk() {
        return com.calravel.pra.player.CastHelper.isEnabled();
    }
}

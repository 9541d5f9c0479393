/*
 * Gives the cast framework its options: the receiver application id from the app's cast settings,
 * and the expanded controls activity that the framework's media UI opens. Returning null from
 * getAdditionalSessionProviders adds no session providers beyond the cast one.
 */
package com.calravel.player.remote.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.calravel.pra.player.CastHelper;

import java.util.List;

/**
 * Named in the manifest: the receiver app and the expanded controls screen of the cast framework.
 */
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastHelper.appId())
                .setCastMediaOptions(new CastMediaOptions.Builder()
                        .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                        .build())
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}

/*
 * Turns LocationManager callbacks into an RxJava Observable. On subscription it lists the enabled
 * providers, registers one listener with all of them on the main looper, then emits each
 * provider's last known fix. Disposing removes the listener, and the timeout fires when 30 seconds
 * pass without an emission.
 */
package com.calravel.commons.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class LocationProvider {
    private LocationProvider() {
    }

    /**
     * The device's locations on the main thread: the last known ones first, then updates from every
     * enabled provider until disposed. Fails when no provider is enabled, the permission is missing
     * or no location comes within the timeout.
     */
    public static Observable<Location> locations(Context ctx) {
        final LocationManager manager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return Observable.<Location>create(emitter -> {
            final List<String> providers = manager.getProviders(true);
            if (providers.isEmpty()) {
                // Thrown inside create, this reaches the subscriber as onError instead of escaping
                // the subscribe call.
                throw new IllegalStateException("No location provider is enabled");
            }
            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    emitter.onNext(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Registered before any updates are requested, so a disposal at any later point,
            // timeout included, removes the listener from every provider.
            emitter.setCancellable(() -> manager.removeUpdates(listener));
            for (String provider : providers) {
                // A minimum time of 0 and distance of 0 ask for every update each provider sends.
                manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            }
            // Last known fixes, which may be old, are emitted after registering; providers with
            // none are skipped.
            for (String provider : providers) {
                final Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    emitter.onNext(last);
                }
            }
        }).timeout(30, TimeUnit.SECONDS, AndroidSchedulers.mainThread());
    }
}

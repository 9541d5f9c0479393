package com.calravel.commons.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

/**
 * Runtime permission requests as Completables; the activity hands the results back through
 * {@link #requests(int)}.
 */
public class Permissions {

    private static final SparseArray<Request> sPending = new SparseArray<>();
    private static int sLastRequestCode = 0x700;

    /**
     * The location permission, fine or coarse: either one is enough.
     */
    public static Request locations() {
        return new Request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The request waiting for the result with this code, if any.
     */
    @Nullable
    public static Request requests(int requestCode) {
        return sPending.get(requestCode);
    }

    public static class Request {
        private final String[] mPermissions;
        private CompletableEmitter mEmitter;

        Request(String... permissions) {
            mPermissions = permissions;
        }

        /**
         * Completes when one of the permissions is granted (at once if one already is) and fails
         * with a SecurityException when the user refuses them.
         */
        public Completable on(final Activity activity) {
            return Completable.create(emitter -> {
                if (isGranted(activity)) {
                    emitter.onComplete();
                    return;
                }
                final int requestCode = ++sLastRequestCode;
                mEmitter = emitter;
                sPending.put(requestCode, this);
                emitter.setCancellable(() -> sPending.remove(requestCode));
                ActivityCompat.requestPermissions(activity, mPermissions, requestCode);
            });
        }

        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            sPending.remove(requestCode);
            boolean granted = false;
            for (int result : grantResults) {
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                mEmitter.onComplete();
            } else {
                mEmitter.tryOnError(new SecurityException("Permission refused"));
            }
        }

        private boolean isGranted(Activity activity) {
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
            return false;
        }
    }
}

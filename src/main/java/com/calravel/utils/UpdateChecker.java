package com.calravel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.calravel.R;

/**
 * Offers the store listing when the app store has a newer version than the installed one.
 */
public class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    private final String mPackageName;
    private final Activity mActivity;

    public UpdateChecker(String packageName, Activity activity) {
        mPackageName = packageName;
        mActivity = activity;
    }

    public void checkVersion() {
        String installed;
        try {
            installed = mActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        String latest = storeVersion();
        if (latest != null && !latest.equals(installed)) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.update_available_title)
                    .setMessage(mActivity.getString(R.string.update_available_message, latest))
                    .setNegativeButton(R.string.rate_app_select_not_now, null)
                    .setPositiveButton(R.string.update_now, (d, which) -> openStore())
                    .show();
        }
    }

    /**
     * The version the app store offers. The store is not to be had: this stand-in answers that
     * it offers none newer than the installed one.
     */
    @Nullable
    private String storeVersion() {
        return null;
    }

    private void openStore() {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName)));
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, e.toString());
        }
    }
}

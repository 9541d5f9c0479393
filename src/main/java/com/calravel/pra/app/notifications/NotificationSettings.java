/*
 * When the app's notifications are disabled, offers a dialog that opens the system notification
 * settings for this app. A flag in a private preferences file limits the offer to once until the
 * app's data is cleared.
 */
package com.calravel.pra.app.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.calravel.R;

public final class NotificationSettings {

    private static final String PREFS = "notificationSettings";
    private static final String KEY_ASKED = "asked";

    private NotificationSettings() {
    }

    /**
     * When the device has the app's notifications (the player's) turned off, offers once to open
     * the app's notification settings.
     */
    public static void checkDeviceNotificationSettings(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With notifications enabled this returns without setting the flag, so the offer can still
        // come if they are turned off later.
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled() || prefs.getBoolean(KEY_ASKED, false)) {
            return;
        }
        // The flag is saved before the dialog shows, so the offer counts as made whether the user
        // accepts, declines or dismisses it.
        prefs.edit().putBoolean(KEY_ASKED, true).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.notifications_disabled)
                .setNegativeButton(R.string.rate_app_select_not_now, null)
                .setPositiveButton(R.string.notification_settings, (d, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())))
                .show();
    }
}

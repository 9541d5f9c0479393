/*
 * Shows the app's standard dialogs: a progress spinner that cannot be cancelled, single-button
 * message dialogs with optional titles, and donation prompts whose yes button hands a prepared
 * intent to another app. Message dialogs all go through show and donation prompts through confirm,
 * so button labels and button behavior are defined in one place.
 */
package com.calravel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.calravel.R;
import com.calravel.model.rbm.data.Station;

public class DialogUtils {

    /**
     * An indeterminate "loading" dialog that the back key cannot cancel; the caller dismisses it.
     */
    public static ProgressDialog showProgressDialog(Context ctx) {
        return ProgressDialog.show(ctx, null, ctx.getString(R.string.progress_bar_title), true, false);
    }

    public static void showInfoDialog(Context ctx, String message) {
        // A null title leaves the dialog without a title area.
        show(ctx, null, message);
    }

    public static void showAlertDialog(Context ctx, String message) {
        show(ctx, ctx.getString(R.string.dialog_alert_title), message);
    }

    public static void showDialog(Context ctx, @StringRes int title, @StringRes int message) {
        show(ctx, ctx.getString(title), ctx.getString(message));
    }

    public static void showErrorDialog(Activity activity, @StringRes int message) {
        show(activity, activity.getString(R.string.dialog_error_title), activity.getString(message));
    }

    /**
     * Offers the station's text-message donation; yes opens the messaging app with the number and
     * text filled in.
     */
    public static void showDonationDialog(Station station, Activity activity) {
        // The same number and text go both into the prompt and into the intent, so the user
        // confirms exactly what will be prefilled.
        final String number = station.getSmsDonationNumber();
        final String text = station.getSmsDonationText();
        confirm(activity, activity.getString(R.string.donation_sms_message, text, number),
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)).putExtra("sms_body", text));
    }

    /**
     * Offers the station's donation phone number; yes opens the dialer with it.
     */
    public static void showDonationPhoneDialog(Station station, Activity activity) {
        final String phone = station.getDonationPhone();
        // Uri.encode escapes characters such as '#' or spaces in the number, so they reach the
        // dialer instead of being read as parts of the URI.
        confirm(activity, activity.getString(R.string.donation_phone_message, phone),
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))));
    }

    private static void show(Context ctx, CharSequence title, CharSequence message) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private static void confirm(final Activity activity, String message, final Intent action) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    try {
                        activity.startActivity(action);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, R.string.dialog_no_app_for_action, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }
}

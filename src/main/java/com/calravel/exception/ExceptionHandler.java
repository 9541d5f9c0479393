package com.calravel.exception;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.calravel.R;
import com.calravel.commons.android.app.Ctx;

import java.io.IOException;

/**
 * Tells the user that an operation failed: a connection problem or, otherwise, the operation's own
 * failure. Shown as a dialog over a running activity, else as a toast.
 */
public class ExceptionHandler {

    private static final String TAG = "ExceptionHandler";

    public static void handle(Context ctx, Exception e) {
        report(ctx, e, R.string.error_generic);
    }

    /**
     * For a failed sign-in or registration.
     */
    public static void handleAuthentication(Context ctx, Throwable e) {
        report(ctx, e, R.string.registration__error_login_failure);
    }

    private static void report(Context ctx, Throwable e, @StringRes int message) {
        Log.e(TAG, "Operation failed", e);
        final String text = ctx.getString(isConnectionProblem(e) ? R.string.error_network : message);
        final Activity activity = Ctx.activity(ctx);
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
        } else {
            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isConnectionProblem(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof IOException) {
                return true;
            }
        }
        return false;
    }
}

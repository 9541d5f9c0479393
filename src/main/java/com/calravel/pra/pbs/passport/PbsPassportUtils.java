/*
 * Opens the PBS Passport information page, built from the feed host, in WebActivity with the
 * Passport menu title.
 */
package com.calravel.pra.pbs.passport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravel.R;
import com.calravel.activity.WebActivity;
import com.calravel.dao.AndroidPullStationsDAO;

public final class PbsPassportUtils {

    private PbsPassportUtils() {
    }

    /**
     * Opens the page about PBS Passport.
     */
    public static void startLearnMore(Context ctx) {
        Intent intent = new Intent(ctx, WebActivity.class)
                .putExtra(WebActivity.URLKEY, Uri.parse(AndroidPullStationsDAO.HOST + "/pages/pbs-passport"))
                .putExtra(WebActivity.TITLE, ctx.getString(R.string.menu_pbs_passport));
        // Starting an activity from a context that is not an activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK; an activity keeps the new screen in its own task.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}

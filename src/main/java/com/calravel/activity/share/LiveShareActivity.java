/*
 * Works out the moment the listener is hearing as now minus TimeUtils.seconds of the player's time
 * to live, then creates a bookmark at that time for the station on a background task. A Bookmark
 * result goes to shareByEmail, which writes the message, opens an email chooser and finishes; any
 * other result is treated as the caught exception, shown as a failure and passed to
 * ExceptionHandler.
 */
package com.calravel.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.exception.BookmarkDAOException;
import com.calravel.exception.ExceptionHandler;
import com.calravel.model.rbm.data.Bookmark;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.impl.StationUtils;
import com.calravel.utils.TimeUtils;
import com.google.common.base.Strings;

import java.util.Date;

/**
 * "Share as soon as ready": bookmarks what the live station plays (by the player's time shift),
 * then opens an email with the on-demand link: the segment's when it is ready, otherwise the
 * program's page with the hours until it is.
 */
public class LiveShareActivity extends BaseActivity {
    /**
     * Read with 0 as the default when the extra is missing.
     */
    private static final String EXTRA_STATION_ID = App.keys.extra("STATION_ID");

    private TextView mMessage;

    public static void start(Context ctx, int stationId) {
        Intent intent = new Intent(ctx, LiveShareActivity.class).putExtra(EXTRA_STATION_ID, stationId);
        // A context that is not an Activity needs a new task to start one.
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_share);
        setTitle(R.string.share_program_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mMessage = findView(R.id.message);
        mMessage.setText(R.string.live_share_bookmarking);
        final int stationId = getIntent().getIntExtra(EXTRA_STATION_ID, 0);
        // Computed on the main thread before the task starts, so the bookmark time is when the
        // screen opened, not when the background work runs.
        final Date time = new Date(System.currentTimeMillis() - TimeUtils.seconds(App.getAudioService().getTimeToLive()));
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // The exception is returned as the result so onPostExecute, on the main
                    // thread, can tell success from failure by type.
                    return App.getStationsService().createBookmarkByTime(0, stationId, time);
                } catch (BookmarkDAOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Nothing is shown or launched if the screen closed meanwhile.
                if (isFinishing()) return;
                if (result instanceof Bookmark) {
                    shareByEmail((Bookmark) result);
                } else {
                    mMessage.setText(R.string.live_share_failed);
                    ExceptionHandler.handle(LiveShareActivity.this, (Exception) result);
                }
            }
        }.execute();
    }

    private void shareByEmail(Bookmark bookmark) {
        // nullToEmpty keeps a missing program name out of the formatted text.
        String programName = Strings.nullToEmpty(StationUtils.getProgramName(bookmark));
        Program program = bookmark.getProgram();
        String text;
        if (bookmark.getSegment() != null) {
            text = getString(R.string.live_share_ready, programName, Strings.nullToEmpty(bookmark.getSegment().getUrl()));
        } else {
            Date expectedAt = bookmark.getSegmentExpectedAt();
            // A missing expected time gives 0 hours, and a time already past clamps to 0 instead
            // of a negative count.
            int hours = expectedAt == null ? 0 : Math.max(0, TimeUtils.getRangeInHours(new Date(), expectedAt));
            text = getString(R.string.live_share_when_ready, programName, hours,
                    program == null ? "" : Strings.nullToEmpty(program.getUrl()));
        }
        mMessage.setText(text);
        // The mailto: data limits the chooser to apps that handle email addresses.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_default_subject))
                .putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(email, getString(R.string.email_send)));
        // The screen closes right after the chooser opens; the message set above shows only until
        // then.
        finish();
    }
}

/*
 * Fills the home-screen widgets when the system asks for an update. While audio plays, it has the
 * app's notification object refresh them instead. Otherwise it shows the idle text, hides the info
 * view and makes the text open the launcher activity.
 */
package com.calravel.component;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.InitialActivity;

/**
 * The home-screen player. NotificationHelper keeps it in step with the player; a widget placed
 * while nothing plays shows the idle text that opens the app.
 */
public class PlayerWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (App.getAudioService().isPlaying()) {
            // Returns here so the idle layout doesn't overwrite the playing state.
            App.ctx().notification().update(null, null, null, true);
            return;
        }
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.app_widget_layout);
        rv.setViewVisibility(R.id.infoView, View.GONE);
        rv.setViewVisibility(R.id.infoTextView, View.VISIBLE);
        rv.setImageViewResource(R.id.iconImageView, R.drawable.album_icon);
        Intent intent = new Intent(context, InitialActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 and a fixed intent, so every widget shares one immutable pending intent.
        rv.setOnClickPendingIntent(R.id.infoTextView,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        appWidgetManager.updateAppWidget(appWidgetIds, rv);
    }
}

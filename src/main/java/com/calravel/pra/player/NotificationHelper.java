/*
 * Mirrors playback state into the ongoing media notification, the home-screen player widget and
 * the Bluetooth media session. The class is the Player.View of a PlayerControlPresenter that it
 * creates itself. The goPlay, goResume and goPause callbacks all call update, which merges
 * non-null arguments into the cached title, text, play flag and image, then redraws the
 * notification and widget and calls BluetoothHelper.notify. goStop removes the foreground
 * notification and resets the widget. ImageLoader loads images asynchronously into
 * mCachedImageBitmap, keyed by mImageUrl, and the notification and widget paths share that cache.
 */
package com.calravel.pra.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.PlayerWidgetProvider;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.player.service.AudioService;
import com.calravel.utils.BroadcastCommunicator;
import com.calravel.utils.Resizer;

public class NotificationHelper implements Player.View {

    private static final String TAG = "NotificationHelper";

    /**
     * A fixed id, so each startForeground call replaces the same notification instead of adding a
     * new one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The channel is created in the constructor on Android O and later, and every notification
     * built here is attached to it.
     */
    public static final String CHANNEL_ID_MEDIA = "media_service";

    /**
     * Last known values. update overwrites each one only when its argument is non-null, so a later
     * call with nulls keeps them.
     */
    String mTitle = "";
    String mText = "";
    Boolean mIsPlaying = false;
    /**
     * The URL last accepted by update, or by a finished widget load. New URLs are compared with it
     * so that the same image is not loaded twice.
     */
    String mImageUrl = "";
    /**
     * The bitmap for mImageUrl. It stays null until a load completes, and an empty URL passed to
     * update sets it back to null.
     */
    @Nullable
    Bitmap mCachedImageBitmap;

    private final Player.Presenter mPresenter;

    private final Context mContext;

    private final BroadcastCommunicator mCommunicator;

    /**
     * Registers the broadcast communicator, which is given the presenter. It also supplies the
     * play/pause and stop PendingIntents used in the notification and widget.
     */
    public NotificationHelper(Context context) {
        mContext = context;
        mPresenter = new PlayerControlPresenter(this);
        mCommunicator = new BroadcastCommunicator(context, mPresenter);
        mCommunicator.register();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.notification_helper_media_player);
            // Low importance with no sound, so the frequent redraws on each state change do not
            // make a noise.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_MEDIA, channelName, NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null);
            App.ctx().getSystemService(NotificationManager.class).createNotificationChannel(mChannel);
        }
    }

    @Override
    public void goLive(Station station) {
        // ignore
    }

    @Override
    public void goOnDemand(Segment segment) {
        // ignore
    }

    @Override
    public void goPlay() {
        // In live mode only the play flag changes and the cached title and text stay. On demand,
        // the header becomes "News" for news-feed segments or "On Demand" otherwise, with the
        // segment title and image. Nulls are turned into empty strings so they overwrite the
        // cache, and an empty image clears the cached bitmap.
        boolean isLiveMode = App.getAudioService().isLiveMode();
        if (isLiveMode) {
            update(null, null, null, true);
        } else {
            Segment segment = App.getAudioService().getSegment();

            String title = segment.isNewsFeed() ? "News" : "On Demand";
            update(title, Strings.nullToEmpty(segment.getTitle()), Strings.nullToEmpty(segment.getImageUrl()), true);
        }
    }

    @Override
    public void goResume() {
        // Passes only the play flag, so the cached title, text and image stay as they are.
        update(null, null, null, true);
    }

    @Override
    public void goPause() {
        update(null, null, null, false);
    }

    @Override
    public void goStop() {
        cancel();
    }

    /**
     * Seek, time and buffer updates don't affect the notification, so these methods do nothing.
     */
    @Override
    public void showRemainingTime(int timeMs) {
    }

    @Override
    public void showPassedTime(int timeMs) {
    }

    @Override
    public void setSeekCurrentPos(int value) {
    }

    @Override
    public void setSeekMaxPos(int value) {
    }

    @Override
    public void setSeekAvailablePos(int value) {
    }

    @Override
    public void setSeekFrwdButtonEnabled(boolean enabled) {
    }

    @Override
    public void setSeekBkwdButtonEnabled(boolean enabled) {
    }

    @Override
    public void setBufferProgress(int value) {

    }

    @Override
    public void showDisabledPause() {
        // ignore
    }

    public Player.Presenter getPresenter() {
        return mPresenter;
    }

    /**
     * A null argument means "keep the current value". For imageUrl, an empty string clears the
     * cached bitmap, a new URL starts an asynchronous load, and the same URL keeps the cache.
     * Every call ends by redrawing the notification, the widget and the Bluetooth metadata.
     */
    public void update(@Nullable String title, @Nullable String text, @Nullable String imageUrl, @Nullable Boolean isPlaying) {
        if (title != null) {
            mTitle = title;
        }
        if (text != null) {
            mText = text;
        }
        if (isPlaying != null) {
            mIsPlaying = isPlaying;
        }

        Log.d(TAG, "imageUrl = " + imageUrl);
        if (imageUrl != null) {
            if (imageUrl.isEmpty()) {
                // reset
                mCachedImageBitmap = null;
            } else if (!LangUtils.equals(imageUrl, mImageUrl)) {
                // When the resized image finishes loading, the listener stores the bitmap and
                // redraws the notification with mTitle, not with the program title worked out
                // below.
                String url = resize(imageUrl);
                ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, @Nullable Bitmap loadedImage) {
                        mCachedImageBitmap = loadedImage;
                        updateNotification(mTitle, mText, mCachedImageBitmap, mIsPlaying);
                    }
                });
            }
            // Recorded right away, before the load finishes, so a repeat call with the same URL
            // does not start a second load.
            mImageUrl = imageUrl;
        }
        // In on-demand mode the notification and the Bluetooth title use the segment's program
        // title when there is one, while the widget still gets mTitle.
        String mainText = mTitle;
        if (App.getAudioService().isOnDemandMode()) {
            Segment segment = App.getAudioService().getSegment();
            Program program = segment.getProgram();
            if (program != null) mainText = program.getTitle();
        }
        updateNotification(mainText, mText, mCachedImageBitmap, mIsPlaying);
        // The raw imageUrl argument is passed, so a null here, as from goResume or goPause, makes
        // the widget show the scaled app icon.
        updateWidget(mTitle, mText, imageUrl, mIsPlaying);
        BluetoothHelper.notify(mainText, mText, mIsPlaying);
    }

    /**
     * Builds a custom-view notification from scratch on each call and posts it through the audio
     * service's startForeground.
     */
    private void updateNotification(CharSequence title, CharSequence text, @Nullable Bitmap bitmap, boolean isPlaying) {

        // Below Lollipop the small icon is the app icon; on later versions it follows the play
        // state.
        int playPauseSmallIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? R.drawable.app_icon : getPlayPauseSmallIcon(isPlaying);

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notification_normal_view);

        rv.setTextViewText(R.id.title, title);
        rv.setTextViewText(R.id.artistTextView, text);
        // The app icon is shown until a bitmap has been cached.
        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.iconImageView, bitmap);
            Log.d(TAG, "bitmap");
        } else {
            rv.setImageViewResource(R.id.iconImageView, R.drawable.app_icon);
            Log.d(TAG, "App icon");
        }

        rv.setImageViewResource(R.id.playPause, getPlayPauseBigIcon(isPlaying));
        rv.setOnClickPendingIntent(R.id.playPause, mCommunicator.createPlayPauseIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(playPauseSmallIcon)
                .setContentTitle(title)
                .setContentText(text);
        builder.setContent(rv);

        //intent to be called when the notification is tapped
        builder.setContentIntent(createAppOpenIntent());
        // Dismissing the notification sends the stop intent.
        builder.setDeleteIntent(mCommunicator.createStopIntent());
        // The notification is ongoing only while playing, so a paused notification can be swiped
        // away.
        builder.setOngoing(isPlaying);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID_MEDIA);
        }

        // Only the real AudioService can hold the foreground notification; with any other service
        // implementation nothing is posted. When paused, stopForeground(false) takes the service
        // out of the foreground but leaves the notification visible.
        if (App.getAudioService() instanceof AudioService) {
            AudioService service = (AudioService) App.getAudioService();
            service.startForeground(NOTIFICATION_ID, builder.build());
            if (!isPlaying) service.stopForeground(false);
        }
    }

    /**
     * stopForeground(true) also removes the notification, and clearWidgets puts the widget back
     * into its idle layout.
     */
    public void cancel() {
        if (App.getAudioService() instanceof AudioService) {
            ((AudioService) App.getAudioService()).stopForeground(true);
        }
        clearWidgets();
    }

    private PendingIntent createAppOpenIntent() {
        Intent intent = new Intent(mContext, InitialActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras. FLAG_IMMUTABLE is the mutability flag that newer Android versions require.
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Pushes a fresh RemoteViews to every PlayerWidgetProvider widget. When imageUrl matches
     * mImageUrl, ignoring case, the cached bitmap is used, and while that bitmap is still null
     * setBitmap leaves the layout's image unchanged. Otherwise the image loads asynchronously, and
     * the widget is updated a second time when the load completes.
     */
    private void updateWidget(String title, String text, String imageUrl, boolean isPlaying) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_layout);
        ComponentName thisWidget = new ComponentName(mContext, PlayerWidgetProvider.class);

        //Remote Views:
        rv.setViewVisibility(R.id.infoView, View.VISIBLE);
        rv.setViewVisibility(R.id.infoTextView, View.GONE);
        rv.setTextViewText(R.id.title, Strings.nullToEmpty(title));
        rv.setTextViewText(R.id.subtitleTextView, Strings.nullToEmpty(text));
        if (imageUrl != null) {
            String url = resize(imageUrl);
            if (mImageUrl != null && mImageUrl.equalsIgnoreCase(imageUrl)) {
                setBitmap(rv, R.id.iconImageView, mCachedImageBitmap);
            } else {
                ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Refreshes the shared cache from the loader callback, so later calls with
                        // this URL take the cached branch.
                        mImageUrl = imageUrl;
                        mCachedImageBitmap = loadedImage;
                        setBitmap(rv, R.id.iconImageView, loadedImage);
                        widgetManager.updateAppWidget(thisWidget, rv);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        } else {
            // With no URL the app icon is shown, scaled to 250x250.
            setBitmap(rv, R.id.iconImageView, Bitmap.createScaledBitmap(((BitmapDrawable) mContext.getResources()
                    .getDrawable(R.drawable.app_icon)).getBitmap(), 250, 250, true));
        }

        rv.setImageViewResource(R.id.stopImageView, R.drawable.ic_action_stop);
        rv.setImageViewResource(R.id.playPause, isPlaying ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
        rv.setOnClickPendingIntent(R.id.playPause, mCommunicator.createPlayPauseIntent());
        rv.setOnClickPendingIntent(R.id.stopImageView, mCommunicator.createStopIntent());

        Intent newintent = new Intent(mContext, InitialActivity.class);
        newintent.setAction(Intent.ACTION_MAIN);
        newintent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent infoIntent = PendingIntent.getActivity(mContext, 0, newintent, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.infoView, infoIntent);
        rv.setOnClickPendingIntent(R.id.iconImageView, infoIntent);

        widgetManager.updateAppWidget(thisWidget, rv);
    }


    /**
     * Puts the widget into its idle state: it hides the info area, shows the info text, sets a
     * placeholder icon and makes tapping the text open the app.
     */
    private void clearWidgets() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_layout);
        ComponentName thisWidget = new ComponentName(mContext, PlayerWidgetProvider.class);

        //Remove Views:
        rv.setViewVisibility(R.id.infoView, View.GONE);
        rv.setViewVisibility(R.id.infoTextView, View.VISIBLE);
        rv.setImageViewResource(R.id.iconImageView, R.drawable.album_icon);

        Intent newintent = new Intent(mContext, InitialActivity.class);
        newintent.setAction(Intent.ACTION_MAIN);
        newintent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent infoIntent = PendingIntent.getActivity(mContext, 0, newintent, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.infoTextView, infoIntent);

        widgetManager.updateAppWidget(thisWidget, rv);
    }

    /**
     * Asks Resizer for a 250x250 version of the image; the result may be null.
     */
    @Nullable
    private static String resize(String imageUrl) {
        return Resizer.getResizedImageUrl(250, 250, 100, Resizer.ImageJustify.NONE, imageUrl);
    }

    /**
     * A null bitmap is logged and skipped, so the RemoteViews keeps whatever image it already had.
     */
    static void setBitmap(RemoteViews remoteViews, @IdRes int viewId, @Nullable Bitmap bitmap) {
        if (bitmap != null) {
            remoteViews.setImageViewBitmap(viewId, bitmap);
        } else {
            Log.w(TAG, "attempting to set null to widget images");
        }
    }

    /**
     * The big button shows the action it performs: pause while playing, play while paused.
     */
    private static int getPlayPauseBigIcon(boolean isPlaying) {
        return isPlaying ? R.drawable.ic_action_pause_grey : R.drawable.ic_action_play_grey;
    }

    /**
     * The small status-bar icon uses the opposite mapping and shows the play glyph while playing.
     */
    private static int getPlayPauseSmallIcon(boolean isPlaying) {
        return isPlaying ? R.drawable.ic_action_play : R.drawable.ic_action_pause;
    }
}

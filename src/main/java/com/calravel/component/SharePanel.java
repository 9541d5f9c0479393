/*
 * A share and feedback button strip that follows the audio service's current station and segment
 * and shows only the buttons that ShareUtils reports for them. refreshData copies the station and
 * segment from App.getAudioService(), and updateSharePanel asks ShareUtils for share types and
 * re-adds the matching buttons in that order. While the panel is visible it keeps a callback
 * registered with the audio service, so switching between live and on-demand playback triggers a
 * refresh. onClick routes each button by view id to a handler that branches on live versus
 * on-demand mode and hands off to ShareUtils, an email chooser, a phone call or a choice dialog.
 */
package com.calravel.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Optional;
import com.flurry.android.FlurryAgent;
import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.share.LiveShareActivity;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.LangUtils;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.Stream;
import com.calravel.pra.common.CallAction;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.model.ShareNowPlayingSchedule;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.player.service.IAudioService;
import com.calravel.utils.LogUtils;
import com.calravel.utils.PlaylistDatasource;
import com.calravel.utils.ShareUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SharePanel extends LinearLayout implements View.OnClickListener {

    private static final String TAG = SharePanel.class.getSimpleName();

    private final ImageButton mFacebookButton;
    private final ImageButton mTwitterButton;
    private final ImageButton mBookmarkButton;
    private final ImageButton mEmailButton;
    private final ImageButton mFeedbackEmailButton;
    private final ImageButton mFeedbackPhoneButton;
    private final View mMessageBtn;

    /**
     * Overwritten by refreshData and by the setters; click handlers read these at click time, so
     * values passed to the setters last only until the next refresh.
     */
    private Station mStation;
    private Segment mSegment;
    /**
     * One listener instance is kept so that the same object can be both added to and removed from
     * the audio service.
     */
    private final IAudioService.Callback mAudioServiceCallback;

    public SharePanel(Context context) {
        this(context, null);
    }

    public SharePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SharePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout's children are attached to this panel, which is why the findViewById calls
        // below can find the buttons.
        inflate(context, R.layout.view_share_panel, this);

        mFacebookButton = findViewById(R.id.facebookButton);
        mTwitterButton = findViewById(R.id.twitterButton);
        mBookmarkButton = findViewById(R.id.bookmarkButton);
        mEmailButton = findViewById(R.id.emailButton);
        mFeedbackEmailButton = findViewById(R.id.feedbackEmailButton);
        mFeedbackPhoneButton = findViewById(R.id.feedbackPhoneButton);
        mMessageBtn = findViewById(R.id.messageButton);
        mAudioServiceCallback = new AudioServiceListener();

        mFacebookButton.setOnClickListener(this);
        mTwitterButton.setOnClickListener(this);
        mBookmarkButton.setOnClickListener(this);
        mEmailButton.setOnClickListener(this);
        mFeedbackEmailButton.setOnClickListener(this);
        mFeedbackPhoneButton.setOnClickListener(this);
        mMessageBtn.setOnClickListener(this);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The callback is registered on VISIBLE (also on attach) and removed on GONE and on detach.
        // INVISIBLE changes nothing, so a panel hidden with INVISIBLE keeps receiving updates and
        // refreshing.
        super.onVisibilityChanged(changedView, visibility);
        switch (visibility) {
            case VISIBLE:
                Log.d(TAG, "onVisibilityChanged() called with: visibility = [" + visibility + "]");
                // The callback is added before the snapshot is taken, so a mode switch after this
                // point still reaches the panel.
                App.getAudioService().addCallback(mAudioServiceCallback);
                refreshData();
                break;
            case GONE:
                App.getAudioService().removeCallback(mAudioServiceCallback);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed here too because a panel can be detached without ever becoming GONE, and the
        // audio service would otherwise keep calling back into it.
        App.getAudioService().removeCallback(mAudioServiceCallback);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebookButton:
                onFacebookButtonClick();
                break;
            case R.id.twitterButton:
                onTwitterButtonClick();
                break;
            case R.id.emailButton:
                onEmailButtonClick();
                break;
            case R.id.bookmarkButton:
                onBookmarkButtonClick();
                break;
            case R.id.feedbackEmailButton:
                onFeedbackEmailButtonClick();
                break;
            case R.id.feedbackPhoneButton:
                onFeedbackPhoneClick();
                break;
            case R.id.messageButton:
                onMessageBtnClick();
                break;
            default:
                LogUtils.e(TAG, "Unexpected Id");
        }
    }

    /**
     * Reads the service's current station and segment, discarding any values passed to the
     * setters, and then rebuilds the buttons.
     */
    public void refreshData() {
        mStation = App.getAudioService().getStation();
        mSegment = App.getAudioService().getSegment();
        updateSharePanel();
    }

    /**
     * Only stores the value; nothing is redrawn until updateSharePanel or refreshData runs.
     */
    public void setStation(Station station) {
        mStation = station;
    }

    public void setSegment(Segment segment) {
        mSegment = segment;
    }

    public void updateSharePanel() {
        final Context ctx = getContext();
        final ShareUtils shareUtils = new ShareUtils();
        // Live mode uses the panel's station with no segment, while on-demand mode uses the
        // primary station together with the current segment.
        if (isLiveMode()) {
            shareUtils.updateShareItems(ctx, mStation, null);
        } else {
            final Station primaryStation;
            try {
                primaryStation = getPrimaryStation();
            } catch (LangUtils.ApplicationErrorException e) {
                // If the primary station lookup fails, the crash is reported and the method
                // returns before removeAllViews, so the previous buttons stay as they were.
                GoogleServices.reportCrash(e);
                return;
            }
            shareUtils.updateShareItems(ctx, primaryStation, mSegment);
        }
        final ArrayList<String> shareTypes = shareUtils.getShareTypes();
        // All buttons are detached and then re-added in the order the share types are listed. A
        // button whose type is absent is left out, and a type listed twice would add a view that
        // already has a parent, which Android rejects with an IllegalStateException.
        removeAllViews();
        for (String st : shareTypes) {
            switch (st) {
                case "facebook_type":
                    addView(mFacebookButton);
                    break;
                case "twitter_type":
                    addView(mTwitterButton);
                    break;
                case "bookmark_type":
                    // The bookmark button appears only when a current program exists and reports
                    // itself bookmarkable.
                    if (isCurrentProgramBookmarkable()) {
                        addView(mBookmarkButton);
                    }
                    break;
                case "email_type":
                    addView(mEmailButton);
                    break;
                case "feedback_email_type":
                    addView(mFeedbackEmailButton);
                    break;
                case "feedback_phone_type":
                    addView(mFeedbackPhoneButton);
                    break;
                case "sms_type":
                    addView(mMessageBtn);
                    break;
                default:
                    LogUtils.e(TAG, "Unknown share type: " + st);
                    break;
            }
        }
    }

    private boolean isCurrentProgramBookmarkable() {
        // False when no current program can be found.
        return getCurrentProgram()
                .mapToBoolean(Program::isBookmarkable)
                .orElse(false);
    }

    private Optional<Program> getCurrentProgram() {
        // Live mode asks NowPlayingService for the service station's program; a thrown exception
        // or a null result becomes empty and falls back to the now-playing model's live program.
        // On-demand mode skips news-feed segments and uses the segment's program. Both paths read
        // the audio service directly rather than mStation or mSegment.
        if (isLiveMode()) {
            return
                    Exceptional.of(() -> NowPlayingService.loadCurrentProgram(
                            App.getAudioService().getStation()))
                            .getOptional()
                            .or(() ->
                                    Optional.ofNullable(
                                            App.ctx().nowPlaying().currentLiveProgram));
        }
        return
                Optional.ofNullable(App.getAudioService().getSegment())
                        .filterNot(Segment::isNewsFeed)
                        .map(Segment::getProgram);
    }

    private void onFacebookButtonClick() {
        // The station is captured in a final local, so the asynchronous callback below shares the
        // station that was current at the moment of the click, even if a refresh replaces mStation
        // in between.
        final Station facebookStation = mStation;
        final Context ctx = getContext();
        if (isLiveMode()) {
            final SongInfo songInfo = PlaylistDatasource.getMostRecentSong(facebookStation.getId());
            // The most recent song is read now, and the schedule pair delivered later is passed
            // through unchanged as its first and second parts.
            ShareNowPlayingSchedule.get(nextProg ->
                    ShareUtils.shareWithFacebookLive(ctx, facebookStation, songInfo,
                            nextProg.first, nextProg.second));
        } else {
            ShareUtils.shareWithFacebookOnDemand(ctx, facebookStation, mSegment);
        }
    }

    private void onTwitterButtonClick() {
        final Station twitterStation = mStation;
        final Context ctx = getContext();
        if (isLiveMode()) {
            final SongInfo songInfo = PlaylistDatasource.getMostRecentSong(twitterStation.getId());
            ShareNowPlayingSchedule.get(nextProg ->
                    ShareUtils.shareWithTwitterLive(ctx, twitterStation, songInfo,
                            nextProg.first, nextProg.second));
        } else {
            ShareUtils.shareWithTwitterOnDemand(ctx, twitterStation, mSegment);
        }
    }

    private void onEmailButtonClick() {
        // Live mode with a bookmarkable program offers a choice between sharing now and sharing
        // later; otherwise it emails at once. On-demand mode delegates to ShareUtils with the
        // segment.
        if (isLiveMode()) {
            if (isCurrentProgramBookmarkable()) {
                showPopup();
            } else {
                shareImmediately();
            }
        } else {
            ShareUtils.shareThroughEmail(getContext(), mSegment);
        }
    }

    private void onBookmarkButtonClick() {
        final Context ctx = getContext();
        // The metric and the Flurry event are sent before the station is resolved, so they are
        // recorded even if resolving the station fails.
        Metrics.getInstance().sendMetrics(
                ctx,
                Metrics.Action.Type.UserAction,
                Metrics.Action.User.SelectHeaderBookmark, 1);
        FlurryAgent.logEvent("StreamBookmark");
        // Falls back to the primary station when none has been set.
        final Station station = mStation != null ? mStation : getPrimaryStation();
        if (isLiveMode()) {
            // The service's time-to-live is narrowed to int here and again in the call below, so a
            // value outside the int range wraps.
            final long timeToLive = (int) App.getAudioService().getTimeToLive();
            ShareUtils.shareThroughBookmark(ctx, station.getId(), (int) timeToLive,
                    App.getStationsService());
        } else {
            ShareUtils.shareThroughBookmark(ctx, station.getId(), mSegment,
                    App.getStationsService());
        }
    }

    private void onFeedbackEmailButtonClick() {
        Station station = mStation == null ? getPrimaryStation() : mStation;

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // A mailto URI with the station's feedback address fills in the recipient, and the station
        // also supplies the subject, so the user only writes the body.
        emailIntent.setData(Uri.parse("mailto:" + station.getFeedbackEmail()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, station.getFeedbackEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent shareIntent = Intent.createChooser(emailIntent, getResources().getString(R.string.email_share_title));
        getContext().startActivity(shareIntent);
    }

    private void onFeedbackPhoneClick() {
        Station station = mStation == null ? getPrimaryStation() : mStation;
        // Dials the station's feedback number, falling back to the primary station as the feedback
        // email handler does.
        new CallAction(station.getFeedbackPhone()).perform(getContext());
    }

    private void onMessageBtnClick() {
        // Same capture-and-schedule pattern as the Facebook and Twitter handlers, with an SMS as
        // the target.
        final Station stationSms = mStation;
        final Context ctx = getContext();
        if (isLiveMode()) {
            final SongInfo songInfo = PlaylistDatasource.getMostRecentSong(stationSms.getId());
            ShareNowPlayingSchedule.get(nextProg ->
                    ShareUtils.shareWithSmsLive(ctx, stationSms, songInfo,
                            nextProg.first, nextProg.second));
        } else {
            ShareUtils.shareWithSmsOnDemand(ctx, stationSms, mSegment);
        }
    }

    private void showPopup() {
        // Shows nothing when there is no current program.
        getCurrentProgram()
                .ifPresent(this::showPopup);
    }

    private void showPopup(final Program currentProgram) {
        final Context ctx = getContext();
        final String programName = Strings.nullToEmpty(currentProgram.getTitle());
        // A mutable holder that both dialog lambdas capture; it starts at 0 to match the
        // preselected item, so pressing Share without touching the list shares immediately.
        final AtomicInteger selection = new AtomicInteger(0);
        new AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(R.string.share_program_select_sharing))
                .setSingleChoiceItems(
                        new CharSequence[]{
                                ctx.getString(R.string.share_program_immediately, programName),
                                ctx.getString(R.string.share_program_as_soon_as_ready, programName),
                        },
                        0,
                        (d, w) -> selection.set(w))
                .setNegativeButton(R.string.popup_cancel, null)
                .setPositiveButton(getContext().getString(R.string.share_program_share), (d, w) -> {
                    switch (selection.get()) {
                        case 0:
                            shareWithEmail(currentProgram);
                            break;
                        case 1:
                            // Option 1 defers sharing to LiveShareActivity for the panel's station
                            // instead of sending an email now.
                            LiveShareActivity.start(ctx, mStation.getId());
                            break;
                        default:
                            Log.wtf(TAG, "Selected item does not exist");
                            break;
                    }
                })
                .show();
    }

    private void shareImmediately() {
        // Does nothing when there is no current program.
        getCurrentProgram()
                .ifPresent(this::shareWithEmail);
    }

    private void shareWithEmail(Program program) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // A bare mailto URI leaves the recipient for the user to choose.
        emailIntent.setData(Uri.parse("mailto:"));
        // literal replacement, so titles or URLs containing '$' or '\' stay intact
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getContext().getString(R.string.shareEmailLive)
                .replace("%%Program", Strings.nullToEmpty(program.getTitle()))
                .replace("%%StationURL", Strings.nullToEmpty(mStation.getUrl()))
                .replace("%%Stream", getStreamUrl()));

        getContext().startActivity(Intent.createChooser(emailIntent, Res.str(R.string.email_send)));
    }

    private static String getStreamUrl() {
        // Uses the currently playing stream, otherwise the service station's default stream,
        // otherwise an empty string, so the %%Stream placeholder is never left in the text.
        return
                Optional.ofNullable(App.getAudioService().getStream())
                        .or(() ->
                                Optional.ofNullable(App.getAudioService().getStation())
                                        .map(Station::getDefaultStream))
                        .map(Stream::getUrl)
                        .orElse("");
    }

    private static Station getPrimaryStation() {
        return App.ctx().model().getPrimaryStation();
    }

    private static boolean isLiveMode() {
        return App.getAudioService().isLiveMode();
    }

    /**
     * Both mode switches rebuild the panel from the service's state, and a preroll starting does
     * nothing.
     */
    class AudioServiceListener implements IAudioService.Callback {
        @Override public void onSwitchToLive(final Station liveStream) {
            refreshData();
        }
        @Override public void onSwitchToOnDemand(final Segment segment) {
            refreshData();
        }
        @Override
        public void onPrerollStarted() {
        }
    }
}

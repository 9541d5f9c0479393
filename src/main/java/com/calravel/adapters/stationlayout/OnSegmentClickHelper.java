/*
 * Turns a tap on a station-layout segment into one action by running a fixed chain of static
 * handlers. Each handler returns true when it has taken the click, and the rest are then skipped.
 * The order is: the authentication gate, a navigation overlay on the layout, PBS Media Manager
 * shows or assets, a video URL, an on-demand source, the segment's own navigation target, and last
 * a switch on the resolved display method. Screen switches go through navigate, which acts only
 * when the context is MainActivity. The class keeps no state of its own, but it changes the
 * segment object taken from the model along the way.
 */
package com.calravel.adapters.stationlayout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import androidx.annotation.Nullable;

import com.annimon.stream.Stream;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.activity.WebActivity;
import com.calravel.app.BaseIntentBuilder;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.RequestTask;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.LangUtils;
import com.calravel.configuration.SettingsProvider;
import com.calravel.dao.DAOException;
import com.calravel.fragments.AlarmFragment;
import com.calravel.fragments.BookmarksFragment;
import com.calravel.fragments.EditStationsFragment;
import com.calravel.fragments.HelpAndSupportFragment;
import com.calravel.fragments.LiveFragment;
import com.calravel.fragments.LoginFragment;
import com.calravel.fragments.OnDemandFragment;
import com.calravel.fragments.SearchFragment;
import com.calravel.memberBenefits.MemberBenefitsFragment;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.rbm.data.ElementOverlay;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.model.rbm.data.StationLayouts;
import com.calravel.model.rbm.impl.SegmentNavigationConverter;
import com.calravel.news.NewsFragment;
import com.calravel.pra.allegsw.membership.AllegswMembershipLoginActivity;
import com.calravel.pra.metrics.MetricsHelper;
import com.calravel.pra.metrics.google.OpenSectionItemParams;
import com.calravel.pra.pbs.mm.domain.service.PbsMediaManager;
import com.calravel.pra.pbs.mm.ui.asset.PbsMmAssetLaunchHelper;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.pra.voicerecording.view.VoiceRecordingFragment;
import com.calravel.service.StationsCacheService;

import java.util.Date;
import java.util.List;

public class OnSegmentClickHelper {

    private static final String TAG = "OnSegmentClickHelper";

    /**
     * Changing the order of the handler calls changes which action wins when a segment fits
     * several of them. For example, a segment with both a navigation overlay and a video URL
     * navigates and never plays.
     */
    public static void handleSegmentClick(Context ctx, StationLayout layout, Segment.ShortInfo segmentInfo) {
        if (checkAuthentication(ctx, layout)) {
            return;
        }

        final Segment segment = App.ctx().model().getSegment(segmentInfo);
        final Station station = App.getAudioService().getStation();

        if (performOverwrittenNavigation(ctx, layout, segment)) {
            return;
        }

        if (showPbsMM(ctx, layout, segment)) {
            return;
        }

        if (showVideo(ctx, station, layout, segment)) {
            return;
        }

        // This runs before handleOnDemandSource, which calls segment.getProgram().getId().
        // Creating a Program here means that call never meets a null program. In both branches the
        // program's title becomes the layout's header title.
        String layoutHeaderTitle = layout.getHeaderTitle();
        if (segment.getProgram() == null) {
            segment.setProgram(new Program(layoutHeaderTitle));
        } else {
            segment.getProgram().setTitle(layoutHeaderTitle);
        }

        if (handleOnDemandSource(ctx, layout, segment)) {
            return;
        }

        if (performRegularNavigation(ctx, segment)) {
            return;
        }

        // The resolved method is written back onto the segment before any activity is started with
        // it.
        final Segment.DisplayMethod displayMethod = resolveDisplayMethod(layout, segment);
        segment.setDisplayMethod(displayMethod);
        final String url = segment.getUrl();

        switch (displayMethod) {
            // These three display methods share the details screen.
            case UNSPECIFIED:
            case IN_NEWS_RIVER_LINK:
            case IN_APP_DESCRIPTION: {
                SegmentDetailsActivity.start(ctx, segment, layout);
                break;
            }
            case IN_BROWSER_LINK: {
                // A null or empty URL makes this case do nothing.
                if (LangUtils.isNotEmpty(url)) {
                    ctx.startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                }
                break;
            }
            case IN_APP_LINK: {
                String videoUrl = segment.getVideoUrl();
                // When the link is the segment's own video, the video launcher is used instead of
                // a web view.
                if (videoUrl != null && videoUrl.equals(url)) {
                    SegmentDetailsActivity.segmentVideoLauncher(segment) //
                            .childSecurity(true) //
                            .parentType(LiveFragment.class.getSimpleName()) //
                            .parentName(StationLayouts.getNameForAnalytic(layout)) //
                            .start(ctx);
                    break;
                }

                final Intent intent = new Intent(ctx, WebActivity.class);
                final Uri uri = Uri.parse(url);
                intent.putExtra("urlKey", uri);
                intent.putExtra("title", segment.getTitle());
                // hidePlayer sends showPlayer false; otherwise the audio URL goes along with
                // showPlayer true.
                if (!segment.isHidePlayer()) {
                    intent.putExtra("audioUrl", segment.getAudioUrl());
                    intent.putExtra("showPlayer", true);
                } else {
                    intent.putExtra("showPlayer", false);
                }
                intent.putExtra(MetricsHelper.EXTRA_OVERRIDE_SCREEN_NAME, "Home View");
                ctx.startActivity(intent);
                // In the display-method switch, only this web-view branch logs analytics, and it
                // uses the layout header title as the section.
                App.ctx().metrics()
                        .analytics()
                        .openSectionItem(new OpenSectionItemParams(
                                String.valueOf(station.getId()),
                                station.getName(),
                                layoutHeaderTitle,
                                segment.getTitle(),
                                null,
                                null));

                break;
            }
            // Any other display method leaves the click with no effect.
            default:
                break;
        }
    }

    /**
     * Returns true, meaning the click is used up, only when the layout is marked
     * displayAuthenticated and the model reports no authorized user. In that case a plain message
     * dialog is the only effect.
     */
    private static boolean checkAuthentication(Context ctx, StationLayout layout) {
        boolean authenticationRequired = layout.getAuthenticateMode() == StationLayout.AuthenticateMode.displayAuthenticated;
        boolean authorized = App.ctx().model().isUserAuthorized();
        if (authenticationRequired && !authorized) {
            new AlertDialog.Builder(ctx) //
                    .setMessage(R.string.displayAuthenticatedContentMessage) //
                    .setPositiveButton(android.R.string.ok, null) //
                    .show();

            return true;
        }

        return false;
    }

    /**
     * Uses the first overlay of the select-navigation type. Its value replaces the segment's
     * navigation when the overlay forces it or the segment's own value is UNKNOWN; otherwise the
     * segment's value is kept. Returns true whenever such an overlay exists, even if navigate then
     * does nothing. A null overlay list gives an empty stream and so false.
     */
    private static boolean performOverwrittenNavigation(Context ctx, StationLayout layout, Segment segment) {
        return Stream.ofNullable(layout.getElementOverlays())
                .filter(ElementOverlay::isTypeSelectNavigation)
                .findFirst()
                .executeIfPresent(overlay -> {
                    Segment.Navigation segmentNavigation = segment.getSelectNavigation();
                    Segment.Navigation overwrittenNavigation =
                            overlay.forceOverride || segmentNavigation == Segment.Navigation.UNKNOWN ?
                                    new SegmentNavigationConverter().deserialize(overlay.value) : segmentNavigation;

                    navigate(ctx, overwrittenNavigation, segment);
                })
                .isPresent();
    }

    private static boolean performRegularNavigation(Context ctx, Segment segment) {
        // UNKNOWN means the segment has no target of its own, so the chain goes on to the
        // display-method switch.
        Segment.Navigation navigation = segment.getSelectNavigation();
        if (navigation == Segment.Navigation.UNKNOWN) {
            return false;
        }

        navigate(ctx, navigation, segment);
        return true;
    }

    /**
     * Does nothing unless PBS Media Manager is configured. A show id is checked first and wins
     * over an asset id when both are set; an empty id counts as absent.
     */
    private static boolean showPbsMM(Context ctx, StationLayout layout, Segment segment) {
        if (!PbsMediaManager.isConfigured()) {
            return false;
        }

        String pbsMmShowId = segment.getPbsMmShowId();
        if (LangUtils.isNotEmpty(pbsMmShowId)) {
            ShowActivity.starter(pbsMmShowId).start(ctx);
            return true;
        }

        String pbsMmAssetId = segment.getPbsMmAssetId();
        if (LangUtils.isNotEmpty(pbsMmAssetId)) {
            PbsMmAssetLaunchHelper.open(ctx, pbsMmAssetId,
                    new PbsMmAssetLaunchHelper.AnalyticData(
                            StationLayouts.getNameForAnalytic(layout),
                            LiveFragment.class.getSimpleName()));
            return true;
        }

        return false;
    }

    private static boolean showVideo(Context ctx, Station station, StationLayout layout, Segment segment) {
        if (LangUtils.isEmpty(segment.getVideoUrl())) {
            return false;
        }

        // A boolean resource chooses between starting the player at once and showing the details
        // screen first. Only the details path sends an analytics event, and it is tagged "video".
        if (Res.bool(R.bool.startVideosAutomatically)) {
            new VideoPlayerActivity.Launcher()
                    .videoPath(segment.getVideoUrl())
                    .videoTitle(Html.fromHtml(segment.getTitle()).toString())
                    .description(Html.fromHtml(segment.getSegmentDescription() + SegmentDetailsActivity.linkBlock(segment.getUrl()).orElse("")))
                    .videoSubtitle(segment.formatAuthors())
                    .parentType(LiveFragment.class.getSimpleName())
                    .parentName(StationLayouts.getNameForAnalytic(layout))
                    .start(ctx);
        } else {
            SegmentDetailsActivity.start(ctx, segment, layout);
            App.ctx().metrics()
                    .analytics()
                    .openSectionItem(new OpenSectionItemParams(
                            String.valueOf(station.getId()),
                            station.getName(),
                            StationLayouts.getNameForAnalytic(layout),
                            segment.getTitle(),
                            null,
                            "video"));
        }

        return true;
    }

    /**
     * Any segment with an on-demand source is consumed, even when none of the branches match (id
     * set but no program id).
     */
    private static boolean handleOnDemandSource(Context ctx, StationLayout layout, Segment segment) {
        if (segment.getOnDemandSource() == null) {
            return false;
        }

        // Outcomes by id. If both ids are null, the on-demand screen opens. If only the program id
        // is set, the code opens details for that program when the segment is the last RBM
        // on-demand episode, and otherwise loads the program first. If both ids are set, the
        // segment's details open.
        if (segment.getProgram().getId() == null && segment.getId() == null) {
            navigate(ctx, Segment.Navigation.SELECT_NAVIGATION_ONDEMAND_SCREEN, segment);
        } else if (segment.getProgram().getId() != null && segment.getId() == null) {
            if (segment.isRBMOnDemandLastEpisode()) {
                SegmentDetailsActivity.start(ctx, segment.getProgram().getId(), layout);
            } else {
                startProgramWithPreload(ctx, segment);
            }
        } else if (segment.getProgram().getId() != null && segment.getId() != null) {
            SegmentDetailsActivity.start(ctx, segment, layout);
        }

        return true;
    }

    /**
     * Only MainActivity can switch screens. From any other context the request is logged and
     * dropped, while callers such as performRegularNavigation still report the click as handled.
     */
    private static void navigate(Context ctx, Segment.Navigation segmentNavigation, Segment segment) {
        if (!(ctx instanceof MainActivity)) {
            Log.w(TAG, "Can navigate only from MainActivity");
            return;
        }

        MainActivity mainActivity = (MainActivity) ctx;
        switch (segmentNavigation) {
            case SELECT_NAVIGATION_LIVE_SCREEN:
                mainActivity.switchMenuFragment(LiveFragment.class.getName());
                break;
            case SELECT_NAVIGATION_NEWS_SCREEN:
                mainActivity.switchMenuFragment(NewsFragment.class.getName());
                break;
            case SELECT_NAVIGATION_ONDEMAND_SCREEN:
                mainActivity.switchMenuFragment(OnDemandFragment.class.getName());
                break;
            case SELECT_NAVIGATION_MEMBER_BENEFITS_SCREEN:
                mainActivity.switchMenuFragment(MemberBenefitsFragment.class.getName());
                break;
            case SELECT_NAVIGATION_BOOKMARKS_SCREEN:
                mainActivity.switchMenuFragment(BookmarksFragment.class.getName());
                break;
            case SELECT_NAVIGATION_SEARCH_SCREEN:
                mainActivity.switchMenuFragment(SearchFragment.class.getName());
                break;
            case SELECT_NAVIGATION_STATIONS_SCREEN:
                mainActivity.switchMenuFragment(EditStationsFragment.class.getName());
                break;
            case SELECT_NAVIGATION_ALARM_SCREEN:
                mainActivity.switchMenuFragment(AlarmFragment.class.getName());
                break;
            // The sleep timer target opens the same fragment as the alarm target.
            case SELECT_NAVIGATION_SLEEP_TIMER_SCREEN:
                mainActivity.switchMenuFragment(AlarmFragment.class.getName());
                break;
            case SELECT_NAVIGATION_HELP_AND_SUPPORT_SCREEN:
                mainActivity.switchMenuFragment(HelpAndSupportFragment.class.getName());
                break;
            case SELECT_NAVIGATION_AUTHORIZED_LOGIN:
                mainActivity.switchMenuFragment(LoginFragment.class.getName());
                break;
            case SELECT_NAVIGATION_ALLEGIANCE_AUTHORIZED_LOGIN:
                BaseIntentBuilder.on(AllegswMembershipLoginActivity.class).start(ctx);
                break;
            case SELECT_NAVIGATION_VOICE_RECORDING:
                // The voice recording screen gets the segment title under the "title" key.
                Bundle args = new Bundle();
                args.putString("title", segment.getTitle());
                mainActivity.switchMenuFragment(VoiceRecordingFragment.class.getName(), args);
                break;
            case DONATION:
                mainActivity.switchMenu("DonationClass");
                break;
            // An UNKNOWN target is reported through GoogleServices.reportCrash instead of being
            // thrown, and no screen changes.
            case UNKNOWN:
                GoogleServices.reportCrash(LangUtils.error("Navigation destination is unknown"));
                break;
        }
    }

    /**
     * Takes the first display-method overlay, or ElementOverlay.NO_OVERLAY when there is none or
     * the list is null. Its resolve method then chooses between the segment's own method and the
     * overlay value, given a test for UNSPECIFIED and a case-insensitive parser for the overlay
     * text.
     */
    private static Segment.DisplayMethod resolveDisplayMethod(StationLayout layout, Segment segment) {
        return Stream.ofNullable(layout.getElementOverlays())
                .filter(ElementOverlay::isTypeSelectDisplayMethod)
                .findFirst()
                .orElse(ElementOverlay.NO_OVERLAY)
                .resolve(
                        segment.getDisplayMethod(),
                        Segment.DisplayMethod.UNSPECIFIED::equals,
                        Segment.DisplayMethod::fromStringIgnoreCase);
    }

    /**
     * Shows a progress dialog, then loads the program in a RequestTask before opening program
     * details. Both listener callbacks dismiss the dialog before starting the activity.
     */
    private static void startProgramWithPreload(Context ctx, Segment segment) {
        final Dialog progressDialog = ProgressDialog.show(ctx, null, "Loading program...");
        new RequestTask<Program>() {
            @Nullable
            @Override
            protected Program loadDataFromNetwork() throws Exception {
                // Safe to unbox here: this path is reached only when the program's id is non-null.
                int segmentProgramId = segment.getProgram().getId();
                // First looks for the program among the live station's individual on-demand
                // programs. Only if it is not found there is it fetched through the stations cache
                // service.
                Program program = findProgramById(preloadPrograms(), segmentProgramId);
                if (program == null) {
                    program = loadProgram(segmentProgramId);
                }

                return program;
            }

            private Program loadProgram(int id) throws DAOException {
                StationsCacheService cacheService = StationsCacheService.getInstance(SettingsProvider.getInstance().getCredentialsProvider());
                // Both date arguments are the current time.
                return cacheService.getOnDemandProgramSegments(id,
                    new Date(),
                    new Date());
            }

            private List<Program> preloadPrograms() throws DAOException {
                return App.getStationsService().getIndividualOnDemandPrograms(App.ctx().model().getLiveSelectedStation().getId(), false);
            }

            @Nullable
            private Program findProgramById(List<Program> programs, int id) {
                // Linear scan that returns the first program with a matching id, or null when
                // nothing matches or the list is empty.
                for (Program program : programs) {
                    if (program.getId() == id) {
                        return program;
                    }
                }
                return null;
            }
        }.execute(new RequestListener<Program>() {
            @Override
            public void onRequestFailure(RequestException exc) {
                // On failure the segment's own program is opened instead, retitled with the
                // segment title and grouped by month.
                progressDialog.dismiss();
                final Program program = segment.getProgram();
                program.setTitle(segment.getTitle());
                program.setGroupingStyle(Program.ProgramGroupingStyle.MONTH);
                ProgramDetailsActivity.start(ctx, program);
            }

            @Override
            public void onRequestSuccess(Program program) {
                progressDialog.dismiss();
                ProgramDetailsActivity.start(ctx, program);
            }
        });
    }

    /**
     * True when at least one activity can handle the intent; a null or empty query result gives
     * false.
     */
    static boolean canResolveIntent(Context ctx, Intent intent) {
        PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        return list != null && !list.isEmpty();
    }
}

/*
 * Runs the live screen: a paged view of station pages with a tab indicator, a player control, a
 * scaled background image and a top leaderboard ad. onActivityCreated builds the adapter and the
 * indicator and opens the starting station, or shows an exit-only dialog when the group is empty;
 * a null mStationGroupAdapter marks that empty state, and onResume, onPause and
 * onConfigurationChanged then skip their work. onResume registers a periodic full reload, optional
 * underwriting refreshing, a local broadcast receiver and an underwriting observer, and onPause
 * undoes each of these and saves the selected index. Picks from the indicator come back through
 * onStationSelect into populateStation, which moves the pager, syncs the News and OnDemand
 * pickers, refreshes ads and updates the player.
 */
package com.calravel.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.MathUtils;
import com.calravel.component.CirclePageIndicator;
import com.calravel.component.PagedTabsView;
import com.calravel.component.PlayerControl;
import com.calravel.helpers.NavigationHelper;
import com.calravel.model.entity.StationGroup;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.Underwriting;
import com.calravel.pra.metrics.Metrics;
import com.calravel.utils.LogUtils;
import com.calravel.utils.TimeUtils;
import com.calravel.view.UnderwritingWebView;

import java.util.List;
import java.util.Observer;

/**
 * Receives station picks from the NestedStationPickerController built in initStationIndicator.
 */
public class LiveFragment extends BaseBookmarkFragment implements NestedStationPickerController.OnStationSelectListener {
    /**
     * Action that StationInfoUpdateReceiver listens for through LocalBroadcastManager, only
     * between onResume and onPause.
     */
    public static final String STATION_INFO_UPDATE_BROADCAST = "skyblue.StationInfoUpdateBroadcast";
    private static final String TAG = "LiveFragment";

    /**
     * Static flag read by updateStations on the next resume: when true it is reset, the indicator
     * is refreshed and the current index is saved.
     */
    public static boolean updateStationsTable=false;

    /**
     * Android view to display list of station layouts.
     */
    StationGroupView mStationGroupView;

    /**
     * Radio stations to display.
     */
    private StationGroup mStationGroup;

    /**
     * Stays null when onActivityCreated stops early for an empty group; onConfigurationChanged
     * replaces it with a new instance.
     */
    CurrentBadStationGroupAdapter mStationGroupAdapter;

    /**
     * Station indicator view.
     */
    private PagedTabsView mStationIndicator;

    private PlayerControl mPlayerControl;

    /**
     * if true, player auto-hide feature is enabled.
     */
    private boolean mPlayerAutoHideEnabled;

    /**
     * Whether the leaderboard section of the screen is included. This is 'true' if the leaderboard
     * should display (regardless of whether underwriting has been loaded) and 'false' if it shouldn't.
     */
    private boolean showAdWizzLeaderboard;
    /**
     * Read from showLiveUnderwritingAd; it gates the periodic underwriting refresh, and
     * reloadLeaderboard returns early only when both this and showAdWizzLeaderboard are false.
     */
    private boolean mShowLeaderboardOnLivePage = true;

    /**
     * Kept in final fields so that onPause unregisters and cancels the same instances that
     * onResume registered.
     */
    private final BroadcastReceiver stationInfoUpdateReceiver = new StationInfoUpdateReceiver();
    private final Runnable mStationGroupViewReloader = new StationGroupViewReloader();

    /**
     * Delay in milliseconds between full reloads of the station screen.
     */
    public static final long STATION_LAYOUT_UPDATE_MILLIS = TimeUtils.minutes(15);

    /** Key for requesting and canceling work with the Scheduler. */
    @Deprecated
    public static final Object SCHEDULER_TOKEN = new Object();

    /**
     * Last station update time.
     */
    long mLastUpdateTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_live, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mStationGroupView = findView(R.id.stationGroupView);
        setupBackgroundImage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPlayerControl = findView(R.id.player);
        mShowLeaderboardOnLivePage = Res.bool(R.bool.showLiveUnderwritingAd);
        // The AdWizz top banner counts only when both resource flags are true.
        showAdWizzLeaderboard = Res.bool(R.bool.streamMetadataAdWizz) && Res.bool(R.bool.streamMetadataAdWizzDisplayFixedTopBanner);
        mPlayerAutoHideEnabled = isAutoHideEnabled();
        initActionBar();
        mStationGroup = getModel().getStationGroup();
        // An empty group shows only the modal dialog, which offers exit; the screen is not set up
        // (onResume, onPause and onConfigurationChanged check mStationGroupAdapter).
        if (mStationGroup.getStations().isEmpty()) {
            showErrorDialog();
            return;
        }
        mStationGroupAdapter = new CurrentBadStationGroupAdapter(getActivity(), mStationGroup);
        this.mStationGroupView.setAdapter(mStationGroupAdapter);
        // The index is chosen before the indicator is built, so the picker controller and
        // populateStation start on the same station.
        int currentStationIndex = selectStationIndexToShow();
        initStationIndicator(currentStationIndex);
        populateStation(mStationGroup.get(currentStationIndex));
        // Recorded so that onResume can schedule the first reload relative to this moment.
        mLastUpdateTime = System.currentTimeMillis();

        if (mPlayerAutoHideEnabled) {
            // Any scroll over the station view collapses the player; the touch listener returns
            // false, so the station view still handles the event itself.
            final GestureDetectorCompat compat = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                    mPlayerControl.collapse(true);
                    return true;
                }
            });
            mStationGroupView.setOnTouchListener((v, event) -> {
                compat.onTouchEvent(event);
                return false;
            });
        }

        App.ctx().metrics().selectMenuLive();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the first child is a RecyclerView, its adapter is told the data changed so the rows
        // rebind when the screen comes back.
        View child = mStationGroupView.getChildAt(0);
        if (child instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) child;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStationGroupAdapter == null) return;
        updateStations();
        PlayerControlHelper.autoplayIfNeeded();

        // The fragment's tasks are tied to this token; onPause unregisters the same token.
        Scheduler.getDefault().register(SCHEDULER_TOKEN);
        // Elapsed time since the last reload, kept within 0 to STATION_LAYOUT_UPDATE_MILLIS.
        // Example: a reload 5 minutes ago gives a first run in 10 minutes and then one every 15
        // minutes.
        long timeLapsedSinceLastUpdate = MathUtils.opt(System.currentTimeMillis() - mLastUpdateTime, 0L, STATION_LAYOUT_UPDATE_MILLIS);
        long delayToRunAt = STATION_LAYOUT_UPDATE_MILLIS - timeLapsedSinceLastUpdate;
        Scheduler.getDefault().schedulePeriodically(this, mStationGroupViewReloader, delayToRunAt, STATION_LAYOUT_UPDATE_MILLIS);
        if (mShowLeaderboardOnLivePage) {
            // Started on every resume, since pausing cancels this fragment's scheduled tasks.
            scheduleUnderwritingRefreshing();
        }
        mStationGroupAdapter.onResume();
        // Starts snapshot loading for the visible station; onPause calls stopLastStation to match.
        App.ctx().nowPlayingLiveData().hacks.snapshotLoading.startStation(getCurrentStation());

        registerBroadcastReceivers();
        // Each underwriting update triggers refreshAdvertisementContent(false) until onPause
        // removes the observer.
        App.ctx().getUnderwritingManager().getUpdates().addObserver(leaderboardUpdObserver);
        refreshAdvertisementContent(false);
        App.ctx().getAlarm().check();
    }

    @Override
    public void onPause() {
        // In the empty-group state nothing was registered, so only the superclass pause runs.
        if (mStationGroupAdapter == null) {
            super.onPause();
            return;
        }
        App.ctx().getUnderwritingManager().getUpdates().deleteObserver(leaderboardUpdObserver);
        unregisterBroadcastReceivers();
        mStationGroupAdapter.onPause();
        Scheduler.getDefault().unregister(SCHEDULER_TOKEN);
        // Saved on every pause so that selectStationIndexToShow can restore it when
        // rememberLastSelectedStation is set.
        saveSelectedStation();
        App.ctx().nowPlayingLiveData().hacks.snapshotLoading.stopLastStation();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mStationGroupAdapter == null) return;
        mPlayerAutoHideEnabled = isAutoHideEnabled();
        setupBackgroundImage();
        mStationIndicator.notifyDataSetChanged();
        // The new adapter is built from the model's live stations, while mStationGroup keeps the
        // group read in onActivityCreated.
        CurrentBadStationGroupAdapter adapter = new CurrentBadStationGroupAdapter(getActivity(), new StationGroup(getModel().getLiveStations()));
        // The old adapter's pages are dropped, so their rows are paused and stop running.
        mStationGroupAdapter.onPause();
        mStationGroupAdapter = adapter;
        this.mStationGroupView.setAdapter(adapter);
        this.mStationGroupView.updateCurrentStation();

        // Force the leaderboard to be reloaded after a short delay.
        new Handler().postDelayed(() -> reloadLeaderboard(false), 100);
    }

    /**
     * Called on each resume; it does work only when the static flag was set, and it clears the
     * flag first so the refresh happens once.
     */
    private void updateStations(){
        if(updateStationsTable){
            updateStationsTable=false;
            mStationIndicator.notifyDataSetChanged();
            saveSelectedStation();
        }

    }
    /**
     * Periodic callback from scheduleUnderwritingRefreshing; true asks the ad view to refresh from
     * its source.
     */
    protected void onRefreshAds () {
        refreshAdvertisementContent(true);
    }

    @Override
    protected int getMenuRes() {
        return R.menu.live_menu;
    }

    /**
     * Prepares the action bar for display.
     */
    private void initActionBar () {

        // Standard navigation with a custom centered header in place of the title text.
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setTitle(R.string.app_name);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because setCustomView attaches it below with its own layout
        // params.
        View header = inflater.inflate(R.layout.actionbar_view_live, null);

        NavigationHelper.setupHeaderLogo(header, R.id.header_logo);
        // Pledge button
        ImageView pledgeButton = header.findViewById(R.id.pledgeImageView);
        pledgeButton.setOnClickListener(v -> {
            Metrics.getInstance().sendMetrics(getActivity(), Metrics.Action.Type.UserAction, Metrics.Action.User.SelectHeaderPledge, 2);
            // Sends a user-action metric, then runs the inherited onStationClicked.
            onStationClicked();
        });
        if (getResources().getBoolean(R.bool.showPledgeButton))
            pledgeButton.setVisibility(View.VISIBLE);
        else
            pledgeButton.setVisibility(View.GONE);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        getActionBar().setCustomView(header, layoutParams);
    }

    private void scheduleUnderwritingRefreshing() {
        Station primaryStation = getModel().getPrimaryStation();
        // The period comes from the primary station, not the current one; zero or a negative value
        // schedules nothing.
        long period = primaryStation.getRefreshUnderwritingDelayMillis();
        if (period > 0) {
            Scheduler.getDefault().schedulePeriodically(this, this::onRefreshAds, period, period);
        }
    }

    /**
     * Prepares station indicator view for display.
     * @param currentStationIndex to show
     */
    private void initStationIndicator(int currentStationIndex) {
        // The indicator lists only first-level stations and is hidden when there is one or none.
        List<Station> stations = mStationGroup.getFirstLevelStations();
        StreamPickerAdapter adapter = new StreamPickerAdapter(stations, true);
        PagedTabsView indicator = findView(R.id.indicator);
        indicator.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        CirclePageIndicator pageIndicator = findView(R.id.pageIndicator);
        indicator.setDataAdapter(adapter, pageIndicator);
        // The controller links the indicator to the full group and reports picks back through
        // onStationSelect.
        NestedStationPickerController pickerController =
            new NestedStationPickerController(indicator, mStationGroup, currentStationIndex);
        pickerController.setListener(this);
        mStationIndicator = indicator;
    }

    @Override
    public void onStationSelect(Station station) {
        populateStation(station);
    }

    private Station getCurrentStation () {
        int index = mStationGroupView.getCurrentItem();
        // An index of -1 from the pager falls back to the first station.
        return mStationGroup.getStations().get(index == -1 ? 0 : index);
    }

    @Override
    protected String getBecomeMemberUrl () {
        return getCurrentStation().getRenewalUrl();
    }

    @Override
    protected String getVisitUrl () {
        return getCurrentStation().getUrl();
    }

    private void saveSelectedStation () {
        int currentPosition = mStationGroupView.getCurrentItem();
        currentPosition = (currentPosition == -1) ? 0 : currentPosition;
        App.getSettings().setSelectedTabStationIndex(currentPosition);
    }

    /**
     * Used for selecting initial station to show. This method takes into account if station was
     * selected by user or based on configurations.
     * @return station index that should be position as selected initially
     */
    private int selectStationIndexToShow () {
        // The config station id is tried first, then the settings station id if the config one is
        // not in the group. A saved tab index of 0 or more wins when rememberLastSelectedStation
        // is set, and the result is kept within 0 to size - 1, so a -1 lookup still yields a valid
        // index.
        int stationToShowById = Ctx.resInt(R.integer.stationToShow);
        int defaultStationId = App.getSettings().getStationId();
        int stationToShowByIndex = mStationGroup.getIndexById(stationToShowById);
        if (stationToShowByIndex==-1){
            Log.w(TAG, "Station to show is not within available group. Default station will be used instead.");
            stationToShowByIndex = mStationGroup.getIndexById(defaultStationId);
        }
        Log.d(TAG, "Station to show (from config): "+ stationToShowByIndex +" (as index within group)");
        int selectedStationIndex = App.getSettings().getSelectedTabStationIndex();
        selectedStationIndex = Ctx.resBool(R.bool.rememberLastSelectedStation) && selectedStationIndex >= 0
                ? selectedStationIndex
                : stationToShowByIndex;
        return MathUtils.opt(selectedStationIndex, 0, mStationGroup.getStations().size() - 1);
    }

    private void showErrorDialog () {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.app_name));
        // Not cancelable, so the exit button is the only way out of the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.no_stations_error));
        alertDialog.setPositiveButton(getString(R.string.dialog_exit),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity activity = ((MainActivity) getActivity());
                    // The activity's flag is set before back is pressed on its behalf.
                    activity.mWaitingForSecondAttempt = true;
                    activity.onBackPressed();
                }
            });

        alertDialog.create().show();
    }

    /**
     * Loads the current live banner underwriting into the ad container, hiding the container
     * when there is none.
     * @param refreshFromSource passed on to the underwriting view
     */
    private void reloadLeaderboard(boolean refreshFromSource) {
        // Needed because this also runs from a delayed post and observer callbacks after the
        // fragment may have left its activity.
        if (!isAdded())
            return;

        if (!mShowLeaderboardOnLivePage && !showAdWizzLeaderboard)
            return;

        Underwriting underwritingForLiveLeadBoard = App.ctx().getUnderwritingManager().getLiveBannerUnderwriting();
        View adContainer = findView(R.id.adContainer);
        // The ad container is hidden when there is no live banner underwriting and shown
        // otherwise.
        Ui.setDisplaying(adContainer, underwritingForLiveLeadBoard != null);
        if (underwritingForLiveLeadBoard != null) {
            UnderwritingWebView adView = adContainer.findViewById(R.id.underwritingAdView);
            // "Fixed_Top" is passed as the placement label for this banner.
            adView.setUnderwriting(
                    underwritingForLiveLeadBoard,
                    "Fixed_Top",
                    refreshFromSource);
        }
    }

    /**
     * Switches station screen in StationGroupView to the given station and updates
     * stream pickers, ads and player state accordingly.
     * @param station station to switch to
     */
    private void populateStation(Station station) {
        int stationId = station.getId();
        App.ctx().metrics().selectTabLive(stationId);
        // The index is looked up in the full station list, which is also the list the pager pages
        // through.
        int index = mStationGroup.getStations().indexOf(station);
        this.mStationGroupView.setCurrentItem(index);
        // PBS schedule grid only
        if (mStationGroupAdapter.getItemViewType(index) == StationGroupAdapter.StationViewType.SINGLE_PBS_SCHEDULE_GRID.ordinal()) {
            App.ctx().metrics().setScreenName(getContext(), "Schedule");
        }
        switchNewsOnDemandStreamPickers(index);
        saveSelectedStation();
        refreshAdvertisementContent(false);
        // getCurrentStation reads the pager, so this runs after setCurrentItem to update the
        // player for the newly shown station.
        PlayerControlHelper.updatePlayerState(getCurrentStation());
        PlayerControlHelper.autoplayIfNeeded();
    }

    /**
     * Refreshes the live underwriting for the current station and reloads the leaderboard.
     *
     * @param refreshFromSource passed on to the leaderboard reload
     */
    private void refreshAdvertisementContent(boolean refreshFromSource) {
        // Underwriting is requested for the current station before the leaderboard is redrawn from
        // the manager's live banner.
        App.ctx().getUnderwritingManager().refreshLiveUnderwriting(getCurrentStation());
        reloadLeaderboard(refreshFromSource);
    }

    /**
     * Sets up (and draws) the background image of the screen. The image is scaled to fill the
     * view's height, or its width when the view is relatively wider than the image.
     */
    private void setupBackgroundImage() {
        final ImageView imageView = findView(R.id.background);
        imageView.setImageResource(R.drawable.bg_live_screen);

        // Posted so the view has been laid out and getWidth/getHeight return real sizes.
        imageView.post(() -> {
            Drawable drawable = imageView.getDrawable();

            float imageViewW = imageView.getWidth();
            float imageViewH = imageView.getHeight();

            float drawableW = drawable.getIntrinsicWidth();
            float drawableH = drawable.getIntrinsicHeight();

            float scale = 1;
            float imageViewPosX = 0;

            // A drawable relatively wider than the view is scaled to the view's height and
            // centered horizontally; otherwise it is scaled to the width and stays top-aligned.
            // Example: a 1000x500 image in a 400x800 view gives scale 1.6, width 1600 and x offset
            // (400 - 1600) / 2 = -600.
            if (drawableW / drawableH >= imageViewW / imageViewH) {
                scale = imageViewH / drawableH;
                imageViewPosX = (imageViewW - drawableW * scale) / 2;
            } else {
                scale = imageViewW / drawableW;
            }

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(imageViewPosX, 0);
            imageView.setImageMatrix(matrix);
        });
    }

    /**
     * Sets most latest News and OnDemand stations that is available so far in selected StreamPicker items
     *
     * @param atIndexMax    The index position of most latest selected station
     */
    public static void switchNewsOnDemandStreamPickers(int atIndexMax) {
        // News
        setAnyAvailable(App.ctx().model().getLiveStations(), atIndexMax, StreamPickerAdapter.getNewsInstance());
        // OnDemand
        setAnyAvailable(App.ctx().model().getLiveStations(), atIndexMax, StreamPickerAdapter.getOnDemandInstance());
    }

    /**
     * Loop through selected station indexes to find most latest available station can be select
     *
     * @param list      Station list
     * @param atIndexMax  The index position of most latest selected station
     * @param adapter   The reference of StreamPickerAdapter, either News or OnDemand will be used
     */
    private static void setAnyAvailable(List<Station> list, int atIndexMax, StreamPickerAdapter adapter) {
        boolean found = false;
        // Walks back from atIndexMax to 0 and selects the first station the picker knows. Example:
        // station 3 is missing and station 2 is at picker index 1, so index 1 is selected. If none
        // match, or atIndexMax is negative, index 0 is used.
        for (int i = atIndexMax; i >= 0; i--) {
            int indexForStreamPicker = adapter.getStationInfoIndex(list.get(i));
            if (indexForStreamPicker != -1) {
                adapter.setSelectedIndex(indexForStreamPicker);
                found = true;
                break;
            }
        }
        if (!found) adapter.setSelectedIndex(0);
    }

    /**
     * Listens of underwriting updates.
     */

    private final Observer leaderboardUpdObserver = (o, arg) -> refreshAdvertisementContent(false);

    /**
     * Scheduled from onResume every STATION_LAYOUT_UPDATE_MILLIS; it clears the adapter's content,
     * redraws the current page and resets the timestamp that the next resume measures from.
     */
    class StationGroupViewReloader implements Runnable {

        @Override
        public void run() {
            mStationGroupAdapter.clear();
            mStationGroupView.updateCurrentView();
            mLastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Updates station group visuals when station info is updated.
     */
    class StationInfoUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only the current station's page, not the whole group.
            mStationGroupView.updateCurrentStation();
        }
    }

    private void registerBroadcastReceivers() {
        LogUtils.v(TAG, "#registerBroadcastReceivers");
        // Registered with a local broadcast manager, so only broadcasts sent inside this app reach
        // it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
            stationInfoUpdateReceiver, new IntentFilter(STATION_INFO_UPDATE_BROADCAST));
    }

    private void unregisterBroadcastReceivers () {
        LogUtils.v(TAG, "#unregisterBroadcastReceivers");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stationInfoUpdateReceiver);
    }

    /**
     * if true, player auto-hide feature is enabled.
     */
    public static boolean isAutoHideEnabled() {
        // On a tablet only allowScheduleAutohideInTablet counts, and on a phone only
        // allowScheduleAutohideInPhone.
        boolean isTablet = Ctx.resBool(R.bool.isTablet);
        boolean tabletAllowed = Ctx.resBool(R.bool.allowScheduleAutohideInTablet);
        boolean phoneAllowed = Ctx.resBool(R.bool.allowScheduleAutohideInPhone);
        boolean tabletEnabled = isTablet && tabletAllowed;
        boolean phoneEnabled = !isTablet && phoneAllowed;
        return tabletEnabled || phoneEnabled;
    }
}

/*
 * Row showing two days of TV listings for a channel. update creates a PbsVisualGridState for the
 * layout's call sign and channel id and starts its load. The state is handed this holder, and the
 * public showProgress, hideProgress, showGenericErrorMsg, updateViews and updateViews2 methods set
 * the progress and error views and fill the today and tomorrow lists. onPause disposes the state's
 * two async jobs, and onResume starts the load again on the same state.
 */
package com.calravel.adapters.stationlayout.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.adapters.stationlayout.PbsVisualGridState;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Today's and tomorrow's TV listings of the layout's channel.
 */
public class PbsScheduleHolder extends Holder {
    private final Station mStation;
    private final View mProgress;
    private final View mError;
    private final LinearLayout mToday;
    private final LinearLayout mTomorrow;
    /**
     * Null until the first bind, and replaced only when the channel changes.
     */
    @Nullable
    private PbsVisualGridState mState;

    public PbsScheduleHolder(ViewGroup parent, HolderContext holderContext) {
        super(R.layout.item_live_pbs_schedule, parent);
        mStation = holderContext.station;
        mProgress = Ui.find(itemView, R.id.progress_bar);
        mError = Ui.find(itemView, R.id.errorTextView);
        mToday = Ui.find(itemView, R.id.todayListings);
        mTomorrow = Ui.find(itemView, R.id.tomorrowListings);
    }

    /**
     * Loads the listings when the row shows another channel than before.
     */
    @Override
    public void update(ListItem<StationLayout> listItem) {
        final StationLayout layout = listItem.value;
        // Both call sign and channel id are compared. A rebind to the same channel, for example
        // after recycling, keeps the loaded listings and starts no new load.
        if (mState == null || !LangUtils.equals(mState.mScheduleCallSign, layout.getScheduleCallSign())
                || !LangUtils.equals(mState.mChannelId, layout.getScheduleChannelId())) {
            // The old state's jobs are disposed first, so a late result for the previous channel
            // cannot reach these views.
            onPause();
            mState = new PbsVisualGridState(this, mStation, layout.getScheduleCallSign(), layout.getScheduleChannelId());
            mState.loadSchedule();
        }
    }

    @Override
    public void onPause() {
        if (mState != null) {
            // Each job is checked on its own, since either may still be null.
            if (mState.asyncState != null) mState.asyncState.dispose();
            if (mState.asyncState2 != null) mState.asyncState2.dispose();
        }
    }

    @Override
    public void onResume() {
        // The load starts again on the same state because onPause stopped its jobs.
        if (mState != null) mState.loadSchedule();
    }

    public void showProgress() {
        Ui.setDisplaying(mProgress, true);
        // A new load hides any earlier error message.
        Ui.setDisplaying(mError, false);
    }

    public void hideProgress() {
        Ui.setDisplaying(mProgress, false);
    }

    public void showGenericErrorMsg() {
        Ui.setDisplaying(mError, true);
    }

    public void updateViews(List<Listing> todayListings) {
        fill(mToday, todayListings);
    }

    public void updateViews2(List<Listing> tomorrowListings) {
        fill(mTomorrow, tomorrowListings);
    }

    /**
     * One row per listing: its image and "HH:mm title - episode".
     */
    private static void fill(LinearLayout list, List<Listing> listings) {
        // The list is cleared first, so a refill replaces the rows of an earlier load instead of
        // adding to them.
        list.removeAllViews();
        for (Listing listing : listings) {
            final View row = LayoutInflater.from(list.getContext()).inflate(R.layout.item_pbs_listing, list, false);
            final String time = Strings.nullToEmpty(listing.startTime);
            // A four-character time is split as HH:mm, so "1930" becomes "19:30"; any other
            // length, including empty, is shown as it is.
            final String start = time.length() == 4 ? time.substring(0, 2) + ":" + time.substring(2) : time;
            // skipNulls drops an empty episode title together with its separator, giving "19:30
            // News", or "19:30  News - Part 2" when the episode title is present.
            Ui.<TextView>find(row, android.R.id.text1).setText(Joiner.on(" - ").skipNulls()
                    .join(start + "  " + Strings.nullToEmpty(listing.title), Strings.emptyToNull(listing.episodeTitle)));
            ImageLoader.getInstance().displayImage(listing.image, Ui.<ImageView>find(row, android.R.id.icon));
            list.addView(row);
        }
    }
}

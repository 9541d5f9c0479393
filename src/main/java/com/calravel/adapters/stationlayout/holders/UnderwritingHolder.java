/*
 * Shows underwriting in a row whose root view is an UnderwritingWebView, for the context's station
 * and the current station layout. update stores the layout and loads with is_retry false. Once the
 * row is attached to a window and the station's refresh delay is positive, the default Scheduler
 * reloads with is_retry true after that delay and at that period. The reload runs only while the
 * view's Context is registered with the Scheduler.
 */
package com.calravel.adapters.stationlayout.holders;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.model.rbm.data.StationLayouts;
import com.calravel.model.rbm.data.Underwriting;
import com.calravel.view.UnderwritingWebView;

public class UnderwritingHolder extends Holder {
	private final static String TAG = UnderwritingHolder.class.getName();
    final UnderwritingWebView mAdView;
    @Nullable
    StationLayout stationLayout;
    final Station mStation;

    public UnderwritingHolder(ViewGroup parent, HolderContext ctx) {
		super(R.layout.item_live_underwriting, parent);
		mAdView = (UnderwritingWebView) itemView;
        mStation = ctx.station;
	}

    @Override
    public void update(ListItem<StationLayout> listItem) {
        // The layout is stored before the load so that it and the timed refreshes use this layout.
        stationLayout = listItem.value;
        setUnderwriting(false);
    }

    @Override
	protected void onAttachedToWindow() {
        setupScheduler();
    }

    private void setupScheduler() {
        long refreshDelay = mStation.getRefreshUnderwritingDelayMillis();
        if (refreshDelay > 0) {
            // The view's Context is the Scheduler key, so refreshes stop when that object
            // unregisters; mViewUpdater doubles as the task key, so a second attach does not add
            // another task while the first is still scheduled.
            Scheduler.getDefault().schedulePeriodically(itemView.getContext(), mViewUpdater, mViewUpdater,
                    refreshDelay, refreshDelay);
        }
    }

    /**
     * Refreshes use whatever layout update stored last; before the first update, stationLayout is
     * still null.
     */
    private final Runnable mViewUpdater = () -> setUnderwriting(true);

    private void setUnderwriting(boolean is_retry) {
        final Underwriting underwriting = App.ctx().model().getUnderwriting(mStation, stationLayout);
        mAdView.setUnderwriting(underwriting, StationLayouts.getNameForAnalytic(stationLayout), is_retry);
    }

    public void onPause() {
	}

	public void onResume() {
	}
}

/*
 * Serves one page per station of the group, each a vertical RecyclerView over a
 * StationLayoutAdapter with favourites. Pages are built lazily on first request and cached by
 * position. The mResumed flag mirrors the host's lifecycle: onResume and onPause are forwarded to
 * every cached adapter, and a page built later catches up. clear() pauses the adapters and empties
 * the cache.
 */
package com.calravel.fragments;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.adapters.stationlayout.StationLayoutAdapter;
import com.calravel.model.entity.StationGroup;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;

import java.util.List;

/**
 * Builds each station's page, a list of its layouts (with its favourites), once, and keeps it until
 * {@link #clear()}. Pages built while resumed are resumed.
 */
public class CurrentBadStationGroupAdapter extends StationGroupAdapter {
    private final Context mContext;
    private final StationGroup mStationGroup;
    /**
     * Keyed by station position; it holds only the pages already asked for through getView.
     */
    private final SparseArray<RecyclerView> mPages = new SparseArray<>();
    /**
     * Read when a page is built, so a new adapter is resumed only while the host is resumed.
     */
    private boolean mResumed;

    public CurrentBadStationGroupAdapter(Context ctx, StationGroup stationGroup) {
        mContext = ctx;
        mStationGroup = stationGroup;
    }

    @Override
    public int getCount() {
        return mStationGroup.getStations().size();
    }

    /**
     * Positions out of range give {@link StationViewType#STATION_LAYOUTS}.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < getCount()) {
            final List<StationLayout> layouts = mStationGroup.get(position).getStationLayouts();
            // Exactly one layout with a visual-schedule display style is the grid case; two
            // layouts, even if both are visual, give STATION_LAYOUTS.
            if (layouts.size() == 1 && layouts.get(0).getDisplayStyle().isVisualSchedule()) {
                return StationViewType.SINGLE_PBS_SCHEDULE_GRID.ordinal();
            }
        }
        return StationViewType.STATION_LAYOUTS.ordinal();
    }

    @Override
    public View getView(int position) {
        // A cache hit returns the same RecyclerView, so its rows and scroll position survive
        // switching between stations.
        RecyclerView page = mPages.get(position);
        if (page == null) {
            final Station station = mStationGroup.get(position);
            // Unlike getItemViewType, this has no range check, so callers keep position within
            // getCount().
            final StationLayoutAdapter adapter = new StationLayoutAdapter(mContext, station, station.getStationLayouts()).withFavorites();
            page = new RecyclerView(mContext);
            page.setLayoutManager(new LinearLayoutManager(mContext));
            page.setAdapter(adapter);
            mPages.put(position, page);
            if (mResumed) {
                adapter.onResume();
            }
        }
        return page;
    }

    public void onResume() {
        mResumed = true;
        // Iterates by cache index rather than station position, because the SparseArray holds only
        // the pages built so far.
        for (int i = 0; i < mPages.size(); i++) {
            adapterAt(i).onResume();
        }
    }

    public void onPause() {
        mResumed = false;
        for (int i = 0; i < mPages.size(); i++) {
            adapterAt(i).onPause();
        }
    }

    /**
     * Drops the pages (pausing their rows), so each is built again, loading its rows afresh.
     */
    public void clear() {
        // Each dropped adapter gets the same pause call that onPause would give it, before it
        // becomes unreachable.
        for (int i = 0; i < mPages.size(); i++) {
            adapterAt(i).onPause();
        }
        mPages.clear();
    }

    private StationLayoutAdapter adapterAt(int index) {
        // Every cached page was given a StationLayoutAdapter in getView, so the cast holds.
        return (StationLayoutAdapter) mPages.valueAt(index).getAdapter();
    }
}

package com.calravel.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the page of one station of the group at a time; -1 shows none.
 */
public class StationGroupView extends FrameLayout {
    @Nullable
    private StationGroupAdapter mAdapter;
    private int mCurrentItem = -1;

    public StationGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(StationGroupAdapter adapter) {
        mAdapter = adapter;
        updateCurrentView();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        mCurrentItem = index;
        updateCurrentView();
    }

    /**
     * Shows the current station's page as the adapter gives it now.
     */
    public void updateCurrentView() {
        removeAllViews();
        if (mAdapter != null && mCurrentItem >= 0 && mCurrentItem < mAdapter.getCount()) {
            addView(mAdapter.getView(mCurrentItem));
        }
    }

    /**
     * Binds the current page's rows again, to show updated station info.
     */
    public void updateCurrentStation() {
        final View page = getChildAt(0);
        if (page instanceof RecyclerView && ((RecyclerView) page).getAdapter() != null) {
            ((RecyclerView) page).getAdapter().notifyDataSetChanged();
        }
    }
}

/*
 * Lays out an adapter's views in a row inside a horizontal scroller, all held in one LinearLayout
 * child. setAdapter moves the data-set observer to the new adapter, and every data change runs
 * fill again. fill offers the existing child at each position to getView so it can be reused.
 */
package com.calravel.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.annotation.Nullable;

/**
 * A horizontally scrolling row of the adapter's views, rebuilt (reusing its views) when the
 * adapter's data changes.
 */
public class HorizontalListView extends HorizontalScrollView {
    private final LinearLayout mItems;
    @Nullable
    private ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItems = new LinearLayout(context);
        addView(mItems, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Nullable
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistered so that changes to the old adapter no longer rebuild this row.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        adapter.registerDataSetObserver(mObserver);
        fill();
    }

    private void fill() {
        final int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final View old = mItems.getChildAt(i);
            final View view = mAdapter.getView(i, old, mItems);
            // A different view replaces the child at i; when i is past the existing children, the
            // view is appended.
            if (view != old) {
                if (old != null) {
                    mItems.removeViewAt(i);
                }
                mItems.addView(view, i);
            }
        }
        // Drops children left over after the data shrank; 5 children with a count of 3 removes 2
        // starting at index 3.
        if (mItems.getChildCount() > count) {
            mItems.removeViews(count, mItems.getChildCount() - count);
        }
    }
}

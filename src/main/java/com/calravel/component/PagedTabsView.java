/*
 * Builds one text tab per adapter page title inside a horizontal scroller. Each tab gets a third
 * of the view width, so one view width is one page. On lift-off, touch scrolling snaps to the
 * nearest page, and every scroll updates the indicator's current page. A tab click goes first to
 * the click listener, which may consume it; otherwise the tab is selected and the select listener
 * is told. notifyDataSetChanged rebuilds every tab and reapplies the remembered selection.
 */
package com.calravel.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calravel.R;
import com.calravel.adapters.StreamPickerAdapter;

/**
 * A strip of station tabs, a page of {@link #TABS_PER_PAGE} tabs wide, scrolled page by page; the
 * page indicator shows the page in view.
 */
public class PagedTabsView extends HorizontalScrollView implements View.OnClickListener {
    public interface OnTabClickListener {
        /** @return true to consume the click, so the tab is not selected */
        boolean onTabClick(int index);
    }

    public interface OnTabSelectListener {
        void onTabSelect(int index);
    }

    private static final int TABS_PER_PAGE = 3;

    private final LinearLayout mTabs;
    @Nullable
    private StreamPickerAdapter mAdapter;
    @Nullable
    private CirclePageIndicator mIndicator;
    @Nullable
    private OnTabClickListener mClickListener;
    @Nullable
    private OnTabSelectListener mSelectListener;
    private int mSelectedIndex;

    public PagedTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setDataAdapter(StreamPickerAdapter adapter, CirclePageIndicator indicator) {
        mAdapter = adapter;
        mIndicator = indicator;
        notifyDataSetChanged();
    }

    public void setOnTabClickListener(@Nullable OnTabClickListener listener) {
        mClickListener = listener;
    }

    public void setOnTabSelectListener(@Nullable OnTabSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Marks the tab selected and scrolls to its page, telling no listener.
     */
    public void setSelectedTabIndex(int index) {
        mSelectedIndex = index;
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            mTabs.getChildAt(i).setSelected(i == index);
        }
        // Posted so the scroll runs after layout, when the width is known. Index 4 with a width of
        // 900 scrolls to page 1 at x=900, and a negative index scrolls to page 0.
        post(() -> smoothScrollTo(Math.max(0, index) / TABS_PER_PAGE * getWidth(), 0));
    }

    /**
     * Selects the tab and tells the select listener.
     */
    public void setCurrentItem(int index) {
        setSelectedTabIndex(index);
        if (mSelectListener != null) {
            mSelectListener.onTabSelect(index);
        }
    }

    /**
     * Builds the tabs again from the adapter.
     */
    public void notifyDataSetChanged() {
        mTabs.removeAllViews();
        final int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final TextView tab = new TextView(getContext());
            tab.setText(mAdapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextColor(Color.WHITE);
            tab.setBackgroundResource(R.drawable.paged_tab_background);
            tab.setTag(i);
            tab.setOnClickListener(this);
            // This width is taken at build time; onSizeChanged resets it once the view has been
            // measured, since the width is 0 before layout.
            mTabs.addView(tab, new LinearLayout.LayoutParams(tabWidth(getWidth()), LayoutParams.MATCH_PARENT));
        }
        if (mIndicator != null) {
            // Ceiling division: 7 tabs make 3 pages.
            mIndicator.setPageCount((count + TABS_PER_PAGE - 1) / TABS_PER_PAGE);
        }
        // Reapplies the kept selection to the new tabs; if the index is past the new count, no tab
        // is marked.
        setSelectedTabIndex(mSelectedIndex);
    }

    @Override
    public void onClick(View tab) {
        // The tag holds the tab's index, set when the tab was built.
        final int index = (Integer) tab.getTag();
        if (mClickListener == null || !mClickListener.onTabClick(index)) {
            setCurrentItem(index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // Rounds the scroll to the nearest page. With a width of 900 and scrollX of 500,
            // (500+450)/900 = 1, so it scrolls to x=900. Posted so it runs after the scroller has
            // handled the lift-off.
            post(() -> smoothScrollTo((getScrollX() + getWidth() / 2) / getWidth() * getWidth(), 0));
        }
        return handled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            mTabs.getChildAt(i).getLayoutParams().width = tabWidth(w);
        }
        // Posted so the new widths are laid out in a later pass rather than during this one.
        post(mTabs::requestLayout);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mIndicator != null && getWidth() > 0) {
            // Uses the same rounding as the snap: the page covering more than half of the view is
            // the current one.
            mIndicator.setCurrentPage((l + getWidth() / 2) / getWidth());
        }
    }

    /**
     * A page's share of the width; with fewer tabs than a page, they share the whole width.
     */
    private int tabWidth(int width) {
        final int count = mAdapter == null ? 0 : mAdapter.getCount();
        // For example, 2 tabs in 900 pixels get 450 each and 5 tabs get 300 each; with no tabs it
        // divides by 1 rather than 0.
        return width / Math.max(1, Math.min(count, TABS_PER_PAGE));
    }
}

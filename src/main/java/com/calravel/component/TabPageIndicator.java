/*
 * Builds one inflated text tab per adapter position and selects the first. A tap selects only the
 * tapped tab and passes its child index to the listener, if one is set. Each setDataAdapter call
 * replaces all tabs.
 */
package com.calravel.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravel.R;

/**
 * A row of tabs titled by a {@link TabPageAdapter}; a tap marks the tab selected and reports its
 * index.
 */
public class TabPageIndicator extends LinearLayout implements View.OnClickListener {

    /**
     * The id is the tapped tab's index among the children, which matches its adapter position
     * because tabs are added in order.
     */
    public interface OnTabChangedListener {
        void onTabChanged(int id);
    }

    private OnTabChangedListener mListener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setDataAdapter(TabPageAdapter adapter) {
        // Removing the old tabs first keeps child indices equal to adapter positions after a
        // second call.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_page_item, this, false);
            tab.setText(adapter.getPageTitle(i));
            // Only position 0 starts selected; an adapter with no pages leaves the row empty.
            tab.setSelected(i == 0);
            tab.setOnClickListener(this);
            addView(tab);
        }
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View tab) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every other tab is deselected, so exactly one tab stays selected after a tap.
            getChildAt(i).setSelected(getChildAt(i) == tab);
        }
        if (mListener != null) {
            mListener.onTabChanged(indexOfChild(tab));
        }
    }
}

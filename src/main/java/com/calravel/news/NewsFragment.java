package com.calravel.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.helpers.NavigationHelper;
import com.calravel.pra.rivers.NewsRiversView;

/**
 * The News screen: the news rivers of the station selected on the live screen.
 */
public class NewsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scrolls as a whole, so the river stays reachable below static rows taller than the screen.
        NestedScrollView scroll = new NestedScrollView(inflater.getContext());
        scroll.setFillViewport(true);
        scroll.addView(new NewsRiversView(inflater.getContext()));
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((NewsRiversView) ((ViewGroup) view).getChildAt(0)).updateWith(getModel().getLiveSelectedStation());
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationHelper.showTitle(getActionBar(), getString(R.string.menu_news));
    }
}

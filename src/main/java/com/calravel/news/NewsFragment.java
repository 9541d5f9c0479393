package com.calravel.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calravel.app.BaseFragment;
import com.calravel.pra.rivers.NewsRiversView;

/**
 * The News screen: the news rivers of the station selected on the live screen.
 */
public class NewsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new NewsRiversView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((NewsRiversView) view).updateWith(getModel().getLiveSelectedStation());
    }
}

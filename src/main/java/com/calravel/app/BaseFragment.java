package com.calravel.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.MenuRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens shown in the main activity; each adds the options menu {@link #getMenuRes()}
 * names.
 */
public class BaseFragment extends FrameworkFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final int menuRes = getMenuRes();
        if (menuRes != 0) {
            inflater.inflate(menuRes, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The options menu of this screen; 0 for none.
     */
    @MenuRes
    protected int getMenuRes() {
        return 0;
    }

    @Nullable
    protected ActionBar getActionBar() {
        return getActivity() == null ? null : ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
}

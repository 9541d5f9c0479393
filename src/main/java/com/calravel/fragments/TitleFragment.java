/*
 * Base for plain screens: holds a title string resource and inflates the title screen with that
 * title and the text from getText(). The same title is put in the action bar on every resume.
 */
package com.calravel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.calravel.app.BaseFragment;
import com.calravel.helpers.NavigationHelper;

/**
 * A screen that shows its title, and the text {@link #getText()} gives below it.
 */
public abstract class TitleFragment extends BaseFragment {

    @StringRes
    private final int mTitleRes;

    protected TitleFragment(@StringRes int titleRes) {
        mTitleRes = titleRes;
    }

    /**
     * Subclasses override this to add body text; null leaves the text view empty.
     */
    @Nullable
    protected CharSequence getText() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return NavigationHelper.inflateTitleScreen(inflater, container, getString(mTitleRes), getText());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, since another screen may have changed the action bar in between.
        NavigationHelper.showTitle(getActionBar(), getString(mTitleRes));
    }
}

/*
 * Shows one full-screen, center-cropped image whose drawable is looked up by the name in the
 * fragment's arguments; create() stores that name.
 */
package com.calravel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * One tutorial page: the drawable "&lt;name&gt;_portrait".
 */
public class TutorialFragment extends Fragment {

    private static final String ARG_NAME = "name";

    public static TutorialFragment create(String name) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The name "intro" looks up the drawable "intro_portrait"; getIdentifier gives 0 when none
        // matches. requireArguments throws if the fragment was built without create().
        image.setImageResource(getResources().getIdentifier(requireArguments().getString(ARG_NAME) + "_portrait",
                "drawable", inflater.getContext().getPackageName()));
        return image;
    }
}

/*
 * Shows the settings screen: its title, with no text below.
 */
package com.calravel.fragments;

import com.calravel.R;

public class SettingsFragment extends TitleFragment {

    public SettingsFragment() {
        super(R.string.settings_title);
    }
}

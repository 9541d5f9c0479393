/*
 * Shows the help and support screen: its menu title, with no text below.
 */
package com.calravel.fragments;

import com.calravel.R;

public class HelpAndSupportFragment extends TitleFragment {

    public HelpAndSupportFragment() {
        super(R.string.menu_help_and_support);
    }
}

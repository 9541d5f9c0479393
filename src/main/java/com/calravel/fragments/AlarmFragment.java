/*
 * Shows the alarm screen: its menu title, with no text below.
 */
package com.calravel.fragments;

import com.calravel.R;

public class AlarmFragment extends TitleFragment {

    public AlarmFragment() {
        super(R.string.menu_alarm);
    }
}

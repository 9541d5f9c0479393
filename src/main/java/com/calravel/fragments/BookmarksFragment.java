/*
 * Shows the bookmarks screen: its menu title, with no text below.
 */
package com.calravel.fragments;

import com.calravel.R;

public class BookmarksFragment extends TitleFragment {

    public BookmarksFragment() {
        super(R.string.menu_bookmarks);
    }
}

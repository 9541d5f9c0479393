package com.calravel.component;

/**
 * The tabs of a {@link TabPageIndicator}.
 */
public interface TabPageAdapter {
    String getActiveIcon(int position);

    String getInactiveIcon(int position);

    String getProgramName(int position);

    int getCount();

    String getPageTitle(int position);
}

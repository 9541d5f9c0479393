/*
 * View helpers that convert density-independent units to pixels and hide the soft keyboard for a
 * view's window.
 */
package com.calravel.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class UiUtils {
    private UiUtils() {
    }

    /** Uses the screen density, so it needs no Context. */
    public static int dp2px(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 3dp is 4.5 and becomes 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input service there is nothing to hide.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

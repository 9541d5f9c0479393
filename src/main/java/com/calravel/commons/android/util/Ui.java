/*
 * Null-tolerant view helpers: typed lookup by id, two visibility toggles that differ in whether a
 * hidden view keeps its space, text setters, dp-to-pixel conversion and HTML parsing.
 */
package com.calravel.commons.android.util;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public final class Ui {
    private Ui() {
    }

    /**
     * The cast is unchecked: a wrong type fails with ClassCastException where the caller assigns
     * the result, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, @IdRes int id) {
        return (T) root.findViewById(id);
    }

    public static <T extends View> T findView(View root, @IdRes int id) {
        return find(root, id);
    }

    /** VISIBLE or GONE. */
    public static void setDisplaying(@Nullable View view, boolean displaying) {
        if (view != null) view.setVisibility(displaying ? View.VISIBLE : View.GONE);
    }

    /** VISIBLE or INVISIBLE: the view keeps its place in the layout. */
    public static void setVisibility(@Nullable View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setText(View parent, @IdRes int id, CharSequence text) {
        // The id must exist under parent; a missing view gives a NullPointerException here.
        Ui.<TextView>find(parent, id).setText(text);
    }

    public static void setTextOrGone(View parent, @IdRes int id, @Nullable CharSequence text) {
        TextView view = find(parent, id);
        view.setText(text);
        // Null and empty text both hide the view with GONE; any character shows it.
        setDisplaying(view, text != null && text.length() > 0);
    }

    public static int dp2px(Context ctx, float dp) {
        // For example 8 dp on a density-2.0 screen gives 16 px; the float result is rounded to the
        // nearest int.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(@Nullable String html) {
        return html == null ? "" : Html.fromHtml(html);
    }
}

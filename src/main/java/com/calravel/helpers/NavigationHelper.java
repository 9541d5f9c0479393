/*
 * Static helpers shared by screens: they set the header logo, inflate the title-and-text screen or
 * make it an activity's whole content, and reset the action bar to a plain title.
 */
package com.calravel.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calravel.R;

/**
 * Headers and titles of the app's screens.
 */
public final class NavigationHelper {

    /**
     * Not instantiable; every member is static.
     */
    private NavigationHelper() {
    }

    public static void setupHeaderLogo(View header, @IdRes int logoViewId) {
        // logoViewId must name an ImageView inside header. The app name as content description
        // gives the logo a spoken label.
        ImageView logo = header.findViewById(logoViewId);
        logo.setImageResource(R.drawable.app_icon);
        logo.setContentDescription(header.getContext().getString(R.string.app_name));
    }

    /**
     * The plain screen of a title and a text below it.
     */
    public static View inflateTitleScreen(LayoutInflater inflater, @Nullable ViewGroup parent, CharSequence title,
                                          @Nullable CharSequence text) {
        // Inflated without attaching, so the caller adds it, either as a fragment's view or
        // through setContentView.
        View view = inflater.inflate(R.layout.layout_title_screen, parent, false);
        ((TextView) view.findViewById(R.id.screenTitle)).setText(title);
        ((TextView) view.findViewById(R.id.screenText)).setText(text);
        return view;
    }

    public static void showTitleScreen(AppCompatActivity activity, @StringRes int titleRes, @Nullable CharSequence text) {
        // Replaces the activity's whole content, and the activity title comes from the same
        // resource as the screen title.
        activity.setContentView(inflateTitleScreen(activity.getLayoutInflater(), null, activity.getString(titleRes), text));
        activity.setTitle(titleRes);
        if (activity.getSupportActionBar() != null) {
            // Only the Up arrow is shown here; handling its tap is left to the activity.
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows a plain title in the action bar, in place of another screen's custom view or list.
     */
    public static void showTitle(@Nullable ActionBar actionBar, CharSequence title) {
        if (actionBar != null) {
            // Standard mode and no custom view undo any list navigation or custom view a previous
            // screen set, and the title is shown explicitly in case it was hidden.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }
}

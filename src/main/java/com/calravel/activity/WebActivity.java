/*
 * Shows a web page inside the app through a web fragment, or passes the URL to a browser.
 * startActivity puts only the URL and title in the intent. onCreate reads those extras; if the
 * browser flag is set, it opens the URL in a browser and finishes, and otherwise it reuses a
 * restored fragment or adds one built from the title, URL, show-player flag and audio URL.
 * Pressing back stops any page still loading before the default handling.
 */
package com.calravel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.calravel.app.BaseActivity;
import com.calravel.fragments.WebFragment;

public class WebActivity extends BaseActivity {

    private WebFragment fragment;
    private Uri url;
    private String title;
    public static final String URLKEY = "urlKey";
    public static final String TITLE = "title";
    public static final String BROWSER = "browser";
    public static final String TAG = "WebActivity";
    public static final String SHOW_PLAYER = "showPlayer";
    public static final String AUDIO_URL = "audioUrl";

    /**
     * Only the URL and title are set, so BROWSER and SHOW_PLAYER read as false and AUDIO_URL as
     * null for screens started this way.
     */
    public static void startActivity(Activity context, Uri url, @Nullable String title) {
        context.startActivity(new Intent(context, WebActivity.class)
                .putExtra(URLKEY, url)
                .putExtra(TITLE, title)
        );
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the intent to carry extras with a Uri under URLKEY, as startActivity puts it.
        url = (Uri) getIntent().getExtras().get(URLKEY);
        title = getIntent().getExtras().getString(TITLE);
        if (getIntent().getExtras().getBoolean(BROWSER, false)) {
            WebFragment.startInBrowser(getActivity(), url.toString());
            finish();
        } else {
            // True only when the extra is present and set to true.
            boolean forceShowPlayer = getIntent().getExtras().containsKey(SHOW_PLAYER) && getIntent().getExtras().getBoolean(SHOW_PLAYER);
            String audioUrl = getIntent().getExtras().getString(AUDIO_URL);
            // A re-created screen keeps the page restored with it.
            fragment = (WebFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (fragment == null) {
                fragment = WebFragment.createWebFragment(title, url.toString(), forceShowPlayer, audioUrl);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment is null only on the browser path, where the activity has already finished.
        if (fragment != null) {
            fragment.stopLoading();
        }
        super.onBackPressed();
    }
}

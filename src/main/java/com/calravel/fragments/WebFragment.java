/*
 * Loads the given URL in a JavaScript-enabled WebView whose client drives the progress bar.
 * createWebFragment puts the URL, the title and the player options in the arguments. The player
 * bar is forced visible only when showPlayer is set and an audio URL exists; it then gets a
 * temporary segment built from that URL and the title. Each resume restores the title and reports
 * the screen name to metrics.
 */
package com.calravel.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.component.CustomWebViewClient;
import com.calravel.component.PlayerControl;
import com.calravel.helpers.NavigationHelper;
import com.calravel.model.rbm.data.Segment;
import com.calravel.pra.common.view.WebViews;
import com.calravel.pra.metrics.MetricsHelper;

/**
 * A web page in a WebView, with its title in the action bar. With "showPlayer" and an "audioUrl"
 * the player bar below the page offers that audio.
 */
public class WebFragment extends BaseFragment {

    private static final String TAG = "WebFragment";
    private static final String ARG_URL = "urlKey";
    private static final String ARG_TITLE = "titleKey";
    private static final String ARG_SHOW_PLAYER = "showPlayer";
    private static final String ARG_AUDIO_URL = "audioUrl";

    private WebView mWebView;

    /**
     * The audioUrl may be null; then the player is not forced visible, even when forceShowPlayer
     * is true.
     */
    public static WebFragment createWebFragment(String title, String url, boolean forceShowPlayer, @Nullable String audioUrl) {
        Bundle b = new Bundle();
        b.putString(ARG_TITLE, title);
        b.putString(ARG_URL, url);
        b.putBoolean(ARG_SHOW_PLAYER, forceShowPlayer);
        b.putString(ARG_AUDIO_URL, audioUrl);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Opens the URL outside the app; if no installed app handles it, the only result is a log
     * line.
     */
    public static void startInBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, e.toString());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_web, container, false);
        Bundle args = requireArguments();
        mWebView = view.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The user agent is set before the first loadUrl, so the page's first request already
        // carries it.
        WebViews.setupUserAgent(mWebView);
        mWebView.setWebViewClient(new CustomWebViewClient(view.findViewById(R.id.progressBar)));
        mWebView.loadUrl(args.getString(ARG_URL));

        String audioUrl = args.getString(ARG_AUDIO_URL);
        // With showPlayer true and audioUrl null, this is false and the player is not forced
        // visible.
        boolean showPlayer = args.getBoolean(ARG_SHOW_PLAYER) && audioUrl != null;
        PlayerControl player = view.findViewById(R.id.player);
        // The flag is passed in both cases, false as well as true.
        player.forceOnDemandVisibility(showPlayer);
        if (showPlayer) {
            // This segment does not come from the stations service; only its audio URL and title
            // are set.
            Segment segment = new Segment();
            segment.setAudioUrl(audioUrl);
            segment.setTitle(args.getString(ARG_TITLE));
            player.setTempAudioSegment(segment);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = requireArguments().getString(ARG_TITLE);
        // A null title shows as an empty action-bar title.
        NavigationHelper.showTitle(getActionBar(), title == null ? "" : title);
        // The screen name is the title unless the arguments carry
        // MetricsHelper.EXTRA_OVERRIDE_SCREEN_NAME, a key that createWebFragment itself never
        // sets.
        App.ctx().metrics().setScreenName(getContext(),
                requireArguments().getString(MetricsHelper.EXTRA_OVERRIDE_SCREEN_NAME, title));
    }

    /**
     * Does nothing before onCreateView has created the WebView.
     */
    public void stopLoading() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }
}

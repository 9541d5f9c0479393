/*
 * Hides the progress bar it was given once a page finishes loading, or once loading the main frame
 * fails.
 */
package com.calravel.component;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Hides the page's progress bar once the page has loaded or failed to load.
 */
public class CustomWebViewClient extends WebViewClient {
    private final ProgressBar mProgressBar;

    public CustomWebViewClient(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors for images, scripts or other subresources leave the bar showing, since the page
        // itself may still load.
        if (request.isForMainFrame()) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}

package com.calravel.activity;

import android.os.Bundle;
import android.text.Html;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;
import com.calravel.app.BaseActivity;

/**
 * Plays a Vimeo video in its web page, with the title it is handed (extras "EXTRA_URL", "EXTRA_TITLE").
 */
public class VimeoVideoActivity extends BaseActivity {
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Html.fromHtml(Strings.nullToEmpty(getIntent().getStringExtra("EXTRA_TITLE"))));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra("EXTRA_URL"));
    }

    @Override
    protected void onDestroy() {
        // Stops the video, which would otherwise play on after the screen is closed.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}

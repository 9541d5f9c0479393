/*
 * Fills an editable caption from the extra on first creation only, so a re-created screen keeps
 * the text the EditText restores, and shows the link or hides its view when it is empty. Send
 * builds the web intent address with the edited caption as "text" and, when present, the link as
 * "url", opens it and finishes.
 */
package com.calravel.activity.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.android.util.Ui;

/**
 * Shows the tweet (caption from "twitterCaption", already cut to fit beside the link in
 * "twitterUrl") for editing, then hands it to Twitter's web intent and closes.
 */
public class TwitterActivity extends BaseActivity {
    static final String TWEET_URL = "https://twitter.com/intent/tweet";

    private EditText mCaption;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter);
        setTitle(R.string.twitter_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mCaption = findView(R.id.twitterCaption);
        mUrl = getIntent().getStringExtra("twitterUrl");
        if (savedInstanceState == null) mCaption.setText(getIntent().getStringExtra("twitterCaption"));
        Ui.setTextOrGone(findView(android.R.id.content), R.id.twitterUrl, mUrl);
        findView(R.id.twitterSend).setOnClickListener(v -> tweet());
    }

    private void tweet() {
        // Uri.Builder percent-encodes query values, so the caption may hold spaces, symbols and
        // line breaks.
        Uri.Builder tweet = Uri.parse(TWEET_URL).buildUpon()
                .appendQueryParameter("text", mCaption.getText().toString());
        if (LangUtils.isNotEmpty(mUrl)) tweet.appendQueryParameter("url", mUrl);
        startActivity(new Intent(Intent.ACTION_VIEW, tweet.build()));
        finish();
    }
}

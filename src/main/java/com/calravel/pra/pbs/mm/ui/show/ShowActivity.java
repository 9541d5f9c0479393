/*
 * Shows the id of a PBS Media Manager show or asset. Callers build the intent through starter or
 * assetStarter, each of which puts only its own extra. onCreate picks the title and the shown id
 * by which extra is present, and the show id takes precedence.
 */
package com.calravel.pra.pbs.mm.ui.show;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.app.BaseIntentBuilder;

/**
 * Shows the PBS Media Manager show, or asset, it is started with.
 */
public class ShowActivity extends BaseActivity {
    private static final String EXTRA_SHOW_ID = "showId";
    private static final String EXTRA_ASSET_ID = "assetId";

    public static Starter starter(String showId) {
        return new Starter(EXTRA_SHOW_ID, showId);
    }

    public static Starter assetStarter(String assetId) {
        return new Starter(EXTRA_ASSET_ID, assetId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        final String showId = getIntent().getStringExtra(EXTRA_SHOW_ID);
        // A missing show id is taken as an asset start, so an intent with neither extra shows the
        // asset title and empty text.
        setTitle(showId != null ? R.string.pbs_mm_show_title : R.string.pbs_mm_asset_title);
        final TextView text = findViewById(R.id.showIdTextView);
        text.setText(showId != null ? showId : getIntent().getStringExtra(EXTRA_ASSET_ID));
    }

    public static class Starter extends BaseIntentBuilder<Starter> {
        Starter(String extra, String id) {
            super(ShowActivity.class);
            extras().putString(extra, id);
        }

        public void start(Fragment fragment) {
            // Starts from the fragment's activity; requireActivity throws when the fragment is not
            // attached.
            start(fragment.requireActivity());
        }
    }
}

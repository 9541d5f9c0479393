/*
 * Opens a PBS Media Manager asset by logging where it was opened from and starting ShowActivity
 * with the asset id; AnalyticData only carries the parent's name and type into that log line.
 */
package com.calravel.pra.pbs.mm.ui.asset;

import android.content.Context;
import android.util.Log;

import com.calravel.pra.pbs.mm.ui.show.ShowActivity;

/**
 * Opens a PBS Media Manager asset.
 */
public final class PbsMmAssetLaunchHelper {
    private PbsMmAssetLaunchHelper() {
    }

    public static void open(Context ctx, String assetId, AnalyticData analyticData) {
        // analyticData must not be null, as its fields are read here.
        Log.d("PbsMmAssetLaunchHelper", "Asset " + assetId + " from " + analyticData.parentType + " " + analyticData.parentName);
        ShowActivity.assetStarter(assetId).start(ctx);
    }

    /** Where the asset was opened from. */
    public static class AnalyticData {
        final String parentName;
        final String parentType;

        public AnalyticData(String parentName, String parentType) {
            this.parentName = parentName;
            this.parentType = parentType;
        }
    }
}

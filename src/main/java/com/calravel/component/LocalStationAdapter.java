package com.calravel.component;

import android.content.Context;

import java.util.List;

/**
 * Nearby stations under their distance-band headers.
 */
public class LocalStationAdapter extends BaseStationAdapter {
    public LocalStationAdapter(Context ctx, List<Object> items) {
        super(ctx, items);
    }
}

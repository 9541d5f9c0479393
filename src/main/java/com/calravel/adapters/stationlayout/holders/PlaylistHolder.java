package com.calravel.adapters.stationlayout.holders;

import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.model.rbm.data.StationLayout;

/**
 * A playlist row; a row is bound as page 1, the page that shows the playlist.
 */
public abstract class PlaylistHolder extends Holder {

    PlaylistHolder(@LayoutRes int layoutId, ViewGroup parent) {
        super(layoutId, parent);
    }

    public abstract void update(ListItem<StationLayout> model, int page);

    @Override
    public void update(ListItem<StationLayout> model) {
        update(model, 1);
    }
}

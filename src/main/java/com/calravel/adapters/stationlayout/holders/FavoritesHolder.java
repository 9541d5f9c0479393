/*
 * Row showing the station's favourite programs as a horizontal list of square tiles through
 * FavoriteGridAdapter. The holder is the adapter's selection listener: picking a favourite opens
 * its program details, and the add tile opens the favourite picker for this station. Each bind
 * reloads the adapter from the FavoriteManager carried in the item's extra.
 */
package com.calravel.adapters.stationlayout.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.activity.FavoriteSelectActivity;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.adapters.stationlayout.FavoriteGridAdapter;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.model.FavoriteItem;
import com.calravel.model.FavoriteManager;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.utils.Size;
import com.calravel.utils.UiUtils;

/**
 * The station's favourite programs in a row, with the tile that adds one; the row's item carries
 * the station's {@link FavoriteManager}.
 */
public class FavoritesHolder extends Holder implements FavoriteGridAdapter.OnFavoriteItemSelectedListener {
    private final Station mStation;
    private final FavoriteGridAdapter mAdapter;

    public FavoritesHolder(ViewGroup parent, HolderContext holderContext) {
        super(R.layout.item_live_favorites, parent);
        mStation = holderContext.station;
        // Tiles are 100dp square, converted to pixels once per holder.
        final int side = UiUtils.dp2px(100);
        mAdapter = new FavoriteGridAdapter(LayoutInflater.from(parent.getContext()), mStation, new Size(side, side), this);
        // The layout's root view is itself the RecyclerView, so itemView is cast rather than
        // searched.
        final RecyclerView grid = (RecyclerView) itemView;
        grid.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.HORIZONTAL, false));
        grid.setAdapter(mAdapter);
    }

    @Override
    public void update(ListItem<StationLayout> listItem) {
        // The assignment fixes the extra's type. Only the favourites row from
        // StationLayoutAdapter.withFavorites carries a FavoriteManager; binding another item here
        // would throw a ClassCastException.
        final FavoriteManager favorites = listItem.getExtra();
        mAdapter.setItems(favorites.getFavorites());
        // A full refresh, since the new list may differ from the old one in size and order.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFavoriteItemSelected(FavoriteItem item) {
        ProgramDetailsActivity.start(itemView.getContext(), item.program);
    }

    @Override
    public void onAddFavoriteSelected() {
        FavoriteSelectActivity.start(itemView.getContext(), mStation);
    }
}

/*
 * Backs a ListView with a mixed list: Station objects become clickable two-line rows, and every
 * other item becomes a disabled header row showing its String.valueOf. The view type chosen per
 * position tells ListView which recycled view it may hand back, so each branch of getView can
 * reuse convertView as its own layout.
 */
package com.calravel.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.model.rbm.data.Station;

import java.util.List;

/**
 * Stations (display name and tagline) and header rows (any other object, shown by its text).
 */
public class BaseStationAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Stored as passed, so later changes to the caller's list appear once notifyDataSetChanged is
     * called.
     */
    private final List<?> mItems;

    public BaseStationAdapter(Context ctx, List<?> items) {
        mInflater = LayoutInflater.from(ctx);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items move.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Types 0 and 1 must stay below the count of 2 that getViewTypeCount returns.
        return getItem(position) instanceof Station ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because header rows are disabled, which makes ListView ask isEnabled for each
        // position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof Station;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object item = getItem(position);
        if (item instanceof Station) {
            final View view = convertView != null ? convertView : mInflater.inflate(R.layout.station_list_item, parent, false);
            ((TextView) view.findViewById(R.id.station_name)).setText(((Station) item).getDisplayName());
            ((TextView) view.findViewById(R.id.station_tagline)).setText(((Station) item).getTagline());
            return view;
        }
        // Recycling relies on the view type: at this position convertView can only come from a
        // header row, so the cast holds.
        final TextView header = convertView != null ? (TextView) convertView : (TextView) mInflater.inflate(R.layout.station_list_header, parent, false);
        header.setText(String.valueOf(item));
        return header;
    }
}

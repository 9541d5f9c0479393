/*
 * Shows a list of stations that belongs to the caller, and edits that same list when rows are
 * dropped, so the caller sees the new order. The selection is a set of the station objects
 * themselves, compared by identity, not a set of positions. So a selected station stays selected
 * after it moves, and getSelectedIds turns the set back into positions by walking the list.
 */
package com.calravel.component;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.model.rbm.data.Station;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Stations of a drag-and-drop list, edited in the list it is given. The selection follows the
 * stations when they are moved.
 */
public class DragAndDropAdapter extends BaseAdapter implements DropListener {
    private final LayoutInflater mInflater;
    private final int[] mLayouts;
    private final int[] mViewIds;
    private final List<Station> mItems;
    /**
     * Identity set: two equal but distinct station objects are selected separately, and a station
     * removed from the list must be dropped here too, as remove does.
     */
    private final Set<Station> mSelected = Collections.newSetFromMap(new IdentityHashMap<Station, Boolean>());
    private final int mSelectedColor;

    public DragAndDropAdapter(Context ctx, int[] itemLayouts, int[] itemViewIds, List<Station> items) {
        mInflater = LayoutInflater.from(ctx);
        mLayouts = itemLayouts;
        mViewIds = itemViewIds;
        mItems = items;
        mSelectedColor = ctx.getResources().getColor(R.color.edit_station_selected);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Station getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs change whenever rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the previous station's background, so the background is set below
        // for every row, selected or not.
        final View view = convertView != null ? convertView : mInflater.inflate(mLayouts[0], parent, false);
        final Station station = getItem(position);
        ((TextView) view.findViewById(mViewIds[0])).setText(station.getDisplayName());
        view.setBackgroundColor(mSelected.contains(station) ? mSelectedColor : Color.TRANSPARENT);
        return view;
    }

    public boolean contains(Station station) {
        return mItems.contains(station);
    }

    public void add(Station station) {
        mItems.add(station);
        notifyDataSetChanged();
    }

    public void remove(Station station) {
        mItems.remove(station);
        mSelected.remove(station);
    }

    @Override
    public void onDrop(int from, int to) {
        // remove(from) returns the station, and inserting it at to shifts the rows in between by
        // one. For example, from 1 to 3 on [A,B,C,D] gives [A,C,D,B].
        mItems.add(to, mItems.remove(from));
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        final Station station = getItem(position);
        // Set.remove returns false when the station wasn't selected, so one call both tests and
        // unselects.
        if (!mSelected.remove(station)) {
            mSelected.add(station);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelected.size();
    }

    /**
     * Positions of the selected stations, in ascending order.
     */
    public SparseBooleanArray getSelectedIds() {
        final SparseBooleanArray ids = new SparseBooleanArray();
        // Walking the list in order gives ascending keys; stations selected at 2 and 0 are put as
        // 0, then 2.
        for (int i = 0; i < mItems.size(); i++) {
            if (mSelected.contains(mItems.get(i))) {
                ids.put(i, true);
            }
        }
        return ids;
    }

    public void removeSelection() {
        mSelected.clear();
        notifyDataSetChanged();
    }
}

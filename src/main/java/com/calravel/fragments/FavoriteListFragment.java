/*
 * Keeps its own copy of the favourites in mItems, which backs an ArrayAdapter once the view
 * exists. updateWith may run before or after onCreateView. Each row shows a title, a thumbnail and
 * a remove button. Removing an item edits mItems, refreshes the list and sends a fresh copy to the
 * host activity, which must implement Callback.
 */
package com.calravel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.model.FavoriteItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites list of a station, where each can be removed; every change goes to the host
 * activity, a {@link Callback}.
 */
public class FavoriteListFragment extends Fragment {

    public interface Callback {
        void onListChanged(List<FavoriteItem> newList);
    }

    /**
     * The adapter is built over this same list instance, so edits here show after
     * notifyDataSetChanged.
     */
    private final List<FavoriteItem> mItems = new ArrayList<>();
    private ArrayAdapter<FavoriteItem> mAdapter;

    /**
     * Shows a copy of the items.
     */
    public void updateWith(List<FavoriteItem> items) {
        mItems.clear();
        mItems.addAll(items);
        // Before onCreateView the adapter is null; the items wait in mItems and show once the
        // adapter is built over them.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_favorite_list, container, false);
        final ListView list = Ui.find(view, android.R.id.list);
        list.setEmptyView(Ui.find(view, android.R.id.empty));
        mAdapter = new ArrayAdapter<FavoriteItem>(inflater.getContext(), R.layout.item_favorite, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row has every child rebound, including the button listener, so it
                // removes its new item, not the one it showed before.
                final View row = convertView != null ? convertView : inflater.inflate(R.layout.item_favorite, parent, false);
                final FavoriteItem item = getItem(position);
                Ui.<TextView>find(row, android.R.id.text1).setText(item.title);
                ImageLoader.getInstance().displayImage(item.thumbUrl, Ui.<ImageView>find(row, android.R.id.icon));
                Ui.find(row, android.R.id.button1).setOnClickListener(v -> FavoriteListFragment.this.remove(item));
                return row;
            }
        };
        list.setAdapter(mAdapter);
        return view;
    }

    /**
     * List.remove drops the first element equal to item. requireActivity throws if the fragment is
     * detached, and a host that does not implement Callback causes a ClassCastException.
     */
    private void remove(FavoriteItem item) {
        mItems.remove(item);
        // The host receives a copy, so it cannot change the list this fragment shows.
        mAdapter.notifyDataSetChanged();
        ((Callback) requireActivity()).onListChanged(new ArrayList<>(mItems));
    }
}

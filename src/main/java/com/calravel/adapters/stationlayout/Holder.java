/*
 * Base of the rows on a station page. A subclass passes its layout resource, gets the inflated
 * view as itemView, and fills it in update on each bind. onPause and onResume are hooks that
 * StationLayoutAdapter forwards to every holder it has created.
 */
package com.calravel.adapters.stationlayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.model.rbm.data.StationLayout;

/**
 * A station-layout row. {@link #onAttachedToWindow()} runs each time the row's view is attached,
 * in a RecyclerView or in a plain container.
 */
public abstract class Holder extends RecyclerView.ViewHolder {

    protected Holder(@LayoutRes int layoutId, ViewGroup parent) {
        // attachToRoot is false, so the parent only supplies layout params; the RecyclerView or
        // populateAtopOf adds the view itself.
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                onAttachedToWindow();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public abstract void update(ListItem<StationLayout> listItem);

    protected void onAttachedToWindow() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}

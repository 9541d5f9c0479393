/*
 * Feeds a RecyclerView with a row of favorite thumbnails followed by one trailing "add new" tile.
 * setItems copies the caller's favorites into the adapter's own list and then appends a shared
 * sentinel item, so after any call the list holds the favorites plus one entry. getItemViewType
 * gives the add-new type only to the last position, and onCreateViewHolder builds the matching
 * holder. Both holders size their cell from the same Size and report clicks to the one listener.
 */
package com.calravel.adapters.stationlayout;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.model.FavoriteItem;
import com.calravel.model.rbm.data.Station;
import com.calravel.utils.Size;
import com.calravel.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FavoriteGridAdapter extends RecyclerView.Adapter<FavoriteGridAdapter.Holder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_ADD_NEW = 1;
    /**
     * Sentinel appended after the real favorites. Its fields are null, which does no harm because
     * AddFavoriteHolder.update never reads the item it is given.
     */
    private static final FavoriteItem ITEM_ADD_NEW = new FavoriteItem(null, null, null);

    private final LayoutInflater mInflater;
    private final Station mStation;
    private final List<FavoriteItem> mItems;
    private final Size mSize;
    private final OnFavoriteItemSelectedListener mListener;

    public FavoriteGridAdapter(LayoutInflater inflater, Station station, Size size, OnFavoriteItemSelectedListener listener) {
        mInflater = inflater;
        mStation = station;
        mItems = new ArrayList<>(10);
        mSize = size;
        mListener = listener;
    }

    /**
     * Replaces the whole content. For example, three favorites give a list of four with the
     * sentinel at position 3, and an empty collection still leaves the add-new tile.
     */
    public void setItems(Collection<FavoriteItem> items) {
        mItems.clear();
        mItems.addAll(items);
        mItems.add(ITEM_ADD_NEW);
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new FavoriteItemHolder(mInflater, parent, mSize, mListener);
        }
        return new AddFavoriteHolder(mInflater, parent, mSize, mListener);
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        holder.update(mItems.get(position));
    }

    @Override public int getItemViewType(int position) {
        // The type depends only on position, not on the item. With four entries, positions 0 to 2
        // are favorites and position 3 is the add-new tile.
        return position != getItemCount() - 1 ? VIEW_TYPE_ITEM : VIEW_TYPE_ADD_NEW;
    }

    @Override public int getItemCount() {
        return mItems.size();
    }

    Station getStation() {
        return mStation;
    }

    /**
     * Inflates the layout without attaching it to the parent, so the RecyclerView stays in charge
     * of attaching it; subclasses fill the view in update.
     */
    public abstract static class Holder extends RecyclerView.ViewHolder {

        protected Holder(LayoutInflater inflater, int layoutId, ViewGroup parent) {
            super(inflater.inflate(layoutId, parent, false));
        }

        protected abstract void update(FavoriteItem item);
    }

    public interface OnFavoriteItemSelectedListener {

        void onFavoriteItemSelected(FavoriteItem item);

        void onAddFavoriteSelected();

    }

    private static class FavoriteItemHolder extends Holder implements View.OnClickListener {

        private final ImageView mImageView;
        private final TextView mTextView;
        private final OnFavoriteItemSelectedListener mListener;

        /**
         * Last item bound, kept so that a click reports the favorite this recycled view is showing
         * now.
         */
        private FavoriteItem mFavoriteItem;

        FavoriteItemHolder(LayoutInflater inflater, ViewGroup parent, Size size, OnFavoriteItemSelectedListener listener) {
            super(inflater, R.layout.thumbnail, parent);

            mListener = listener;

            // Cell width is the thumbnail width plus the margin on each side, and the same margin
            // is also set outside the cell. If dp2px returned 10 and size.width were 100, the
            // params width would be 120 and the cell would take 140 pixels across. Height is used
            // unchanged.
            final int margin = UiUtils.dp2px(5);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.height = size.height;
            params.width = size.width + margin + margin;
            params.leftMargin = margin;
            params.rightMargin = margin;

            mImageView = Ui.findView(itemView, android.R.id.background);
            mTextView = Ui.findView(itemView, android.R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override protected void update(FavoriteItem item) {
            mFavoriteItem = item;
            mTextView.setText(item.title);
            // Loading the picture is handed to the shared Universal Image Loader instance, which
            // puts it into this ImageView.
            ImageLoader.getInstance().displayImage(item.thumbUrl, mImageView);
        }

        @Override public void onClick(View v) {
            mListener.onFavoriteItemSelected(mFavoriteItem);
        }
    }

    private static class AddFavoriteHolder extends Holder implements View.OnClickListener {

        private final OnFavoriteItemSelectedListener mListener;

        AddFavoriteHolder(LayoutInflater inflater, ViewGroup parent, Size size, OnFavoriteItemSelectedListener listener) {
            super(inflater, R.layout.thumbnail_add_new, parent);

            final int margin = UiUtils.dp2px(5);
            // Same sizing as FavoriteItemHolder, so the add-new tile lines up with the thumbnails.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.height = size.height;
            params.width = size.width + margin + margin;
            params.leftMargin = margin;
            params.rightMargin = margin;

            mListener = listener;

            createView(itemView, size);

            itemView.setOnClickListener(this);
        }

        /**
         * Styles the given view in place and returns that same view. The smaller side of the cell
         * drives every size. For 300 by 240, minSize is 240 and the icon glyph is 160 px; because
         * 240 exceeds 200, the label gets padding 9 (integer 240/25) and 14 dip text. For 150 by
         * 180, minSize is 150, which gives padding 3 and 10 dip text.
         */
        public static View createView(View item, Size size) {
            final int minSize = Math.min(size.width, size.height);

            item.setBackgroundColor(Color.parseColor("#DCDCDC"));
            TextView icon = Ui.findView(item, android.R.id.icon);
            icon.setTextColor(Color.parseColor("#B4B4B4"));
            icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 1.5f);

            TextView text = Ui.findView(item, android.R.id.text1);
            text.setTextColor(Color.parseColor("#B4B4B4"));

            if (minSize > 200) {
                final int padding = minSize / 25;
                text.setPadding(padding, padding, padding, padding);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            } else {
                final int padding = minSize / 40;
                text.setPadding(padding, padding, padding, padding);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            }

            return item;
        }

        @Override public void onClick(View v) {
            mListener.onAddFavoriteSelected();
        }

        /**
         * The tile shows fixed content, so the bound sentinel is not read.
         */
        @Override protected void update(FavoriteItem item) {
            // nothing to do here
        }
    }
}

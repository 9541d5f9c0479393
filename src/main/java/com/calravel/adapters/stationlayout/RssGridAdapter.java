/*
 * Adapter of the tiles inside one RSS row. Each Segment.ShortInfo becomes a tile showing its title
 * and image, sized from the row's StationLayout. The bound item is stored as the tile's tag, and
 * the click handler in TileHolder reads it back and passes it, together with the layout, to
 * OnSegmentClickHelper.
 */
package com.calravel.adapters.stationlayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.StationLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The tiles of an RSS row, sized by the row's layout; a tap is routed by
 * {@link OnSegmentClickHelper}.
 */
public class RssGridAdapter extends RecyclerView.Adapter<RssGridAdapter.TileHolder> {
    private final LayoutInflater mInflater;
    private final StationLayout mLayout;
    private final List<Segment.ShortInfo> mItems;

    public RssGridAdapter(Context ctx, StationLayout layout, List<Segment.ShortInfo> items) {
        mInflater = LayoutInflater.from(ctx);
        mLayout = layout;
        mItems = items;
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View tile = mInflater.inflate(R.layout.item_rss_tile, parent, false);
        final ViewGroup.LayoutParams params = tile.getLayoutParams();
        // The size is set once per created tile, not on each bind, because every tile of one
        // adapter shares the same layout. The float sizes are truncated, so for example 120.7
        // becomes 120.
        params.height = (int) mLayout.getLayoutHeight();
        // With fit-width set, each tile spans its parent; otherwise it takes the layout's width.
        params.width = mLayout.isFitWidth() ? ViewGroup.LayoutParams.MATCH_PARENT : (int) mLayout.getLayoutWidth();
        return new TileHolder(tile);
    }

    @Override
    public void onBindViewHolder(TileHolder holder, int position) {
        final Segment.ShortInfo info = mItems.get(position);
        // The tag carries the bound item, so the listener set at creation knows which item was
        // tapped even after the holder is recycled to another position.
        holder.itemView.setTag(info);
        holder.mTitle.setText(info.title);
        // No display options are passed here, so the image loader's defaults apply instead of
        // PlaylistViewHelper's album-icon placeholder.
        ImageLoader.getInstance().displayImage(info.getImageUrl(), holder.mImage);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The class is inner, not static, so onClick can reach the adapter's mLayout.
     */
    class TileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView mImage;
        final TextView mTitle;

        TileHolder(View tile) {
            super(tile);
            mImage = Ui.find(tile, android.R.id.icon);
            mTitle = Ui.find(tile, android.R.id.title);
            tile.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            OnSegmentClickHelper.handleSegmentClick(v.getContext(), mLayout, (Segment.ShortInfo) v.getTag());
        }
    }
}

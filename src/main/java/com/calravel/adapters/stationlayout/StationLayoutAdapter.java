/*
 * Turns a station's StationLayout entries into page rows. The constructor wraps each entry in a
 * ListItem and gives each RSS row an RssGridState; withFavorites may add a row whose value is null
 * and whose extra is the FavoriteManager. getItemViewType maps each item to a holder kind,
 * onCreateViewHolder builds that holder with the shared HolderContext and records it, and
 * onBindViewHolder calls its update. onResume and onPause reach every holder created, whether
 * through a RecyclerView or through populateAtopOf.
 */
package com.calravel.adapters.stationlayout;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calravel.App;
import com.calravel.adapters.stationlayout.holders.FavoritesHolder;
import com.calravel.adapters.stationlayout.holders.PbsScheduleHolder;
import com.calravel.adapters.stationlayout.holders.PlaylistLargeHolder;
import com.calravel.adapters.stationlayout.holders.PlaylistMediumHolder;
import com.calravel.adapters.stationlayout.holders.PlaylistSmallHolder;
import com.calravel.adapters.stationlayout.holders.RssHolder;
import com.calravel.adapters.stationlayout.holders.ScheduleHolder;
import com.calravel.adapters.stationlayout.holders.TitleHolder;
import com.calravel.adapters.stationlayout.holders.UnderwritingHolder;
import com.calravel.model.FavoriteManager;
import com.calravel.model.rbm.data.SlDisplayStyle;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a station's layouts, one holder kind per display style. It feeds a RecyclerView, or
 * fills a plain container once ({@link #populateAtopOf}).
 */
public class StationLayoutAdapter extends RecyclerView.Adapter<Holder> {
    /**
     * View types. FAVORITES matches no display style; it is chosen only for the row whose value is
     * null.
     */
    private static final int TITLE = 0, RSS = 1, PLAYLIST_SMALL = 2, PLAYLIST_MEDIUM = 3, PLAYLIST_LARGE = 4,
            UNDERWRITING = 5, SCHEDULE = 6, PBS_SCHEDULE = 7, FAVORITES = 8;

    /**
     * One context, built from the station, is shared by every holder.
     */
    private final HolderContext mHolderContext;
    private final List<ListItem<StationLayout>> mItems = new ArrayList<>();
    /**
     * Holds every holder created, for the lifecycle calls. Holders are never removed, so the list
     * grows with each one the RecyclerView creates.
     */
    private final List<Holder> mHolders = new ArrayList<>();

    public StationLayoutAdapter(Context ctx, Station station, List<StationLayout> layouts) {
        mHolderContext = new HolderContext(station);
        for (StationLayout layout : layouts) {
            // The RSS state is made once per layout here, so a holder that is recycled and rebinds
            // this item finds the same state object, with its tiles and scroll fields, again.
            mItems.add(new ListItem<>(layout, viewType(layout) == RSS ? new RssGridState(station, layout) : null));
        }
    }

    /**
     * Adds the favourites row at its stored position where the station's favourites are enabled.
     */
    public StationLayoutAdapter withFavorites() {
        final FavoriteManager favorites = App.ctx().model().getFavoriteManager(mHolderContext.station);
        if (favorites.isEnabled()) {
            // The stored position is capped at the row count. For example, position 7 with 3 rows
            // inserts at 3, which is the end.
            mItems.add(Math.min(favorites.getLayoutPosition(), mItems.size()), new ListItem<>(null, favorites));
        }
        return this;
    }

    /**
     * The holder kind of a layout: by its display style name; the tile-grid styles (all others) are
     * RSS rows.
     */
    private static int viewType(StationLayout layout) {
        final SlDisplayStyle style = layout.getDisplayStyle();
        // The visual-schedule check comes first, so it wins over any style name the layout has.
        if (style.isVisualSchedule()) {
            return PBS_SCHEDULE;
        }
        // String.valueOf turns a null style value into the text "null", which falls to the default
        // as any unknown name does.
        switch (String.valueOf(style.getValue())) {
            case "header": return TITLE;
            case "smallPlaylist": return PLAYLIST_SMALL;
            case "medPlaylist": return PLAYLIST_MEDIUM;
            case "largePlaylist": return PLAYLIST_LARGE;
            case "underwriting": return UNDERWRITING;
            case "schedule": return SCHEDULE;
            default: return RSS;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder;
        switch (viewType) {
            case TITLE: holder = new TitleHolder(parent, mHolderContext); break;
            case PLAYLIST_SMALL: holder = new PlaylistSmallHolder(parent, mHolderContext); break;
            case PLAYLIST_MEDIUM: holder = new PlaylistMediumHolder(parent, mHolderContext); break;
            case PLAYLIST_LARGE: holder = new PlaylistLargeHolder(parent, mHolderContext); break;
            case UNDERWRITING: holder = new UnderwritingHolder(parent, mHolderContext); break;
            case SCHEDULE: holder = new ScheduleHolder(parent); break;
            case PBS_SCHEDULE: holder = new PbsScheduleHolder(parent, mHolderContext); break;
            case FAVORITES: holder = new FavoritesHolder(parent, mHolderContext); break;
            default: holder = new RssHolder(parent, mHolderContext);
        }
        // Recorded here so that onResume and onPause reach this holder too.
        mHolders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.update(mItems.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        final StationLayout layout = mItems.get(position).value;
        // A null value marks the favourites row added by withFavorites.
        return layout == null ? FAVORITES : viewType(layout);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Inserts the rows, bound, above the container's present children.
     */
    public void populateAtopOf(ViewGroup container) {
        // Each row gets a new holder, with no recycling. Index i places the rows above the
        // container's earlier children and keeps their order: with 2 existing children and 3 rows,
        // the rows go to 0, 1 and 2 and the old children move to 3 and 4.
        for (int i = 0; i < getItemCount(); i++) {
            final Holder holder = onCreateViewHolder(container, getItemViewType(i));
            onBindViewHolder(holder, i);
            container.addView(holder.itemView, i);
        }
    }

    public void onResume() {
        // Reaches every holder created, including ones that are now detached or recycled.
        for (Holder holder : mHolders) {
            holder.onResume();
        }
    }

    public void onPause() {
        for (Holder holder : mHolders) {
            holder.onPause();
        }
    }
}

package com.calravel.model;

import java.util.List;

/**
 * A station's favourites: whether the favourites row shows, where among the station's layouts,
 * and its items.
 */
public interface FavoriteManager {
    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setLayoutPosition(int pos);

    int getLayoutPosition();

    List<FavoriteItem> getFavorites();

    void store(List<FavoriteItem> list);
}

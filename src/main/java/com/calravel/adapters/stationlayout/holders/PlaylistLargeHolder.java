/*
 * Shows the station's most recent song in a large card, and only on page 1. update gets the song
 * from PlaylistDatasource and then either hides the playlist block or fills it in. On tablets each
 * song field goes to its own text view through setHtmlOrGone; other devices pass four text views
 * to PlaylistViewHelper.updateTrackInfo. Cover art and store links are set through
 * PlaylistViewHelper on both kinds of device. The station is captured once from the HolderContext,
 * and the holder calls setIsRecyclable(false).
 */
package com.calravel.adapters.stationlayout.holders;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.calravel.R;
import com.calravel.adapters.PlaylistViewHelper;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.utils.PlaylistDatasource;

public class PlaylistLargeHolder extends PlaylistHolder {

    private static final String TAG = "PlaylistLargeHolder";

    private final View mPlaylistView;
    private final Station mStation;

    public PlaylistLargeHolder(ViewGroup parent, HolderContext holderContext) {
        super(R.layout.item_live_large_playlist, parent);

        setIsRecyclable(false);

        mPlaylistView = Ui.findView(itemView, R.id.playlistView);
        mStation = holderContext.station;
    }

    @Override
    public void update(ListItem<StationLayout> model, int page) {

        // Pages other than 1 leave the card as it was and make no song lookup.
        if (page != 1)
            return;

        SongInfo song = PlaylistDatasource.getMostRecentSong(mStation.getId());
        // An invalid song hides the whole block; any text from an earlier call stays in the views
        // but is not shown.
        if (PlaylistDatasource.isValidToShowInPlaylist(song)) {
            mPlaylistView.setVisibility(View.VISIBLE);
            updateLargePlaylistView(itemView, song);
        } else {
            mPlaylistView.setVisibility(View.GONE);
        }
    }

    private void updateLargePlaylistView(View view, SongInfo song) {

        // R.bool.isTablet is a resource value, so the branch taken depends on the device's
        // resource qualifiers.
        if (view.getResources().getBoolean(R.bool.isTablet)) {

            setHtmlOrGone(view, R.id.composer_name, song.composerName);
            setHtmlOrGone(view, R.id.track_name, song.trackName);
            setHtmlOrGone(view, R.id.ensembles, song.ensembles);

            String conductor = song.conductor;
            // Only a non-empty conductor gets the suffix, so "X" becomes "X, conductor"; a null or
            // empty value passes through unchanged and hides its view.
            if (LangUtils.isNotEmpty(conductor))
                conductor = song.conductor + ", conductor";
            setHtmlOrGone(view, R.id.conductor, conductor);

            String maybeArtistName = Strings.emptyToNull(song.artistName);
            // With artist "A" and track number "3" the joined text is "A, Track No.3", with no
            // space after the dot. If both are missing the join is empty and the view is hidden.
            String maybeTrackNumber = LangUtils.isNotEmpty(song.trackNumber) ? "Track No." + song.trackNumber : null;
            setHtmlOrGone(view, R.id.artist_name_track_number, Joiner.on(", ").skipNulls().join(maybeArtistName, maybeTrackNumber));

            setHtmlOrGone(view, R.id.copyright_catalog, song.copyright);

        } else {
            PlaylistViewHelper.updateTrackInfo(
                    view.findViewById(R.id.text1),
                    view.findViewById(R.id.text2),
                    view.findViewById(R.id.text3),
                    view.findViewById(R.id.text4),
                    song);
        }

        PlaylistViewHelper.updateCover(view.findViewById(R.id.iconImageView), song);
        PlaylistViewHelper.updateStoreLinks(
                view.findViewById(R.id.itunesTextView),
                view.findViewById(R.id.amazonTextView),
                view.findViewById(R.id.arkivTextView),
                song);
    }

    /**
     * Shows the view only when the parsed HTML is non-empty and hides it otherwise, so every field
     * either has text or takes no space.
     */
    private static void setHtmlOrGone(View view, @IdRes int textViewId, @Nullable String maybeHtml) {

        Spanned spanned = (LangUtils.isNotEmpty(maybeHtml)) ? Html.fromHtml(maybeHtml) : null;
        boolean hasText = LangUtils.isNotEmpty(spanned);

        TextView textView = Ui.find(view, textViewId);
        Ui.setDisplaying(textView, hasText);
        if (hasText) {
            textView.setText(spanned);
            // Selecting the view lets a marquee-ellipsized TextView scroll.
            textView.setSelected(true);
        }
    }
}

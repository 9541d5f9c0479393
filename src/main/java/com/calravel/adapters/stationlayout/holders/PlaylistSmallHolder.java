/*
 * Shows a compact now-playing line for the station's most recent song, with a program title above
 * it, on every page. The constructor hides the shared layout's list and both text lines. update
 * shows the song line when the song is valid, and shows the title only if the app's now-playing
 * program name is non-empty. An invalid song hides both lines.
 */
package com.calravel.adapters.stationlayout.holders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.utils.PlaylistDatasource;

public class PlaylistSmallHolder extends PlaylistHolder {

    private static final String TAG = "PlaylistSmallHolder";

    private final TextView mTitleTextView;
    private final TextView mProgramTextView;
    private final Station mStation;
    private final Context mContext;

    public PlaylistSmallHolder(ViewGroup parent, HolderContext holderContext) {
        super(R.layout.item_live_playlist, parent);

        setIsRecyclable(false);

        mContext = itemView.getContext();

        // The layout is shared with the medium card; hiding the list leaves only the two text
        // lines.
        Ui.setDisplaying(Ui.find(itemView, R.id.playlistListView), false);

        mTitleTextView = Ui.findView(itemView, R.id.title);
        mProgramTextView = Ui.findView(itemView, R.id.programTextView);

        mTitleTextView.setSelected(true);
        mTitleTextView.setVisibility(View.GONE);
        mProgramTextView.setSelected(true);
        mProgramTextView.setVisibility(View.GONE);
        mStation = holderContext.station;
    }

    @Override
    public void update(ListItem<StationLayout> model, int page) {

        // There is no page check, so this lookup runs on every update.
        SongInfo song = PlaylistDatasource.getMostRecentSong(mStation.getId());

        if (PlaylistDatasource.isValidToShowInPlaylist(song)) {
            // Only the artist and track name that are there are joined.
            String fmtRestText = mContext.getString(R.string.stationLayoutPlaylistProgramPrefix)
                    + Joiner.on(" - ").skipNulls().join(Strings.emptyToNull(song.artistName), Strings.emptyToNull(song.trackName));
            mProgramTextView.setText(fmtRestText);

            mProgramTextView.setVisibility(View.VISIBLE);

            // The program name comes from the app-wide now-playing state, not from a lookup by
            // mStation's id.
            String show = App.ctx().nowPlaying().programName.getValue();
            if (LangUtils.isNotEmpty(show)) {
                String fmtTitle = mContext.getString(R.string.stationLayoutPlaylistTitlePrefix) + show;
                mTitleTextView.setText(fmtTitle);

                mTitleTextView.setVisibility(View.VISIBLE);
            } else {
                mTitleTextView.setVisibility(View.GONE);
            }
        } else {
            mProgramTextView.setVisibility(View.GONE);
            mTitleTextView.setVisibility(View.GONE);
        }
    }
}

/*
 * Builds a medium playlist card with a title that shows the station's current program and a
 * horizontal list of recent songs. Each row has a thumbnail, a comma-joined description and store
 * links that open through ACTION_VIEW. update sets the title on every page but loads song data
 * only on page 1. It either installs a PlaylistAdapter on first use or refills the existing
 * adapter's list in place and notifies it. PlaylistAdapter keeps row views in Holder objects
 * stored as view tags, and a second use of tags carries each store link's URL from updateTagOrHide
 * to onClick.
 */
package com.calravel.adapters.stationlayout.holders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.adapters.PlaylistViewHelper;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.HorizontalListView;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.StationLayout;
import com.calravel.pra.nowplaying.LoadSchedule;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.utils.PlaylistDatasource;

import java.util.List;

import javax.annotation.Nullable;

public class PlaylistMediumHolder extends PlaylistHolder {

    private static final String TAG = "PlaylistMediumHolder";

    private final TextView mTitleTextView;
    private final TextView mProgramTextView;
    private final View mPlaylistView;
    private final Station mStation;
    private final Context mContext;

    private PlaylistAdapter mPlaylistAdapter;


    public PlaylistMediumHolder(ViewGroup parent, HolderContext holderContext) {
        super(R.layout.item_live_playlist, parent);

        setIsRecyclable(false);

        mContext = itemView.getContext();

        mTitleTextView = Ui.find(itemView, R.id.title);
        mProgramTextView = Ui.find(itemView, R.id.programTextView);
        mPlaylistView = Ui.find(itemView, R.id.playlistListView);

        // Both text views start hidden, and update decides when the title shows; selecting them
        // lets marquee text scroll.
        mTitleTextView.setSelected(true);
        mTitleTextView.setVisibility(View.GONE);
        mProgramTextView.setSelected(true);
        mProgramTextView.setVisibility(View.GONE);

        // Fixes the list height to R.dimen.medium_playlist_size at full width, using
        // LinearLayout.LayoutParams for the parent.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.medium_playlist_size));
        mPlaylistView.setLayoutParams(lp);
        mStation = holderContext.station;
    }

    @Override
    public void update(ListItem<StationLayout> model, int page) {

        // The title is set on every page, and shown when a program name is known.
        String show = LoadSchedule.STATION_CURRENT_PROGRAM_MAP.get(mStation.getId());
        // When no program is mapped, show is null and the text becomes the prefix followed by
        // "null", but the next line hides the view in that case.
        String fmtTitle = mContext.getString(R.string.stationLayoutPlaylistTitlePrefix) + show;
        mTitleTextView.setText(fmtTitle);
        mTitleTextView.setVisibility(LangUtils.isNotEmpty(show) ? View.VISIBLE : View.GONE);

        if (page != 1)
            return;

        // The validity check uses the song from NowPlayingService, while the list rows come from
        // PlaylistDatasource's playlist for the station id.
        SongInfo song = NowPlayingService.getMostRecentSong(mStation).orElse(null);
        List<SongInfo> playlist = PlaylistDatasource.getPlaylistForPlaylist(mStation.getId());
        if (PlaylistDatasource.isValidToShowInPlaylist(song)) {
            mPlaylistView.setVisibility(View.VISIBLE);


            HorizontalListView listView = (HorizontalListView) mPlaylistView;
            // The cast expects the list's adapter to be a PlaylistAdapter or null.
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter == null) {
                listView.setAdapter(new PlaylistAdapter(LayoutInflater.from(mContext), R.layout.item_playlist_med_view, playlist));
            } else {
                // Replaces the contents of the list the adapter already holds and notifies it,
                // rather than installing a new adapter.
                adapter.getSongs().clear();
                adapter.getSongs().addAll(playlist);
                adapter.notifyDataSetChanged();
            }
        } else {
            // This also hides the title that was made visible above, so an invalid song leaves the
            // card with no visible text.
            mPlaylistView.setVisibility(View.GONE);
            mProgramTextView.setVisibility(View.GONE);
            mTitleTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over a song list it keeps by reference; getSongs returns that same list so that
     * update can refill it.
     */
    public static class PlaylistAdapter extends BaseAdapter implements View.OnClickListener {

        private final LayoutInflater mInflater;
        private final int mResId;
        private final List<SongInfo> mSongs;
        private final Joiner commaJoiner;

        PlaylistAdapter(LayoutInflater inflater, int resId, List<SongInfo> songs) {
            mInflater = inflater;
            mResId = resId;
            mSongs = songs;
            commaJoiner = Joiner.on(", ").skipNulls();
        }

        @Override
        public int getCount() {
            return mSongs.size();
        }

        @Override
        public SongInfo getItem(int position) {
            return mSongs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply positions, so they don't follow a song when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Holder holder;
            // Only a freshly inflated row looks up its views and attaches the click listener; a
            // recycled row gets its Holder back from the tag.
            if (convertView == null) {
                view = mInflater.inflate(mResId, parent, false);
                holder = new Holder();
                holder.iconImageView = view.findViewById(R.id.iconImageView);
                holder.songTitleTextView = view.findViewById(R.id.songTitleTextView);
                holder.itunes = view.findViewById(R.id.itunesTextView);
                holder.amazon = view.findViewById(R.id.amazonTextView);
                holder.arkiv = view.findViewById(R.id.arkivTextView);
                holder.itunes.setOnClickListener(this);
                holder.amazon.setOnClickListener(this);
                holder.arkiv.setOnClickListener(this);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            SongInfo song = getItem(position);
            // With track "T", artist "A", track number "5" and every other field empty, the text
            // is "T, A, Track no. 5".
            holder.songTitleTextView.setText(join(
                    song.trackName,
                    song.artistName,
                    song.collectionName,
                    concatNotNull("Track no. ", song.trackNumber),
                    song.composerName,
                    song.conductor,
                    song.ensembles));

            ImageLoader.getInstance().displayImage(song.thumbnailUrl, holder.iconImageView, PlaylistViewHelper.getDisplayOptions());
            updateTagOrHide(holder.itunes, song.itunesUrl);
            updateTagOrHide(holder.amazon, song.amazonUrl);
            updateTagOrHide(holder.arkiv, song.arkivUrl);

            return view;
        }

        /**
         * Empty strings are turned into null inside the varargs array itself before joining.
         */
        private String join(String... strings) {
            // Joiner#skipNulls() only skips nulls, so empty strings are converted to null first
            for (int i = strings.length - 1; i >= 0; --i) {
                strings[i] = Strings.emptyToNull(strings[i]);
            }

            return commaJoiner.join(strings);
        }

        @Nullable
        static String concatNotNull(String... strings) {
            StringBuilder sb = new StringBuilder("");
            for (String s : strings) {
                if (Strings.isNullOrEmpty(s)) {
                    return null;
                }
                sb.append(s);
            }
            return sb.toString();
        }

        /**
         * The URL is stored as the view's tag for onClick. When the URL is empty the old tag is
         * kept, but a GONE view cannot be clicked.
         */
        static void updateTagOrHide(View view, CharSequence str) {
            if (LangUtils.isNotEmpty(str)) {
                view.setTag(str);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // The tag is the URL that updateTagOrHide stored, and the view's own context starts
            // the activity.
            Uri uri = Uri.parse((String) view.getTag());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            view.getContext().startActivity(intent);
        }

        List<SongInfo> getSongs() {
            return mSongs;
        }

        private static class Holder {
            TextView songTitleTextView;
            ImageView iconImageView;
            TextView itunes;
            TextView amazon;
            TextView arkiv;
        }

    }
}

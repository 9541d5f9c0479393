/*
 * Binds a SongInfo to the views of a played song: text lines that disappear when blank, a cover
 * loaded through Universal Image Loader, and store links that appear only when the song has a URL.
 * The methods are static and keep no state except the shared DisplayImageOptions, so any holder
 * may call them in any order on each rebind.
 */
package com.calravel.adapters;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Fills the views of a played song: track lines, cover and store links.
 */
public final class PlaylistViewHelper {
    /**
     * One options object serves every cover: a null or empty URI, or a failed load, shows the
     * album icon, and loaded images are cached in memory and on disk so a rebound row reuses them.
     */
    private static final DisplayImageOptions DISPLAY_OPTIONS = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.album_icon)
            .showImageOnFail(R.drawable.album_icon)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    private PlaylistViewHelper() {
    }

    /**
     * Lets other image loads use the same placeholder and caching settings.
     */
    public static DisplayImageOptions getDisplayOptions() {
        return DISPLAY_OPTIONS;
    }

    /**
     * Track, artist, album and the classical credits, one per line; an empty line is hidden.
     */
    public static void updateTrackInfo(TextView line1, TextView line2, TextView line3, TextView line4, SongInfo song) {
        setTextOrGone(line1, song.trackName);
        setTextOrGone(line2, song.artistName);
        setTextOrGone(line3, song.collectionName);
        // Empty credits become null and are skipped with their separator. For example, composer
        // "A", an empty conductor and ensemble "B" give "A, B", while three empty credits give "",
        // which hides the fourth line.
        setTextOrGone(line4, Joiner.on(", ").skipNulls().join(Strings.emptyToNull(song.composerName),
                Strings.emptyToNull(song.conductor), Strings.emptyToNull(song.ensembles)));
    }

    public static void updateCover(ImageView cover, SongInfo song) {
        // With a missing thumbnail URL, DISPLAY_OPTIONS shows the album icon rather than a blank
        // image.
        ImageLoader.getInstance().displayImage(song.thumbnailUrl, cover, DISPLAY_OPTIONS);
    }

    /**
     * A link shows only when the song has its URL; a tap opens it.
     */
    public static void updateStoreLinks(TextView itunes, TextView amazon, TextView arkiv, SongInfo song) {
        updateLink(itunes, song.itunesUrl);
        updateLink(amazon, song.amazonUrl);
        updateLink(arkiv, song.arkivUrl);
    }

    private static void updateLink(TextView link, String url) {
        Ui.setDisplaying(link, LangUtils.isNotEmpty(url));
        // The listener is set on every call and captures this call's URL, so a rebind replaces the
        // previous song's target.
        link.setOnClickListener(v -> v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    private static void setTextOrGone(TextView view, String text) {
        view.setText(text);
        Ui.setDisplaying(view, LangUtils.isNotEmpty(text));
    }
}

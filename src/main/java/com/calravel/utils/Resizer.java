package com.calravel.utils;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.calravel.dao.AndroidPullStationsDAO;

import java.util.Locale;

/** Builds URLs of the feed host's image resizer. */
public final class Resizer {
    public enum ImageJustify { NONE, TOP, CENTER, BOTTOM }

    private Resizer() {
    }

    /** The URL of the image scaled to width x height at the JPEG quality; null for an empty URL. */
    @Nullable
    public static String getResizedImageUrl(int width, int height, int quality, ImageJustify justify, @Nullable String url) {
        if (url == null || url.isEmpty()) return null;
        return Uri.parse(AndroidPullStationsDAO.HOST + "/resize").buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .appendQueryParameter("quality", String.valueOf(quality))
                .appendQueryParameter("justify", justify.name().toLowerCase(Locale.US))
                .appendQueryParameter("url", url)
                .build().toString();
    }
}

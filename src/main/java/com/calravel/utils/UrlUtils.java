package com.calravel.utils;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.annimon.stream.Optional;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.func.Consumer;
import com.calravel.dao.AndroidPullStationsDAO;
import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class UrlUtils {
    private static final String TAG = "UrlUtils";
    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    private UrlUtils() {
    }

    /**
     * Trims the string, encodes spaces and adds a missing "http:" scheme; empty unless an http or
     * https URI with a host results.
     */
    public static Optional<Uri> repairHttpUrl(@Nullable String url) {
        String s = Strings.nullToEmpty(url).trim().replace(" ", "%20");
        if (s.startsWith("//")) {
            s = "http:" + s;
        } else if (!s.isEmpty() && !s.contains("://")) {
            s = "http://" + s;
        }
        Uri uri = Uri.parse(s);
        boolean http = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
        return http && !Strings.isNullOrEmpty(uri.getHost()) ? Optional.of(uri) : Optional.empty();
    }

    /** The 11-character video id of a YouTube watch, embed, shorts or youtu.be URL; null otherwise. */
    @Nullable
    public static String findYoutubeId(@Nullable String url) {
        if (url == null) return null;
        Matcher m = YOUTUBE_ID.matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /** The file name of the URL's path without its extension, e.g. "WXYZ" for ".../logos/WXYZ.png?v=2". */
    public static String getImageName(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The short link from the feed host's shortener, on a background thread. An empty or failed
     * answer gives the long link; only a null or empty URL completes empty.
     */
    public static Maybe<String> shorten(@Nullable String url) {
        if (Strings.isNullOrEmpty(url)) return Maybe.empty();
        return Maybe.fromCallable(() -> {
            try {
                String shortUrl = Httpx.get(Uri.parse(AndroidPullStationsDAO.HOST + "/shorten").buildUpon()
                        .appendQueryParameter("url", url).build().toString()).string().trim();
                return shortUrl.isEmpty() ? url : shortUrl;
            } catch (Exception e) {
                Log.w(TAG, "Can't shorten " + url, e);
                return url;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Hands the short link (or the long one, see {@link #shorten(String)}; "" for no URL) to the
     * callback on the main thread, unless the activity is finishing by then.
     */
    public static void shorten(@Nullable Activity activity, @Nullable String url, Consumer<String> callback) {
        shorten(url).toSingle("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(shortUrl -> {
                    if (activity == null || !activity.isFinishing()) callback.accept(shortUrl);
                }, e -> Log.w(TAG, "Can't shorten " + url, e));
    }
}

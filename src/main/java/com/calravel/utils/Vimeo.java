/*
 * Turns a Vimeo video id into a direct, playable file url or a thumbnail url by downloading JSON
 * from Vimeo endpoints. fetchVideoUrl reads the player config, picks a target Resolution from
 * connection speed and screen size, and tries the "h264" object before falling back to the
 * "progressive" array. asyncFetchVideoUrl runs that lookup in an AsyncTask and hands the result to
 * a listener. Both fetches go through readString, which downloads the whole body as UTF-8 and
 * closes the stream.
 */
package com.calravel.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.google.common.collect.Ordering;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.calravel.commons.func.Function2;
import com.calravel.commons.lang.LangUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vimeo {
	private static final String TAG = "Vimeo";

    /**
     * The host can be overridden with the "vimeo.host" system property, and MessageFormat puts the
     * video id in place of {0}.
     */
    private static final String PLAYER_CONFIG_URL_TEMPLATE = System.getProperty("vimeo.host", "https://player.vimeo.com") + "/video/{0}/config";

    private static final String VIDEO_META_DATA_URL_TEMPLATE = "http://vimeo.com/api/v2/video/{0}.json";

    /**
     * Each constant links to the next smaller one, forming the chain hd, sd, mobile, null. Names
     * must match the keys of the "h264" JSON object, and heights in pixels are used to measure
     * distance for progressive files.
     */
    private enum Resolution {
        mobile(null, 360),
        sd(mobile, 480),
        hd(sd, 720);

        private int height;
        final Resolution smaller;

        Resolution(Resolution smaller, int height) {
            this.smaller = smaller;
            this.height = height;
        }

        static Resolution byScreenConfiguration(Context context) {
            // The size bucket maps small to mobile, large and xlarge to hd, and normal or
            // undefined to sd.
            int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return mobile;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return hd;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return hd;
                default:
                    return sd;
            }
        }
    }

    /**
     * Fetches direct url of the video with specified Vimeo id in best resolution available.
     *
     * This method blocks performance so should not be called on UI-thread.
     *
     * {@link #asyncFetchVideoUrl(android.content.Context, String, OnResultListener)} can be used to fetch direct in UI thread
     *
     * @return Best mobile network/mobile device direct url for the Vimeo Video
     *
     * @throws IOException in case of network problem during working with Vimeo API
     * @throws JSONException in case of unknown JSON received from Vimeo API. (we are not able to parse video files so we have to throw)
     */
    @Nullable
    public static String fetchVideoUrl(Context context, String vimeoId) throws IOException, JSONException {
        String playerConfigJson = readString(MessageFormat.format(PLAYER_CONFIG_URL_TEMPLATE, vimeoId));

        // A slow connection forces mobile whatever the screen size.
        Resolution resolution = !Connectivity.isConnectedFast(context) ? Resolution.mobile : Resolution.byScreenConfiguration(context);

        // getJSONObject throws JSONException if "request" or "files" is missing, so an unexpected
        // config shape fails instead of returning null.
        JSONObject rootObject = new JSONObject(playerConfigJson);
        JSONObject requestJson = rootObject.getJSONObject("request");
        JSONObject filesJson = requestJson.getJSONObject("files");
        String videoUrl = null;
        if (filesJson.has("h264")) {
            videoUrl = lookForH264(resolution, filesJson.getJSONObject("h264"));
        }
        // Progressive files are consulted only when "h264" is absent or has no entry at any
        // resolution.
        if (videoUrl == null) {
            if (filesJson.has("progressive")) {
                videoUrl = lookForProgressive(resolution, filesJson.getJSONArray("progressive"));
            }
        }
        return videoUrl;
    }

    @Nullable
    private static String lookForH264(Resolution targetResolution, JSONObject filesJson) throws JSONException {
        JSONObject videoFileJson = null;
        Resolution resolution = targetResolution;
        while (videoFileJson == null && resolution != null) {
            videoFileJson = filesJson.optJSONObject(resolution.name());
            resolution = resolution.smaller;
        }

        if (videoFileJson == null) { // nothing found at target or smaller resolution, try larger ones
            resolution = Resolution.hd;
            while (videoFileJson == null && resolution != targetResolution) {
                videoFileJson = filesJson.optJSONObject(resolution.name());
                resolution = resolution.smaller;
            }
        }

        return videoFileJson != null ? videoFileJson.getString("url") : null;
    }

    @Nullable
    private static String lookForProgressive(final Resolution targetResolution, JSONArray filesJson) throws JSONException {
        // getInt throws if an entry lacks "height". With duplicate heights the later entry
        // overwrites the earlier one.
        Map<Integer, String> height2urlMap = new HashMap<>();
        int filesCount = filesJson.length();
        for (int i = 0; i < filesCount; ++i) {
            JSONObject fileJson = filesJson.getJSONObject(i);
            int height = fileJson.getInt("height");
            height2urlMap.put(height, fileJson.getString("url"));
        }

        // Picks the entry whose height is nearest the target height, and then its url. An empty
        // "progressive" array leaves no entry and gives null.
        if (height2urlMap.isEmpty()) return null;
        return CollectionUtils.findClosest(targetResolution, height2urlMap.entrySet(), new Function2<Resolution, Map.Entry<Integer, String>, Integer>() {
            @Override
            public Integer apply(Resolution resolution, Map.Entry<Integer, String> entry) {
                // The distance is the absolute height difference. With target sd (480) and files
                // at 360 and 720 the distances are 120 and 240, and natural integer order ranks
                // the smaller one first.
                return Math.abs(resolution.height - entry.getKey());
            }
        }, Ordering.natural()).get(0).getValue();
    }

    @Nullable
    public static String fetchThumbnailUrl(String vimeoId) throws IOException, JSONException {
        String metaJson = readString(MessageFormat.format(VIDEO_META_DATA_URL_TEMPLATE, vimeoId));
        // The metadata endpoint returns an array; getJSONObject(0) throws JSONException if it is
        // empty.
        JSONObject rootJson = new JSONArray(metaJson).getJSONObject(0);

        String thumbnailUrl = null;

        // Tries large, then medium, then small, and stops at the first field for which
        // LangUtils.optString gives a non-null value. Null means none were present.
        MetaDataThumbnailField field = MetaDataThumbnailField.thumbnail_large;
        while(field != null && thumbnailUrl == null) {
            thumbnailUrl = LangUtils.optString(rootJson, field.name());

            field = field.getSmaller();
        }

        return thumbnailUrl;
    }

    public interface OnResultListener {
        void onResult(String videoUrl);
    }

    /**
     * A null id or listener throws at once, before any task starts. Network and JSON failures are
     * printed and reach the listener as null, the same as when no file is found. onPostExecute
     * runs on the main thread, and the started task is returned so the caller can cancel it.
     */
    public static AsyncTask asyncFetchVideoUrl(final Context context, final String vimeoId, final OnResultListener resultListener) {
        if (vimeoId == null) {
            throw new NullPointerException();
        }

        if (resultListener == null) {
            throw new NullPointerException();
        }

        return new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return fetchVideoUrl(context, vimeoId);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();

                    return null;
                }
            }

            @Override
            protected void onPostExecute(String videoUrl) {
                resultListener.onResult(videoUrl);
            }
        }.execute();
    }

    private static String readString(String urlSpec) throws IOException {
        URL url = new URL(urlSpec);
        return readString(url.openStream());
    }

    /**
     * The whole body is held in memory. The stream is closed even when reading fails, and errors
     * from closing are ignored.
     */
    private static String readString(InputStream is) throws IOException {
        try {
            return new String(ByteStreams.toByteArray(is), "UTF-8");
        } finally {
            Closeables.closeQuietly(is);
        }
    }

    enum MetaDataThumbnailField {
        thumbnail_small,
        thumbnail_medium,
        thumbnail_large;

        MetaDataThumbnailField getLarger() {
            switch (this) {
                case thumbnail_small:
                    return thumbnail_medium;
                case thumbnail_medium:
                    return thumbnail_large;
                case thumbnail_large:
                    return null;
                default:
                    throw new RuntimeException("Enum missed");
            }
        }
        /**
         * Steps down one size and returns null after thumbnail_small, which ends the loop in
         * fetchThumbnailUrl. The default branch is reached only by a constant that has no case.
         */
        MetaDataThumbnailField getSmaller() {
            switch (this) {
                case thumbnail_small:
                    return null;
                case thumbnail_medium:
                    return thumbnail_small;
                case thumbnail_large:
                    return thumbnail_medium;
                default:
                    throw new RuntimeException("Enum missed");
            }
        }
    }
}

/*
 * Fetches a YouTube Data API JSON list over HTTP and maps each item that has a snippet to a video
 * segment. videoId finds the id across the three item shapes, and thumbnail picks the first listed
 * image size, checked from largest down. A failure anywhere is logged, and the segments built so
 * far are returned.
 */
package com.calravel.model.impl.web;

import android.util.Log;

import com.calravel.commons.connection.http.Httpx;
import com.calravel.model.rbm.data.Segment;
import com.calravel.news.NewsFeedHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a YouTube Data API v3 list (search, playlistItems or videos, or a combined feed in that
 * form) into video segments.
 */
public final class YoutubeClient {
    private static final String TAG = "YoutubeClient";
    /**
     * The video id is appended to this prefix to make both the page URL and the video URL.
     */
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    private YoutubeClient() {
    }

    /** The feed's videos; empty when it cannot be read. */
    public static ArrayList<Segment> parseYouTubeFeed(String url) {
        ArrayList<Segment> segments = new ArrayList<>();
        try {
            JSONObject feed = new JSONObject(Httpx.get(url).string());
            JSONArray items = feed.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.optJSONObject("snippet");
                // Items without a snippet are skipped rather than turned into empty segments.
                if (snippet == null) continue;
                String videoId = videoId(item, snippet);
                Segment segment = new Segment();
                segment.setNewsFeed(true);
                segment.setFeedUrl(url);
                segment.setGuid(videoId);
                segment.setTitle(snippet.optString("title"));
                // The description is copied unchanged into both the short and the full
                // description.
                segment.setShortDescription(snippet.optString("description"));
                segment.setSegmentDescription(snippet.optString("description"));
                segment.setAirDate(NewsFeedHandler.parseDate(snippet.optString("publishedAt")));
                segment.setImageUrl(thumbnail(snippet.optJSONObject("thumbnails")));
                // Checking has() means a missing channel title adds no author.
                if (snippet.has("channelTitle")) segment.addAuthor(snippet.optString("channelTitle"));
                // Without a video id the segment keeps its text but gets no links.
                if (videoId != null) {
                    segment.setUrl(WATCH_URL + videoId);
                    segment.setVideoUrl(WATCH_URL + videoId);
                }
                segments.add(segment);
            }
        } catch (Exception e) {
            Log.w(TAG, "Can't read " + url, e);
        }
        return segments;
    }

    /** The id is a string for videos, an object for search results, in resourceId for playlist items. */
    private static String videoId(JSONObject item, JSONObject snippet) {
        JSONObject resource = snippet.optJSONObject("resourceId");
        // resourceId is checked first, so an item that has one never falls through to its own
        // top-level id.
        if (resource != null) return resource.optString("videoId", null);
        JSONObject id = item.optJSONObject("id");
        // An id object, as in search results, yields its videoId. Otherwise the id string itself
        // is used, or null when it is absent.
        return id != null ? id.optString("videoId", null) : item.optString("id", null);
    }

    private static String thumbnail(JSONObject thumbnails) {
        if (thumbnails == null) return null;
        // Tries high, then medium, then default. The first size present wins even if it has no
        // url.
        for (String size : new String[]{"high", "medium", "default"}) {
            JSONObject thumb = thumbnails.optJSONObject(size);
            if (thumb != null) return thumb.optString("url", null);
        }
        return null;
    }
}

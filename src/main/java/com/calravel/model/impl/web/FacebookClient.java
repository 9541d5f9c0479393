/*
 * Fetches a Facebook JSON document over HTTP and maps each post or entry to a news segment, with
 * one parser for each of the two JSON shapes. Both parsers use newSegment for the shared fields.
 * Both turn any failure into a log line and return the segments already built.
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
 * Reads a Facebook page's posts into news segments: from the Graph API (a URL with an access
 * token) or from the page's public JSON feed.
 */
public final class FacebookClient {
    private static final String TAG = "FacebookClient";

    private FacebookClient() {
    }

    /**
     * Graph API posts: {"data":[{"id","message","created_time","full_picture","permalink_url","from":{"name"}}]}.
     * Empty when the feed cannot be read.
     */
    public static ArrayList<Segment> requestFacebookFeed(String url) {
        ArrayList<Segment> segments = new ArrayList<>();
        try {
            // A missing data array makes the loop condition false at once, so the result is an
            // empty list rather than an error.
            JSONArray posts = new JSONObject(Httpx.get(url).string()).optJSONArray("data");
            for (int i = 0; posts != null && i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                String message = post.optString("message");
                // The title is the first line of the message, and the whole message fills both
                // descriptions.
                Segment segment = newSegment(url, post.optString("id"), firstLine(message), message);
                // A null fallback keeps an absent link or picture null rather than an empty
                // string.
                segment.setUrl(post.optString("permalink_url", null));
                segment.setImageUrl(post.optString("full_picture", null));
                segment.setAirDate(NewsFeedHandler.parseDate(post.optString("created_time")));
                JSONObject from = post.optJSONObject("from");
                if (from != null) segment.addAuthor(from.optString("name"));
                segments.add(segment);
            }
        } catch (Exception e) {
            // Any failure, including a malformed post partway through the array, ends the loop.
            // Posts read before it are still returned.
            Log.w(TAG, "Can't read " + url, e);
        }
        return segments;
    }

    /**
     * A page's public JSON feed: {"entries":[{"id","title","alternate","published","author":{"name"},"content"}]}.
     * Empty when the feed cannot be read.
     */
    public static ArrayList<Segment> getSegments(String url) {
        ArrayList<Segment> segments = new ArrayList<>();
        try {
            JSONArray entries = new JSONObject(Httpx.get(url).string()).optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String content = entry.optString("content");
                // Entries keep their own title, while the content, which may hold HTML, fills both
                // descriptions.
                Segment segment = newSegment(url, entry.optString("id"), entry.optString("title"), content);
                segment.setUrl(entry.optString("alternate", null));
                segment.setAirDate(NewsFeedHandler.parseDate(entry.optString("published")));
                JSONObject author = entry.optJSONObject("author");
                if (author != null) segment.addAuthor(author.optString("name"));
                segments.add(segment);
            }
        } catch (Exception e) {
            Log.w(TAG, "Can't read " + url, e);
        }
        return segments;
    }

    /**
     * Marks the segment as a news-feed item tied to its feed URL and guid.
     */
    private static Segment newSegment(String feedUrl, String guid, String title, String text) {
        Segment segment = new Segment();
        segment.setNewsFeed(true);
        segment.setFeedUrl(feedUrl);
        segment.setGuid(guid);
        segment.setTitle(title);
        segment.setSegmentDescription(text);
        // The short description drops anything between angle brackets and is then trimmed, so
        // "<p>Hi</p> " becomes "Hi".
        segment.setShortDescription(text.replaceAll("<[^>]*>", "").trim());
        return segment;
    }

    private static String firstLine(String text) {
        // Text with no newline is returned whole, so an empty message gives an empty title.
        int end = text.indexOf('\n');
        return end < 0 ? text : text.substring(0, end);
    }
}

/*
 * Gathers what a cast device is told about one media item through chained setters, then turns it
 * into a Cast MediaInfo in build(). Fields start as null, false and zero, and build() leaves each
 * null or empty value out of the metadata. copyFrom overwrites every field with another builder's
 * values, so one builder can be filled from another before building.
 */
package com.calravel.player;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

/**
 * Collects what the cast device is told about a media item, and builds the Cast MediaInfo.
 */
public class MediaInfoBuilder {
    @Nullable private String mTitle;
    @Nullable private String mSubtitle;
    @Nullable private CharSequence mDescription;
    @Nullable private String mImageUrl;
    @Nullable private String mUrl;
    @Nullable private String mContentType;
    private boolean mLive;
    private long mDuration;

    public MediaInfoBuilder title(@Nullable String title) { mTitle = title; return this; }
    public MediaInfoBuilder subtitle(@Nullable String subtitle) { mSubtitle = subtitle; return this; }
    public MediaInfoBuilder description(@Nullable CharSequence description) { mDescription = description; return this; }
    public MediaInfoBuilder imageUrl(@Nullable String imageUrl) { mImageUrl = imageUrl; return this; }
    public MediaInfoBuilder url(String url) { mUrl = url; return this; }
    public MediaInfoBuilder contentType(String contentType) { mContentType = contentType; return this; }
    public MediaInfoBuilder live(boolean live) { mLive = live; return this; }
    public MediaInfoBuilder duration(long durationMs) { mDuration = durationMs; return this; }

    public MediaInfoBuilder copyFrom(MediaInfoBuilder other) {
        mTitle = other.mTitle;
        mSubtitle = other.mSubtitle;
        mDescription = other.mDescription;
        mImageUrl = other.mImageUrl;
        mUrl = other.mUrl;
        mContentType = other.mContentType;
        mLive = other.mLive;
        mDuration = other.mDuration;
        return this;
    }

    /**
     * The metadata always uses the movie media type, whatever the item is. A live item gets the
     * live stream type and no duration, and a buffered item gets the buffered type.
     */
    public MediaInfo build() {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (mTitle != null) metadata.putString(MediaMetadata.KEY_TITLE, mTitle);
        if (mSubtitle != null) metadata.putString(MediaMetadata.KEY_SUBTITLE, mSubtitle);
        // The CharSequence is stored as plain text under a custom "description" key, so any
        // styling spans are lost.
        if (mDescription != null) metadata.putString("description", mDescription.toString());
        // An empty image URL is skipped like a null one, so no image with a blank address is
        // added.
        if (mImageUrl != null && !mImageUrl.isEmpty()) metadata.addImage(new WebImage(Uri.parse(mImageUrl)));
        MediaInfo.Builder builder = new MediaInfo.Builder(mUrl)
                .setContentType(mContentType)
                .setStreamType(mLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata);
        // A duration is sent only for buffered items and only when it is positive, so 0 stands for
        // unknown. For example, live(false).duration(90000) sets 90 seconds, while live(true) or
        // duration(0) leaves it unset.
        if (!mLive && mDuration > 0) builder.setStreamDuration(mDuration);
        return builder.build();
    }
}

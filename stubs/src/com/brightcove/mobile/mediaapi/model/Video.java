// Stand-in for com.brightcove.mobile.mediaapi.model.Video of Brightcove's legacy Android Media API
// SDK, which no registry serves: only the getters utils/ShareUtils.java calls. Nothing creates a
// Video in this app, so the getters hold no data.
package com.brightcove.mobile.mediaapi.model;

public class Video {
    public String getName() {
        return null;
    }

    public String getFlvUrl() {
        return null;
    }

    public String getThumbnailUrl() {
        return null;
    }
}

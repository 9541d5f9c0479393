// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which no registry serves.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING, INVALID_APPLICATION_SIGNATURE
}

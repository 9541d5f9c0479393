package com.calravel.commons.connection.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Response;

public final class RedirectionChecker {
    private RedirectionChecker() {
    }

    /**
     * Follows the HTTP redirects of the URL and gives the URL it ends at; the URL itself when it
     * cannot be checked, null for a null URL.
     */
    public static class UrlCheckAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String url = urls[0];
            HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
            if (httpUrl == null) return url;
            try (Response response = Httpx.request(httpUrl).execute()) {
                return response.request().url().toString();
            } catch (IOException e) {
                Log.w("RedirectionChecker", "Can't check " + url, e);
                return url;
            }
        }
    }
}

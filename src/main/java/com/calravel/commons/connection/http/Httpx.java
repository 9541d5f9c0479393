/*
 * One OkHttpClient with 15-second connect and 30-second read timeouts serves every request.
 * request() wraps a URL in a builder that adds headers and runs the call synchronously, and get()
 * builds on it, turning bad URLs and unsuccessful statuses into exceptions.
 */
package com.calravel.commons.connection.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Blocking HTTP GET requests through one shared OkHttp client; call them off the main thread. */
public final class Httpx {
    /**
     * One shared client, so connections are pooled across every call.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private Httpx() {
    }

    public static Builder request(HttpUrl url) {
        return new Builder(url);
    }

    /** The body of a successful GET; any other status throws IOException. */
    public static ResponseBody get(String url) throws IOException, URISyntaxException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse returns null for unparseable input and for schemes other than http and
        // https.
        if (httpUrl == null) throw new URISyntaxException(url, "Not an http or https URL");
        Response response = request(httpUrl).execute();
        if (!response.isSuccessful()) {
            // The response is closed before throwing because the caller never receives it.
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        // The caller owns the open body and must close it.
        return response.body();
    }

    public static final class Builder {
        private final Request.Builder mRequest;

        private Builder(HttpUrl url) {
            mRequest = new Request.Builder().url(url);
        }

        public Builder addHeader(String name, String value) {
            mRequest.addHeader(name, value);
            return this;
        }

        public Response execute() throws IOException {
            return CLIENT.newCall(mRequest.build()).execute();
        }
    }
}

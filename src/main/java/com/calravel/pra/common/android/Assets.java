/*
 * Reads a bundled asset as UTF-8 text and turns any read failure into a logged warning and an
 * empty result.
 */
package com.calravel.pra.common.android;

import android.content.Context;
import android.util.Log;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class Assets {
    private Assets() {
    }

    /** The UTF-8 text of the asset, or "" when it cannot be read. */
    public static String readQuietly(Context context, String assetPath) {
        // try-with-resources closes the reader, and with it the asset stream, on both the normal
        // and the failure path.
        try (Reader reader = new InputStreamReader(context.getAssets().open(assetPath), StandardCharsets.UTF_8)) {
            return CharStreams.toString(reader);
        } catch (IOException e) {
            Log.w("Assets", "Can't read asset " + assetPath, e);
            // An empty asset also yields "", so callers cannot tell the two cases apart.
            return "";
        }
    }
}

/*
 * Opens an ICY stream on its own thread, asks for in-band metadata, and pulls each StreamTitle out
 * of the blocks between the audio data. start() spawns the thread that runs run(). stop() only
 * sets a volatile flag, which is checked between metadata blocks and again inside each posted
 * callback. A title already posted is therefore dropped if it runs after stop(). Titles equal to
 * the previous one are not delivered again.
 */
package com.calravel.player.icy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the in-band SHOUTcast/Icecast metadata of a stream on a background thread and hands each
 * new StreamTitle to the listener on the main thread.
 */
public class IcyReader implements Runnable {

    public interface OnMetadataListener {

        void onMetadata(String streamTitle);
    }

    private static final String TAG = "IcyReader";
    /**
     * The lazy match stops at the first "';", so a title that contains "';" is cut there.
     */
    private static final Pattern TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final String mUrl;
    private final OnMetadataListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mStopped;

    public IcyReader(String url, OnMetadataListener listener) {
        mUrl = url;
        mListener = listener;
    }

    public void start() {
        new Thread(this, TAG).start();
    }

    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // This reads the header, which opens the connection. A missing or non-numeric
            // icy-metaint gives 0, and the thread ends without reading.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) {
                return;
            }
            DataInputStream in = new DataInputStream(connection.getInputStream());
            String last = null;
            while (!mStopped) {
                // Each cycle skips metaInt audio bytes, reads one length byte, then reads length ×
                // 16 metadata bytes. For example, a length byte of 3 gives 48 bytes, and 0 gives
                // an empty block with no match.
                skip(in, metaInt);
                byte[] meta = new byte[in.readUnsignedByte() * 16];
                in.readFully(meta);
                Matcher m = TITLE.matcher(new String(meta, StandardCharsets.UTF_8));
                // last starts as null, so the first title found is always delivered.
                if (m.find() && !m.group(1).equals(last)) {
                    final String title = last = m.group(1);
                    mHandler.post(() -> {
                        if (!mStopped) mListener.onMetadata(title);
                    });
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including the end of the stream, ends the thread with only a
            // warning.
            Log.w(TAG, "metadata reading stopped: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // skip() may return 0 before the end, so reading one byte tells a stall from the end.
            // An end of stream becomes an IOException.
            if (skipped <= 0) {
                if (in.read() < 0) throw new IOException("end of stream");
                skipped = 1;
            }
            n -= skipped;
        }
    }
}

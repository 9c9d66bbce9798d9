package com.jalmelin.kumpulansholawatterbaru;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** Asks a live stream's Shoutcast server for its status page, /7.html, and reads the status. */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Told the stream's status; after an error, told onError and then ShoutcastInfo.empty(). */
    interface Listener {
        void onResult(ShoutcastInfo info);

        /**
         * No status for the stream at uri. code: -1 the server answered with an error (or the
         * uri is no URL), -2 the server did not answer, -3 the page holds no status line.
         */
        void onError(String uri, int code);
    }

    private final Listener listener;
    private String uri;
    private int error;

    MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    ShoutcastInfo load(String streamUri) {
        uri = streamUri;
        try {
            URL stream = new URL(streamUri);
            // The page sits at the server's root, whatever the stream's path.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A Shoutcast server sends the audio, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -1;
                    return null;
                }
                // The page is short; reading stops at 8 KB should audio come instead.
                InputStream in = connection.getInputStream();
                byte[] page = new byte[8192];
                int length = 0;
                int n;
                while (length < page.length && (n = in.read(page, length, page.length - length)) > 0) {
                    length += n;
                }
                error = -3; // should the page hold no status line
                return ShoutcastInfo.parse(new String(page, 0, length, "UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            error = -1;
        } catch (IOException e) {
            error = -2;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(uri, error);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }
}

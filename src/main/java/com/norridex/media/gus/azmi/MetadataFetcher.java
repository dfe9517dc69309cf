package com.norridex.media.gus.azmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page: /7.html on the stream's host and
 * port (a Shoutcast server's page), asked for as a browser asks, since such a server sends the
 * stream itself to other clients. The listener gets the status, or when the page can't be had,
 * an error and then {@link ShoutcastInfo#empty()}.
 */
public class MetadataFetcher extends MetadataTask<String, ShoutcastInfo> {

    public interface DownloadListener {
        void onDownloaded(ShoutcastInfo info);

        /**
         * @param stream the stream whose status page can't be had (the screens keep it, so that they
         *               don't ask again for the status of a stream whose server has no status page)
         * @param code {@link #ERROR_HTTP}, {@link #ERROR_CONNECTION} or {@link #ERROR_NOT_STATUS}
         */
        void onError(String stream, int code);
    }

    /** The server answered the status page's address with an HTTP error: it has no status page. */
    public static final int ERROR_HTTP = -1;
    /** The server could not be reached (it may be, later). */
    public static final int ERROR_CONNECTION = -2;
    /** The server's page holds no status line. */
    public static final int ERROR_NOT_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final DownloadListener listener;
    private String stream;
    private int error;

    public MetadataFetcher(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        stream = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(stream), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
                error = info == null ? ERROR_NOT_STATUS : 0;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(stream, error);
            info = ShoutcastInfo.empty();
        }
        listener.onDownloaded(info);
    }

    /** The page, up to 64 kB: a status page is one line. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; out.size() < 65536 && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

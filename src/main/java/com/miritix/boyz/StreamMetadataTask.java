/*
 * Fetches a stream server's /7.html status page on a background thread and turns its
 * comma-separated line into an IcecastMetadata. doInBackground derives the page URL from the
 * stream URL, reads the body and calls parse. On any failure it records a negative code in
 * errorStatus and returns null. onPostExecute runs on the main thread and reports to the
 * PlaylistListener: onError with the stream URL and that code when there is no result, then
 * onMetadata in every case, with null after a failure.
 */
package com.miritix.boyz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a live stream's server: "current listeners, status, peak,
 * max, unique listeners, bitrate, song title" in the page body.
 */
public class StreamMetadataTask extends TrackInfoTask<String, IcecastMetadata> {
    /**
     * Negative codes handed to PlaylistListener.onError. A page without the seven fields, an I/O
     * failure (timeouts and malformed URLs included) and a non-2xx reply each get their own code.
     */
    static final int STATUS_NO_FIELDS = -1;
    static final int STATUS_IO_ERROR = -2;
    static final int STATUS_HTTP_ERROR = -3;

    // A browser agent: a SHOUTcast v1 server sends the stream itself to other clients.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final PlaylistFetcher.PlaylistListener listener;
    private String url;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards, so the
     * callback sees the value set here; only failure paths set it.
     */
    private int errorStatus;

    public StreamMetadataTask(PlaylistFetcher.PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected IcecastMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Anything outside 200 to 299 counts as an HTTP error, and then no body is read.
            if (code < 200 || code >= 300) {
                errorStatus = STATUS_HTTP_ERROR;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server names.
            IcecastMetadata metadata = parse(body.toString("UTF-8"));
            if (metadata == null) {
                errorStatus = STATUS_NO_FIELDS;
            }
            return metadata;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = STATUS_IO_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The seven fields of the page's text, or null when it has no such line. */
    static IcecastMetadata parse(String html) {
        // Tags are stripped first, and the limit of 7 keeps any further commas inside the title.
        // "<body>3,1,5,100,4,128,A - B, Live</body>" gives fields[6] = "A - B, Live". The six
        // numbers are trimmed but the title is kept as it is.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        IcecastMetadata metadata = new IcecastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }

    @Override
    protected void onPostExecute(IcecastMetadata metadata) {
        // After a failure both callbacks run, onError first and then onMetadata(null).
        if (metadata == null) {
            listener.onError(url, errorStatus);
        }
        listener.onMetadata(metadata);
    }
}

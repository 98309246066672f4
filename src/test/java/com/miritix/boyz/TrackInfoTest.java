/*
 * Exercises three background tasks, StreamMetadataTask, FileMetadataTask and AssetLoadTask, and
 * the listeners they call on the main thread. Each task is started with execute and its get is
 * awaited for up to 20 seconds. The main looper is then idled so the posted result reaches a
 * listener, which appends a word to calls and keeps the last value in metadata or info. serve
 * swaps in a loopback server that answers every path with a fixed code and body, optionally
 * recording path and User-Agent. Tags come from ShadowMediaMetadataRetriever entries keyed by data
 * source.
 */
package com.miritix.boyz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info: the stream status page, the tags of a file and of an asset, and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private final List<String> calls = new ArrayList<>();
    private IcecastMetadata metadata;
    private TrackInfo info;
    /**
     * onError logs both status and url so tests can check which request failed; a null result is
     * logged as "metadata null", apart from a real one.
     */
    private final PlaylistFetcher.PlaylistListener streamListener = new PlaylistFetcher.PlaylistListener() {
        @Override
        public void onMetadata(IcecastMetadata m) {
            metadata = m;
            calls.add(m == null ? "metadata null" : "metadata");
        }

        @Override
        public void onError(String url, int status) {
            calls.add("error " + status + " " + url);
        }
    };
    private final TrackInfoCallback tagsCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo i) {
            info = i;
            calls.add("tags");
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves /7.html with the given code and body; returns the stream url on that server. */
    private String serve(final int code, final String body, final List<String> agents) throws Exception {
        // Only one server runs at a time; each call binds a new port, so earlier urls point at a
        // dead port.
        if (server != null) {
            server.stop(0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (agents != null) {
                agents.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The server answers any path, so the tests check in the agent log which page the task
        // really asked for.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
    }

    private void finish(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        // get only waits for the background work; the result is posted to the main looper and
        // reaches the listener only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> fetch(String url) throws Exception {
        calls.clear();
        finish(new StreamMetadataTask(streamListener).execute(url));
        // A copy, so the next fetch clearing calls doesn't change a list already returned.
        return new ArrayList<>(calls);
    }

    @Test
    public void statusPageIsParsedIntoTheFields() throws Exception {
        List<String> agents = new ArrayList<>();
        String url = serve(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Artist - Song, live</body></html>", agents);

        assertEquals(Arrays.asList("metadata"), fetch(url));
        // Fields are read in order: "12,1,30,100,9,128,…" gives current 12, status 1, peak 30, max
        // 100, unique 9 and bitrate 128.
        assertEquals(1, metadata.status);
        assertEquals(12, metadata.currentListeners);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // Everything after the sixth comma is the title, so its own comma survives.
        assertEquals("Artist - Song, live", metadata.getSongTitle());
        // The status page of the stream's server, asked for as a browser.
        assertEquals(1, agents.size());
        assertTrue(agents.get(0), agents.get(0).startsWith("/7.html Mozilla/"));
    }

    @Test
    public void failuresReportTheirStatusThenNoMetadata() throws Exception {
        String url = serve(404, "<html><body>Not found</body></html>", null);
        // Each failure calls onError first and then onMetadata with null: status 404 gives -3, a
        // page without the seven fields gives -1, and so do seven fields that aren't numbers.
        assertEquals(Arrays.asList("error -3 " + url, "metadata null"), fetch(url));

        url = serve(200, "<html><body>Welcome</body></html>", null);
        assertEquals(Arrays.asList("error -1 " + url, "metadata null"), fetch(url));

        url = serve(200, "<body>a,b,c,d,e,f,g</body>", null);
        assertEquals(Arrays.asList("error -1 " + url, "metadata null"), fetch(url));

        server.stop(0);
        server = null;
        // url still names the stopped server's port, so the connection fails and the status is -2.
        assertEquals(Arrays.asList("error -2 " + url, "metadata null"), fetch(url));
    }

    @Test
    public void tagsOfAFileReachTheCallback() throws Exception {
        String uri = "http://127.0.0.1:1/track.mp3";
        // Artist is keyed by a DataSource with empty headers and album by the plain string; the
        // task's lookup must match both for both tags to arrive.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        finish(new FileMetadataTask(tagsCallback).execute(uri));
        assertEquals(Arrays.asList("tags"), calls);
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        // A tag with no entry comes back as an empty string, not null.
        assertEquals("", info.year);

        // An unreadable track still answers, with blank tags.
        String path = "/sdcard/broken.mp3";
        // Opening this source throws, yet the task still calls back once, with every tag blank.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        finish(new FileMetadataTask(tagsCallback).execute(path));
        assertEquals(Arrays.asList("tags", "tags"), calls);
        assertNotNull(info);
        assertEquals("", info.artist + info.album + info.title + info.year);
    }

    @Test
    public void tagsOfAnAssetReachTheCallback() throws Exception {
        File file = File.createTempFile("asset", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        finish(new AssetLoadTask(tagsCallback).execute(fd));
        assertEquals(Arrays.asList("tags"), calls);
        assertEquals("Song", info.title);
        assertEquals("1999", info.year);
        assertEquals("", info.artist);
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        String url = serve(200, "<body>1,1,1,1,1,64,Title</body>", null);
        StreamMetadataTask task = new StreamMetadataTask(streamListener);
        task.execute(url).get(20, TimeUnit.SECONDS);
        // The result is done but not yet delivered when the screen cancels the task.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither onMetadata nor onError may be called, so calls stays empty.
        assertEquals(new ArrayList<String>(), calls);
    }
}

/*
 * Robolectric tests of Audio550105's track info dialog. A shadowed MediaMetadataRetriever supplies
 * tags for a file item. For a stream item, a local HTTP server drops every request and counts the
 * hits, so the status page can be shown to be requested in the first round only. trackInfo
 * performs one lookup and waits, in real time, for the resulting AlertDialog.
 */
package com.miritix.boyz;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What Audio550105's track info does beyond the shared screen jobs: a file's title tag replaces the
 * row title, and a stream whose status fetch failed in any way is not fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio550105Test {

    /** What the context entry "track info" (group 6) does; returns the info dialog once shown. */
    private static Dialog trackInfo(Audio550105 screen, AudioItem item) throws Exception {
        // Must be set before the dialog is shown, because the wait below treats a null
        // trackInfoItem as the lookup having finished.
        screen.trackInfoItem = item;
        screen.showDialog(Audio550105.DIALOG_GETTING_TRACK_INFO);
        long end = System.currentTimeMillis() + 20000;
        // The lookup runs on a background thread, so the loop sleeps and idles the main looper to
        // run its result, for up to 20 s.
        while (screen.trackInfoItem != null || !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void fileTagsFillTheTrackInfoTitleFirst() throws Exception {
        String uri = "http://127.0.0.1:9/song.mp3";
        // The shadow retriever answers for this data source, which is built from the same URI and
        // an empty header map.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        Audio550105 screen = Robolectric.buildActivity(Audio550105.class).setup().get();
        // The title tag replaces "Row title", the album tag fills album_text, and the row's
        // description stays.
        Dialog info = trackInfo(screen, new AudioItem("Row title", "About it", uri, AudioItem.Source.FILE));
        assertEquals("Tagged title", text(info, R.id.title_text));
        assertEquals("The Album", text(info, R.id.album_text));
        assertEquals("About it", text(info, R.id.description_text));
    }

    @Test
    public void streamWhoseStatusFetchFailedIsNotFetchedAgain() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Closing without a reply gives the client an I/O error on every request.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            exchange.close(); // no reply: an I/O error for the client
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Audio550105 screen = Robolectric.buildActivity(Audio550105.class).setup().get();
            int fetched = 0;
            for (int round = 0; round < 2; round++) {
                Dialog info = trackInfo(screen, new AudioItem("Radio", "About it", uri, AudioItem.Source.STREAM));
                assertEquals("Radio", text(info, R.id.title_text));
                assertEquals("About it", text(info, R.id.description_text));
                // The hit count taken after the first round must not grow in the second.
                if (round == 0) {
                    fetched = hits.get();
                    assertTrue(fetched > 0);
                }
            }
            assertEquals(fetched, hits.get());
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Uses a local HTTP server to check that Audio550101 requests a stream's status page once and,
 * after that fetch has failed, shows the track info dialog again without a second request. Each
 * round sets the pending item, shows dialog 3, waits in real time for the background fetch and
 * checks the dialog's title and description.
 */
package com.miritix.boyz;

import android.app.Dialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What only Audio550101 does: a stream whose status fetch failed in any way (here an I/O error,
 * which the other screens retry) is not fetched again; its track info shows the title alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio550101Test {
    @Test
    public void streamWhoseStatusFetchFailedIsNotFetchedAgain() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            exchange.close(); // no reply: an I/O error for the client
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Audio550101 screen = Robolectric.buildActivity(Audio550101.class).setup().get();
            int fetched = 0;
            for (int round = 0; round < 2; round++) {
                // what the context entry "track info" (group 6) does
                screen.pendingTrackInfoItem = new AudioItem("Radio", "About it", uri, AudioItem.Source.STREAM);
                screen.showDialog(3);
                long end = System.currentTimeMillis() + 20000;
                // Sleeps in real time because the fetch runs on a background thread, and idles the
                // main looper to run its posted result. The wait ends when the pending item is
                // cleared and an AppCompat AlertDialog is the latest dialog, or fails after 20 s.
                while (screen.pendingTrackInfoItem != null || !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)) {
                    assertTrue("timed out", System.currentTimeMillis() < end);
                    Thread.sleep(10);
                    ShadowLooper.idleMainLooper();
                }
                // One more idle runs anything posted after the dialog appeared.
                ShadowLooper.idleMainLooper();
                Dialog info = ShadowDialog.getLatestDialog();
                assertTrue(info.isShowing());
                assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
                assertEquals("About it", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
                // Only the first round may reach the server.
                if (round == 0) {
                    fetched = hits.get();
                    assertTrue(fetched > 0);
                }
            }
            // The second round must have added no hits.
            assertEquals(fetched, hits.get());
        } finally {
            server.stop(0);
        }
    }
}

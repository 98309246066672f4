/*
 * Tests Playlist's navigation, shuffling, persistence and expansion under Robolectric. Lists are
 * built by PlaylistExpander.expand(...).build() from four parallel arrays: uris, titles,
 * descriptions and types. They are saved and reread by PlaylistLoader through the app's private
 * files, addressed by file name. The expansion test fetches m3u, pls and RSS bodies from an
 * HttpServer that serve() starts on 127.0.0.1. The server field is shared between serve() and
 * tearDown, which stops the server after each test that started one.
 */
package com.miritix.boyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application context. writeFile and PlaylistLoader both reach files by bare
     * name in its private files directory, so a file written here is found by load().
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        // Only tests that call serve() set server. stop(0) closes it without waiting for open
        // exchanges.
        if (server != null)
            server.stop(0);
    }

    /**
     * Every item gets type "stream". The titles argument receives the uris themselves and the
     * descriptions argument receives an array of nulls, so items differ only by uri.
     */
    static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "stream");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "name");
        expander.listId = id;
        return expander.expand(uris, uris, new String[uris.length], types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatModeAndPlayOrder() {
        Playlist p = list("l", "a", "b", "c");
        // Indices outside 0..size-1 give null rather than throwing.
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
        // An out-of-range index is not stored; the cursor reads -1, meaning no current item.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());

        // From -1, one automatic step lands on the first item, 0.
        assertTrue(p.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // Previous from 0 wraps to the last item, index 2 of three.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // With the list's initial repeat mode, an automatic step at the end fails and keeps the
        // cursor. A manual step still wraps to 0.
        assertFalse(p.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // In ONE_TRACK mode an automatic step replays index 0, while a manual step still moves on
        // to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // In ALL_TRACKS mode an automatic step at the end wraps from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        // Shuffled: display order and cursor stay, the steps visit every item once in play order.
        Playlist same = list("l", "a", "b", "c");
        // A separate instance with the same uris in the same order counts as the same order.
        assertTrue(p.hasSameOrder(same));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        int[] cycle = new int[3];
        // Reshuffles until the play order from 0 comes out as 0, 2, 1, giving up after 100 tries.
        // cycle[0] is always 0 because the cursor is set to 0 before stepping.
        for (int tries = 0; tries < 100 && !Arrays.equals(cycle, new int[] {0, 2, 1}); tries++) {
            p.shuffle();
            p.setCurrentIndex(0);
            for (int i = 0; i < 3; i++) {
                cycle[i] = p.getCurrentIndex();
                p.advance(Playlist.AdvanceSource.MANUAL);
            }
        }
        assertTrue(Arrays.equals(cycle, new int[] {0, 2, 1}));
        // Three manual steps through a three-item cycle come back to the start, 0.
        assertEquals(0, p.getCurrentIndex());
        // Previous follows play order backwards: in 0, 2, 1 the item before 0 is 1.
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        // Display order is unchanged, since getItem(1) is still "b", yet hasSameOrder now fails.
        // The comparison is therefore over play order.
        assertFalse(p.hasSameOrder(same));
        assertEquals("b", p.getItem(1).uri);
        assertEquals(1, p.indexOf("b"));
        assertEquals(1, p.indexOf(p.getItem(1)));
        // An item with the same uri but taken from another list is not found, so indexOf(item)
        // does not match by uri alone.
        assertEquals(-1, p.indexOf(same.getItem(1)));
    }

    @Test
    public void listsBuiltOrLoadedInShuffleModePlayInAShuffledOrder() throws IOException {
        // Twenty items make a shuffle that matches display order unlikely, 1 in 20!.
        String[] uris = new String[20];
        for (int i = 0; i < uris.length; i++)
            uris[i] = "u" + i;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("s", "name");
        // Shuffle mode is set before expand, so build() already yields a shuffled play order.
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        String[] types = new String[uris.length];
        Arrays.fill(types, "stream");
        Playlist built = expander.expand(uris, uris, new String[uris.length], types).build();
        assertShuffled(built);

        // The list is saved and loaded again, and it must still play shuffled. The mode survives
        // the round trip and is applied on load.
        new Playlist.PlaylistLoader(built).save(context, "shuffled.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "shuffled.json");
        assertShuffled(loader.toPlaylist(context));
    }

    /** Next from the start visits every item once, and not in display order (1 in 20! by chance). */
    private static void assertShuffled(Playlist p) {
        // Starts from a fresh cursor of -1, so step i should land on display index i only if the
        // order is unshuffled.
        Set<Integer> visited = new HashSet<Integer>();
        boolean inDisplayOrder = true;
        for (int i = 0; i < p.size(); i++) {
            assertTrue(p.advance(Playlist.AdvanceSource.MANUAL));
            visited.add(p.getCurrentIndex());
            inDisplayOrder &= p.getCurrentIndex() == i;
        }
        // size() successful steps that reach size() distinct indices mean no index was repeated.
        assertEquals(p.size(), visited.size());
        assertFalse(inDisplayOrder);
    }

    @Test
    public void loaderKeepsCreationTimeAndReportsMissingAndMalformedFiles() throws Exception {
        // The JSON uses unquoted keys and single quotes, and load() accepts it. created:1000 is
        // what loader.timestamp reports.
        writeFile("p.json", "{id:'A/playlist_0',name:'n',ownerClassName:'com.miritix.boyz.Audio549839',"
                + "folder:'f',creationMode:'AUTOMATIC',shuffleMode:'SHUFFLE',repeatMode:'ALL_TRACKS',"
                + "defaultArtist:'art',created:1000,items:[{title:'t',uri:'u',source:'FILE',year:'1999'}]}");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertEquals(1000, loader.timestamp);
        Playlist p = loader.toPlaylist(context);
        assertEquals("A/playlist_0", p.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(AudioItem.Source.FILE, p.getItem(0).source);
        assertEquals("1999", p.getItem(0).year);
        // A loaded list has no current item.
        assertEquals(-1, p.getCurrentIndex());

        new Playlist.PlaylistLoader(p).save(context, "copy.json");
        Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
        again.load(context, "copy.json");
        // Saving and reloading keeps the original 1000 rather than taking a new timestamp.
        assertEquals(1000, again.timestamp);
        Playlist copy = again.toPlaylist(context);
        assertEquals("f", copy.folder);
        assertEquals("art", copy.defaultArtist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
        assertTrue(copy.getItem(0).isSameAs(p.getItem(0)));

        // A file that was never written surfaces as FileNotFoundException from load().
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // The source value VINYL is not one load() accepts, so load() throws an IOException.
        writeFile("bad.json", "{items:[{uri:'u',source:'VINYL'}]}");
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // With a cancel reason set before load, load() returns normally and toPlaylist gives null.
        // hasFailed stays false, because cancelling is not a failure.
        cancelled.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
        cancelled.load(context, "copy.json");
        assertNull(cancelled.toPlaylist(context));
        assertFalse(cancelled.hasFailed());
    }

    private void writeFile(String name, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier file of the same name.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private String serve() throws IOException {
        // Port 0 lets the system choose a free port, which serve() reads back with getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The m3u has an #EXTINF title for its first entry, a blank line, and a relative entry.
        // The relative entry must resolve against the list's own URL.
        respond("/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:1/one?x=1\n\nrelative/two\n");
        respond("/list.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/p1\nTitle1=First\n"
                + "File2=http://127.0.0.1:1/p2\nVersion=2\n");
        // The middle RSS item has no enclosure. The description of the first is CDATA holding
        // markup.
        respond("/feed.rss", "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
                + "<item><title>Ep 1</title><description><![CDATA[<b>one</b>]]></description>"
                + "<enclosure url=\"http://127.0.0.1:1/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1:1/ep2.mp3\"/></item></channel></rss>");
        server.start();
        // No context is created for /gone, so requests to it get an error status from the server.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void respond(String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length is the UTF-8 byte count, not the character count, so the declared length
            // matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void expanderFetchesPlaylistsAndFeedsAndFailsOnlyWhenEveryFetchFails() throws IOException {
        String base = serve();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.defaultArtist = "Artist";
        // Trace of the 7 items. The m3u gives 2 and the pls gives 2. The feed gives 2, because its
        // item without an enclosure is dropped. The asset gives 1 and /gone gives 0: 2+2+2+1+0 =
        // 7.
        Playlist p = expander.expand(
                new String[] {base + "/list.m3u", base + "/list.pls", base + "/feed.rss", "a/t.wav", base + "/gone"},
                new String[] {"Res title", "Pls title", "Feed", "Asset", "Gone"},
                new String[] {"desc", "", "", "", ""},
                new String[] {"playlist", "playlist", "podcast", "asset", "podcast"}).build();
        assertNotNull(p);
        assertEquals(7, p.size());
        assertEquals("Radio One", p.getItem(0).title);
        assertEquals("http://127.0.0.1:1/one?x=1", p.getItem(0).uri);
        // The relative m3u entry has no #EXTINF, so it takes the title and description passed for
        // its list.
        assertEquals("Res title", p.getItem(1).title);
        assertEquals(base + "/relative/two", p.getItem(1).uri);
        assertEquals("desc", p.getItem(1).description);
        assertTrue(p.getItem(1).source.isLiveStream());
        assertEquals("First", p.getItem(2).title);
        // The second pls entry has no TitleN line and takes "Pls title".
        assertEquals("Pls title", p.getItem(3).title);
        assertEquals("Ep 1", p.getItem(4).title);
        assertEquals("<b>one</b>", p.getItem(4).description);
        assertTrue(p.getItem(4).isCacheable());
        assertEquals("http://127.0.0.1:1/ep2.mp3", p.getItem(5).uri);
        assertTrue(p.getItem(6).isAsset());
        // Only the asset has no artist of its own, so it gets defaultArtist.
        assertEquals("Artist", p.getItem(6).artist);
        assertEquals("id", p.id);
        // After build() the expander reports that it was started and is no longer running.
        assertTrue(expander.isStarted());
        assertFalse(expander.isRunning());

        // When every fetch fails, build() returns null. Contrast the first expand, where one
        // failure among successes still yields a list.
        assertNull(new Playlist.PlaylistExpander("id", "n").expand(new String[] {base + "/gone", "http://127.0.0.1:1/x"},
                new String[2], new String[2], new String[] {"podcast", "playlist"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "n");
        // A cancelled expander builds an empty list rather than null.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(new String[] {base + "/list.m3u"}, new String[1], new String[1],
                new String[] {"playlist"}).build().size());
    }

    @Test
    public void expandableOnlyWithFetchedTypesAndResourceListsNeedNoNetwork() {
        // The screen's resource arrays hold only types that need no fetch, so the list is not
        // expandable.
        assertFalse(Playlist.isExpandable(context, R.array.Audio549839_track_types, R.array.Audio549839_track_files));
        Playlist p = new Playlist.PlaylistExpander(context).addFromResources(context, R.array.Audio549839_track_files,
                R.array.Audio549839_track_titles, R.array.Audio549839_track_descriptions,
                R.array.Audio549839_track_types).build();
        Set<AudioItem.Source> sources = new HashSet<AudioItem.Source>();
        for (int i = 0; i < p.size(); i++)
            sources.add(p.getItem(i).source);
        // The resource list holds at least one item of every AudioItem.Source, and exactly one
        // item per entry in the files array.
        assertEquals(new HashSet<AudioItem.Source>(Arrays.asList(AudioItem.Source.values())), sources);
        assertEquals(context.getResources().getStringArray(R.array.Audio549839_track_files).length, p.size());
    }
}

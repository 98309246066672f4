/*
 * Exercises a per-screen playlist manager service by calling onHandleIntent directly with LOAD,
 * EXPAND, SAVE and CANCEL requests, checking the broadcast each gives, the status that readStatus
 * returns, and the static current playlist. setUp clears that static playlist and records every
 * broadcast under the manager's prefix, so handle can require exactly one result per request once
 * the main looper is drained. The last test pairs each screen's manager with an AudioService whose
 * play waits on that screen's playlist ID, and shows the expanded list reaching the service.
 */
package com.miritix.boyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P is this screen's manager prefix for actions and broadcasts; E is the extra key prefix,
     * which has no screen part.
     */
    private static final String P = "com.miritix.boyz.Audio549839.PlaylistManager.", E = "com.miritix.boyz.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private Audio549839_PlaylistManager manager;

    @Before
    public void setUp() {
        // The current playlist is static, so it is reset to keep one test's list from reaching the
        // next.
        Audio549839_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio549839_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void writeList(String name, long created) throws Exception {
        OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
        // Writes a one-item list whose created time the caller picks; load judges the file's age
        // from it.
        out.write(("{id:'Audio549839/playlist_0',shuffleMode:'SEQUENTIAL',repeatMode:'OFF',created:" + created
                + ",items:[{title:'t',uri:'http://127.0.0.1:1/a.mp3',source:'FILE'}]}").getBytes("UTF-8"));
        out.close();
    }

    /** Runs the request and returns the one broadcast it gave. */
    private Intent handle(Intent request) {
        received.clear();
        manager.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        // Requires exactly one broadcast; EXPAND with saving gives two, so the tests of it read
        // received directly.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private Intent load(String fileName, Long maxAge) {
        Intent intent = new Intent(P + "action.LOAD").putExtra(E + "FILENAME", fileName);
        // A null maxAge leaves the extra out, so the manager's own age limit applies.
        if (maxAge != null)
            intent.putExtra(E + "MAX_AGE_MILLISECS", maxAge.longValue());
        return handle(intent);
    }

    private String status() {
        return Audio549839_PlaylistManager.readStatus(app).name();
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception {
        // A list one second old loads; one two days old is refused as STALE under that limit, yet
        // the intent from createLoadIntent loads it.
        writeList("fresh.json", System.currentTimeMillis() - 1000);
        Intent loaded = load("fresh.json", null);
        assertEquals(P + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio549839/playlist_0", loaded.getStringExtra(E + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        assertEquals(1, Audio549839_PlaylistManager.getCurrentPlaylist().size());

        writeList("old.json", System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = load("old.json", null);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(E + "STATUS"));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", handle(Audio549839_PlaylistManager.createLoadIntent(app, "old.json")).getAction());

        // A missing file and unparsable content each report their status in the STATUS extra, and
        // readStatus keeps the last one.
        assertEquals("NOT_FOUND", load("none.json", 0L).getStringExtra(E + "STATUS"));
        OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        assertEquals("ERROR_LOADING", load("bad.json", 0L).getStringExtra(E + "STATUS"));
        assertEquals("ERROR_LOADING", status());
    }

    private Intent expandIntent() {
        // EXPAND names this screen's four string-array resources and asks for a save to the
        // screen's file afterwards.
        return new Intent(P + "action.EXPAND")
                .putExtra(E + "FILES_RES_ID", R.array.Audio549839_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio549839_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio549839_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio549839_track_types)
                .putExtra(E + "FILENAME", "Audio549839_playlist.json")
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * An expander with no tracks and only a default artist; expanding fills in the tracks, and the
     * first item takes that artist.
     */
    private static Playlist seed(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.defaultArtist = "Artist";
        return expander.build();
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndSaveRewritesTheFile() throws Exception {
        // EXPAND works on the current playlist, so a seed is set first; it broadcasts
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        Audio549839_PlaylistManager.setCurrentPlaylist(seed("Audio549839/playlist_0"));
        received.clear();
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("Audio549839/playlist_0", received.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals("SAVED", status());
        Playlist expanded = Audio549839_PlaylistManager.getCurrentPlaylist();
        int files = app.getResources().getStringArray(R.array.Audio549839_track_files).length;
        assertEquals(files, expanded.size());
        assertEquals("Artist", expanded.getItem(0).artist);
        // Reading the saved file back shows the save wrote every item from the files array.
        assertEquals(files, loadBack("Audio549839_playlist.json").size());

        Intent saved = handle(new Intent(P + "action.SAVE").putExtra(E + "FILENAME", "again.json"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(files, loadBack("again.json").size());

        // With no current playlist, SAVE and EXPAND both give an ERROR broadcast, each with its
        // own status.
        Audio549839_PlaylistManager.setCurrentPlaylist(null);
        Intent error = handle(new Intent(P + "action.SAVE").putExtra(E + "FILENAME", "again.json"));
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(E + "STATUS"));
        assertEquals("ERROR_EXPANDING", handle(expandIntent()).getStringExtra(E + "STATUS"));
    }

    /**
     * Parses the named app file and builds the playlist it describes.
     */
    private Playlist loadBack(String name) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, name);
        return loader.toPlaylist(app);
    }

    @Test
    public void cancelStopsTheManagerAndLaterRequestsReportCancelled() throws Exception {
        writeList("fresh.json", System.currentTimeMillis());
        // CANCEL goes through onStartCommand and stops the service; requests handled afterwards
        // report the CANCELLED status for their action and set no playlist.
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        Intent load = load("fresh.json", 0L);
        assertEquals(P + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(E + "STATUS"));
        assertNull(Audio549839_PlaylistManager.getCurrentPlaylist());

        Audio549839_PlaylistManager.setCurrentPlaylist(seed("Audio549839/playlist_0"));
        received.clear();
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(E + "STATUS"));
    }

    /** Each manager hands the expanded list (not the seed) to a play that waits for it. */
    @Test
    public void everyManagerHandsTheExpandedListToAWaitingPlay() {
        // Screen names whose managers, prefixes and resource arrays all follow the same naming
        // pattern.
        String[] screens = {"Audio549839", "Audio550101", "Audio550103", "Audio550105"};
        for (String screen : screens) {
            ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
            AudioService service = controller.get();
            // Index 2 of each screen's file array is the track the waiting play asks for.
            String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
            String uri = files[2];
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
            String id = screen + "/playlist_0";
            // No playlist with this ID is loaded, so the play waits on this screen's manager
            // prefix.
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.miritix.boyz.extra.PLAYLIST_ID", id)
                    .putExtra("com.miritix.boyz.extra.TRACK_INDEX", 2)
                    .putExtra("com.miritix.boyz.extra.PLAYLIST_MANAGER_PREFIX", "com.miritix.boyz." + screen + ".PlaylistManager."), 0, 1);
            Intent expand = expandIntent();
            // The lowercased names map to track_files, track_titles and track_descriptions;
            // "track_types" loses its "track_" part and becomes track_types after the prefix is
            // added.
            for (String res : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
                expand.putExtra(E + res + "_RES_ID", app.getResources().getIdentifier(
                        screen + "_track_" + res.toLowerCase().replace("track_", ""), "array", app.getPackageName()));
            // Each manager receives the EXPAND action under its own screen prefix.
            expand.setAction("com.miritix.boyz." + screen + ".PlaylistManager.action.EXPAND");
            Playlist expanded;
            // Each manager class keeps its own static current playlist, so the seed and the result
            // go through that class.
            if (screen.equals("Audio549839")) {
                Audio549839_PlaylistManager.setCurrentPlaylist(seed(id));
                manager.onHandleIntent(expand);
                expanded = Audio549839_PlaylistManager.getCurrentPlaylist();
            } else if (screen.equals("Audio550101")) {
                Audio550101_PlaylistManager.setCurrentPlaylist(seed(id));
                Robolectric.buildService(Audio550101_PlaylistManager.class).create().get().onHandleIntent(expand);
                expanded = Audio550101_PlaylistManager.getCurrentPlaylist();
            } else if (screen.equals("Audio550103")) {
                Audio550103_PlaylistManager.setCurrentPlaylist(seed(id));
                Robolectric.buildService(Audio550103_PlaylistManager.class).create().get().onHandleIntent(expand);
                expanded = Audio550103_PlaylistManager.getCurrentPlaylist();
            } else {
                Audio550105_PlaylistManager.setCurrentPlaylist(seed(id));
                Robolectric.buildService(Audio550105_PlaylistManager.class).create().get().onHandleIntent(expand);
                expanded = Audio550105_PlaylistManager.getCurrentPlaylist();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, files.length, expanded.size());
            // assertSame shows the service plays the manager's expanded object itself, not the
            // seed.
            assertSame(screen, expanded, service.getPlaylist());
            assertEquals(screen, AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertEquals(screen, uri, service.getCurrentItem().uri);
            // Each screen gets its own service, which is destroyed before the next screen starts.
            controller.destroy();
        }
    }
}

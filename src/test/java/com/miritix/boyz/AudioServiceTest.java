/*
 * Drives AudioService under Robolectric through its start-command entry point and checks playback
 * changes, the broadcasts it sends, its foreground notification, repeat and shuffle on track end,
 * playing a cached copy, error reporting, and deferred play that waits for a playlist manager.
 * setUp clears the shared cache, gives three URIs fake media of 1000 ms, builds a three-track
 * playlist and a created service, and records every local broadcast the service sends. Commands go
 * through send, which calls onStartCommand and then drains the main looper, so posted work and
 * broadcasts have happened before events() reads and clears the record.
 */
package com.miritix.boyz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every intent extra key the service reads or writes; each key is built as X plus
     * the extra's name.
     */
    private static final String X = "com.miritix.boyz.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts recorded by the receiver from setUp, in arrival order; events() and the error
     * check read it.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // Resets the process-wide cache entry so that a cached copy installed by an earlier test
        // cannot make the service play a file instead of streaming.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Each URI gets a 1000 ms duration so ShadowMediaPlayer can prepare and play it; endTrack
        // depends on that length.
        for (String uri : new String[] {"http://127.0.0.1:1/a", "http://127.0.0.1:1/b", "http://127.0.0.1:1/c"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list = PlaylistTest.list("Audio549839/playlist_0", "http://127.0.0.1:1/a", "http://127.0.0.1:1/b", "http://127.0.0.1:1/c");
        // The notification's content intent is checked against this class in the first test.
        list.ownerClassName = "com.miritix.boyz.Audio549839";
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The playlist is set before any command, since send passes only a track index and no
        // playlist.
        service.setPlaylist(list);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.miritix.boyz.broadcast." + b);
        // Every category on a broadcast must appear in the filter for it to match, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Passes -1 where the action takes no index; the first test shows that play with -1 resumes
     * the playlist's current index.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(X + "TRACK_INDEX", index), 0, 1);
        idle();
    }

    /**
     * Runs everything posted to the main looper without moving the clock, so queued media
     * callbacks and broadcasts are delivered.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void endTrack() {
        // 1001 ms is one past the 1000 ms duration given in setUp, so the shadow player completes
        // the track and the service's end-of-track handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    /** The broadcasts received since the last call, as action or STATE names. */
    private String events() {
        // State broadcasts show as their STATE extra, text and position ones with a TEXT: or
        // POSITION: prefix, others by action name; playing index 1 gives "Preparing TRACK_CHANGED
        // TEXT:<uri> Playing".
        StringBuilder out = new StringBuilder();
        for (Intent i : received) {
            String action = i.getAction().substring("com.miritix.boyz.broadcast.".length());
            out.append(action.equals("STATE_CHANGED") ? i.getStringExtra(X + "STATE")
                    : action.equals("NOW_PLAYING_TEXT_CHANGED") ? "TEXT:" + i.getStringExtra(X + "NOW_PLAYING_TEXT")
                    : action.equals("POSITION_CHANGED") ? "POSITION:" + i.getIntExtra(X + "SEEK_POSITION", -1)
                    : action).append(' ');
        }
        // Clearing makes each call report only what happened since the previous one; a bare
        // events() call discards earlier broadcasts.
        received.clear();
        return out.toString().trim();
    }

    @Test
    public void playsPausesResumesSeeksAndStopsWithItsBroadcastsAndNotification() {
        // Index 1 selects the second URI, and the now-playing text reported for it is that URI.
        send(service.getPlayAction(), 1);
        assertEquals("Preparing TRACK_CHANGED TEXT:http://127.0.0.1:1/b Playing", events());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
        // The notification must open the playlist's ownerClassName with fromNotification set to
        // true.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("com.miritix.boyz.Audio549839",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));

        // A seek reports the new position in one POSITION_CHANGED broadcast.
        service.seekTo(400);
        idle();
        assertEquals("POSITION:400", events());

        // Pausing leaves the foreground but keeps the notification; only the later stop removes it
        // and stops the service itself.
        send(service.getPauseAction(), -1);
        assertEquals("Paused", events());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        send(service.getPlayAction(), 1);
        assertEquals("Playing", events());
        // Resuming keeps the paused position, so it is at least the 400 ms seek.
        assertTrue(service.getPosition() >= 400);

        send(service.getStopAction(), -1);
        assertEquals("Stopped", events());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Stop cleared the current item but left the list's index at 1, so play with no index
        // starts track 1 again.
        send(service.getPlayAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void previousAndNextWrapAndPlay() {
        send(service.getPlayAction(), 0);
        // Previous from index 0 wraps to the last track, and next from there wraps back to 0.
        send(service.getPreviousAction(), -1);
        assertEquals("http://127.0.0.1:1/c", service.getCurrentItem().uri);
        send(service.getNextAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void trackEndAppliesRepeatAndShuffle() {
        send(service.getPlayAction(), 1);
        // With repeat off, the end of track 1 moves to 2; the end of track 2, the last, stops
        // playback instead of wrapping.
        endTrack();
        assertEquals(2, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // Discards the broadcasts of this play so the next check sees only what the track end
        // caused.
        events();
        // With ONE_TRACK the same index restarts and gives the full preparing sequence again.
        endTrack();
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Preparing TRACK_CHANGED TEXT:http://127.0.0.1:1/a Playing", events());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // ALL_TRACKS wraps from the last index, 2, to 0.
        endTrack();
        assertEquals(0, list.getCurrentIndex());

        // Shuffled: the track after 0 is the one the play order names, until 0 is reached again.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        int[] order = new int[3];
        // Reshuffles until the tracks after 0 are 2 then 1, with at most 100 tries; advance moves
        // the current index, and the assertion below fails if no try gives that order.
        for (int tries = 0; tries < 100 && order[1] != 2; tries++) {
            list.shuffle();
            list.setCurrentIndex(0);
            for (int i = 1; i < 3; i++) {
                list.advance(Playlist.AdvanceSource.MANUAL);
                order[i] = list.getCurrentIndex();
            }
        }
        assertArrayEquals(new int[] {0, 2, 1}, order);
        // Play resets to index 0, then track ends follow the shuffled order 0, 2, 1 and back to 0,
        // since repeat is still ALL_TRACKS.
        send(service.getPlayAction(), 0);
        endTrack();
        assertEquals(2, list.getCurrentIndex());
        endTrack();
        assertEquals(1, list.getCurrentIndex());
        endTrack();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void playsTheCachedCopyAndReportsErrors() throws IOException {
        String uri = "http://127.0.0.1:1/cached.mp3";
        // Two file tracks with titles: the first gets a cached copy, and the second's source
        // throws when prepared.
        Playlist files = new Playlist.PlaylistExpander("files", null).expand(new String[] {uri, "http://127.0.0.1:1/bad"},
                new String[] {"Cached", "Bad"}, new String[2], new String[] {"file", "file"}).build();
        File copy = cachedCopy(uri);
        // Media info is given for the copy's path rather than the URI, so playback succeeds only
        // if the service opens the cached file, which isStreaming false confirms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        service.setPlaylist(files);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertFalse(service.isStreaming());
        events();

        // Preparing the second source throws IOException; the service reports it as an ERROR
        // broadcast whose message names the title "Bad", and the playlist ends Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/bad"), new IOException("no"));
        send(service.getPlayAction(), 1);
        Intent error = received.get(received.size() - 1);
        assertEquals("com.miritix.boyz.broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.audio_player_error, "Bad"), error.getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, files.playbackState);
    }

    /** An empty file that the app's cache holds for uri. */
    private static File cachedCopy(String uri) throws IOException {
        // Pinning uri and creating the file at getPath gives the cache a copy of uri; putCache
        // installs it under the same key that setUp resets.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPinned(uri, true);
        File copy = new File(cache.getPath(uri));
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        AudioCacheService.putCache("audio_cache.dat", cache);
        return copy;
    }

    @Test
    public void deferredPlayWaitsForTheLoadedOrExpandedListAndGivesUpOnAManagerError() throws IOException {
        String prefix = "com.miritix.boyz.Audio550101.PlaylistManager.";
        Intent load = Audio550101_PlaylistManager.createLoadIntent(app, "Audio550101_playlist.json");
        // Play names a playlist ID that is not loaded, with a manager prefix and a load intent;
        // the service starts that intent and stays Stopped until a matching list arrives.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", "Audio550101/playlist_0").putExtra(X + "TITLE", "Deferred")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        Playlist other = PlaylistTest.list("Audio550101/playlist_0", "http://127.0.0.1:1/a", "http://127.0.0.1:1/b");
        // A loaded list with a different ID is ignored; only the one whose ID matches the waiting
        // play replaces the playlist, starting index 1 with the given title as text.
        AudioService.onPlaylistLoaded(list);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        AudioService.onPlaylistLoaded(other);
        idle();
        assertEquals(other, service.getPlaylist());
        assertEquals("http://127.0.0.1:1/b", service.getCurrentItem().uri);
        assertEquals("Deferred", service.getNowPlayingText());

        // Not loaded: the screen expands the list, and the expanded list completes the wait.
        String uri = "http://127.0.0.1:1/c";
        File copy = cachedCopy(uri);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(X + "TRACK_INDEX", 0)
                .putExtra(X + "PLAYLIST_ID", "Audio550101/other").putExtra(X + "PLAYLIST_MANAGER_PREFIX", prefix), 0, 1);
        // PLAYLIST_NOT_LOADED from the manager keeps the wait open, and an expanded list with the
        // matching ID completes it, playing from the cached copy.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        Playlist expanded = new Playlist.PlaylistExpander("Audio550101/other", null).expand(new String[] {uri},
                new String[] {"Downloaded"}, new String[1], new String[] {"file"}).build();
        AudioService.onPlaylistExpanded(expanded);
        idle();
        assertEquals(expanded, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertFalse(service.isStreaming());

        // The manager's ERROR drops the wait.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(X + "PLAYLIST_ID", "Audio550101/third")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", prefix), 0, 1);
        events();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(prefix + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertEquals("ERROR", events());
        Playlist late = PlaylistTest.list("Audio550101/third", "http://127.0.0.1:1/a");
        AudioService.onPlaylistLoaded(late);
        idle();
        assertEquals(expanded, service.getPlaylist());
    }
}

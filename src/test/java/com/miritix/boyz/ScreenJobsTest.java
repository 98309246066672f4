/*
 * Runs each user-facing job of the four playlist screens through the real UI. Each screen is
 * opened the way the launcher does, by clicking its row in MainActivity and starting the captured
 * intent. idle() pumps the main looper and hands intents started for AudioService straight to its
 * onStartCommand. It queues intents for other services in `started`, where tests pick them up with
 * takeStarted and drive FileDownloader themselves. Network jobs use serveLocally, which must run
 * before any other open(), since it opens, swaps the service's list, and reopens. tearDown
 * destroys the screen and both services and resets static cache and DataSource state shared across
 * runs.
 */
package com.miritix.boyz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a playlist screen, each once, through the screen as the launcher opens it,
 * with the app's AudioService and AudioCacheService bound to it. Up navigation is covered for every
 * listed screen by AppBaseTest. Each screen is built from its resource arrays: asset, asset, file,
 * stream; the network jobs give the service a list of the same id whose file and stream live on a
 * 127.0.0.1 server, which the screen adopts as it does any list the service already plays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ScreenJobsTest {
    /**
     * Indices into each screen's track arrays. Every test assumes these four rows exist in this
     * order.
     */
    private static final int ASSET = 0, ASSET2 = 1, FILE = 2, STREAM = 3;
    /**
     * Prefix of FileDownloader's intent extras, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.miritix.boyz.extra.";

    /**
     * "{0}" names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                // screen class, position in MainActivity's list
                {Audio549839.class, 0},
                {Audio550101.class, 1},
                {Audio550103.class, 2},
                {Audio550105.class, 3},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final int position;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Intents for services other than AudioService, collected by idle() and removed by
     * takeStarted().
     */
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    /**
     * Set only by serveLocally, which localFile() builds on.
     */
    private String base;

    public ScreenJobsTest(Class<? extends Activity> screenClass, int position) {
        this.screenClass = screenClass;
        this.position = position;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 60000 ms duration. This gives the seek bar's max of 60000
        // and the "1:00" total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A descriptor-based source is keyed by its offset alone. Metadata registered for an asset
        // in a test is then found when the app opens the same asset through its own descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screen binds with this START action. The shadow returns the already-created
        // service's binder, so the screen talks to the same `audio` instance the tests assert on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.miritix.boyz.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Null when a test failed before open().
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.onDestroy();
        cache.onDestroy();
        // Clears the static cache entry under the file name that
        // cacheEntriesAreReconciledWhenTheCacheConnects sets, since static state outlives this
        // test instance.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Drops the descriptor transform and any registered metadata before the next run.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    // --- harness: launcher, services, views, menus ---

    private Activity open(int autoPlayTrack) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.screen_list)).performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        // A negative track means the screen is opened without the AutoPlayTrack extra.
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // Lets binding and any start commands settle before the caller asserts.
        idle();
        return screen;
    }

    private void reopen() {
        // The old screen is fully torn down. Only what the services or stored state keep can carry
        // over to the new one.
        controller.pause().stop().destroy();
        open(-1);
    }

    /** Runs the main looper and hands AudioService the intents started for it; keeps the rest. */
    private void idle() {
        // At most 50 rounds. Each round runs queued looper work and dispatches one started
        // service, because onStartCommand can post further work. It stops as soon as no intent is
        // pending.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                // The round counter serves as startId.
                audio.onStartCommand(next, 0, i);
            } else {
                started.add(next);
            }
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 s, idling between checks so results posted back to the main looper by
        // background work are delivered.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    private Intent takeStarted(Class<?> service) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                // Removing inside the for-each loop is fine only because the method returns right
                // after. Continuing to iterate would throw ConcurrentModificationException.
                started.remove(intent);
                return intent;
            }
        }
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    private String[] array(String suffix) {
        // Looks the array up by name, for example <screen>_track_titles, because the screen class
        // is only known at run time.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screenClass.getSimpleName() + "_track_" + suffix, "array", app.getPackageName()));
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Null for a row that is not laid out, so a row scrolled out of view fails with its index.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(index);
        assertNotNull("row " + index, holder);
        return holder.itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    /** Long-presses a row; returns the context menu the screen builds, as shown. */
    private ListView contextMenu(int index) {
        assertTrue(row(index).performLongClick());
        idle();
        // The context menu is a framework AlertDialog. The track-info dialog is the
        // support-library one, which trackInfo() waits for by type.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private boolean hasContextItem(int index, int titleRes) {
        ListView list = contextMenu(index);
        // Dismissed at once so this dialog is not taken for the next one by getLatestDialog().
        ShadowDialog.getLatestDialog().dismiss();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Menu entries are matched by their displayed title string.
            if (app.getString(titleRes).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                return true;
            }
        }
        return false;
    }

    private void contextItem(int index, int titleRes) {
        ListView list = contextMenu(index);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(titleRes).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no context item " + app.getString(titleRes));
    }

    private void play(int index) {
        row(index).performClick();
        idle();
        // Playing must already hold after one idle(), with no waiting.
        assertTrue(audio.isPlaying());
    }

    /** The screen's own list with its file and stream served from 127.0.0.1, playing in the service. */
    private void serveLocally(final byte[] song, String statusPage) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the given bytes as audio/mpeg. Download tests use a 4000-byte body and check the
        // stored file's length against it.
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        // Status page for the rewritten stream. With the body "12,1,40,100,9,128,Song, with
        // comma", the test expects "Song, with comma": everything after the sixth comma, including
        // its own comma.
        server.createContext("/7.html", exchange -> {
            byte[] page = statusPage.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Opening first gives the service the screen's list, whose id the replacement must reuse
        // so the screen adopts it.
        open(-1);
        String id = audio.getPlaylist().id;
        String[] files = array("files");
        files[FILE] = base + "/song.mp3";
        // No handler exists for /live. Only the track-info status request is served for the
        // stream.
        files[STREAM] = base + "/live";
        Playlist local = new Playlist.PlaylistExpander(id, "local")
                .expand(files, array("titles"), array("descriptions"), array("types")).build();
        audio.setPlaylist(local);
        reopen();
    }

    private String localFile() {
        return base + "/song.mp3";
    }

    // --- the jobs ---

    @Test
    public void showsTheTrackListFromTheResources() {
        open(-1);
        String[] titles = array("titles");
        String[] descriptions = array("descriptions");
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // One row per title in the resource arrays.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }
        // Before anything plays, the title area shows the no_track text.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void bannerSlotStaysEmpty() {
        open(-1);
        View ads = screen.findViewById(R.id.contentAdLayout);
        // The ad container is hidden.
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void tappedRowPlaysThatTrack() {
        open(-1);
        play(ASSET2);
        assertEquals(array("titles")[ASSET2], audio.getCurrentItem().title);
        // Only the playing row shows its state marker.
        assertEquals(View.VISIBLE, row(ASSET2).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, row(ASSET).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void pauseAndPlayButtons() {
        open(-1);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // While playing the play button is hidden; pausing shows it again.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void previousAndNextMoveThePlayingTrack() {
        open(-1);
        play(ASSET);
        click(R.id.next);
        assertEquals(array("titles")[ASSET2], audio.getCurrentItem().title);
        // Both the service and the screen's title move to the next track.
        assertEquals(array("titles")[ASSET2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(array("titles")[ASSET], audio.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(-1);
        play(ASSET);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // fromUser is true, as for a drag. 30000 ms gives a position of 30 s and the text "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audio.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void titleTimeAndProgressFollowPlaybackAndTheTimeBlinksWhilePaused() {
        open(-1);
        play(ASSET);
        assertEquals(array("titles")[ASSET], text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // About 5.5 s of looper time gives position 5 s and "0:05". The seek bar's progress
        // follows in milliseconds.
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(5, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time's visibility changes within one 500 ms step and the next.
        // Resuming leaves it visible.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int first = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aRefreshedListKeepsThePlayingTrackWhereItMoved() throws Exception {
        open(-1);
        play(ASSET2);
        String[][] columns = {array("files"), array("titles"), array("descriptions"), array("types")};
        for (String[] column : columns) {
            // Arrays.asList is backed by the array, so each column is reversed in place. The four
            // columns stay aligned.
            Collections.reverse(Arrays.asList(column));
        }
        Playlist refreshed = new Playlist.PlaylistExpander(audio.getPlaylist().id, "refreshed")
                .expand(columns[0], columns[1], columns[2], columns[3]).build();
        // Hands the refreshed list to the screen's <screen>_PlaylistManager through its private
        // static setter, then announces it with the manager's PLAYLIST_EXPANDED broadcast.
        Method hand = Class.forName(screenClass.getName() + "_PlaylistManager")
                .getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        hand.setAccessible(true);
        hand.invoke(null, refreshed);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.miritix.boyz." + screenClass.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        idle();
        assertEquals(refreshed, audio.getPlaylist());
        // The playing track was at ASSET2, 1 of 4. Reversed, it sits at 3 - 1 = 2, which is FILE,
        // and it keeps playing.
        assertEquals(FILE, refreshed.getCurrentIndex());
        assertTrue(audio.isPlaying());
        click(R.id.next);
        // Next from reversed index 2 goes to index 3, which holds original row 0, ASSET.
        assertEquals(array("titles")[ASSET], audio.getCurrentItem().title);
    }

    @Test
    public void shuffleFromButtonAndMenuIsKept() {
        open(-1);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menu(R.id.shuffle_mode_on);
        reopen();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // An active indicator carries the same tint as the play button. After reopening, shuffle
        // is still shown as on and still set on the list.
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void repeatCyclesFromButtonAndMenuAndIsKept() {
        open(-1);
        // Starting from OFF, taps cycle OFF to ONE_TRACK to ALL_TRACKS. The menu can set ONE_TRACK
        // directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        reopen();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // After reopening, the indicator is drawn from the repeat-one icon, reflecting the kept
        // mode.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharesWhatIsPlaying() {
        open(-1);
        play(ASSET);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to filled with the playing track's title.
        assertEquals(app.getString(R.string.listening_to, array("titles")[ASSET]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesOneTrackWithItsUrl() {
        open(-1);
        contextItem(FILE, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing one row fills listening_to with its title, a space and its uri.
        assertEquals(app.getString(R.string.listening_to, array("titles")[FILE] + " " + array("files")[FILE]),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Waits for the track-info dialog that replaces the loading one; returns its body. */
    private View trackInfo() throws Exception {
        // Track info is read asynchronously. A loading dialog comes first, and the result is the
        // support AlertDialog that replaces it.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        serveLocally(new byte[0], "<html><body>12,1,40,100,9,128,Song, with comma</body></html>");
        contextItem(STREAM, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        // A stream's title is followed by a blank line and the song parsed from the status page.
        assertEquals(array("titles")[STREAM] + "\n\nSong, with comma", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals(array("descriptions")[STREAM], text(info, R.id.description_text));
    }

    /** The tag a section shows; Audio550103 shows none (its showTrackInfo blanks them). */
    private String tag(View info, int id) {
        return info.findViewById(id).getVisibility() == View.VISIBLE ? text(info, id) : "";
    }

    @Test
    public void trackInfoOfAFile() throws Exception {
        String uri = array("files")[FILE];
        // Registers metadata under the data source the app builds for this uri with an empty
        // header map. It is found only if the app opens it the same way.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        open(-1);
        contextItem(FILE, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals(array("titles")[FILE], text(info, R.id.title_text));
        assertEquals(screenClass == Audio550103.class ? "" : "The Artist", tag(info, R.id.artist_text));
        // No album is registered, so the album section stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        // The descriptor's offset is what the transform from setUp turns into the lookup key. The
        // descriptor can be closed once the metadata is registered.
        AssetFileDescriptor fd = app.getAssets().openFd(array("files")[ASSET]);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        fd.close();
        open(-1);
        contextItem(ASSET, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals(screenClass == Audio550103.class ? "" : "1999", tag(info, R.id.year_text));
        assertEquals(array("descriptions")[ASSET], text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetIsReadAgainAfterARotationWhileTheListLoads() throws Exception {
        open(-1);
        // What a rotation keeps while an asset's info is read: the track and the progress dialog (3).
        Bundle state = new Bundle();
        // Starts from the screen's real saved state and adds by hand what a rotation during an
        // asset read would carry.
        controller.saveInstanceState(state);
        state.putParcelable("GettingTrackInfo", new Playlist.PlaylistExpander("x", "x")
                .expand(array("files"), array("titles"), array("descriptions"), array("types")).build().getItem(ASSET));
        Bundle dialogs = new Bundle();
        // The framework's managed-dialog keys record dialog 3 as showing, so the new activity
        // restores that dialog.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // The manager is loading the list, so the new screen has none yet.
        Object manager = Robolectric.buildService(Class.forName(screenClass.getName() + "_PlaylistManager")
                .asSubclass(android.app.Service.class)).create().get();
        Method setStatus = manager.getClass().getDeclaredMethod("setStatus", PlaylistStatus.class);
        setStatus.setAccessible(true);
        // Puts the manager into LOADING through its private setter, so the restored screen has no
        // list yet. It must read info from the saved item alone.
        setStatus.invoke(manager, PlaylistStatus.LOADING);
        Intent intent = screen.getIntent();
        controller.pause().stop().destroy();
        // Reuses the screen's own intent, rebuilding the same screen from the saved bundle without
        // going through the launcher.
        controller = Robolectric.buildActivity(screenClass, intent).setup(state);
        screen = controller.get();
        View info = trackInfo();
        assertEquals(array("descriptions")[ASSET], text(info, R.id.description_text));
    }

    private void writeSettings(int mode) {
        // Sets the app-op mode the shadow AppOpsManager reports for WRITE_SETTINGS, for this
        // process's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsANotificationSoundThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts with write-settings denied, so the job must first send the user to the system
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open(-1);
        contextItem(ASSET, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returns from settings with access now allowed. The next step is the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request itself, so the grant is recorded and the result
        // is delivered by hand with the same request code.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent set = takeStarted(SetRingtoneService.class);
        // 0 is the default for a missing extra, so an absent type fails this check.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.miritix.boyz.SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = set.getParcelableExtra("com.miritix.boyz.SetRingtoneService.AUDIO_ITEM");
        assertEquals(array("files")[ASSET], item.uri);
    }

    @Test
    @Config(qualifiers = "w360dp-h330dp-mdpi")
    public void listPositionIsKept() {
        open(-1);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(FILE);
        idle();
        int first = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        reopen();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The reopened list starts at the row that was first fully visible before.
        assertEquals(first, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void stopFromTheMenu() {
        open(-1);
        play(ASSET);
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After stop the play button is back and the current time reads "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void goToCurrentTrackOnlyToasts() {
        open(-1);
        menu(R.id.goto_current_track);
        // With no current track, the menu action only shows the no_current_track toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoplaysTheLaunchExtra() {
        // The AutoPlayTrack extra alone starts that track, with no tap.
        open(ASSET2);
        assertTrue(audio.isPlaying());
        assertEquals(array("titles")[ASSET2], audio.getCurrentItem().title);
    }

    @Test
    public void downloadsAndThenPlaysTheDownload() throws Exception {
        serveLocally(new byte[4000], "");
        contextItem(FILE, R.string.audio_context_menu_download_and_play);
        // idle() only dispatches AudioService intents, so the queued download is run here on a
        // service built for the test.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(takeStarted(FileDownloader.class), 0, 1);
        await(() -> audio.isPlaying());
        // Playback switches to the downloaded copy of the served URL, which is not streamed and is
        // now cached.
        assertEquals(localFile(), audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertTrue(cache.isItemCached(localFile()));
        downloader.onDestroy();
    }

    @Test
    public void downloadsForOfflineUseAndDeletesTheDownload() throws Exception {
        serveLocally(new byte[4000], "");
        contextItem(FILE, R.string.audio_context_menu_download);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(takeStarted(FileDownloader.class), 0, 1);
        await(() -> cache.isItemCached(localFile()));
        File file = new File(cache.getItemPath(localFile()));
        assertEquals(4000, file.length());
        // A plain download leaves playback stopped.
        assertTrue(audio.isStopped());
        contextItem(FILE, R.string.audio_context_menu_delete_download);
        await(() -> !cache.isItemCached(localFile()));
        assertFalse(file.exists());
        downloader.onDestroy();
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        open(-1);
        String uri = array("files")[FILE];
        // Cancel is offered only while a download of that row is queued.
        assertFalse(hasContextItem(FILE, R.string.audio_context_menu_cancel_download));
        contextItem(FILE, R.string.audio_context_menu_download);
        // The downloader is never run here, so the download stays queued for the cancel that
        // follows.
        assertEquals(uri, takeStarted(FileDownloader.class).getStringExtra(EXTRA + "FROM_URI"));
        contextItem(FILE, R.string.audio_context_menu_cancel_download);
        Intent cancel = takeStarted(FileDownloader.class);
        assertEquals("com.miritix.boyz.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void restartsThePlayingTrack() {
        open(-1);
        play(ASSET);
        // Restart is offered only on the playing row.
        assertFalse(hasContextItem(ASSET2, R.string.audio_context_menu_restart_track));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(5, audio.getPosition() / 1000);
        contextItem(ASSET, R.string.audio_context_menu_restart_track);
        // Restarting jumps back to 0 s and keeps playing.
        assertEquals(0, audio.getPosition() / 1000);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void cacheEntriesAreReconciledWhenTheCacheConnects() throws Exception {
        String uri = array("files")[FILE];
        cache.setCurrentFile("audio_cache.dat");
        // The cache records the file as playing although nothing plays. Once the screen's cache
        // connection is made, the entry must settle to STOPPED.
        cache.setItemState(uri, CacheItem.State.PLAYING);
        open(-1);
        await(() -> cache.getItem(uri).state == CacheItem.State.STOPPED);
    }

    @Test
    public void controlsAreTintedFromTheToolbarTheme() {
        open(-1);
        int active = ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor();
        // The play button is tinted SRC_IN with the time_total text colour, and the controls bar
        // uses the primary colour.
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(screen.getResources().getColor(R.color.primary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertTrue(active != -536870913);
    }
}

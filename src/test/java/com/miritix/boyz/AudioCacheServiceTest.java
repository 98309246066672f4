/*
 * End-to-end tests of the download cache under Robolectric, where no service host exists, so the
 * test delivers every started intent itself. setUp starts a local HTTP server with four paths and
 * records every local broadcast of the cache and the downloader. drain, deliver and idleWorker
 * push intents through services and their worker loopers until nothing is pending. Tests then
 * check states, files, broadcasts and the JSON index file, and the last test exercises
 * AudioCacheMap's eviction on its own.
 */
package com.miritix.boyz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache end to end: AudioCacheService, FileDownloader and the loader, saver and
 * updater, against an HTTP server on 127.0.0.1. The test plays the host: every started intent is
 * handed to its service, and an IntentService's worker is run until it is idle.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the cache's actions and broadcasts, the downloader's broadcasts and all extras;
     * intents are built by appending names such as DOWNLOAD or PROGRESS.
     */
    private static final String A = "com.miritix.boyz.AudioCache.action.";
    private static final String B = "com.miritix.boyz.AudioCache.broadcast.";
    private static final String FD = "com.miritix.boyz.FileDownloader.broadcast.";
    private static final String X = "com.miritix.boyz.extra.";
    /**
     * Filled in setUp with (byte)(i * 7), so a shifted or truncated copy fails the byte
     * comparison.
     */
    private static final byte[] SONG = new byte[5000];

    /**
     * Holds back the rest of /slow.mp3 until counted down; tearDown counts it down so no server
     * thread keeps waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every recorded broadcast in arrival order; tests clear it to look at a single case.
     */
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };
    /**
     * One instance per service class, so a later intent, such as a cancel, reaches the service
     * already doing the work.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Raised for every delivery, so each start gets its own id as it would under a host.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i * 7);
        app = RuntimeEnvironment.getApplication();
        // putCache is static, so both file names the tests use are set to null before a service
        // exists; the restart in the index test does the same.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("other.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets one request block on the latch while others are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        // Every path sends the same 5000-byte body; only the status, the content type and the
        // pause differ.
        server.createContext("/song.mp3", ex -> answer(ex, 200, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> answer(ex, 200, "audio/mpeg", true));
        server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html; charset=utf-8", false));
        server.createContext("/gone.mp3", ex -> answer(ex, 404, "text/plain", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(B + a);
        }
        filter.addAction(FD + "PROGRESS");
        filter.addAction(FD + "ERROR");
        filter.addAction(FD + "CANCELLED");
        // An intent's categories must all appear in a filter for it to match, so this lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        newCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton: leave no receiver for the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The service is destroyed before release is counted down, so a download held on the slow
        // path ends and its server thread finishes before server.stop.
        controller.destroy();
        release.countDown();
        server.stop(0);
    }

    private void answer(HttpExchange ex, int code, String type, boolean slow) {
        try {
            ex.getResponseHeaders().add("Content-Type", type);
            // The declared length is the full song even for the 404 and HTML replies. The first
            // 1000 bytes are flushed at once so the client sees progress before any pause.
            ex.sendResponseHeaders(code, SONG.length);
            OutputStream out = ex.getResponseBody();
            out.write(SONG, 0, 1000);
            out.flush();
            // Waits at most 10 s for release.
            if (slow) release.await(10, TimeUnit.SECONDS);
            out.write(SONG, 1000, SONG.length - 1000);
            out.close();
        } catch (Exception e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private void newCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        services.put(AudioCacheService.class, cache);
    }

    /** Hands intent to its (single) service instance; waits for an IntentService's work when asked. */
    @SuppressWarnings("unchecked")
    private Service deliver(Intent intent, boolean wait) throws Exception {
        // The service class comes from the intent's component, and an instance is created and
        // stored on first use.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        // Calling onStartCommand directly queues an IntentService's work on its own looper; only a
        // waiting delivery runs that looper until idle.
        service.onStartCommand(intent, 0, ++startId);
        if (wait && service instanceof IntentService) idleWorker(service);
        return service;
    }

    private void idleWorker(Service service) {
        // mServiceLooper is IntentService's private worker looper, read by reflection.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
    }

    /** Runs broadcasts and started services until nothing is left. */
    private void drain() throws Exception {
        for (;;) {
            // Idling the main looper delivers pending local broadcasts and posted work, which may
            // start more services; the loop ends only when none was started.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            deliver(next, true);
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Polls up to 500 times, 10 ms apart, draining each time, for work done on real threads
        // such as the HTTP server's. The final assertTrue fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            drain();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<Intent> seen(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent i : seen) if (action.equals(i.getAction())) result.add(i);
        return result;
    }

    private boolean autoplaySent() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("test.PLAY".equals(i.getAction())) return true;
        return false;
    }

    private JSONObject savedEntry(String filename, String uri) throws Exception {
        // The index file has the form {"entries":[...]}; the entry whose uri matches is returned,
        // or null if none does.
        JSONArray entries = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), "UTF-8"))
                .getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            if (uri.equals(entries.getJSONObject(i).getString("uri"))) return entries.getJSONObject(i);
        }
        return null;
    }

    /** Moves both clocks on, so a change after a save counts as unsaved. */
    private static void tick() throws InterruptedException {
        // Both the real clock and Robolectric's clock move on by 5 ms, whichever one the code
        // reads.
        Thread.sleep(5);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
    }

    @Test
    public void downloadActionReachesDownloadedWithProgressAndAutoplay() throws Exception {
        String uri = base + "/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        app.startService(new Intent(A + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        // drain hands the DOWNLOAD intent to the cache, then each intent it starts in turn, until
        // the download ends.
        drain();

        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.isItemCached(uri));
        // The file must sit directly in the cache directory, hold the whole body, leave no .part
        // file behind and map back to its URI.
        File file = new File(cache.getItemPath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file + ".part").exists());
        assertEquals(uri, cache.getItemUri(file.getPath()));
        List<Intent> progress = seen(FD + "PROGRESS");
        assertFalse(progress.isEmpty());
        // The last progress broadcast must report 5000 of 5000 bytes.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(SONG.length, last.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(SONG.length, last.getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(file.getPath(), seen(B + "DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        // The AUTOPLAY_INTENT PendingIntent broadcasts test.PLAY, so finding that action shows it
        // was sent.
        assertTrue(autoplaySent());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Already cached: no downloader and no foreground notification that nothing would end.
        assertTrue(cache.download(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
        assertEquals(1, seen(B + "ALREADY_IN_CACHE").size());
        // Only the main looper was idled, so a started service would still be waiting in this
        // queue.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOr404EndsInErrorWithTheMessage() throws Exception {
        // Each case names a path and a word the error message must contain: the HTML content type
        // or the 404 code.
        String[][] cases = {{"/page.mp3", "text/html"}, {"/gone.mp3", "404"}};
        for (String[] c : cases) {
            seen.clear();
            String uri = base + c[0];
            cache.download(uri);
            drain();
            assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
            String message = seen(FD + "ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]));
            // The cache's own ERROR broadcast repeats the downloader's message and names the URI
            // in FILE.
            assertEquals(message, seen(B + "ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
            assertEquals(uri, seen(B + "ERROR").get(0).getStringExtra(X + "FILE"));
            assertFalse(cache.isItemCached(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
            assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void cancelEndsCancelledWithNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        cache.download(uri);
        // Delivered without waiting, so the download runs on the worker while the test goes on;
        // the slow path has sent 1000 bytes and then pauses.
        Service downloader = deliver(shadowOf(app).getNextStartedService(), false);
        await(() -> !seen(FD + "PROGRESS").isEmpty());
        assertEquals(CacheItem.State.DOWNLOADING, cache.getItem(uri).state);

        // The cancel intent is delivered while the body is still held back, and only then is the
        // server released.
        cache.cancelDownload(uri);
        deliver(shadowOf(app).getNextStartedService(), false);
        release.countDown();
        // Waits for the downloader's worker to finish before draining the rest.
        idleWorker(downloader);
        drain();

        assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isItemCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A bare cancel, with no extras at all, is answered too.
        seen.clear();
        // The cancel goes straight to the stored downloader instance.
        deliver(new Intent("com.miritix.boyz.FileDownloader.action.CANCEL", null, app, FileDownloader.class), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen(FD + "CANCELLED").size());
    }

    /**
     * A download that finished before any current cache file was set must still be cached after
     * setCurrentFile.
     */
    @Test
    public void downloadsMadeBeforeTheFirstFileIsSetAreKeptInIt() throws Exception {
        String song = base + "/song.mp3";
        cache.download(song);
        drain();
        cache.setCurrentFile("audio_cache.dat");
        drain();
        assertTrue(cache.isItemCached(song));
    }

    @Test
    public void deleteActionRemovesTheFileAndSetsReady() throws Exception {
        String uri = base + "/song.mp3";
        cache.download(uri);
        drain();
        String path = cache.getItemPath(uri);
        assertTrue(new File(path).exists());

        app.startService(new Intent(A + "DELETE", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri));
        drain();
        // The state is polled rather than checked once, so a deletion that finishes after the
        // first drain still counts.
        await(() -> cache.getItem(uri).state == CacheItem.State.READY);
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(uri));
        assertEquals(path, seen(B + "DELETED").get(0).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void indexSurvivesSaveAndLoadAndMergesThePreloadedScreenFile() throws Exception {
        String song = base + "/song.mp3";
        String old = "http://127.0.0.1:1/old.mp3";
        cache.setCurrentFile("audio_cache.dat");
        cache.download(song);
        drain();
        // With a current file set, a finished download is written to that file as a pinned entry.
        assertTrue(savedEntry("audio_cache.dat", song).getBoolean("pinned"));

        // The screen file is written after a tick, so it counts as newer than the last save.
        tick();
        try (FileOutputStream out = app.openFileOutput("Audio549839_cache.dat", Context.MODE_PRIVATE)) {
            out.write(("{\"entries\":[{\"uri\":\"" + old + "\",\"filename\":\"old.mp3\",\"state\":\"DOWNLOADED\","
                    + "\"pinned\":true,\"size\":7}]}").getBytes("UTF-8"));
        }
        // Preloading merges the screen file's entry and then removes the file, which the await
        // below waits for.
        cache.preloadFile("Audio549839_cache.dat");
        drain();
        await(() -> !app.getFileStreamPath("Audio549839_cache.dat").exists());
        assertTrue(cache.isItemCached(old));
        assertTrue(cache.isItemCached(song));

        // A new process: the service saves on destroy, and a new one loads the file again.
        controller.destroy();
        drain();
        // As in setUp, so that the new service reads the index from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        newCacheService();
        cache.setCurrentFile("audio_cache.dat");
        drain();
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(song).state);
        assertTrue(cache.isItemCached(song));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getItemPath(song)).toPath()));
        assertTrue(cache.isItemCached(old));
        // A loaded entry's path is the cache directory plus its saved filename.
        assertEquals(cache.getCacheDirectory() + "/old.mp3", cache.getItemPath(old));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        String song = base + "/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        cache.setCurrentFile("audio_cache.dat");
        drain();
        cache.download(song, false, true, play);
        Intent download = shadowOf(app).getNextStartedService();
        // The current file changes after the download was requested but before the downloader
        // runs; the result must still go to audio_cache.dat, not other.dat.
        cache.setCurrentFile("other.dat");
        deliver(download, true);
        drain();

        JSONObject entry = savedEntry("audio_cache.dat", song);
        assertTrue(entry.getBoolean("pinned"));
        assertEquals("DOWNLOADED", entry.getString("state"));
        // The map for other.dat must have no entry for the song.
        assertFalse(cache.hasItem(song));
        assertTrue(autoplaySent());
        assertEquals(1, seen(B + "DOWNLOADED").size());
        String path = seen(B + "DOWNLOADED").get(0).getStringExtra(X + "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(new File(path).getName(), entry.getString("filename"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedUnpinnedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With 3 as the first argument, a fourth entry evicts one; the listener records each
        // removal's URI and success flag.
        AudioCacheMap map = new AudioCacheMap(3, (from, path, ok) -> deleted.add(from + " " + ok));
        map.setPinned("http://h/p.mp3", true);
        map.setState("http://h/a.mp3", CacheItem.State.DOWNLOADED);
        map.setState("http://h/b.mp3", CacheItem.State.DOWNLOADED);
        File b = new File(map.getPath("http://h/b.mp3"));
        b.getParentFile().mkdirs();
        assertTrue(b.createNewFile());
        // Reading a makes it more recently used than b.
        map.getItem("http://h/a.mp3");
        // Adding c makes four entries; p is pinned, so b, the least recently used of the rest,
        // goes and its file is deleted.
        map.setState("http://h/c.mp3", CacheItem.State.QUEUED);

        assertFalse(map.hasItem("http://h/b.mp3"));
        assertTrue(map.hasItem("http://h/p.mp3") && map.hasItem("http://h/a.mp3") && map.hasItem("http://h/c.mp3"));
        assertFalse(b.exists());
        assertEquals("[http://h/b.mp3 true]", deleted.toString());
        // A plain name that is not a URL still maps to the directory plus that name.
        assertEquals(map.getDirectory() + "/x.mp3", map.getPath("x.mp3"));
    }
}

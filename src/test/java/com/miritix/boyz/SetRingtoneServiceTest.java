/*
 * Drives SetRingtoneService under Robolectric and checks what it broadcasts and the media-store
 * and RingtoneManager state it leaves behind. setUp starts a loopback HTTP server that answers
 * /tones/ paths with TONE and every other path with a 404 page. It also registers a local receiver
 * that records the last dotted segment of each ringtone-set or error action. setSound runs one
 * intent straight through the service and then idles the main looper so queued broadcasts arrive,
 * and assertDefault checks the copied row and file. tearDown stops the server and clears the
 * shared cache entry, so a pinned cache from one test never reaches another.
 */
package com.miritix.boyz;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification sound or alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Bytes every served or cached tone holds; copied files are compared against them byte for
     * byte.
     */
    private static final byte[] TONE = "ID3 a short tone".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shortened actions in arrival order, e.g. an action ending ".RINGTONE_SET" is kept as
     * "RINGTONE_SET"; tests compare the whole list, so its length also counts the broadcasts.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // /tones/* serves the tone; anything else is 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().startsWith("/tones/");
            exchange.getResponseHeaders().set("Content-Type", found ? "audio/mpeg" : "text/html");
            byte[] body = found ? TONE : "<html>Not found</html>".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent that carries CATEGORY_DEFAULT matches only a filter listing that category, so
        // adding it admits such broadcasts as well as ones with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Drops the pinned cache installed by the notification case, so later runs don't find the
        // cached tone.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        // Calling onHandleIntent directly runs the work on the test thread, so all copying and
        // media-store writes are done when it returns.
        service.onHandleIntent(intent);
        // Broadcasts are delivered through the main looper, so without idling the receiver's list
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The type's default is the only media-store row of the copy, in the type's folder, holding the tone. */
    private void assertDefault(int type, String directory, String name, String flag, byte[] content) throws Exception {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor rows = app.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.MIME_TYPE, flag, MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + flag + "=1", new String[]{name}, null)) {
            // The query matches both the display name and the type flag, so a count of one also
            // proves that setting the same file again added no second row.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // The expected MIME type follows the extension: "track1.wav" expects audio/x-wav, and
            // "bell.mp3" or any other name expects audio/mpeg.
            assertEquals(name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg", rows.getString(1));
            // The default must be the table URI plus the row's _ID, e.g. _ID 5 gives the external
            // audio URI ending in "/5".
            assertEquals(ContentUris.withAppendedId(table, rows.getLong(0)), RingtoneManager.getActualDefaultRingtoneUri(app, type));
            File copy = new File(rows.getString(3));
            // The public folder as the media store sees it (this host's getExternalStoragePublicDirectory differs).
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), copy.getParentFile());
            assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        }
    }

    private static AudioItem file(String uri) {
        AudioItem item = new AudioItem();
        item.title = "Tone";
        item.uri = uri;
        item.source = AudioItem.Source.FILE;
        return item;
    }

    @Test
    public void eachTypeEndsWithItsDefaultOnTheCopiedTrack() throws Exception {
        // A file track is downloaded from its URL.
        setSound(file(base + "/tones/bell.mp3"), null, RingtoneManager.TYPE_RINGTONE);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "bell.mp3",
                MediaStore.Audio.AudioColumns.IS_RINGTONE, TONE);

        // A pinned track is copied from the download cache (its URL has nothing).
        String cachedUri = base + "/gone/chime.mp3";
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.setPinned(cachedUri, true);
        File cached = new File(cache.getPath(cachedUri));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(TONE);
        }
        // Installed under the same key tearDown clears, after the tone is written to the path the
        // cache assigns the URL.
        AudioCacheService.putCache("audio_cache.dat", cache);
        setSound(file(cachedUri), null, RingtoneManager.TYPE_NOTIFICATION);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime.mp3",
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, TONE);

        // A bundled asset under the playlist folder; set twice, its copy keeps one row.
        AudioItem asset = new AudioItem();
        asset.uri = "track1.wav";
        asset.source = AudioItem.Source.ASSET;
        setSound(asset, "audio549839", RingtoneManager.TYPE_ALARM);
        // The second identical call must reuse the copy's row; it still broadcasts, which makes
        // four entries below.
        setSound(asset, "audio549839", RingtoneManager.TYPE_ALARM);
        byte[] wav;
        try (InputStream in = app.getAssets().open("audio549839/track1.wav")) {
            wav = new byte[in.available()];
            // Checks that one read filled the buffer sized by available(), so wav is the whole
            // asset.
            assertEquals(wav.length, in.read(wav));
        }
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track1.wav",
                MediaStore.Audio.AudioColumns.IS_ALARM, wav);

        // One success each for ringtone and notification and two for the repeated alarm.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void aTrackThatCannotBeReadEndsInError() {
        // Neither cached nor served, and an asset that isn't bundled.
        setSound(file(base + "/gone/missing.mp3"), null, RingtoneManager.TYPE_RINGTONE);
        AudioItem asset = new AudioItem();
        asset.uri = "missing.mp3";
        asset.source = AudioItem.Source.ASSET;
        setSound(asset, "music", RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts);
        // Failures must leave no default behind, so both types still read back null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

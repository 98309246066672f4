/*
 * Runs requests on the IntentService worker thread, one at a time. onHandleIntent picks the folder
 * and media-store flag from the ringtone type and opens the source through open. It then builds
 * the media-store row, deletes older rows for the same target, writes the bytes with copy and
 * makes the new row the default. Each handled request ends with one local broadcast that reports
 * the outcome.
 */
package com.miritix.boyz;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (an asset under the playlist folder, or a file track from the download cache or
 * its URL) to the public Ringtones, Notifications or Alarms folder, adds it to the media store and
 * makes it the default sound of that type. Reports RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Parcelable AudioItem to copy; if it is missing, the call fails with an exception and the
     * service sends ERROR.
     */
    static final String EXTRA_AUDIO_ITEM = "com.miritix.boyz.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder that an asset track's uri is relative to; null or empty means the assets root.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.miritix.boyz.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager type; absent means TYPE_RINGTONE, and any value other than notification or
     * alarm keeps the Ringtones folder and the ringtone flag.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.miritix.boyz.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The outcome broadcasts are sent locally with CATEGORY_DEFAULT and carry no extras.
     */
    static final String ACTION_RINGTONE_SET = "com.miritix.boyz.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.miritix.boyz.SetRingtoneService.ERROR";

    /**
     * Name of the download cache that is checked for an already downloaded copy of a remote track.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless every step below completes, so any exception leads to the error
        // broadcast.
        String result = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String directory = Environment.DIRECTORY_RINGTONES;
            String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            }
            // Asset tracks keep their last path segment, e.g. "songs/bell.ogg" gives "bell.ogg";
            // other tracks take the name URLUtil derives from the URL.
            String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
            InputStream source = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(flag, true);
            String selection;
            String[] args;
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store names the file in the public folder itself and refuses a path.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                args = new String[]{directory + "/", name};
            } else {
                // Before Q the target path is known in advance, so the bytes are written there
                // before the row is inserted.
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                selection = MediaStore.MediaColumns.DATA + "=?";
                args = new String[]{file.getAbsolutePath()};
            }

            // A copy made earlier for this path has its own row, which the new one replaces.
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Matches on the same relative path and name, or the same absolute path, that the new
            // row uses.
            Cursor rows = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
            if (rows != null) {
                while (rows.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, rows.getLong(0)), null, null);
                }
                rows.close();
            }
            if (file != null) {
                copy(source, file);
            }
            Uri uri = resolver.insert(table, values);
            // A null uri means no row was made; throwing skips the default-sound change and
            // reports ERROR.
            if (uri == null) {
                throw new IOException("Media store refused " + name);
            }
            // On Q and later the store chooses the real path, so the row's DATA column is read
            // back and the bytes are copied there after insertion.
            if (file == null) {
                rows = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                rows.moveToFirst();
                file = new File(rows.getString(0));
                rows.close();
                copy(source, file);
            }
            // Runs only after the copy, so the default sound is set to a row whose file has been
            // written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = ACTION_RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent after success or after any caught exception, so the caller hears back either way.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The track's bytes: the asset, the pinned cached file, or the download of its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets come from the app package, e.g. folder "tracks" and uri "bell.ogg" open
        // "tracks/bell.ogg".
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A cached copy is used only when the cache lists the uri and its file still exists;
        // otherwise the track is downloaded.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
        if (cachedPath != null && new File(cachedPath).exists()) {
            return new FileInputStream(cachedPath);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Any status other than 200 is an error, and the message holds the status and the uri.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + ": " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Streams the input to the file in 8 KB chunks after creating parent folders; both streams are
     * closed on success or failure, and the input is closed even when the output cannot be opened.
     */
    private static void copy(InputStream in, File to) throws IOException {
        try {
            to.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

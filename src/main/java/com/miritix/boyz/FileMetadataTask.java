/*
 * Reads a track's tags off the main thread with MediaMetadataRetriever and hands the TrackInfo to
 * the callback in onPostExecute. http and https uris are opened with an empty header map and
 * anything else as a local path; readTags and release are inherited from TrackInfoTask.
 */
package com.miritix.boyz;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file or URL; an unreadable track gives a TrackInfo of blank tags.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The overload that takes a header map is the one for network URLs; the
                // single-String overload expects a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new TrackInfo();
        } finally {
            // The retriever is released on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback is called without a null check, so the constructor needs a non-null one.
        callback.onTrackInfo(info);
    }
}

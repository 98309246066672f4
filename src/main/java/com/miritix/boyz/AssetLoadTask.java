/*
 * Only the first descriptor is read, and its start offset and length confine the retriever to the
 * asset's bytes inside the package file. Tags are read through readTags, and the retriever is
 * released in finally on both paths. onPostExecute passes the result to the callback given at
 * construction.
 */
package com.miritix.boyz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled (uncompressed) asset; an unreadable asset gives a TrackInfo of blank
 * tags.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new TrackInfo();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

/*
 * Base AsyncTask for track-info lookups, with static helpers around MediaMetadataRetriever.
 * readTags copies four tags into a TrackInfo and release closes the retriever. Subclasses choose
 * the parameter and result types.
 */
package com.miritix.boyz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info fetch. A cancelled task calls no listener: AsyncTask then runs onCancelled instead
 * of onPostExecute.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Title, album, artist and year of the retriever's source; "" where a tag is missing. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure is logged, not thrown, so release can be called from a finally block.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing tag, and that becomes the empty string here.
        return value != null ? value : "";
    }
}

/*
 * Single-method listener through which finished track-info lookups deliver their TrackInfo.
 */
package com.miritix.boyz;

/**
 * Receives the tags of a track on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}

/*
 * Holds a stream's status, listener counts, bitrate and current song title. songTitle is
 * package-private, so only code in this package can set it, and empty() always returns the same
 * single instance.
 */
package com.miritix.boyz;

/**
 * What a stream server's status page (7.html) tells about the stream.
 */
public final class IcecastMetadata {
    // Compared by reference: the screens take this instance to mean "no metadata".
    private static final IcecastMetadata EMPTY = new IcecastMetadata();

    // status non-zero means the source is online.
    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    public static IcecastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

/*
 * Mutable holder of four tag strings, filled by TrackInfoTask.readTags.
 */
package com.miritix.boyz;

/**
 * Tags read from a track; a missing tag is "".
 */
public final class TrackInfo {
    public String title = "", artist = "", album = "", year = "";
}

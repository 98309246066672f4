/*
 * Holds one cache entry's url, cached filename, size, pinned flag, temporary path and
 * CacheItem.State, which starts as NONE.
 */
package com.miritix.boyz;

/**
 * One entry of an AudioCacheMap, keyed by the track's URL.
 */
public class CacheItem {
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The downloaded file is kept. */
    public boolean pinned;
    public State state = State.NONE;
    /** Name of the cached file inside the cache directory. */
    public String filename;

    String uri;
    int size;
    String tempPath;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is copied, so the copy can be changed without touching the entry it came from.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.state = state;
        item.filename = filename;
        item.uri = uri;
        item.size = size;
        item.tempPath = tempPath;
        return item;
    }
}

/*
 * Declares the operations clients call on the download cache: start, cancel and delete downloads
 * by track uri, set an entry's pinned flag, state and size, and translate between a uri and its
 * cached file path. Listener receives each uri together with its new CacheItem.State.
 */
package com.miritix.boyz;

import android.app.PendingIntent;

/**
 * The download cache as its clients see it; implemented by AudioCacheService.
 */
public interface CacheHandle {
    interface Listener {
        void onStatusChanged(String uri, CacheItem.State state);
    }

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    void setCurrentFile(String filename);

    void setItemPinned(String uri, boolean pinned);

    void setItemState(String uri, CacheItem.State state);

    void setItemSize(String uri, int size);

    void setItemSizeAndState(String uri, int size, CacheItem.State state);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isItemCached(String uri);

    String getItemUri(String path);

    String getItemPath(String uri);
}

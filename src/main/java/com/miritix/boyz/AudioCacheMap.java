/*
 * Bounded index of cached audio, keyed by uri and backed by an access-ordered LinkedHashMap, so
 * iteration runs from least to most recently used. Each setter creates the entry through obtain,
 * changes it and trims past capacity inside the lock. It then deletes evicted files and notifies
 * listeners after releasing the lock. load and save convert the map to and from a JSON file in
 * app-private storage for the loader, saver and updater services.
 */
package com.miritix.boyz;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: entries keyed by URL, least recently used first. All access is synchronized,
 * because sync tasks, the saver and the updater use it off the main thread. Listeners are called
 * outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String from, String path, boolean deleted);
    }

    /** A shared empty map; it never gets listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /**
     * Told only of state changes, by setState and setSizeAndState; when null, nobody is told.
     */
    public CacheHandle.Listener statusListener;
    public DeleteListener deleteListener;

    /**
     * Capacity for trim. Pinned entries are never evicted, so the map can hold more than this when
     * many entries are pinned.
     */
    private final int maxEntries;
    /**
     * The true flag makes get and put move an entry to the end, so reads such as getItem and
     * getState also count as use; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /** Returns the entry for uri, creating it (and evicting past capacity) when missing. */
    private CacheItem obtain(String uri) {
        // Callers hold the lock. The file name is the uri's hashCode in hex, an underscore, then
        // the name URLUtil guesses; for example, a hashCode of -1 gives the prefix ffffffff_.
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            item.uri = uri;
            item.filename = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
            items.put(uri, item);
        }
        return item;
    }

    /** Removes least recently used unpinned entries past capacity; returns them. */
    private List<CacheItem> trim() {
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        Iterator<CacheItem> it = items.values().iterator();
        // Walks from least recently used, skips pinned entries, and stops once the size is within
        // maxEntries. For example, with maxEntries 2 and entries A (pinned), B, C, D, it removes B
        // and C and returns them.
        while(items.size() > maxEntries && it.hasNext()) {
            CacheItem item = it.next();
            if(!item.pinned) {
                it.remove();
                evicted.add(item);
            }
        }
        return evicted;
    }

    /** Deletes the files of evicted entries and reports each deletion. */
    private void deleteFiles(List<CacheItem> evicted) {
        for(CacheItem item : evicted) {
            File file = new File(getDirectory(), item.filename);
            // Only files that exist are reported, and deleted is false when File.delete fails. The
            // listener is read once, so a concurrent change cannot null it between the check and
            // the call.
            if(file.exists()) {
                boolean deleted = file.delete();
                DeleteListener l = deleteListener;
                if(l != null) {
                    l.onDeleteResult(item.uri, file.getPath(), deleted);
                }
            }
        }
    }

    private void changed(String uri, CacheItem.State state, List<CacheItem> evicted) {
        deleteFiles(evicted);
        CacheHandle.Listener l = statusListener;
        if(l != null) {
            l.onStatusChanged(uri, state);
        }
    }

    public void setState(String uri, CacheItem.State state) {
        List<CacheItem> evicted;
        // Only the update and the trim hold the lock. File deletion and listener calls run after
        // it is released, so they don't block other threads.
        synchronized(this) {
            obtain(uri).state = state;
            evicted = trim();
        }
        changed(uri, state, evicted);
    }

    public void setPinned(String uri, boolean pinned) {
        List<CacheItem> evicted;
        synchronized(this) {
            obtain(uri).pinned = pinned;
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    public void setSize(String uri, int size) {
        List<CacheItem> evicted;
        synchronized(this) {
            obtain(uri).size = size;
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    public void setSizeAndState(String uri, int size, CacheItem.State state) {
        List<CacheItem> evicted;
        // Size and state change under one lock, so readers never see one without the other, and a
        // single notification follows.
        synchronized(this) {
            CacheItem item = obtain(uri);
            item.size = size;
            item.state = state;
            evicted = trim();
        }
        changed(uri, state, evicted);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gives CacheItem.empty(), never null.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem.State getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Cached means pinned, whatever the entry's state.
        return item != null && item.pinned;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.miritix.boyz/files/audio_cache";
    }

    /** The path of key's file; a key that is not a known uri is taken as a file name. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For example, an unknown key a.mp3 gives getDirectory() + "/a.mp3".
        return getDirectory() + "/" + (item != null ? item.filename : key);
    }

    /** The uri whose file is at path, or "" when none is. */
    public synchronized String getUri(String path) {
        // A linear scan comparing full paths; iterating values() does not change the access order.
        for(CacheItem item : items.values()) {
            if((getDirectory() + "/" + item.filename).equals(path)) {
                return item.uri;
            }
        }
        return "";
    }

    public String newTempPath(String uri) {
        return getPath(uri) + ".part";
    }

    public synchronized void setTempPath(String uri, String path) {
        obtain(uri).tempPath = path;
    }

    /** Records that uri's file is at path. */
    synchronized void setPath(String uri, String path) {
        // Only the last path segment is kept, so getPath later resolves it under getDirectory();
        // for example, /x/y/a.mp3 is kept as a.mp3.
        obtain(uri).filename = new File(path).getName();
    }

    /** Copies other's entries into this map; other wins on a conflict. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<CacheItem>();
        // Copies are taken under other's lock and inserted under this one, never holding both, so
        // two maps merging into each other at once cannot deadlock. Inserted entries become the
        // most recently used, and no status listener is told.
        synchronized(other) {
            for(CacheItem item : other.items.values()) {
                copies.add(item.copy());
            }
        }
        List<CacheItem> evicted;
        synchronized(this) {
            for(CacheItem item : copies) {
                items.put(item.uri, item);
            }
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    /** Reads the map saved under filename in app-private storage. */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        // The whole file is read before decoding, so UTF-8 characters split across reads stay
        // intact.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Expected shape: {"entries":[{uri, filename, state, pinned, size, tempPath}]}. A missing
        // required field throws JSONException and an unknown state name throws
        // IllegalArgumentException; tempPath is optional and becomes null.
        JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for(int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Entries are added in saved order, which restores the least-to-most-recent order that
            // save wrote.
            CacheItem item = map.obtain(entry.getString("uri"));
            item.filename = entry.getString("filename");
            item.state = CacheItem.State.valueOf(entry.getString("state"));
            item.pinned = entry.getBoolean("pinned");
            item.size = entry.getInt("size");
            item.tempPath = entry.optString("tempPath", null);
        }
        map.trim();
        return map;
    }

    /** Writes this map under filename in app-private storage. */
    void save(Context context, String filename) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // The JSON is built under the lock and written after it, so file I/O does not block the
        // map.
        synchronized(this) {
            for(Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // JSONObject.put with a null tempPath removes the key, and load's optString reads
                // it back as null.
                entries.put(new JSONObject().put("uri", item.uri).put("filename", item.filename)
                        .put("state", item.state.name()).put("pinned", item.pinned)
                        .put("size", item.size).put("tempPath", item.tempPath));
            }
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(new JSONObject().put("entries", entries).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}

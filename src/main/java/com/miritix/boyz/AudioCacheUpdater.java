/*
 * Foreground worker for one action, SET_DOWNLOADED. It picks the map for AUDIO_CACHE_FILENAME,
 * marks KEY as a pinned download at PATH, saves the map to that file and broadcasts the result.
 * The live map from AudioCacheService is preferred, so the change reaches its users. Otherwise the
 * file is read, or an empty map is used, and that map is not published.
 */
package com.miritix.boyz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download made for another cache file (SET_DOWNLOADED): in the map of
 * AUDIO_CACHE_FILENAME, stored or read from its file, KEY becomes pinned and DOWNLOADED at PATH,
 * and the file is saved. Reports SAVED with the request's extras, or CANCELLED / ERROR with KEY.
 * Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.miritix.boyz.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without a broadcast.
        if(!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.miritix.boyz.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miritix.boyz.extra.KEY");
        String path = intent.getStringExtra("com.miritix.boyz.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if(map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch(FileNotFoundException e) {
                    // No saved file yet means starting from an empty index, not an error; any
                    // other load failure ends in ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            if(cancelled) {
                result = "CANCELLED";
            } else {
                // setPath only creates or renames the entry. Pinning before setState means the
                // trims in setPinned and setState cannot evict KEY, and setState's notification
                // reaches the live map's listener.
                map.setPath(key, path);
                map.setPinned(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            }
        } catch(Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.miritix.boyz.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only SAVED echoes every request extra; every result carries KEY.
        if("SAVED".equals(result)) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.miritix.boyz.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

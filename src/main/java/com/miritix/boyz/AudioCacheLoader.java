/*
 * Worker service that handles load requests one at a time. AudioCacheMap.load parses the saved
 * index, putCache publishes it, and a local broadcast reports the outcome. The cancelled flag is
 * set in onDestroy and checked only after parsing, so a stopped service drops the parsed map
 * instead of publishing it.
 */
package com.miritix.boyz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a saved cache index, stores it with AudioCacheService.putCache and reports LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if(cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word ends the action, for example
        // com.miritix.boyz.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.miritix.boyz.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.boyz.extra.FILENAME", filename);
        // The flag is echoed from the request, and is false when the request had none.
        broadcast.putExtra("com.miritix.boyz.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.miritix.boyz.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

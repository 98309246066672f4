/*
 * Foreground worker that persists a stored cache map. onStartCommand promotes the service with the
 * notification from foregroundNotification. onHandleIntent looks up the map by FILENAME, saves it
 * and broadcasts the result, and onDestroy sets cancelled and removes the notification.
 * AudioCacheUpdater reuses the same notification builder.
 */
package com.miritix.boyz;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map stored under FILENAME (AudioCacheService.getCache) to that app-private file and
 * reports SAVED, CANCELLED or ERROR with FILENAME. Runs in the foreground, as it is started with
 * startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from the updater's id, so each service has its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they work (channel "audio_cache"). */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, because a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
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
        String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
        String result;
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A stop before this request runs skips writing. A missing map gives ERROR without
        // touching the file.
        if(cancelled) {
            result = "CANCELLED";
        } else if(map == null) {
            result = "ERROR";
        } else {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch(Exception e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in the result word, for example
        // com.miritix.boyz.AudioCacheSaver.broadcast.SAVED.
        Intent broadcast = new Intent("com.miritix.boyz.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.boyz.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

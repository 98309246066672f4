/*
 * Runs an Android service that owns one current AudioCacheMap of audio items. It downloads items
 * into that map through FileDownloader, and it saves and loads maps per filename through the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, talking to all of them by
 * local broadcasts. Public CacheHandle calls and onStartCommand actions start the work, and four
 * receivers registered in onCreate handle the results. Shared state includes the current map and
 * filename, a static filename-to-map store, savingFilename and loadingFilename, which block a
 * second save or load of the same file, and pendingDownloads with foregroundCount, which decide
 * when the download notification ends. Every item status change stamps lastChangeTime, and a
 * successful save copies its start time into lastSaveTime; saveIfChanged compares the two.
 */
package com.miritix.boyz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHandle {
    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates: in the
     * field initialiser, in onCreate and in switchFile.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Starts empty, meaning no file has been chosen; setCurrentFile merges rather than replaces in
     * that case. SAVE_CACHE and LOAD_CACHE fall back to this name, and download() tags each
     * request with it so results can be recognised as ours.
     */
    private String currentFilename = "";
    /**
     * Names the file an AudioCacheSaver run was started for. startSaving refuses a second save of
     * the same name until a SAVED, CANCELLED or ERROR result for it resets this to the empty
     * string. It is null until onCreate sets it.
     */
    private String savingFilename;
    /**
     * Names the file AudioCacheLoader is loading; startLoading skips this name, and the loader
     * receiver only finishes plain loads whose result names it.
     */
    private String loadingFilename;

    /**
     * Number of startForegroundNotification calls not yet matched by a finished, cancelled or
     * failed download that we own; when it reaches zero the notification is removed.
     */
    private int foregroundCount;

    /**
     * URIs whose download results this instance must account for. It is created lazily and set
     * back to null when it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every map this service makes current. It reports the map's own deletions as
     * DELETED, or as an ERROR with a message naming the path. onDestroy detaches it, and
     * switchFile and the loader receiver attach it again to maps taken from the static store.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String from, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced in onCreate if it is null or the EMPTY sentinel. onDestroy sets it to null, so
     * every CacheHandle method checks for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A load waiting for the running save to finish. The saver receiver starts it when any result
     * for savingFilename arrives, and startLoading clears it once the load begins.
     */
    private String pendingLoadFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * If set, it receives every item status change after the STATUS_CHANGE broadcast.
     */
    private CacheHandle.Listener listener;

    /**
     * Wall-clock milliseconds of the last item status change or completed load merge.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED, not the time it finished. Example: a change
     * at 1000, a save started at 1200, another change at 1300, then SAVED. lastSaveTime becomes
     * 1200, which is less than 1300, so the later change still counts as unsaved.
     */
    private long lastSaveTime;
    private long savingTime;

    /**
     * Receives AudioCacheSaver results. It acts only on results naming savingFilename, so a result
     * for an earlier or unrelated file changes nothing. Every outcome frees savingFilename and
     * starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.miritix.boyz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, to the time it started, so a
                    // change made while it ran is saved again. After CANCELLED or ERROR,
                    // hasChangedSinceSave stays true and a later saveIfChanged tries again.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A load was deferred while this file was being written; start it now that the
                    // writer is finished.
                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.miritix.boyz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.miritix.boyz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // The ERROR broadcast carries an empty FILE extra and no message, so listeners
                    // cannot tell which file failed.
                    broadcastError();
                    savingFilename = "";
                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy; a
     * re-created service finds the maps stored earlier. It is created on first put and stays null
     * until then.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Ignores a null or empty filename. A null cache removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(caches != null) {
                if(cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been stored yet, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Attached to the current map as its statusListener. Every item state change stamps
     * lastChangeTime, which is the only thing that makes hasChangedSinceSave true apart from a
     * load merge. It then broadcasts the change and forwards it to the optional listener.
     */
    private Listener statusListener = new Listener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, state);
            if(listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder built around this instance and call the CacheHandle
        // methods on it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything else, because every receiver registration and every
        // broadcast in this class goes through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel. The builder and startForeground use
        // the "audio_cache" id, so the channel is created here: low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initialiser normally leaves a usable map here; this replaces a null or EMPTY
        // one so the rest of the class can rely on a real map.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The field initialiser gives the map only the delete listener. Without this line, status
        // changes would not stamp lastChangeTime and nothing would ever be seen as changed.
        currentCache.statusListener = statusListener;
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and sets the field back to null.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.boyz.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.boyz.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.boyz.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.boyz.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.boyz.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.boyz.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Replaces the initial null with the empty string, the value the saver receiver
                // and startSaving treat as "nothing saving".
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.boyz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.boyz.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.boyz.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.boyz.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.boyz.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no result handler runs against a cache that is being
     * torn down.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged lets the final save start even if a
            // save of the same file was still running.
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved change is written one last time. Its SAVED result is no longer received,
        // which does not matter because this instance is ending.
        saveIfChanged();
        // The map stays in the static store and may be reused by a later instance, so the
        // listeners that point back into this one are removed.
        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched exactly; START and SET_ITEM do nothing beyond starting the
        // service.
        String what = intent.getAction();
        if(what.equals("com.miritix.boyz.AudioCache.action.START")) {
            // Do nothing
        } else if(what.equals("com.miritix.boyz.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
            // A missing or empty FILENAME extra means the current file; if both are empty,
            // saveFile and startSaving do nothing.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, nothing is saved unless a status change or load merge happened
            // after the start of the last successful save.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.miritix.boyz.extra.ONLY_IF_CHANGED", false);
            if(!saveOnlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if(what.equals("com.miritix.boyz.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoading does nothing for an empty name or for the file already loading.
            startLoading(filename);
        } else if(what.equals("com.miritix.boyz.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if(what.equals("com.miritix.boyz.AudioCache.action.DOWNLOAD")) {
            // Passes the request extras straight to download(). Its boolean result is dropped,
            // because a started service has no caller to return it to.
            download(intent.getStringExtra("com.miritix.boyz.extra.FROM_URI"),
                    intent.getBooleanExtra("com.miritix.boyz.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.miritix.boyz.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.miritix.boyz.extra.AUTOPLAY_INTENT"));
        } else if(what.equals("com.miritix.boyz.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.miritix.boyz.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted to redeliver
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or already loading.
     * loadingFilename is set before the service starts, so a second call for the same name is
     * ignored. The LOADED result only takes effect while the name is still currentFilename.
     */
    final void startLoading(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
            cacheLoader.putExtra("com.miritix.boyz.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(cacheLoader);
            // If this is the load that was waiting for a save, it no longer needs to wait.
            if(filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * With no stored map for filename, a new empty map becomes current (with doMerge, the current
     * map itself, so its items are kept), is stored, and a load is started. The LOADED result for
     * that file comes back through here with doMerge true. With a stored map, the listeners are
     * moved onto it and, if doMerge is set, the previous current map's items are merged in.
     */
    private void switchFile(String filename, boolean doMerge) {
        // Use existing stored cache, or create one if necessary
        AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            // With doMerge, the current map object itself is kept and renamed, so items already in
            // it survive. This happens on the first file choice and on a LOADED result.
            if(!doMerge || currentCache == null) {
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = statusListener;
            // Storing the map before the load starts means a later switch to this name finds it
            // instead of creating another map.
            putCache(filename, currentCache);
            // startLoading skips a name equal to loadingFilename, so no second load starts for a
            // file whose load is already running, as when this is reached from the LOADED handler.
            startLoading(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The check for distinct objects keeps a map from being merged into itself when the
            // stored map is already current.
            if(doMerge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Stores a flag in the service's private preferences under "notfound_" plus the name, e.g.
     * "notfound_a.cache". apply() writes it asynchronously. preloadFile checks this flag and skips
     * the file.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name with no flag.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return prefs != null && prefs.getBoolean("notfound_" + filename, false);
        } else {
            return false;
        }
    }

    /**
     * Starts AudioCacheSaver for filename unless the name is empty, the map is null or a save of
     * that name is running. The saver gets only the filename, so the map is stored under that name
     * first. savingTime records the start, which becomes lastSaveTime on SAVED.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            cacheSaver.putExtra("com.miritix.boyz.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, cacheSaver);
        }
    }

    /**
     * Saves the current map under currentFilename only when hasChangedSinceSave is true; called
     * when the last owned download ends and on destroy.
     */
    private void saveIfChanged() {
        if(hasChangedSinceSave()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process see it, as with
     * every broadcast in this class.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.boyz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    LocalBroadcastManager broadcastManager;

    /**
     * Used before switching away from a file: it stores the current map under its own name, then
     * saves it. An empty currentFilename makes both steps do nothing.
     */
    private void storeAndSaveCurrent() {
        putCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the start of a save counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void broadcastStatusChange(String uri, CacheItem.State status) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum constant name, so receivers must turn it back with
        // valueOf.
        intent.putExtra("com.miritix.boyz.extra.STATUS", status.name());
        intent.putExtra("com.miritix.boyz.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground notification and each PROGRESS update change the
     * same notification. setOnlyAlertOnce keeps updates from alerting again.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one more owned download, then posts the notification again. It uses the same id as
     * PROGRESS updates, so those updates replace this notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification){
        ++foregroundCount;
        // Always call startForeground() to show notification,
        // because stopForeground() (or stopSelf()) is called eventually.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Always saves the current map, even when filename names another file. For example, SAVE_CACHE
     * with another FILENAME stores and writes the current map under that other name.
     */
    private void saveFile(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * A set, so a URI reported twice (by download() and by a DOWNLOADING result) is held once.
     */
    private void addPendingDownload(String uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.boyz.extra.FROM_URI", from);
        intent.putExtra("com.miritix.boyz.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the item cached and its file present, so no
     * download runs.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.boyz.extra.FROM_URI", from);
        intent.putExtra("com.miritix.boyz.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.boyz.extra.FROM_URI", from);
        intent.putExtra("com.miritix.boyz.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.boyz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.boyz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.boyz.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but adds the message and the URI or path it
     * concerns.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.boyz.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.miritix.boyz.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for deletions reported by the map and for deleteItem's successful file removal.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.boyz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.boyz.extra.FROM_URI", from);
        intent.putExtra("com.miritix.boyz.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives FileDownloader results, which can also belong to other clients or other cache
     * files. A result is handled when its AUDIO_CACHE_FILENAME tag equals currentFilename or when
     * the current map already holds the URI. Only results we own lower foregroundCount.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.miritix.boyz.extra.AUDIO_CACHE_FILENAME");
            // If the current file changed after a download started, the tag no longer matches and
            // the result is handled only through hasItem.
            boolean isFromOurCache = filename != null && filename.equals(currentFilename);

            if("com.miritix.boyz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.boyz.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isFromOurCache || currentCache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.miritix.boyz.extra.TO_PATH");
                    currentCache.setState(uri, CacheItem.State.DOWNLOADING);
                    // Marking the URI pending here means its later DOWNLOADED, CANCELLED or ERROR
                    // result is accounted for as ours, even when this instance did not start it.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }

            if("com.miritix.boyz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.boyz.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(isFromOurCache || currentCache.hasItem(uri)) {
                        String path = intent.getStringExtra("com.miritix.boyz.extra.TO_PATH");
                        // Pins the downloaded item, then marks it DOWNLOADED. setState fires
                        // statusListener, which stamps lastChangeTime, so the next saveIfChanged
                        // writes this item.
                        currentCache.setPinned(uri, true);
                        currentCache.setState(uri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.miritix.boyz.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.boyz.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    // A CanceledException means the autoplay target is no longer
                                    // valid, so playback is skipped and the rest of the result is
                                    // still processed.
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads, because
                        // afterwards isPendingDownload would return false.
                        boolean stopForeground = isFromOurCache || isPendingDownload(uri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if(stopForeground) {
                            // foregroundCount is raised once per download() call that starts
                            // FileDownloader, and each finished, cancelled or failed download
                            // we own lowers it. It is clamped at zero so extra results cannot
                            // drive it negative. At zero the cache is saved if changed and the
                            // notification is removed.
                            --foregroundCount;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged for another cache file (or untagged) is passed to
                    // AudioCacheUpdater, so the entry is recorded in the cache file named by the
                    // tag. This also happens when the current map held the item.
                    if(!isFromOurCache) {
                        String destInCache = intent.getStringExtra("com.miritix.boyz.extra.TO_PATH");

                        if(filename != null && filename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                destInCache != null && destInCache.length() > 0) {
                            Intent update = new Intent("com.miritix.boyz.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first; the three puts after it then
                                // set the updater's own keys.
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.miritix.boyz.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.miritix.boyz.extra.KEY", uri);
                            update.putExtra("com.miritix.boyz.extra.PATH", destInCache);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            } else if("com.miritix.boyz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates only the notification text and bar; item state is not changed for
                // progress.
                String uri = intent.getStringExtra("com.miritix.boyz.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isFromOurCache || currentCache.hasItem(uri))) {
                    long progress = intent.getLongExtra("com.miritix.boyz.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.miritix.boyz.extra.TOTAL_BYTES", 0);
                    String title = "";
                    String path = intent.getStringExtra("com.miritix.boyz.extra.TO_PATH");
                    if(path != null) {
                        // The text is the last path segment, tried with '/' and then '\'. For
                        // example, "/data/cache/track.mp3" shows "track.mp3", and a path with
                        // neither separator is shown whole.
                        int index = path.lastIndexOf('/');
                        if(index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if(index >= 0) {
                            path = path.substring(index+1);
                        }
                        title = path;
                    }
                    Notification notification = getNotificationBuilder().setContentText(title)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.miritix.boyz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.boyz.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isFromOurCache || currentCache.hasItem(uri))) {
                    // The item is marked CANCELLED even when it is not ours; only owned downloads
                    // touch the counter.
                    currentCache.setState(uri, CacheItem.State.CANCELLED);
                    if(isFromOurCache || isPendingDownload(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.miritix.boyz.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.boyz.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isFromOurCache || currentCache.hasItem(uri))) {
                    currentCache.setState(uri, CacheItem.State.ERROR);
                    // A non-empty message goes out with the URI; otherwise a bare ERROR with an
                    // empty FILE extra is sent.
                    String message = intent.getStringExtra("com.miritix.boyz.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0) {
                        broadcastErrorMessage(uri, message);
                    } else {
                        broadcastError();
                    }
                    if(isFromOurCache || isPendingDownload(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheLoader: switches to or merges the loaded cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.miritix.boyz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean merged = false;
                String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
                // Set only on loads started by preloadFile, which ask to fold another file's cache
                // into the current one.
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.boyz.extra.MERGE_AND_DELETE", false);
                if(filename != null && filename.length() > 0) {
                    if(mergeAndDelete) {
                        // A preload of the current file is ignored; preloadFile does not start one
                        // either.
                        if(!filename.equals(currentFilename)) {
                            // The loaded map is expected under its own filename; with no entry
                            // there, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap cache = getCache(filename);
                            if(cache != null) {
                                // Merge the current cache into the loaded one, then delete the loaded file
                                if(cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    // The current items are merged into the loaded map, which then
                                    // becomes current under currentFilename. Its own entry is
                                    // dropped further down, so the preloaded file no longer exists
                                    // separately.
                                    if(cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    putCache(currentFilename, currentCache);
                                }

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is deleted on a background task and its
                                // outcome is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if(cacheFile.exists()) {
                                    DeleteFileTask deleteCacheFile = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    deleteCacheFile.execute(path);
                                }
                                // Flagged so later preloadFile calls skip this file, which no
                                // longer exists on disk.
                                markNotFound(AudioCacheService.this, filename);
                                putCache(filename, null);
                                merged = true;
                            }
                        }
                    } else {
                        // A plain load is applied only while its file is still current; a result
                        // that arrives after a switch away is dropped.
                        if(filename.equals(currentFilename)) {
                            switchFile(filename, true);
                            if(filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            merged = true;
                        }
                    }
                }
                if(merged) {
                    // Stamping a change makes the merged map count as unsaved, so the next
                    // saveIfChanged writes the combined result.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Preloads are not started through startLoading, so they leave loadingFilename
                    // alone.
                    if(!mergeAndDelete) {
                        loadingFilename = "";
                    }
                }
            } else if("com.miritix.boyz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.miritix.boyz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.boyz.extra.MERGE_AND_DELETE", false);
                // A missing preload file is only flagged so it is not retried; no error is
                // broadcast.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if("com.miritix.boyz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.boyz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.boyz.extra.MERGE_AND_DELETE", false);
                // Preload errors are silent; only the tracked plain load reports ERROR and frees
                // loadingFilename.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater for downloads that belonged to another cache file.
     * KEY is the downloaded URI and PATH its location in the cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.miritix.boyz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.miritix.boyz.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miritix.boyz.extra.PATH");
                    // Autoplay is read from the updater's result in the same way as from a direct
                    // DOWNLOADED result.
                    boolean autoplay = intent.getBooleanExtra("com.miritix.boyz.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.boyz.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI this instance marked pending lowers foregroundCount; others just
                    // get the DOWNLOADED broadcast.
                    boolean stopForeground = isPendingDownload(key);
                    if(stopForeground) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(key, path);
                    if(stopForeground) {
                        --foregroundCount;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.miritix.boyz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.miritix.boyz.extra.KEY");
                if(key != null && key.length() > 0) {
                    // Cancelled or failed updates send no broadcast here; they only settle the
                    // pending and foreground bookkeeping.
                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.miritix.boyz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.miritix.boyz.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final boolean isPendingDownload(String uri) {
        // Null-safe: returns false when no downloads are pending or uri is null.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI already pending reports success without starting another
        // download or raising foregroundCount.
        if(isPendingDownload(uri)) {
            return true;
        }
        if(currentCache != null && uri != null && uri.length() > 0) {
            // With overwrite, the cache check is skipped; without it, a cached entry whose file is
            // missing from disk falls through to a fresh download.
            if(!overwrite && currentCache.isCached(uri)) {
                String destInCache = currentCache.getPath(uri);
                File file = new File(destInCache);
                if(file.exists()) {
                    currentCache.setState(uri, CacheItem.State.READY);
                    broadcastAlreadyInCache(uri, destInCache);
                    return true;
                }
            }
            // The state becomes QUEUED only once CachePolicy allows it; when it does not, the
            // method returns false and nothing changes.
            if(CachePolicy.isAllowed()) {
                currentCache.setState(uri, CacheItem.State.QUEUED);
                // Ensures the cache directory exists before a path inside it is handed out.
                new File(currentCache.getDirectory()).mkdirs();
                String tempPath = currentCache.newTempPath(uri);
                currentCache.setTempPath(uri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.miritix.boyz.extra.FROM_URI", uri);
                // The final cache path is sent as TO_PATH; the temp path is only recorded on the
                // item.
                intent.putExtra("com.miritix.boyz.extra.TO_PATH", currentCache.getPath(uri)); // keep in cache
                intent.putExtra("com.miritix.boyz.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.miritix.boyz.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.miritix.boyz.extra.AUDIO_CACHE_FILENAME", currentFilename); // for extra identification
                intent.putExtra("com.miritix.boyz.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					intent.putExtra("com.miritix.boyz.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
                // The downloader is always told not to overwrite, whatever overwrite was passed
                // here.
                intent.putExtra("com.miritix.boyz.extra.OVERWRITE", false);
                ArrayList<String> ignoreMimeTypes = new ArrayList<String>();
                ignoreMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.miritix.boyz.extra.UNACCEPTABLE_MIME_TYPES", ignoreMimeTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The foreground notification and its count go up before the downloader starts;
                // each owned result lowers the count again.
                startForegroundNotification(notification);
                startService(intent);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean download(String uri) {
        // No overwrite, no autoplay and no autoplay intent.
        return download(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        if(currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.State state = currentCache.getState(uri);
            // Only a QUEUED or DOWNLOADING item is cancelled. The CANCELLED result then goes
            // through FileDownloaderReceiver, which sets the state and settles the count.
            if(state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.miritix.boyz.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.miritix.boyz.extra.FROM_URI", uri);
                intent.putExtra("com.miritix.boyz.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.miritix.boyz.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(String uri) {
        // Returns false unless there is a map, a non-empty URI, CachePolicy allows it and the item
        // is cached.
        if(currentCache != null && uri != null && uri.length() > 0
                && CachePolicy.isAllowed() && currentCache.isCached(uri)) {
            String path = currentCache.getPath(uri);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    // The delete runs on a background task; success unpins the item, resets it to
                    // READY and broadcasts DELETED, and failure broadcasts an error message with
                    // the path.
                    DeleteFileTask deleteCacheFile = new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if(deleted) {
                                currentCache.setPinned(uri, false);
                                currentCache.setState(uri, CacheItem.State.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteCacheFile.execute(path);
                } else {
                    // With the file already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setPinned(uri, false);
                    currentCache.setState(uri, CacheItem.State.READY);
                }
            }
            // True means the request was accepted; the delete result is reported later by
            // broadcast.
            return true;
        }
        return false;
    }

    @Override
    public final void setCurrentFile(String filename) {
        // If the name equals the current one, nothing happens. On the first choice, when no file
        // is current yet, the items already in the map are kept and become that file's. Otherwise
        // the old file is stored and saved, and a fresh or stored map takes over. With no current
        // map, it switches directly.
        if(filename.length() > 0) {
            if(currentCache != null) {
                if(filename.equals(currentFilename)) {
                    return;
                }
                if(currentFilename == null || currentFilename.length() <= 0) {
                    switchFile(filename, true);
                    return;
                }
                storeAndSaveCurrent();
            }
            switchFile(filename, false);
        }
    }

    public final void preloadFile(String filename) {
        if(filename.length() > 0) {
            // Skips files flagged as not found and the current file. The load runs with
            // MERGE_AND_DELETE, and the loader receiver folds the result into the current map.
            if(!isMarkedNotFound(this, filename)) {
                if(!filename.equals(currentFilename)) {
                    Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
                    cacheLoader.putExtra("com.miritix.boyz.extra.FILENAME", filename);
                    // Merge the loaded cache into the current one and delete its file
                    cacheLoader.putExtra("com.miritix.boyz.extra.MERGE_AND_DELETE", true);
                    startService(cacheLoader);
                }
            }
        }
    }

    @Override
    public final void setItemPinned(String uri, boolean pinned) {
        // This and the other setters below do nothing when there is no current map, as after
        // onDestroy; each change fires statusListener through the map.
        if(currentCache != null) {
            currentCache.setPinned(uri, pinned);
        }
    }

    @Override
    public final void setItemState(String uri, CacheItem.State state) {
        if(currentCache != null) {
            currentCache.setState(uri, state);
        }
    }

    @Override
    public final void setItemSize(String uri, int size) {
        if(currentCache != null) {
            currentCache.setSize(uri, size);
        }
    }

    @Override
    public final void setItemSizeAndState(String uri, int size, CacheItem.State state) {
        if(currentCache != null) {
            currentCache.setSizeAndState(uri, size, state);
        }
    }

    @Override
    public final String getCacheDirectory() {
        // This and the getters below return defaults when there is no current map: "" for strings,
        // false for checks and CacheItem.empty() for items.
        if(currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        if(currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        if(currentCache != null) {
            return currentCache.hasItem(uri);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String uri) {
        if(currentCache != null) {
            return currentCache.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getItemUri(String path) {
        if(currentCache != null) {
            // The reverse lookup from a cache path to its item URI.
            return currentCache.getUri(path);
        }
        return "";
    }

    @Override
    public final String getItemPath(String uri) {
        if(currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

}

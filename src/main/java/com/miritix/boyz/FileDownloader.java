/*
 * Runs file downloads on the IntentService worker thread, one request at a time, and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * DownloadEngine with a ProgressListener that broadcasts progress. Cancel intents are acted on in
 * onStartCommand on the main thread, which sets the shared cancelled flag and the current
 * listener's flag; onProgress hands that flag back to the engine. Each broadcast copies the extras
 * of the intent it is sent for, so receivers can match it to that intent.
 */
package com.miritix.boyz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sent to stop the running download named by EXTRA_FROM_URI and EXTRA_TIMESTAMP; once queued,
     * onHandleIntent drops it.
     */
    public static final String ACTION_CANCEL =
        "com.miritix.boyz.FileDownloader.action.CANCEL";

    /**
     * Request extras; only the source URI and target path are required, and EXTRA_OVERWRITE
     * defaults to true.
     */
    public static final String EXTRA_FROM_URI = "com.miritix.boyz.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.miritix.boyz.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.miritix.boyz.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.miritix.boyz.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.miritix.boyz.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.miritix.boyz.extra.OVERWRITE";

    /**
     * Actions of the local broadcasts; each carries the copied request extras plus EXTRA_FROM_URI.
     */
    public static final String BROADCAST_DOWNLOADING
        = "com.miritix.boyz.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS
        = "com.miritix.boyz.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED
        = "com.miritix.boyz.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED
        = "com.miritix.boyz.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR
        = "com.miritix.boyz.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_TOTAL_BYTES = "com.miritix.boyz.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.miritix.boyz.extra.PROGRESS_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.miritix.boyz.extra.ERROR_MESSAGE";

    /**
     * Set by onStartCommand and onDestroy on the main thread and read by the worker, while fromUri
     * and timestamp go the other way, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for every transfer so a cancel can reach the listener the engine is using right
     * now.
     */
    ProgressListener progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets the listener report cancellation to the engine at its next
        // progress callback.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already handled in onStartCommand; here they have nothing to download.
        if(ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp stays 0, which lets any later cancel for the same URI match.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
            intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if(!(fromUri == null || toPath == null)) {
            File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);
            // Cancellation is checked first, so a cancelled transfer broadcasts CANCELLED even if
            // a file came back; a null file without cancel means an error broadcast was already
            // sent.
            if(cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else {
                if(outputFile != null) {
                    sendDownloadedBroadcast(fromUri, outputFile.getAbsolutePath(), intent);
                }
            }
        } else {
            // fromUri may be null in this broadcast.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite,
            Intent originalIntent) {
        if(fromUri == null || toPath == null) {
            return null;
        }

        File outFile = new File(toPath);
        // A directory target gets a name guessed from the URL, so a URL path ending in song.mp3
        // writes dir/song.mp3; a failed guess throws past the IOException handler below.
        if(outFile.isDirectory()) {
            String outFileName = URLUtil.guessFileName(fromUri, null, null);
            if(outFileName != null) {
                outFile = new File(outFile, outFileName);
            } else {
                throw new IllegalArgumentException(
                    getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file is returned untouched, and onHandleIntent then broadcasts DOWNLOADED
        // for it without a transfer.
        if(!overwrite && outFile.exists()) {
            return outFile;
        }

        // The lock keeps Wi-Fi fully awake while the transfer runs.
        WifiManager.WifiLock wifiLock =
            ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if(wifiLock != null) {
                // Not reference-counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch(UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            sendDownloadingBroadcast(fromUri, outFile.getAbsolutePath(), originalIntent);
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            DownloadEngine.download(fromUri, outFile, acceptHeader, unacceptableMimeTypes,
                progressListener);
            return outFile;
        } catch(IOException ioException) {
            ioException.printStackTrace();
            sendErrorBroadcast(fromUri, ioException.getMessage(), originalIntent);
        } finally {
            // isHeld guards the case where acquire failed or threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, possibly while the worker is mid-transfer.
            if(action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                boolean timestampMatches = timestamp == 0 || this.timestamp == 0
                    || timestamp >= this.timestamp;
                // A null URI cancels whatever is running; an empty one never matches.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)
                    && timestampMatches)) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running download's URI, which is null if none has started yet.
                    sendCancelledBroadcast(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The base class still queues the intent, cancel or not.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath,
            Intent originalIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            downloadingIntent.putExtras(originalIntent.getExtras());
        }
        // Set after the copied extras so they replace the request's values, here with the resolved
        // absolute path.
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            downloadedIntent.putExtras(originalIntent.getExtras());
        }
        // Overrides the copied EXTRA_TO_PATH with the path actually written.
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void sendErrorBroadcast(String fromUri, String error, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // error may be null when the exception carried no message.
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            // A cancel request may carry no extras; this copy takes that as none.
            cancelledIntent.putExtras(originalIntent);
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes,
            long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // Both counts are bytes; total stays 0 until the engine calls setTotalBytes.
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * Bridges engine callbacks to PROGRESS broadcasts and carries the per-download cancel flag.
     */
    final class ProgressListener implements DownloadEngine.DownloadListener {
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, at least 2 MiB: 100,000,000 bytes gives 5,000,000;
            // 10,000,000 gives 500,000, so 2,097,152 is used, as it is while the total is still 0.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more progress is broadcast, and true is returned to the engine.
            if(!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes,
                    originalIntent);
            }
            return cancelled;
        }
    }
}

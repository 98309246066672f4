package com.miritix.boyz;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.boyz.Playlist.PlaylistExpander;
import com.miritix.boyz.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class provides audio playlist management. The intent actions supported
 * are:
 * <p/>
 * <code>ACTION_LOAD</code> Load playlist from file.
 * <p/>
 * <code>ACTION_EXPAND</code> Create playlist programatically from some specified
 * resources.
 * <p/>
 * <code>ACTION_SAVE</code> Save playlist to file.
 * <p/>
 * <code>ACTION_CANCEL</code> Cancel current operation.
 * <p/>
 * The load, expand and save actions broadcast a response when complete. The
 * responses of a successful load or expansion include the playlist ID field.
 * The responses broadcast by the loader include:
 * <p/>
 * <code>BROADCAST_PLAYLIST_LOADED</code> indicating playlist was loaded
 * successfully.
 * </p>
 * <code>BROADCAST_PLAYLIST_NOT_LOADED</code> indicating the playlist could not
 * be loaded.
 * </p>
 * The responses broadcast by the saver include:
 * <p/>
 * <code>BROADCAST_PLAYLIST_SAVED</code> indicating playlist was saved
 * successfully.
 * </p>
 * <code>BROADCAST_ERROR</code> indicating an error occurred or the operation was
 * cancelled.
 * </p>
 */
public class Audio550105_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist within the process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Construct a new manager.
     */
    public Audio550105_PlaylistManager() {
        super("Audio550105_PlaylistManager");
    }

    /**
     * Method to create an intent to load a playlist from a file. The
     * resulting intent starts this service.
     *
     * @param context  Context in which the playlist is to be shared.
     * @param filename File to be loaded.
     * @return Intent containing stuff need to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio550105_PlaylistManager.ACTION_LOAD, null, context,
                Audio550105_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylistFile. Leaving the extra out would apply the
        // one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no max age
        return intent;
    }

    /**
     * Load playlist from file.
     *
     * @param filename      Name of the file to be loaded.
     * @param maxAgeMillisecs Maximum acceptable age in milliseconds of the file from
     *                      which the playlist is to be loaded.
     * @return Playlist loaded.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            // only set when loading throws
            PlaylistStatus status = null;
            try {
                // record time now
                long when = System.currentTimeMillis();

                // load the parsed file and check whether it is too old:
                loader.load(this, filename);
                if (!loader.isCancelled() && (!loader.hasFailed())) {
                    long age = when - loader.timestamp;
                    // A max age of 0 or less disables the check. A negative age, meaning a
                    // timestamp later than now, counts as too old.
                    boolean tooOld = (maxAgeMillisecs > 0)
                            && ((age < 0) || (age > maxAgeMillisecs));
                    if (tooOld)
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the new playlist before onHandleIntent replaces
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException exception) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException exception) {
                exception.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null)
                setStatus(status);
        }
        return playlist;
    }

    /**
     * Read playlist status from shared preferences.
     *
     * @param context Context in which the playlist is to be shared.
     * @return Playlist status read.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The file name must match the one in saveStatus, or status reads and writes go to
        // different files.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.miritix.boyz.Audio550105.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs
                    .getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Retrieve the common prefix of this manager's actions and broadcasts.
     *
     * @return The common prefix.
     */
    public static String getPrefix() {
        // This is a method rather than a constant field, so the static finals below can be built
        // from it whatever their order.
        return "com.miritix.boyz.Audio550105.PlaylistManager.";
    }

    /**
     * Intent action broadcast when the playlist manager fails or is cancelled
     * while loading, expanding or saving a playlist.
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Intent action to broadcast when the playlist manager successfully loads a
     * playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Intent action to broadcast when the playlist manager fails to load a
     * playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent action to broadcast when the playlist is successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent action to broadcast when the playlist is successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to expand the current playlist from resource arrays.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * Action to load a playlist from a file.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * Action to save a playlist to a file.
     */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Action to cancel current operation.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Extra parameter; File name.
     */
    public static final String EXTRA_FILENAME = "com.miritix.boyz.PlaylistManager.extra.FILENAME";

    /**
     * Extra parameter for ACTION_LOAD; Maximum acceptable playlist file age in
     * milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.boyz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra parameter for BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR;
     * status.
     */
    public static final String EXTRA_STATUS = "com.miritix.boyz.PlaylistManager.extra.STATUS";

    /**
     * Extra parameter for BROADCAST_PLAYLIST_LOADED,
     * BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR; playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.miritix.boyz.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra parameter for ACTION_EXPAND; Whether to save after expanding. If
     * false, the playlist won't be saved.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.boyz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra parameter for ACTION_EXPAND; resource ID of the files array.
     */
    public static final String EXTRA_FILES_RES_ID = "com.miritix.boyz.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra parameter for ACTION_EXPAND; resource ID of the titles array.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.miritix.boyz.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra parameter for ACTION_EXPAND; resource ID of the descriptions array.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.boyz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra parameter for ACTION_EXPAND; resource ID of the track types array.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.boyz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Key for storing status in shared preferences.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Retrieve the current playlist.
     *
     * @return Current playlist. If there is no playlist, null is returned.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist The playlist to use as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is the playlist manager currently in the process of expanding any
     * playlist?
     *
     * @param context The context to use to query status.
     * @return Whether the playlist manager is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Status is read from shared preferences, so the answer does not depend on a running
        // service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist manager currently in the process of loading or expanding
     * any playlist?
     *
     * @param context The context to use to query status.
     * @return Whether the playlist manager is loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Is the playlist manager currently in the process of saving or expanding
     * any playlist?
     *
     * @param context The context to use to query status.
     * @return Whether the playlist manager is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts from this service go through this manager and stay within the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is not interrupted. A load is cancelled only through cancelReason, and an
     * expansion through cancel().
     */
    @Override
    public void onDestroy() {
        // If we can cancel the loading or expanding, do so:
        if ((status != PlaylistStatus.SAVING) && (loader != null))
            if (loader.isLoading() || loader.isSaving())
                loader.cancelReason = PlaylistLoader.LoaderCancelReason.CANCELLED;
        if ((expander != null) && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the default is one day. createLoadIntent passes 0 to turn
                // the age check off.
                long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A null or empty name never reaches the loader. broadcastError leaves out a null
                // filename.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename,
                            maxAgeMilliseconds);
                    // Cancellation wins over the load result: even a playlist that loaded in full
                    // is dropped and reported as CANCELLED_LOADING. The cancelled flag is set on
                    // the main thread by onStartCommand.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status field, not the local in loadPlaylistFile. It holds
                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was
                        // cancelled or failed without throwing.
                        broadcast.putExtra(
                                EXTRA_STATUS, status.name());
                        broadcast.putExtra(
                                EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the current playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    EXTRA_FILENAME, filename);
                            broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                /*
                 * Retrieve the resource IDs of the arrays from which the
                 * playlist is expanded:
                 */
                String playlistId = null;
                Playlist playlist = null;
                // Snapshot of the static field, so the whole expansion works on one playlist even
                // if setCurrentPlaylist is called meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    // All four resource extras are required. A missing one defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int files = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent
                            .getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypes = intent
                            .getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);

                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = ((!"".equals(filename)) && intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    // Checked before any work, so a cancel received during an earlier intent also
                    // stops this expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(
                                    current.id,
                                    current.name);

                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(files);
                                String[] titlesArray = resources.getStringArray(titles);
                                String[] descriptionsArray = resources.getStringArray(descriptions);
                                String[] trackTypesArray = resources.getStringArray(trackTypes);

                                // Pass the playlist's tags to the expander:
                                expander.defaultArtist = current.defaultArtist;
                                expander.defaultAlbum = current.defaultAlbum;
                                expander.defaultImage = current.defaultImage;
                                expander.defaultGenre = current.defaultGenre;

                                playlist = expander.expand(filesArray,
                                        titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }

                    // A cancelled expander is reported as cancelled even if it produced a
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the expanded playlist, before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful expansion. A
                            // failure keeps the old playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast and sends its own SAVED or
                        // ERROR broadcast, so listeners may get both.
                        if (save)
                            savePlaylist(playlist, filename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current. If there is none, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * There doesn't really seem to be anything to do here, as
				 * onStartCommand should already have set the cancelled flag.
				 */
            }
        }
    }

    /**
     * Save playlist to file.
     *
     * @param playlist Playlist to be saved.
     * @param filename Name of the file to which the playlist is to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing. While status is SAVING, onDestroy leaves it
            // alone.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Store playlist status.
     *
     * @param status Status to store.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds the EXTRA_STATUS of broadcasts, and the preference serves the static
        // isLoading-style queries from other components.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Update shared preferences by storing the current status.
     *
     * @param key   Key in which the status is to be stored.
     * @param value Status to be written.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.miritix.boyz.Audio550105.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value once setStatus
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Notify the broadcast manager that a playlist has been saved.
     *
     * @param filename Name of the file the playlist has been saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Notify the broadcast manager that an error has occurred loading,
     * expanding or saving a playlist.
     *
     * @param filename   Name of the file being loaded or saved.
     * @param playlistId ID of the playlist concerned.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Status comes from the field, so callers must call setStatus before broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled on the worker thread. The cancel intent itself still
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is to cancel the run, handle that :
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so any load or expand still handled by this instance
                // afterwards reports as cancelled.
                cancelled = true;

                if (loader != null)
                    loader.cancelReason = PlaylistLoader.LoaderCancelReason.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or expander still marked
                // as started or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

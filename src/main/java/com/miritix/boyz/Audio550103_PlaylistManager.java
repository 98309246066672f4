/*
 * Runs playlist jobs (load, expand from string-array resources, save) one intent at a time on the
 * IntentService worker thread, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. Every status change goes both to a volatile field and to private
 * SharedPreferences, so the static status queries can read it from any component holding a
 * ContextWrapper. The most recently loaded or expanded playlist is kept in a static field;
 * expansion reads it as its base, and saving writes it out. Cancel intents are caught in
 * onStartCommand on the main thread, so they take effect before queued work runs.
 */
package com.miritix.boyz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.miritix.boyz.Playlist.PlaylistExpander;
import com.miritix.boyz.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio550103_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.miritix.boyz.Audio550103.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.miritix.boyz.PlaylistManager.extra.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors
	 * below.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Set from onStartCommand on the main thread and polled by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so cancellation always targets whichever job ran last.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Audio550103_PlaylistManager() {
		super("Audio550103_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to perform action LOAD for the
	 * given file, without a maximum age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Zero for the maximum age turns off the staleness check in loadPlaylist; an intent
		// without this extra gets a one-day limit in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550103_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null after recording why in the status; on cancellation or
	 * loader failure it returns null without touching the status, which the caller set to LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		PlaylistStatus failure = null;

		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Taken before loading, so the time spent reading the file is not counted in the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			// A positive maxAge rejects playlists older than it as stale
			long age = now - loader.timestamp;
			if (maxAge > 0) {
				if (age < 0 || age > maxAge) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			failure = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			failure = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
		}
		if (failure != null) {
			setStatus(failure);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when nothing has been stored yet. valueOf accepts
	 * the string because putStatus stores enum names.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is rejected before any loader is created, and an error broadcast is
		// sent with no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A loader built around the playlist performs the write; keeping it in the field lets
		// onDestroy and cancel reach it.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is persisted right away, so isBusyLoading and the other static queries see it
		// even while this job is running.
		putStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is on disk before the next step
				// of the job.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name along with the error, so callers must call setStatus before
	 * this.
	 */
	private void broadcastError(final String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// Expansion counts as busy for loading and for saving alike.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate always runs before onHandleIntent, so the
		// worker thread sees it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Don't cancel a playlist that is being saved.
		 */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelReason = PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isStarted())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null intent, and there is nothing to do then.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation takes priority over the outcome, so even a successfully loaded
				// playlist is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					Intent notIntent = new Intent();
					notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
					// loader itself failed.
					notIntent.putExtra(EXTRA_STATUS, status.name());
					notIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notIntent);
				}
				else {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so a receiver that calls
						// getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always builds on the last loaded or expanded playlist; with none, the job
			// fails with ERROR_EXPANDING and a null playlist id.
			Playlist base = currentPlaylist;
			Playlist playlist = null;
			String playlistId = null;
			if (base != null) {
				playlistId = base.id;

				// Each ID must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for 0 or for any ID that does not.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the flag set to true.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
				}
				else if (base == null) {
					playlist = null;
				}
				else {

					Resources r = getResources();
					if (r == null) {
						playlist = null;
					}
					else {
						expander = new PlaylistExpander(base.id, base.name);
						if (expander == null) {
							playlist = null;
						}
						else {

							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// The base playlist's defaults are copied over so that expanded tracks
							// inherit artist, album, image and genre.
							expander.defaultArtist = base.defaultArtist;
							expander.defaultAlbum = base.defaultAlbum;
							expander.defaultImage = base.defaultImage;
							expander.defaultGenre = base.defaultGenre;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();

						}
					}
				}

				// An expander that was cancelled while it ran is reported as CANCELLED_EXPANDING,
				// even if it returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (!cancelled) {
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist; currentPlaylist is
						// switched to it only afterwards.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						// Saving runs on this same worker pass, which moves the status on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		}

		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded; savePlaylist reports an error
			// when there is none or the filename is missing.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}

		else if (ACTION_CANCEL.equals(action)) {

		}

	}

	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent,
	 *      int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread as soon as the intent arrives, while the worker may still be
			// busy, so setting the flags here can interrupt the job in progress.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = PlaylistLoader.LoaderCancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any load or expansion still running.
				stopSelf();
			}
		}
		// The intent is still handed on and queued, so it later reaches the empty cancel branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}

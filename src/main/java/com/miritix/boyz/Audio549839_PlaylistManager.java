/*
 * Background intent service that loads, expands and saves a playlist one request at a time,
 * keeping the latest result in a static field that other classes read and replace. Each step sets
 * a status that is mirrored to shared preferences, so callers can ask whether work is busy from
 * any context without binding to the service. Outcomes go out as local broadcasts carrying the
 * file name, playlist id or status. A cancel intent is caught in onStartCommand before it is
 * queued; it flags the running loader or expander and stops the service.
 */
package com.miritix.boyz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549839_PlaylistManager extends IntentService {
	/**
	 * Replaced after a successful, uncancelled load or expansion. A save request reads it, and the
	 * static accessors let other classes swap it.
	 */
	private static Playlist currentPlaylist;

	private static final String		ACTION_PREFIX = "com.miritix.boyz.Audio549839.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String EXTRA_FILENAME = "com.miritix.boyz.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.miritix.boyz.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED",
			BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_PLAYLIST_ID = "com.miritix.boyz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.miritix.boyz.PlaylistManager.extra.STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander and cancel flag are volatile because onStartCommand and onDestroy touch
	 * them on the main thread while a request runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio549839_PlaylistManager() {
		super("Audio549839_PlaylistManager");
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio549839_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads back what setStatus stored under the same preferences name, or UNKNOWN when nothing
	 * has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences("com.miritix.boyz.Audio549839.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

	/**
	 * EXPANDING counts as busy here and also in isBusySaving below.
	 */
	static boolean isBusyLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless saving, cancel a loader that is still busy.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
				(this.loader.isLoading() || this.loader.isSaving()))
			this.loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
		// An expander that has started or is still running is cancelled so its work stops with the
		// service.
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isStarted()))
			this.expander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns the playlist, or null when the file is missing, unreadable, stale, cancelled or
	 * failed. Missing, unreadable and stale each set their own status, while a cancelled or failed
	 * load leaves LOADING in place.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			long currentTimeMilliSecs;
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// request.
				currentTimeMilliSecs = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// determine the age of the file
					final long age = currentTimeMilliSecs - this.loader.timestamp;
					// if a maximum age is given and the file is dated in the future or too old, stop here
					// and set a status to indicate it's stale
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}

	/**
	 * Keeps the field and the preference copy in step, so readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private static final String	ACTION_SAVE	 = ACTION_PREFIX + "action.SAVE";
	public static final String BCAST_PLAYLIST_SAVED =
			BCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * A null playlist or a null or empty file name ends as ERROR_SAVING without creating a loader.
	 * On success the status becomes SAVED and a saved broadcast follows.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds this save loader, and onDestroy leaves it alone while the
		// status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		try {
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (final IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent	intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs =
				this.getSharedPreferences("com.miritix.boyz.Audio549839.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * All failures share one action. Receivers tell them apart by the STATUS extra, which holds
	 * the status set just before the call. The file name and id are added only when known.
	 */
	private void broadcastError(final String fileName, final String id) {
		final Intent	intent = new Intent();
		intent.setAction(BCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 1000 × 60 × 60 × 24 = 86 400 000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Cancellation is checked three ways: the service flag set by a cancel intent, the
				// loader's own state, and any expander still held from an earlier request.
				if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) &&
						((this.expander == null) || !this.expander.isCancelled())) {
					if (playlist != null) {
						// broadcast a message to indicate that the playlist was successfully loaded
						if (playlist != null) {
							final Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_FILENAME, fileName);
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(bcast);
						}
					} else {
						// broadcast a message to indicate that the playlist could not be loaded
						final Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
						// when the loader failed without throwing.
						bcast.putExtra(EXTRA_STATUS, this.status.name());
						bcast.putExtra(EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(bcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist. Without one it fails at once with
				// ERROR_EXPANDING and no id.
				final Playlist	playlist = currentPlaylist;
				if (playlist != null) {
					Playlist	expandedPlaylist = null;
					final String	id = playlist.id;
					// Each id must name a string-array resource for the getStringArray calls
					// below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a non-empty name. A null name passes
					// this test, and savePlaylist then ends it as ERROR_SAVING.
					final boolean saveWhenDone = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.defaultArtist = playlist.defaultArtist;
								this.expander.defaultAlbum = playlist.defaultAlbum;
								this.expander.defaultImage = playlist.defaultImage;
								this.expander.defaultGenre = playlist.defaultGenre;
								// The current playlist's defaults are copied into the expander
								// before the four arrays are expanded and built into a new
								// playlist.
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during expansion wins over any result.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the optional save.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// broadcast a message to indicate that the playlist was successfully expanded
						if (expandedPlaylist != null) {
							final Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(bcast);
						}
						// The save runs on the same worker thread, moving the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveWhenDone)
							savePlaylist(expandedPlaylist, fileName);
					} else if (!this.cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String	fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null one ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// A cancel intent does its work in onStartCommand, so nothing is left to do here.
				;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	static final String EXTRA_TITLES_RES_ID =
			"com.miritix.boyz.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID =
			"com.miritix.boyz.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.miritix.boyz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.miritix.boyz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.miritix.boyz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String	BCAST_PLAYLIST_EXPANDED =
			BCAST_PREFIX + "PLAYLIST_EXPANDED";
}

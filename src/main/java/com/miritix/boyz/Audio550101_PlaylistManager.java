/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action
 * that follows getPrefix(). LOAD runs loadPlaylist, EXPAND builds a new playlist from four
 * string-array resources through PlaylistExpander, and SAVE writes currentPlaylist through
 * savePlaylist. Every step goes through setStatus, which keeps the volatile status field and
 * mirrors it to shared preferences, so the static readers such as isExpanding can query progress
 * from any context. CANCEL is acted on early in onStartCommand by setting flags that the worker
 * checks after each long step.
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
import com.miritix.boyz.Playlist.PlaylistLoader.LoaderCancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550101_PlaylistManager extends IntentService
{
	/**
	 * Set only in onStartCommand on CANCEL and never cleared, so it stays true for the rest of
	 * this service instance; volatile because the main thread writes it while the worker thread
	 * reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * The expander and loader last created by the worker, replaced on each expand, load or save;
	 * volatile so onStartCommand and onDestroy on the main thread see the object the worker is
	 * using.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistLoader playlistLoader;
	/**
	 * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared across intents and instances: set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio550101_PlaylistManager()
	{
		super("Audio550101_PlaylistManager");
	}
	
	/**
	 * The action string equals getPrefix() + "action.LOAD", and a max age of 0 makes loadPlaylist
	 * accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.miritix.boyz.Audio550101.PlaylistManager.action.LOAD", null, context, Audio550101_PlaylistManager.class);
		intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.miritix.boyz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader neither cancelled nor failed and the file is young
	 * enough, after passing it to AudioService.onPlaylistLoaded; otherwise returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader stopped without
	 * throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null)
		{   
			try
			{
				// Taken before load so the time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
								
				playlistLoader.load(this, fileName);

				// A playlist older than maxAgeMillis (when it is positive) is stale.

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with the one-day default of 86,400,000 ms and a timestamp
					// 90,000,000 ms before now, the age exceeds the limit and the status becomes
					// STALE; a timestamp in the future gives a negative age, also STALE.
					long createdAgeMillis = now - playlistLoader.timestamp;
					
					if ((maxAgeMillis <= 0) || ((createdAgeMillis >= 0) && (createdAgeMillis  <= maxAgeMillis)))
					{				
						playlist = playlistLoader.toPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);					
					}
					else
					{
						setStatus(PlaylistStatus.STALE); 
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name, though saveStatus only ever writes names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.miritix.boyz.Audio550101.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Base for every action and broadcast string here; it is the preferences file name plus a
	 * trailing dot.
	 */
	public static String getPrefix()
	{
		return "com.miritix.boyz.Audio550101.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name, like an IOException from save, ends in
	 * ERROR_SAVING and an error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean saved = false;
		
		if ((playlist != null) && (fileName != null) && !fileName.equals(""))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new PlaylistLoader(playlist);

			if (playlistLoader == null)
			{
				saved = true;
			}
			else
			{
				try
				{					
					playlistLoader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Persists before returning, because commit writes synchronously, so any preferences reader
	 * sees the new status before the broadcast that follows it is sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);		
	}

	private void saveStatus(String tag, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.miritix.boyz.Audio550101.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(tag, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so each caller sets the failure status first so that the
	 * broadcast reports the right cause.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.boyz.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", fileName);

		if (playlistID != null)
			intent.putExtra("com.miritix.boyz.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Return true if expanding.

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	// return true if loading or expanding
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper); 

		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper); 
		
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so none may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this); 		
	}
	
	@Override
	public void onDestroy()
	{     
		// A save in progress is left to finish; otherwise a loader that is still loading or saving
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isLoading() || playlistLoader.isSaving())
				{
					// cancel whatever loading was happening
					playlistLoader.cancelReason = LoaderCancelReason.CANCELLED;
				}
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isStarted() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
				
		super.onDestroy();     
	}
	
	/**
	 * Runs on the worker thread; the statuses it writes are what isLoadingOrExpanding and the
	 * other static checks read back.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = null;

		if (intent != null)
		{
			action = intent.getAction();

			if ((getPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME");
				Playlist playlist = null;

				// Without the extra the limit is one day; createLoadIntent passes 0
				// for no limit.
				long maxAgeMillis = intent.getLongExtra("com.miritix.boyz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((fileName == null) || fileName.equals(""))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					// Whatever the loader returns, cancellation checked next takes precedence, so
					// a loaded playlist may already have reached AudioService yet be reported as
					// CANCELLED_LOADING.
					playlist = loadPlaylist(fileName, maxAgeMillis);

					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Keep the playlist for later retrieval.
								currentPlaylist = playlist;

								localIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", fileName);
								localIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(localIntent);
							}
						}
						else
						{
							// The status extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart, or LOADING when the loader failed without
							// throwing.
							Intent localIntent = new Intent();
							localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							localIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", fileName);
							
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Expansion needs a playlist from an earlier LOAD or from setCurrentPlaylist; with
				// none it fails at once.
				Playlist playlist = currentPlaylist;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Resources resources = null;

					String playlistID = playlist.id;

					int filesTitlesStringsArrayResID;
					int descriptionsStringsArrayResID;
					int titlesStringsArrayResID;
					int trackTypesStringsArrayResID;
					
					// Absent extras give id 0; each id must name a string-array resource, since
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					filesTitlesStringsArrayResID = intent.getIntExtra("com.miritix.boyz.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesStringsArrayResID = intent.getIntExtra("com.miritix.boyz.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsStringsArrayResID = intent.getIntExtra("com.miritix.boyz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesStringsArrayResID = intent.getIntExtra("com.miritix.boyz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String fileName = intent.getStringExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME");

					// An empty file name disables the save; a null name passes this test and then
					// makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.miritix.boyz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}					
					else
					{
						resources = this.getResources();

						if (resources != null)
						{
							if (playlist != null)
							{
								playlistExpander = new PlaylistExpander(playlist.id, playlist.name);

								if (playlistExpander != null)
								{
									String[] arrFilesTitles = resources.getStringArray(filesTitlesStringsArrayResID);
									String[] arrTitles = resources.getStringArray(titlesStringsArrayResID);
									String[] arrDescriptions = resources.getStringArray(descriptionsStringsArrayResID);
									String[] arrTrackTypes = resources.getStringArray(trackTypesStringsArrayResID);
									playlistExpander.defaultArtist = playlist.defaultArtist;
									playlistExpander.defaultAlbum = playlist.defaultAlbum;
									playlistExpander.defaultImage = playlist.defaultImage;
									playlistExpander.defaultGenre = playlist.defaultGenre;								

									expandedPlaylist = playlistExpander.expand(arrFilesTitles, arrTitles, arrDescriptions, arrTrackTypes).build();
								}
							}
						}
					}

					// The else-if on cancelled keeps the early-cancel case above from sending a
					// second broadcast; a cancel that the expander does not report sends nothing
					// here.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (!cancelled)
					{
						if (expandedPlaylist != null)
						{
							// We expanded a Playlist, so now we save the status.

							setStatus(PlaylistStatus.EXPANDED);

							// Receives the expanded playlist; currentPlaylist is switched to it
							// just below, before the broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Keep the playlist for later retrieval.

								currentPlaylist = expandedPlaylist;

								localIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}																				

							// Runs after the EXPANDED broadcast, so listeners see EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist was last loaded, expanded or set; when none exists
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, fileName);
			}
			else if ((getPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent. The CANCEL intent is still handed to super and
	 * later reaches onHandleIntent, which ignores it; stopSelf leads to onDestroy, which cancels
	 * the loader and expander again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ((getPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.cancelReason = LoaderCancelReason.CANCELLED; // cancel the load in progress

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

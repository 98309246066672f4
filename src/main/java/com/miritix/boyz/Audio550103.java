/*
 * Shows an audio playlist in a RecyclerView above a play, pause and seek control bar, while
 * AudioService does the playback and AudioCacheService does the downloads. onCreate either builds
 * the track list from resource arrays or asks Audio550103_PlaylistManager to load or expand it,
 * and the manager answers later through local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds both services and registers the receivers, and onStop saves the list, unbinds the
 * services and unregisters the receivers, so the service fields can be null at many points and are
 * checked before use. The playlist field is shared state: audioConnection and syncServicePlaylist
 * reconcile it with the service's copy, and most control-bar updates run only while the service
 * holds the same playlist. Context-menu actions, the ringtone permission flows and the track-info
 * fetch keep their pending work in fields, so the work carries across the callbacks that finish
 * it.
 */
package com.miritix.boyz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control-bar buttons and as row-click and context-menu listener
 * for PlaylistAdapter. refreshPlaylistView passes this activity to the adapter three times, once
 * for each of these roles.
 */
public class Audio550103 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    
    /**
     * Each group id names one track context-menu action: onContextItemSelected switches on the
     * group id, and the item id holds the row position. Ids 1 to 3 are also reused as runtime
     * permission request codes, so they must not clash with request codes that the base class
     * handles in its own onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ENQUEUE_TO_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE_TO_CACHE_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_CACHING_ITEM = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_TRACK = 19;
    
    /**
     * Ids for the managed dialogs. DIALOG_GET_TRACK_INFO is the progress dialog shown while
     * metadata is fetched, and DIALOG_TRACK_INFO shows the result. onCreateDialog builds both, and
     * onPrepareDialog fills them each time they are shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    
    /**
     * Static, so one helper serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentLookup = new AndromoActivity.NavigationHelper();
    
    /**
     * Resource id of the app name. AppInfo.getAppName uses it when the share text has nothing else
     * to say.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Neither field goes into the saved instance state. A pending sound request is therefore lost
     * if the activity is recreated while the permission dialog or the settings screen is up.
     */
    private int permissionRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Last text put in the track title. It is kept even when the view is missing, saved with the
     * instance state, and compared with the no_track string to decide whether the title should be
     * replaced.
     */
    private String statusText;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Set when audioConnection connects and cleared in onDestroy. A disconnect only clears
     * serviceBound, so this reference can outlive the connection.
     */
    private AudioService audioService;
    private boolean serviceBound = false;

    /**
     * Set by cacheConnection. While it is null, the download and delete actions reach the cache
     * service through startService intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheHandle cacheSession;

    private AudioServiceReceiver serviceReceiver;
    /**
     * Tint for enabled controls and for active shuffle and repeat modes. applyThemeColors can
     * replace both starting values once theme or toolbar colors are known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from the bindService call in onStart or playTrackAt until onStop. It lets onStop unbind
     * a connection that was requested but not yet reported, and it stops onStart from binding a
     * second time in the meantime.
     */
    private boolean serviceBinding = false;
    
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate which entries onCreateContextMenu adds and which actions
     * onContextItemSelected carries out. shareInMenu decides whether the toolbar share action is
     * pinned or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    private CacheSyncTask cacheTask;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. Such lists are loaded,
     * expanded and saved through the playlist manager; any other list is built in memory in
     * onCreate. The value is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next chance to play starts track 0; that chance is either the service
     * connection or a refreshPlaylistView with the service present. onCreate resets it to false,
     * and both paths clear it after use.
     */
    private boolean pendingAutoStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retained;

    private SeekBar seekBar;
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it only for manager-driven
     * lists.
     */
    private boolean needRefreshAction;
    
    /**
     * True while the track-info dialog should be on screen. It is saved so that a recreated
     * activity refills the dialog in onPrepareDialog, and the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog. onPrepareDialog and onSaveInstanceState use it to
     * reach the text fields and the scroll view.
     */
    private View trackInfoView;
    /**
     * Texts for the track-info sections. showTrackInfo fills them and they are saved and restored
     * with the instance state; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is read from the scroll view on save and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO) so
     * that onPrepareDialog can start the fetch, and it is saved so that a recreated progress
     * dialog fetches again.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * onTrackInfoLoaded clears it.
     */
    TrackInfoTask currentTrackTask;
    /**
     * Saved and restored with the instance state; isDifferentFromLast compares track uris against
     * it.
     */
    volatile String lastFailedUri;

    /**
     * Reused by showToast, so a new message replaces the text of the current toast instead of
     * queuing another one.
     */
    private Toast toast = null;
    
    /**
     * Row to play once, taken from the launch intent's AutoPlayTrack extra; -1 means none. The
     * connection callback or refreshPlaylistView resets it after use.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Builds share text for one track: the title with any artist, album and year in parentheses,
     * plus the uri when isShareableUrl is true; with no title the bare uri is used. The result is
     * always wrapped in the listening_to string, so a null item still yields that string with an
     * empty argument.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined with ", " in artist, album, year order, and missing ones are
                // skipped. For title "Song", album "B", year "2001" and no artist the text becomes
                // "Song (B, 2001)"; with only year "1999" it becomes "Song (1999)"; with none of
                // the three it stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) title += ", " + year;
                        }
                        else {
                            if (hasYear) title += year;
                        }
                    }
                    title += ")";
                }
                nowPlaying = title;
                // The link is added only on the titled path, after a space, for example "Song (A)"
                // followed by a space and the uri.
                if (audioItem.isShareableUrl()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            }
            else {
                // With no title the uri stands alone, whether or not it is a shareable url; with
                // neither title nor uri the argument stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) nowPlaying = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid row. Every entry uses the row position as its item
        // id, so onContextItemSelected knows which track it refers to.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null) {
                // The header shows the track title, and the track-info entry appears only when the
                // row has an item.
                menu.setHeaderTitle(audioItem.title);
                menu
                        .add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, 
                                R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that hasPhoneService accepts.
            if (ringtoneEnabled && hasPhoneService()) {
                menu
                        .add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, 
                                R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu
                        .add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, 
                                R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu
                        .add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, 
                                R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu
                        .add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                                R.string.audio_context_menu_share);
            }
            // Download entries appear only for cacheable tracks that are not live streams. Cancel
            // is added while the cache service reports QUEUED or DOWNLOADING, and delete only when
            // it reports the file cached; both need the cache service to be bound.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                menu.add(CONTEXT_MENU_GROUP_ENQUEUE_TO_CACHE, position, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_QUEUE_TO_CACHE_ONLY, position, 0,
                        R.string.audio_context_menu_download);
                if (cacheService != null && cacheService.hasItem(audioItem.uri)) {
                    CacheItem.State state = cacheService.getItem(audioItem.uri).state;
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
                        menu.add(CONTEXT_MENU_GROUP_STOP_CACHING_ITEM, position, 0,
                                R.string.audio_context_menu_cancel_download);
                }
                if (cacheService != null && cacheService.isItemCached(audioItem.uri))
                    menu.add(CONTEXT_MENU_GROUP_DELETE_CACHED_TRACK, position, 0,
                            R.string.audio_context_menu_delete_download);
            }
            // Restart is offered only for the row that is current in the playlist the audio
            // service holds.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position))
                menu.add(CONTEXT_MENU_GROUP_RESTART_TRACK, position, 0,
                        R.string.audio_context_menu_restart_track);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The menu item id carries the list position set in onCreateContextMenu, and the group id
        // carries the action. An id of -1 means the item did not come from the track menu.
        final int position = aItem.getItemId();
        if (position == -1) return super.onContextItemSelected(aItem);
        // Set only by the download-and-play and play actions, which then make the analytics calls
        // below.
        boolean trackEvent = false;
        switch (aItem.getGroupId()) {
        // Ringtone, notification and alarm share one path. When WRITE_SETTINGS is granted, which
        // canWriteSystemSettings treats as always true before Android M, the storage permission is
        // checked next; otherwise the user is sent to the system settings screen first, and
        // onActivityResult resumes the request.
        case CONTEXT_MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSystemSettings()) requestPermissionAndSet(
                        CONTEXT_MENU_GROUP_RINGTONE, position);
                else requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_RINGTONE, position);
            }
            break;
        case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSystemSettings())
                    requestPermissionAndSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                            position);
                else
                    requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                            position);
            }
            break;
        case CONTEXT_MENU_GROUP_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSystemSettings()) requestPermissionAndSet(
                        CONTEXT_MENU_GROUP_ALARM_SOUND, position);
                else
                    requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_ALARM_SOUND,
                            position);
            }
            break;
        case CONTEXT_MENU_GROUP_SHARE:
            if (shareEnabled) {
                // The share intent is built only when both the playlist and the item exist;
                // otherwise an error toast says which one was missing.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = formatNowPlaying(audioItem);
                        // Falls back to "listening to" with the app name if the formatted text is
                        // empty.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        
            case CONTEXT_MENU_GROUP_ENQUEUE_TO_CACHE:
                // Download-and-play: the cache service gets a PendingIntent that starts
                // AudioService on this track once the file is ready.
                if (playlist != null) {
                    AudioItem itemToEnqueue = playlist.getItem(position);
                    if (itemToEnqueue != null && itemToEnqueue.isCacheable()
                            && !itemToEnqueue.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from PendingRequestIds.
                        // With flags 0, PendingIntent.getService hands back an existing matching
                        // PendingIntent with its old extras, so a fresh code keeps each intent's
                        // track index and playlist extras.
                        int requestCode = PendingRequestIds.next();
                        Playlist playlistToPass = playlist;
                        String title = itemToEnqueue.title;
                        // Besides the track index, the play intent carries player type 0, the
                        // playlist id, the manager's action prefix, the title when one is set, and
                        // a PendingIntent that sends a load request for the saved playlist file to
                        // the playlist manager.
                        Intent playIntent = new Intent(
                                "com.miritix.boyz.audio.action.PLAY", null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.miritix.boyz.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
                        if (playlistToPass != null)
                            playIntent.putExtra(
                                    "com.miritix.boyz.extra.PLAYLIST_ID",
                                    playlistToPass.id);
                        playIntent.putExtra(
                                "com.miritix.boyz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio550103_PlaylistManager
                                        .getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.miritix.boyz.extra.TITLE",
                                    title);
                        // Same file name that savePlaylistFile and loadPlaylistIfStale use.
                        Intent loadIntent = Audio550103_PlaylistManager
                                .createLoadIntent(this,
                                        "Audio550103_playlist.json");
                        playIntent.putExtra(
                                "com.miritix.boyz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        PendingRequestIds.next(), loadIntent,
                                        0));
                        PendingIntent playPendingIntent = PendingIntent
                                .getService(this, requestCode,
                                        playIntent, 0);
                        // A null PendingIntent skips the download and shows an error toast. A
                        // bound cache service gets the PendingIntent through download; an unbound
                        // one receives it in a DOWNLOAD intent with AUTOPLAY set to true.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(itemToEnqueue.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.miritix.boyz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent
                                        .putExtra("com.miritix.boyz.extra.FROM_URI",
                                                itemToEnqueue.uri);
                                serviceIntent
                                        .putExtra(
                                                "com.miritix.boyz.extra.AUTOPLAY", true);
                                serviceIntent
                                        .putExtra(
                                                "com.miritix.boyz.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                startService(serviceIntent);
                            }
                            trackEvent = true;
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_QUEUE_TO_CACHE_ONLY:
                if (playlist != null) {
                    AudioItem itemToCache = playlist.getItem(position);
                    if (itemToCache != null && itemToCache.isCacheable()
                            && !itemToCache.source.isLiveStream()) {
                        // Queue-only download: the unbound path sends AUTOPLAY false, and the
                        // bound path calls download, which has no autoplay intent.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.miritix.boyz.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.miritix.boyz.extra.FROM_URI",
                                    itemToCache.uri);
                            cacheIntent.putExtra(
                                    "com.miritix.boyz.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.download(itemToCache.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_CACHING_ITEM:
                // Cancelling needs a bound cache service; unlike download and delete, it has no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem itemToStop = playlist.getItem(position);
                    if (itemToStop != null) cacheService.cancelDownload(itemToStop.uri);
                }
                break;
            case CONTEXT_MENU_GROUP_RESTART_TRACK:
                // If the row is the service's current track, playback is rewound to 0 without
                // autoplay and the cached size for its uri is set to 0. For any other row only the
                // cached size is reset, and only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getTrackUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getTrackUri(position), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Like the download actions, deletion is a direct call when the cache service is bound
            // and a DELETE intent otherwise.
            case CONTEXT_MENU_GROUP_DELETE_CACHED_TRACK:
                if (playlist != null) {
                    AudioItem itemToUncache = playlist.getItem(position);
                    if (itemToUncache != null) {
                        if (cacheService == null) {
                            Intent cacheDeleteIntent = new Intent(
                                    "com.miritix.boyz.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDeleteIntent.putExtra(
                                    "com.miritix.boyz.extra.FROM_URI",
                                    itemToUncache.uri);
                            startService(cacheDeleteIntent);
                        }
                        else {
                            cacheService.deleteItem(itemToUncache.uri);
                        }
                    }
                }
                break;
            // Only records the track and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem itemToDisplay = playlist.getItem(position);
                    if (itemToDisplay != null) {
                        pendingTrack = itemToDisplay;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Both play groups share playTrackAt, which plays the row through the audio service.
            case CONTEXT_MENU_GROUP_PLAY_CACHED_TRACK:
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
                playTrackAt(position);
                trackEvent = true;
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is current in the service's playlist.
                // They reset the start position, turn autoplay off and send the service its own
                // pause or stop action through startService.
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (same) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (same) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group returns true, even when a missing playlist or service meant nothing
        // was done, so the menu event counts as consumed.
        return true;
    }

    private void requestPermissionAndSet(int type, int position) {
        // permissionRequestCode doubles as the runtime permission request code, and its values are
        // the menu group ids 1 to 3. onRequestPermissionsResult switches on those same numbers.
        // pendingPosition holds the list position, and -1 in either
        // field means nothing is pending.
        permissionRequestCode = type;
        pendingPosition = position;
        // Three outcomes: explain first and then ask when Android says a rationale should be
        // shown, ask directly otherwise, or set the sound at once when storage permission is
        // already held.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio550103.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or dismissing the dialog drops the pending request.
                            permissionRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(permissionRequest, onClick, onCancel);
            }
            else {
                // The group id is passed as the request code so the result callback knows which
                // sound type to set. pendingPosition still carries the position.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        }
        else {
            // Permission is already held, so the sound is set now and the pending fields are
            // cleared, because no permission callback will follow.
            switch (type) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * False for a null uri or for one equal to lastFailedUri; when lastFailedUri is null, any
     * non-null uri counts as different.
     */
    private boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for that name.
     */
    private boolean isCached(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text; later calls only change its text and show
            // it again.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show(); 
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550103_activity_title);

        // The control bar is inflated from a ViewStub. View.NO_ID leaves the inflated root with
        // the id from its own layout, and the stub is hidden if inflate returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlBar = stub.inflate();
            if (controlBar == null) stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need this activity as click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The RecyclerView's own size does not depend on its contents, so adapter changes need no
        // remeasure of the list view itself.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean fetchWasPending = false;
        // -1 marks the app name id as not yet looked up. It is filled in once, from the app label.
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a track-info fetch was in progress, which then forces a
            // fresh playlist load below.
            if (pendingTrack != null) fetchWasPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service connects.
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent requestIntent = getIntent();
        if (requestIntent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = requestIntent.getIntExtra("AutoPlayTrack", -1);
            requestIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoStart = false;
        // While the manager is not loading, a manager-driven list is requested from the saved file
        // and arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Any other list is built
        // right here from the resource arrays and shown immediately.
        if (!Audio550103_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio550103_track_types, R.array.Audio550103_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track info dialog forces a fresh load; otherwise a day-old playlist is reused.
                long maxPlaylistAge = showingTrackInfo || fetchWasPending ? 0L
                        : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxPlaylistAge);
            }
            else {
                // The list is built from the file, title, description and type arrays, with the
                // list id, automatic creation mode, the saved shuffle and repeat modes, and this
                // class's name as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.listId = "Audio550103/playlist_2";
                Playlist.PlaylistExpander expander = builder.addFromResources(this,
                        R.array.Audio550103_track_files, R.array.Audio550103_track_titles,
                        R.array.Audio550103_track_descriptions, R.array.Audio550103_track_types);
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already loading. Only a fresh start recomputes the expandable flags,
            // because a restore already brought them back from the bundle; the spinner is shown if
            // the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio550103_track_types, R.array.Audio550103_track_files);
            }
            if (Audio550103_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }        
        // -1 asks applyThemeColors to derive colors from the toolbar theme.
        applyThemeColors(-1);
    }
    
    @Override
    protected void onUserLeaveHint() {   
    }

    private int lastRotation = -1;

    /**
     * SHUFFLE only retints the current drawable; the other modes also reset the drawable before
     * the inactive tint is applied.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and then to the service's list, updates the icon,
     * saves the mode and shows the message if there is one. The service list is reshuffled only
     * when hasSameOrder says it differs from the activity list, or when there is no activity list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE with commit, which writes synchronously. getShuffleMode reads
        // this value first, so the choice outlives this activity.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same flow as setShuffleMode, but for repeat: the mode is stored under REPEAT_MODE, and the
     * service gets it through setRepeatMode rather than a field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A color of -1 takes the active color from the toolbar theme's primary text color, and leaves
     * it unchanged when there is no toolbar theme; any other value is used as given. The inactive
     * color is then derived from the active one when a toolbar theme exists, and equals it
     * otherwise.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        }
        else activeColor = color;
        inactiveColor = activeColor;
        
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
                    activeColor);
        }
        
        // Play, pause, previous, next, the title and both time labels all get the active color.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        
        TextView trackNameIcon = (TextView) findViewById(R.id.track_title);
        if (trackNameIcon != null) trackNameIcon.setTextColor(activeColor);
        TextView timeIcon = (TextView) findViewById(R.id.time_current);
        if (timeIcon != null) timeIcon.setTextColor(activeColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // apply the mode-specific tint when they are called.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        
        TextView lengthIcon = (TextView) findViewById(R.id.time_total);
        if (lengthIcon != null) lengthIcon.setTextColor(activeColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * On connection the activity takes the service object from ServiceBinder, refreshes the
     * control bar, restarts the pause blink, reconciles the playlists, runs any pending autoplay
     * and updates the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentTrackPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) timeBlinker.start();
            }
            
            // If the service has no tracks, it receives this list. If it holds the same playlist,
            // the activity adopts the service's object instead, so the activity, the service and
            // the adapter share one list and its current index. In both cases the start position
            // is 0 and autoplay is off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                
                // An AutoPlayTrack row from the intent takes precedence over pendingAutoStart, and
                // each is used only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                }
                else if (pendingAutoStart) {
                    playTrackAt(0);
                    pendingAutoStart = false;
                }
            }
            updateModeIcons();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The audioService reference is kept; only the flag is cleared.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is pointed at audio_cache.dat and this activity's cache file is
            // preloaded before CacheSyncTask reconciles the list against it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio550103_cache.dat");
            // A new task is started on each connection; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio550103.this;
            cacheTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheSession = null;
        }
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the permission is now granted and a
        // request is pending, requestPermissionAndSet runs again to handle the storage permission;
        // otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && pendingPosition != -1) {
                    requestPermissionAndSet(permissionRequestCode, pendingPosition);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group id and picks the sound type, while
        // pendingPosition supplies the row. The pending fields are cleared whatever the result.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The bind intent carries the START action and player type 0. serviceBinding prevents a
        // second bind before onStop, which unbinds this one.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.miritix.boyz.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the return value of bindService, so a failed bind is tried again on the
        // next onStart.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters the
        // receivers and nulls the fields, so there is one registration per started period.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miritix.boyz.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.miritix.boyz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.miritix.boyz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.miritix.boyz.Audio550103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.miritix.boyz.Audio550103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.miritix.boyz.Audio550103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.miritix.boyz.Audio550103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.miritix.boyz.Audio550103.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the service connects; with no service it shows the idle state, with a
        // disabled seek bar and the no_track title.
        refreshPlaybackUi();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // A manager-driven list is written back to its file on every stop, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio550103_PlaylistManager.isBusySaving(this)) {
            savePlaylistFile();
        }
        // The task reads this activity's fields on a background thread, so it is stopped before
        // the services are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when the bind was requested but not yet connected.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so that both views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshOption();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven lists react here: an EXPANDED status runs the expansion again and
        // returns, and a SAVED status reloads the file if it is stale.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio550103_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // A saved list is reloaded only if the file is older than 24 hours.
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and current row each time the activity leaves
        // the foreground.
        savePlaybackState();
        retained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate reads these keys back; pendingTrack is written only while a fetch is pending.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll is captured only while it is showing; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info view is inflated here and kept in trackInfoView, and onPrepareDialog fills it
        // on every show. OK and cancel clear showingTrackInfo, so a later recreation does not
        // reopen the dialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            // Indeterminate progress dialog. Cancelling it aborts the fetch, forgets the pending
            // track and removes the dialog, but only while a task is recorded.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                };
                trackInfoProgress.setOnCancelListener(onCancel);
                return trackInfoProgress;
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * Fills the dialog fields for a track. With metadata, the stream's song title follows the
     * track title after two line breaks, so "Radio" and "Live Set" give "Radio", a blank line,
     * then "Live Set". The status block lists online state, current and unique listeners, peak,
     * max and bitrate, one per line. Artist, album and year are always cleared, so those sections
     * stay hidden.
     */
    private void showTrackInfo(AudioItem track, IcecastMetadata metadata) {
        String shoutcast;
        // A reference comparison with IcecastMetadata.empty(), the value passed when no stream
        // metadata exists.
        if (metadata != null && metadata != IcecastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? track.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : track.title;
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Can be reached from a fetch callback, so the task fields are cleared at once and the dialog
     * swap is posted to the handler. The swap removes the progress dialog, fills the fields,
     * resets the scroll, marks the dialog as showing and then shows it.
     */
    void onTrackInfoLoaded(final AudioItem track, final IcecastMetadata metadata) {
        currentTrackTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(track.uri);
                }
            });
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (heading, divider line, text) is shown for a non-empty value and hidden
        // otherwise, so the same view can be reused for another track.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {                
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLineView = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                
                View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                
                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is applied through post, so it runs after the new text has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the fetch for the pending track. Live streams read stream metadata from the
            // uri, assets read the file from the app's assets, and other tracks read file metadata
            // from the uri. The non-stream callbacks ignore the TrackInfo and pass empty metadata,
            // so those dialogs show only title and description.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.source.isLiveStream()) {
                    // A live stream whose uri equals lastFailedUri, or has a null uri, is not
                    // fetched again. The info dialog then opens at once with empty metadata.
                    if (isDifferentFromLast(track.uri)) {
                        pendingTrack = track;
                        PlaylistFetcher.PlaylistListener onTrackInfoReceived = new PlaylistFetcher.PlaylistListener() {
                            @Override
                            public void onMetadata(IcecastMetadata metadata) {
                                onTrackInfoLoaded(track, metadata);
                            }
                            @Override
                            public void onError(String url, int status) {}
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(
                                onTrackInfoReceived);
                        currentTrackTask = streamTask;
                        streamTask.execute(new String[] { track.uri });
                    }
                    else {
                        onTrackInfoLoaded(track, IcecastMetadata.empty());
                    }
                }
                else {
                    pendingTrack = track;
                    TrackInfoCallback onTrackInfoReceived = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            onTrackInfoLoaded(track, IcecastMetadata.empty());
                        }
                    };
                    if (track.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(onTrackInfoReceived);
                        currentTrackTask = assetTask;
                        try {
                            String trackUri = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder
                            // "music" with uri "a.mp3" opens "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackUri) });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, no task runs and the info dialog
                            // opens with empty metadata.
                            e.printStackTrace();
                            currentTrackTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(track, IcecastMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(onTrackInfoReceived);
                        currentTrackTask = fileTask;
                        fileTask.execute(new String[] { track.uri });
                    }
                }
            }
            else {
                // No pending track, as after a cancel, so the progress dialog is removed. Going
                // through the handler makes the removal run after the current showDialog call
                // returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // When shareInMenu is true, the share action stays on the toolbar with a share icon;
        // otherwise it is taken out of the menu.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshOption();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the current shuffle and repeat
        // modes are checked; any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleModes = shuffleMenu.getSubMenu();
            if (shuffleModes != null) {
                MenuItem item = shuffleModes
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatModes = repeatMenu.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuItem = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their own entries; every other mode checks "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModes.findItem(repeatModeMenuItem);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            // Only a toast is shown; no scrolling to a track happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.refresh:
                // Saves the scroll and playback state, then asks the manager to rebuild the list
                // from resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one, the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else processed = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a prepared service, the share text is its now-playing text unless that is
                // no_track, plus the current item's uri when it is shareable. Without a prepared
                // service, the current playlist item is formatted instead, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            // The shuffle items still fall through to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                // Stop is forwarded to the service as its own stop action.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                processed = false;
        }
        if (!processed) return super.onOptionsItemSelected(item);
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {        
        // Cancels a running fetch and drops the service reference before the activity goes away.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands this list to the service and plays its current row, or row 0 when there is no
        // list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.miritix.boyz.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent
                        .putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // If the service holds this playlist, it moves to the previous track itself. Otherwise
            // only the local selection moves and the list is redrawn, without any playback.
            if (isCurrentTrackPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split for next, using a MANUAL advance on the local list.
            if (isCurrentTrackPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550103_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.miritix.boyz.Audio550103.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550103_PlaylistManager.class);
        // The manager is first given a list built with only the id, modes and owner. It then gets
        // the resource array ids and the file name, and is asked to save after expanding. The
        // spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.listId = "Audio550103/playlist_2";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio550103_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550103_track_files);
        expandIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550103_track_titles);
        expandIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550103_track_descriptions);
        expandIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550103_track_types);
        expandIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio550103_playlist.json");
        expandIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshOption();
    }

    private void refreshPlaylistView() {
        if (trackList == null) return;
        // The adapter is created once; later calls hand it the new list.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio550103));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Scrolls back to the row saved by savePlaybackState.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending AutoPlayTrack row plays when the service is stopped, or when it is paused
            // while holding a different playlist; in either case the request is consumed.
            // pendingAutoStart follows the same rule with row 0.
            if (autoPlayTrack >= 0) {
                boolean alreadySet = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !alreadySet) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autostart there is nothing more to do.
                if (!pendingAutoStart) return;
                boolean alreadySet = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !alreadySet) {
                    playTrackAt(0);
                }
            }
            pendingAutoStart = false;
        }
    }

    private void playTrackAt(int position) {
        // The selection moves even when nothing plays, so the list shows it.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // Playback needs an adapter row at the position and a service. The service gets this list,
        // start position 0 without autoplay, and a PLAY intent carrying the row.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.miritix.boyz.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropped so that setTrackTitleText looks the view up again.
            titleView = null;
            // If the connection is gone, the play intent is reused to bind again and the UI
            // refresh is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Carries the service's current track position over to a newly loaded copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index work happens only when the service's list does not match the
                // activity's current list; a service list for a different playlist than the new
                // one is left alone entirely.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only when the new list's item there is the
                    // item the service reports as current. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 4 and the new list's item 4 is the same
                    // track, so 4 is kept. If item 4 differs and the playing item sits at 6 in the
                    // new list, 6 is used.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(playingItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service switches to
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.boyz.Audio550103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service exists and
                // either has no playlist or holds the same playlist as the old activity list.
                boolean sameList = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the current repeat and shuffle modes. It is then synced
                // with the service, shown and written back to the file, and it is handed to the
                // service when sameList is true.
                Playlist playlistToSet = Audio550103_PlaylistManager.getCurrentPlaylist();
                if (playlistToSet != null) {
                    playlist = playlistToSet;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylistFile();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Resumes the time blink when the service is paused on this list.
                    if (audioService != null && isCurrentTrackPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }
            }
            else if ("com.miritix.boyz.Audio550103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.miritix.boyz.Audio550103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without the save, because the expand request
                // already asked the manager to save. The spinner is hidden either way.
                boolean sameList = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistToSet = Audio550103_PlaylistManager.getCurrentPlaylist();
                if (playlistToSet != null) {
                    playlist = playlistToSet;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshOption();
            }
            else if (!"com.miritix.boyz.Audio550103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.miritix.boyz.Audio550103.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR actions reach this point. The status extra names a PlaylistStatus,
                // and ERROR_EXPANDING ends the refresh spinner.
                String statusString = intent.getStringExtra("com.miritix.boyz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        // The manager receives the file name and the maximum age in milliseconds;
        // PlaylistManagerReceiver handles its answer.
        Intent loadIntent = new Intent("com.miritix.boyz.Audio550103.PlaylistManager.action.LOAD", null, this,
                Audio550103_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio550103_playlist.json");
        loadIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private boolean canWriteSystemSettings() {
        // Before Android M there is no runtime check, so the permission counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
                .canWrite(this) : true;
    }

    private void requestWriteSettingsAndSet(final int type, final int position) {
        // Uses the same pending fields as requestPermissionAndSet, so onActivityResult can
        // continue with the right type and row.
        permissionRequestCode = type;
        pendingPosition = position;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen where the user can let this package change
                        // system settings; the result returns to onActivityResult with
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.miritix.boyz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(permissionRequest, onClick, onCancel);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Otherwise a device reporting
        // PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has none.
        return telephonyManager == null ? true : (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private void setSoundFromItem(int position, int type) {
        // Checks in order: external storage mounted, playlist present, valid row, not a live
        // stream, and a phone radio for ringtones. Each failure shows a toast; on success the
        // item, the playlist folder and the RingtoneManager type go to SetRingtoneService.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        this.getString(
                                                R.string.unable_to_set_live_stream,
                                                getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.miritix.boyz.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.miritix.boyz.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.miritix.boyz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast
                    .makeText(
                            this,
                            this.getString(
                                    R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.boyz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.boyz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private String getSoundTypeName(int type) {
        int typeResId = 0;
        // Maps a RingtoneManager type to its display name. Any other value throws, and the callers
        // here pass only the three types below.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeResId);
    }
    
    private void setTrackTitleText(String title) {
        // statusText is stored even when the view is missing, so the saved state keeps the text.
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }
    
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service holds this playlist; otherwise the idle
            // state below is shown.
            if (audioService != null && isCurrentTrackPlaying()) {
                seekBar.setEnabled(true);
                // Until the player is prepared, the bar stays enabled at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, or
                    // when the title is missing or reads no_track.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTime;
                    // A position or duration of -1 reads as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    
                    // Progress ticks start only while playing, and progressUpdater then
                    // reschedules itself every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress from code also calls this, with
                        // fromUser false, and is ignored. A drag while the service holds another
                        // list moves only the time text.
                        if (fromUser && audioService != null) {
                            if (isCurrentTrackPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar, zero times, no_track title, no blink, and a redrawn
                // list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }
    
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause is shown only while playing and while
        // the service holds this playlist.
        boolean isPlayingCurrentTrack = isPlaying && isCurrentTrackPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentTrack) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentTrack) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the bar and the time label once per second while the service plays, and stops
     * rescheduling once it does not.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when there is none, plus the playlist's playback
        // state and current index into this activity's private preferences.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Row 0 when nothing was saved.
            int restored = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restored);
            }
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. Because loadRepeatMode falls back to OFF when nothing is
        // stored, the playlist and service fallbacks apply only when no preferences object is
        // returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order for shuffle, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    private SharedPreferences getAudioPreferences() {
        // One preferences file holds both the shuffle and repeat modes.
        return getSharedPreferences("com.miritix.boyz.AudioActivity", MODE_PRIVATE);
    }
    
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
    private boolean isCurrentTrackPlaying() {
        // True whenever the service holds this playlist, whether or not it is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.miritix.boyz.Audio550103.PlaylistManager.action.SAVE", null, this,
                Audio550103_PlaylistManager.class);
        saveIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio550103_playlist.json");
        // The list is handed over through setCurrentPlaylist before the SAVE request starts.
        Audio550103_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel share one listener, which tells them apart by the button id.
        new AlertDialog.Builder(this).setMessage(permissionRequest).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background pass reads this activity's
         * playlist, cacheService and audioService.
         */
        Audio550103 activity;
                
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePolicy.isKeepCachedEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                // With the audio service present, items are also matched against the playing
                // track.
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item comes from the service only when the service holds this
                    // list.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem
                            .empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled();
                            i++) {
                        AudioItem trackItem = activity.playlist
                                .getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean match = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.pinned) {
                                    // A pinned item stays pinned only while keepCached is on
                                    // and its cached file exists. Otherwise it is unpinned.
                                    if (!(keepCached && activity.isCached(item.filename))) {
                                        activity.cacheService.setItemPinned(uri,
                                                false);
                                        dataChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.State.DOWNLOADED) {
                                    // With keepCached on, a downloaded item whose file is present is
                                    // promoted to pinned. Otherwise it is reset to NONE.
                                    if (keepCached && activity.isCached(item.filename)) {
                                        activity.cacheService
                                                .setItemPinned(uri, true);
                                    }
                                    else {
                                        activity.cacheService
                                                .setItemState(
                                                        uri,
                                                        CacheItem.State.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.State itemState = item.state;
                                // Queued items start downloading only while autoDownload is
                                // on, and never for live or non-cacheable tracks.
                                if (autoDownload
                                        && itemState == CacheItem.State.QUEUED) {
                                    if (trackItem.isCacheable()
                                            && !trackItem.source.isLiveStream()) {
                                        activity.cacheService
                                                .download(trackItem.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.State.PLAYING
                                        || itemState == CacheItem.State.STREAMING)
                                        && (!isServicePlaylist || !match)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is marked STOPPED.
                                    activity.cacheService
                                            .setItemState(
                                                    uri,
                                                    CacheItem.State.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused.
                            if (isServicePlaylist && match) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemState(
                                            uri,
                                            activity.audioService
                                                    .isStreaming() ? CacheItem.State.STREAMING
                                                    : CacheItem.State.PLAYING);
                                    dataChanged = true;
                                }
                                else if (activity.audioService
                                        .isPaused()) {
                                    activity.cacheService.setItemState(
                                            uri,
                                            CacheItem.State.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }

                }
                else {
                    // Without an audio service, only pinned and downloaded items are reconciled
                    // and no downloads start.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled();
                            i++) {
                        AudioItem trackItem = activity.playlist
                                .getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.pinned) {
                                    // continue skips the dataChanged flag for items that stay as
                                    // they are.
                                    if (keepCached && activity.isCached(item.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri,
                                            false);
                                }
                                else {
                                    if (item.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCached(item.filename)) {
                                        activity.cacheService
                                                .setItemPinned(uri, true);
                                    }
                                    else {
                                        activity.cacheService
                                                .setItemState(
                                                        uri,
                                                        CacheItem.State.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return dataChanged;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (!isCurrentTrackPlaying()) return;

            if ("com.miritix.boyz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.miritix.boyz.extra.STATE");
                intent.getIntExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
                // The state name is mapped to AudioService.PlaybackState, and each state sets the
                // buttons, the time label and the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The time display blinks only in the Paused state. stopTimeBlink stops
                        // the blinker and leaves the time steady and visible.
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped clears the title unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;
                    default:
                        break;
                }
                // The list is redrawn so the row indicators follow the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.miritix.boyz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.boyz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.miritix.boyz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.miritix.boyz.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real title on
                // screen is cleared instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            }
            else if (!"com.miritix.boyz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.miritix.boyz.broadcast.ERROR".equals(action)) {
                // Only ERROR actions reach this point; the error message takes the title's place.
                String errorMessage = intent.getStringExtra("com.miritix.boyz.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitleText(errorMessage);
            }
        }
    }
    
    // Without a menu item yet, the request is remembered until the options menu is created.
    private void showRefreshOption() {
        boolean retry;
        if (refreshMenuItem != null) {
            // The refresh item's action view becomes the progress layout.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            retry = false;
        }
        else {
            retry = true;
        }
        startProgressWhenReady = retry;
    }
    
    private void hideRefreshOption() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the normal refresh item.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    
    private void stopTimeBlink() {
        // Acts only once currentTimeView has been looked up, and leaves the time visible.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private boolean timeBlinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible; the Paused state starts
     * it.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // A color of -1 means no toolbar color; otherwise the control bar gets the same
        // background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }
}

/*
 * Shows one screen's audio playlist in a RecyclerView and drives playback by sending intents to a
 * bound AudioService. It mirrors the service's state on the seek bar, track title, time labels,
 * play/pause buttons and shuffle/repeat indicators. The playlist is either built on the spot from
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio550101_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each of these; the callbacks that run between them share the
 * playlist and audioService fields. A per-track context menu leads to ringtone setting through a
 * settings-and-storage permission chain, sharing, cache downloads, and a track-info dialog filled
 * by background metadata tasks.
 */
package com.miritix.boyz;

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
import android.content.res.Resources;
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

public class Audio550101 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledFlag = true;

	/**
	 * One helper is shared by every instance of this activity. isParentReachable asks it, with the
	 * style name "material", whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means the app-name string resource has not been looked up yet. onCreate resolves it once,
	 * and the share actions use it for the fallback "listening to" text that names the app.
	 */
	int appNameResId = -1;
	/**
	 * True while the track-info dialog is on screen. The dialog's OK and cancel handlers clear it,
	 * and onPrepareDialog fills the dialog's views only while it is true. It is saved in the
	 * instance state, so a recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it, and every new fetch of track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the exact texts the info dialog shows. The metadata
     * callbacks write them, onSaveInstanceState keeps them, and an empty or null value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until a
     * callback, a failure or a cancel clears it. It is saved as a parcelable, so onCreate can tell
     * that a fetch was under way and avoid forcing a playlist reload.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Stream URL whose last status fetch returned no metadata; shouldFetchStatus compares against
     * it. It is volatile, so a write from any thread is seen by later reads on other threads.
     */
    volatile String lastFailedStatusUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * Keys for the activity's own preferences: the first visible row, the playback state name and
     * the current track index. AUTOPLAY is the name of the intent extra that carries the track
     * index to start playing.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String PLAYERSTATE = "playerState";
    private static final String CURRENTTRACK = "currentTrack";
    private static final String AUTOPLAY = "AutoPlayTrack";

    /**
     * Keys under which the refresh-spinner request, the refresh-menu flag and the expandable flag
     * survive recreation.
     */
    private static final String PROGRESSREQUESTED = "StartProgressWhenActionReady";
    private static final String REFRESHACTION = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog pass around.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for the info dialog's visibility and texts; onCreate reads back exactly the
     * values onSaveInstanceState writes under them.
     */
    private static final String TRACK_INFO = "ShowingTrackInfo";
    private static final String INFO_TITLE = "TrackInfoTitle";
    private static final String INFO_ALBUM = "TrackInfoAlbum";
    private static final String INFO_ARTIST = "TrackInfoArtist";
    private static final String INFO_YEAR = "TrackInfoYear";
    private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for lastFailedStatusUrl, so a stream that gave no metadata is not fetched again after
     * recreation.
     */
    private static final String BAD_HTML = "LastBad7Html";

    private static final String WAITING_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * The menu entry that hosts the refresh spinner. It is null before onCreateOptionsMenu runs,
     * and also null when that method removes the entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * replay it; hideRefreshAction clears it.
     */
    private boolean progressRequested;
    /**
     * Whether the options menu keeps the refresh entry. It is set for expandable playlists, either
     * in onCreate or restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Last text put in the track title view, including error messages. It is saved across
     * recreation and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Playlist shown by the adapter. It is null until it is built in onCreate or arrives from the
     * playlist manager, and many handlers check for that before acting.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive an unbind done in
     * onStop.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Context-menu cache actions fall back to starting the
     * service with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheHandle cacheItemInProgress;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar background colour copied onto the music controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * These three codes serve three roles at once: context-menu group ids for the ringtone
     * entries, runtime-permission request codes, and the keys that map back to RingtoneManager
     * types.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * -1 means no ringtone request is waiting. The permission dialogs' cancel and negative paths
     * reset it to -1 together with pendingPosition.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position for the pending request.
     */
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast. It is created on first use.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value and are replaced by applyThemeColors once the
     * toolbar theme or swatch colour is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
	/**
	 * serviceBinding is true from the bindService call until onStop, and serviceBound from
	 * onServiceConnected until unbind or disconnect. onStart binds only when both are false, so
	 * the service is not bound twice.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
    /**
     * Feature switches, all on here, that decide which context-menu and share entries are offered
     * and acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the playlist comes from the playlist manager instead of being built from
     * resources. It gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Requests that track 0 start once both the playlist and the service are available.
     * refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Blink phase: each blink tick shows the time when this is true and hides it when false, then
     * flips it.
     */
    private boolean seekUpdateFlag = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, the UI
     * thread. It is used to remove dialogs from callbacks.
     */
    private final Handler uiHandler = new Handler();
	private int lastDisplayRotation = -1;
	/**
	 * Track index taken from the AUTOPLAY intent extra; -1 means none. It is reset to -1 after one
	 * autoplay attempt, so it fires at most once.
	 */
	private int autoPlayTrackIndex = -1;

    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;

                // Successive ticks therefore alternate INVISIBLE and VISIBLE, starting with
                // INVISIBLE because the flag starts false.
                if (seekUpdateFlag) {
                    visibility = View.VISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                seekUpdateFlag = ! seekUpdateFlag;
            }
        }
    });

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the loop ends by itself on pause or stop. It needs a non-null seek bar, which
	 * onStop clears.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                // -1 means the service has no position. The bar is still set to -1, and the label
                // shows 0:00 instead of formatting a negative time.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Returns the class names listed in a string-array resource, which the base activity uses for
     * parent navigation.
     */
    @Override
    public String[] getParentClassNamesArray () {
		Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics () {
	        return getString(R.string.Audio550101_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
	        return "Audio";
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected void setContentView () {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable () {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	/**
	 * bgColor -1 means no swatch colour, and the controls keep their background. The foreground
	 * colour is always passed on, and applyThemeColors treats -1 there as "take it from the
	 * toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady (int bgColor, int fgColor) {
		if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
	}

	@Override
	protected void onUserLeaveHint () {
	}

	/**
	 * Builds the controls and the list, restores saved dialog and refresh state, then gets a
	 * playlist in one of three ways: build it from resources, ask the playlist manager to load it,
	 * or wait for a load or expand already running. Service binding is left to onStart, so nothing
	 * here relies on audioService.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // The receivers registered in onStart use this local manager, so they hear only broadcasts
        // sent inside this app process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550101_activity_title);

        // The music controls start as a ViewStub that is inflated here with the controls layout.
        // If inflation yields no view, the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View foundView = stub.inflate();
            if (foundView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached. updatePlayPauseButtons repeats the same
        // lazy lookup, so either method may run first.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Every control, including the play and pause buttons above, goes to the single onClick
        // handler, which dispatches on the view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip a relayout when the
        // adapter's contents change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending = false;
        // Resolved only once; a value already set is kept.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores track info and refresh state. A saved pending track-info item sets
        // trackInfoPending.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO);

            this.lastFailedStatusUrl = savedInstanceState.getString(BAD_HTML);
            this.pendingTrackInfoItem = savedInstanceState.getParcelable(WAITING_INFO);

            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);

            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }

            this.progressRequested = savedInstanceState.getBoolean(PROGRESSREQUESTED);
            this.needRefreshAction = savedInstanceState.getBoolean(REFRESHACTION);
            this.playlistIsExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent. refreshPlaylistView or onServiceConnected plays that
            // index once the playlist and the service are both ready.
            this.autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY, -1);
	        intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh activity never autoplays track 0 unless something sets this later.
        this.autoPlayPending = false;

        // When the manager is idle, this screen starts the work itself. Expandable playlists are
        // loaded through the manager with a maximum age. Other playlists are built right here from
        // the four parallel resource arrays and shown at once.
        if (!Audio550101_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio550101_track_types, R.array.Audio550101_track_files);

            if (this.playlistIsExpandable) {
                // Keeps the refresh entry in the options menu, so the user can trigger a new
                // expansion.
                this.needRefreshAction = true;
                // A shown or pending track-info dialog passes 0 instead of one day.
                startPlaylistManagerLoad(! this.showingTrackInfo && ! trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // listId and ownerClassName match the values startPlaylistExpand uses, so lists
                // built by either path carry the same labels.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.listId = "Audio550101/playlist_1";
                pe = pe.addFromResources(this, R.array.Audio550101_track_files, R.array.Audio550101_track_titles, R.array.Audio550101_track_descriptions, R.array.Audio550101_track_types);
                pe.creationMode = Playlist.CreationMode.AUTOMATIC;
                // Shuffle and repeat come from the saved player preferences before falling back to
                // playlist or service values.
                pe.shuffleMode = getEffectiveShuffleMode();
                pe.repeatMode = getEffectiveRepeatMode();
                pe.ownerClassName = getClass().getName();
                this.playlist = pe.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, typically after recreation. Only a
            // fresh start recomputes the flags; otherwise the values restored from the bundle
            // stand. The result will arrive through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio550101_track_types, R.array.Audio550101_track_files);
                this.playlistIsExpandable = isExpandable;
                this.needRefreshAction = isExpandable;
            }
            // Only an expansion shows the spinner; a plain load runs without it.
            if (Audio550101_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation at creation time is recorded; a missing default display leaves it at -1.
        Display defaultDisplay = manager.getDefaultDisplay();
        if (defaultDisplay != null) {
        	int rotation = defaultDisplay.getRotation();
            this.lastDisplayRotation = rotation;
        }

        // -1 makes applyThemeColors take the foreground colour from the toolbar theme.
        this.applyThemeColors(-1);
	}

    /**
     * Picks the active colour from fgColor, or from the toolbar theme when fgColor is -1, and
     * derives the inactive colour from it. It then tints every control. If no toolbar theme
     * resolves and fgColor is -1, both colours keep their earlier values.
     */
    private void applyThemeColors(int fgColor) {
        int color = fgColor;
        if (fgColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        // Default when no toolbar theme resolves: inactive matches active, so the shuffle and
        // repeat indicators look the same in both states.
        this.inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        // Transport buttons and time labels use the active colour; the shuffle and repeat
        // indicators start inactive until updateShuffleIndicator and updateRepeatIndicator
        // recolour them for the current modes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
	 * exists, its playback state name and current index. commit writes synchronously, so the
	 * values are on disk when onPause returns. Nothing is stored when the layout manager is null.
	 */
	private void saveListScrollPosition () {
        int itemPosition = 0;
        if (this.layoutManager != null) {
            int foundItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (foundItem != -1) {
                itemPosition = foundItem;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, itemPosition);
                    if (this.playlist != null) {
                        editor.putString(PLAYERSTATE, this.playlist.playbackState.name());
                        editor.putInt(CURRENTTRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	/**
	 * Scrolls back to the row saved by saveListScrollPosition, or to row 0 if none was saved.
	 * refreshPlaylistView calls it after every adapter update.
	 */
	private void restoreListScrollPosition () {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int itemPosition = preferences.getInt(LISTINDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(itemPosition);
            }
        }
    }

    /**
     * Named private preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.miritix.boyz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL, so the result is null only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Precedence order: saved preference, then the local playlist, then the service, then
     * SEQUENTIAL. Because the saved value is null only without a preferences object, the later
     * steps run just in that case.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same chain as getEffectiveShuffleMode, ending in OFF: saved preference, local playlist,
     * service.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Caches the view on first use; nothing is shown when the layout has no such view.
     */
    private void setCurrentTimeText(String string) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }

    private void setTotalTimeText(String string) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(string);
        }
    }

    /**
     * Brings every control into line with the service. The controls are live only while the
     * service is bound and playing this screen's playlist; any other case shows the idle "no
     * track" state. The seek bar is looked up again on each call because onStop clears it.
     */
    private void updateSeekBarAndTime() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // isPlayingThisPlaylist also needs a non-null playlist, so until a playlist arrives
            // the screen shows the idle state.
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only after the service reports prepared; before
                // that the bar stays at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not yet cached, nothing has been shown, or the title shows "no track". An
                    // error message in the title therefore survives this refresh. playTrackAt and
                    // onStop null the cached view to force the replacement.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    // A position of -1 leaves the bar at 0 and the label at 0:00. Otherwise both
                    // show the position, for example 95000 formatted by TimeFormatter.
                    int currentPosition = this.audioService.getPosition();
                    String currentTime = "0:00";
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTime);
                    // The same variable is reused for the total time, so an unknown duration of -1
                    // shows 0:00.
                    currentTime = "0:00";

                    int currentTotal = this.audioService.getDuration();
                    if (currentTotal != -1) {
                        currentTime = TimeFormatter.format(currentTotal);
                    }

                    setTotalTimeText(currentTime);
                    // Starts the one-second polling loop. It ends by itself once the service stops
                    // reporting playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Installed on each call. User drags move the playback position only when this
                // playlist is playing, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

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
                // The buttons follow the service's playing flag only in this branch; the idle
                // branch always shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideTimeText();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void hideTimeText() {
        // Stops the pause blink and leaves the time visible. Does nothing
        // until currentTimeView has been looked up.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the "no track"
     * comparisons reflect what should be on screen.
     */
    private void setTrackTitleText(String string) {
        this.statusText = string;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(string);
        }
    }

    /**
     * True only when the service, the local playlist and the service's playlist all exist and
     * Playlist.isSamePlaylist matches the two lists. Transport and seek actions use it to decide
     * whether to talk to the service or only move the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
    	boolean thisPlaylist;

        thisPlaylist = false;
        if (this.audioService != null && this.playlist != null) {
            thisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }

        return thisPlaylist;
    }

    /**
     * SEQUENTIAL restores the shuffle icon and dims it. SHUFFLE keeps the current icon and tints
     * it active. Any other constant is treated like SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
        	int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon; ALL_TRACKS
     * shows the plain icon. Both repeating modes end with the active tint, because the filter at
     * the end replaces any earlier one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
        	int color;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String string) {
        // Null or empty messages are dropped without showing anything.
        if (string != null && string.length() > 0) {
            // One Toast is reused, so repeated taps replace its text instead of queueing new
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

	/**
	 * Ringtone setting is refused with a message unless shared storage is mounted, which this
	 * check reports.
	 */
	private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Attaches the playlist to the adapter, creating the adapter on first use, restores the scroll
	 * position, then runs one pending autoplay if both the playlist and the service exist. Without
	 * the service, onServiceConnected does the autoplay instead.
	 */
	private void refreshPlaylistView () {
	    if (this.recyclerView == null) {
	        return;
        }

        // The adapter is created once, passing this activity as click listener, context-menu
        // listener and context; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio550101);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;

            // An explicit index from the intent takes priority over autoPlayPending.
            if (this.autoPlayTrackIndex >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A paused track of this same playlist
                // is left paused.
                if (this.audioService.isStopped() || this.audioService.isPaused() && ! samePlaylist) {
                    playTrackAt(this.autoPlayTrackIndex);
                }

                // Cleared even when nothing played, so the intent's index is tried only once.
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayPending) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && ! samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // Neither autoplay request is pending, so autoPlayPending is left as it is.
                return;
            }

            this.autoPlayPending = false;
        }
    }

	private static String broadcastPlayerEvent () {
	    return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Plays the given index of the local playlist. It hands the whole playlist to the service,
	 * resets the start position, and sends the play action with the index as an extra. If the
	 * service is not bound, it rebinds instead of refreshing the UI right away.
	 */
	private void playTrackAt (int index) {
	    if (this.playlist != null) {
	        // The local cursor moves even when nothing will be played, so the list highlights the
	        // chosen row.
	        this.playlist.setCurrentIndex(index);
	    }

	    // The item comes from the adapter; with no adapter or an index the adapter cannot resolve,
	    // audioItem stays null and nothing is sent to the service.
	    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
	    AudioItem audioItem = null;
	    if (adapter != null) {
	        audioItem = adapter.getItem(index);
	    }

	    if (audioItem != null && this.audioService != null) {
	        this.audioService.setPlaylist(this.playlist);
	        this.audioService.startPosition = 0;
	        this.audioService.setAutoPlay(false);

	        // The intent targets the service's own class with the service's play action, so it
	        // works for whichever AudioService subclass is bound.
	        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

	        intent.putExtra("com.miritix.boyz.extra.TRACK_INDEX", index);
	        startService(intent);

	        // Clearing the cached title view makes updateSeekBarAndTime look it up again and
	        // replace the title with the new track's now-playing text.
	        this.trackTitleView = null;

	        // audioService stays set after onStop unbinds, because only onDestroy clears it. A tap
	        // in that state rebinds with the same intent.
	        // onServiceConnected then refreshes the seek bar, hence the early return.
	        if (! this.serviceBound) {
	            this.serviceBinding = true;

	            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
	            return;
	        }

	        updateSeekBarAndTime();
	    }
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing a maximum age extra: one
	 * day from onCreate and onRestart, 0 from onCreate while the info dialog is shown or pending.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
	 * NOT_LOADED leads to startPlaylistExpand.
	 */
	private void startPlaylistManagerLoad (long maxAgeMillisecs) {
	    Intent intent = new Intent("com.miritix.boyz.Audio550101.PlaylistManager.action.LOAD", null, this, Audio550101_PlaylistManager.class);
	    intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio550101_playlist.json");

	    intent.putExtra("com.miritix.boyz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
	    startService(intent);
	}

	/**
	 * Starts a full expansion from the resource arrays. An empty playlist with this screen's id,
	 * owner and modes is stored as the manager's current playlist before the service starts, so
	 * the manager works on a list labelled for this screen. The spinner shown here is hidden on
	 * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void startPlaylistExpand () {
	    Intent intent = new Intent("com.miritix.boyz.Audio550101.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550101_PlaylistManager.class);

	    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
	    pe.listId = "Audio550101/playlist_1";
	    pe.creationMode = Playlist.CreationMode.AUTOMATIC;
	    pe.shuffleMode = getEffectiveShuffleMode();
	    pe.repeatMode = getEffectiveRepeatMode();
	    pe.ownerClassName = getClass().getName();
	    Audio550101_PlaylistManager.setCurrentPlaylist(pe.build());

	    intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550101_track_files);
	    intent.putExtra("com.miritix.boyz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550101_track_titles);
	    intent.putExtra("com.miritix.boyz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550101_track_descriptions);
	    intent.putExtra("com.miritix.boyz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550101_track_types);
	    intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio550101_playlist.json");
	    // The manager is asked to save the playlist file once expansion finishes, so a later
	    // startPlaylistManagerLoad can find it.
	    intent.putExtra("com.miritix.boyz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	    startService(intent);
	    showRefreshAction();
	}

	private void showRefreshAction () {
	    // If the menu is not built yet, the request is kept in progressRequested and replayed from
	    // onCreateOptionsMenu, which sets refreshMenuItem.
	    this.progressRequested = true;
	    if (this.refreshMenuItem != null) {
	        MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
	        this.progressRequested = false;
	    }
	}

	/**
	 * Safe to call before the menu exists; it also drops any spinner request waiting for
	 * onCreateOptionsMenu.
	 */
	private void hideRefreshAction () {
	    if (this.refreshMenuItem != null) {
	        MenuItemCompat.setActionView(this.refreshMenuItem, null);
	    }

	    this.progressRequested = false;
	}

	/**
	 * Handles binding to the audio service. On connect it updates the controls, reconciles the
	 * local and service playlists, runs a pending autoplay, and refreshes the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName componentName, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;

	        audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
	        // The controls are refreshed first, so the play state and times are right before any
	        // playlist swap below.
	        updateSeekBarAndTime();
	        // A service paused on this playlist restarts the time blink, which stopped when the
	        // activity stopped.
	        if (audioService != null && isPlayingThisPlaylist()) {
	        	AudioService.PlaybackState playbackState = audioService.getPlaybackState();

	            if (playbackState == AudioService.PlaybackState.Paused && blinkController != null) {
	                blinkController.start();
	            }
	        }

	        // Playlist reconciliation. If the service holds a non-empty list that is the same as
	        // ours, the activity adopts the service's object, so both share one current index and
	        // state. If the service holds nothing or an empty list, ours is handed over. A
	        // different non-empty list is left playing untouched.
	        if (playlist != null && audioService != null) {
	            Playlist playlist = audioService.getPlaylist();
	            if (playlist != null && playlist.size() != 0) {
	                if (Audio550101.this.playlist.isSamePlaylist(playlist)) {
	                    Audio550101.this.playlist = playlist;
	                    audioService.startPosition = 0;
	                    audioService.setAutoPlay(false);
	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.setPlaylist(playlist);
	                    }
	                }
	            } else {
	                audioService.setPlaylist(Audio550101.this.playlist);
	                audioService.startPosition = 0;
	                audioService.setAutoPlay(false);
	            }

	            // The explicit index is consumed first, and then track 0 if autoPlayPending was
	            // set; each request is cleared once played.
	            if (autoPlayTrackIndex >= 0) {
	                playTrackAt(autoPlayTrackIndex);
	                autoPlayTrackIndex = -1;
	                autoPlayPending = false;
	            } else if (autoPlayPending) {
	                playTrackAt(0);
	                autoPlayPending = false;
	            }
	        }

	        // Indicators are set here because the effective modes can depend on the service when
	        // no preference exists.
	        updateShuffleIndicator(getEffectiveShuffleMode());
	        updateRepeatIndicator(getEffectiveRepeatMode());
	    }

	    // Only the bound flag is cleared; audioService keeps its reference until onDestroy, and
	    // the next onStart binds again.
	    @Override
	    public final void onServiceDisconnected(ComponentName componentName) {
	        serviceBound = false;
	    }
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    // Once the cache service connects, it is pointed at the shared cache index file and this
	    // screen's own cache file is preloaded. Then a CacheSyncTask reconciles every playlist
	    // item's cache state in the background. onStop cancels that task.
	    @Override
	    public final void onServiceConnected(ComponentName componentName, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;

	        audioCacheService = (AudioCacheService) binder.serviceRef.get();
	        cacheServiceBound = true;
	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.preloadFile("Audio550101_cache.dat");
	        // The task holds the activity in its audio field instead of using the outer instance,
	        // so every read in doInBackground goes through that reference.
	        cacheSyncTask = new CacheSyncTask(); cacheSyncTask.audio = Audio550101.this; cacheSyncTask.execute();
	    }

	    // A disconnect clears the bound flag and the item in progress; audioCacheService keeps its
	    // last reference.
	    @Override
	    public final void onServiceDisconnected(ComponentName componentName) {
	        cacheServiceBound = false;
	        cacheItemInProgress = null;
	    }
	};

	/**
	 * The manager saves whatever playlist is stored as its current one, so that playlist must be
	 * set before the service starts.
	 */
	private void savePlaylist () {
	    Intent intent = new Intent("com.miritix.boyz.Audio550101.PlaylistManager.action.SAVE", null, this, Audio550101_PlaylistManager.class);
	    intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio550101_playlist.json");
	    Audio550101_PlaylistManager.setCurrentPlaylist(this.playlist);
	    startService(intent);
	}

	// Hands the loaded playlist to the audio service, keeping the track that is currently playing selected.
	private void syncServicePlaylist (Playlist expandedPlaylist) {
	    // Nothing happens without a bound service or a loaded list.
	    if (this.audioService != null && expandedPlaylist != null) {
	        Playlist currentPlaylist = this.audioService.getPlaylist();
	        // A service with no playlist simply receives the new one, with no index or state
	        // carried over.
	        if (currentPlaylist != null) {
	            Playlist.prepare();
	            // When the service's list matches the activity's current one, no index work is
	            // needed. Otherwise the service must be playing this screen's list, or it keeps
	            // its own list and the method returns.
	            if (!currentPlaylist.matches(this.playlist)) {
	                if (!currentPlaylist.isSamePlaylist(expandedPlaylist)) {
	                    return;
	                }

	                // The service's current index is kept only while the expanded list's item there
	                // is the item the service is actually playing. Otherwise the item is looked up in the
	                // expanded list, first as an item and then by URI. Example: the playing item
	                // sat at index 3 and expansion moved it to index 5, so the expanded playlist's
	                // current index becomes 5.
	                int trackIndex = currentPlaylist.getCurrentIndex();
	                if (trackIndex == -1 || !AudioItem.areSame(expandedPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
	                    AudioItem currentItem = this.audioService.getCurrentItem();
	                    if (currentItem != null) {
	                        trackIndex = expandedPlaylist.indexOf(currentItem);
	                        if (trackIndex == -1) {
	                            trackIndex = expandedPlaylist.indexOf(currentItem.uri);
	                        }
	                    } else {
	                        trackIndex = -1;
	                    }
	                }

	                // An index the expanded list cannot hold, including -1 from a failed lookup,
	                // leaves its current index unchanged.
	                if (expandedPlaylist.isValidIndex(trackIndex)) {
	                    expandedPlaylist.setCurrentIndex(trackIndex);
	                }
	            }

	            // The new list takes the service's playback state, so the rows show Playing or
	            // Paused correctly after the swap.
	            expandedPlaylist.playbackState = this.audioService.getPlaybackState();
	        }

	        // Position 0 means a later play of this list starts from the beginning of the track.
	        this.audioService.setPlaylist(expandedPlaylist);
	        this.audioService.startPosition = 0;
	    }
	}

	/**
	 * Mirrors AudioService broadcasts on the controls. Broadcasts are ignored entirely unless the
	 * service is playing this screen's playlist, so another screen's playback never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.miritix.boyz.broadcast.STATE_CHANGED".equals(action)) {
                    String string = intent.getStringExtra("com.miritix.boyz.extra.STATE");
                    intent.getIntExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);

                    // The state extra must be the name of a PlaybackState constant; an unknown
                    // name makes valueOf throw, and a null one throws too.
                    switch (AudioService.PlaybackState.valueOf(string)) {
                        // Stopped: zero the bar and time, show play, stop the blink, and blank the
                        // title unless it already says "no track".
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            hideTimeText();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                                break;
                            } else {
                                break;
                            }
                        // Paused shows the play button and starts blinking the time; the blink
                        // keeps running until hideTimeText stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                                break;
                            }
                            break;
                        // Preparing shows the new track's title and the pause button at once and
                        // zeroes the time, before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            hideTimeText();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Playing runs the full refresh, which also sets the duration and starts
                        // the one-second position polling.
                        case Playing:
                        	updateSeekBarAndTime();
                            updatePlayPauseButtons(true);
                            hideTimeText();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list, so the row markers follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.miritix.boyz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are skipped until updateSeekBarAndTime or a Stopped event
                    // has cached the seek bar.
                    if (seekBar != null) {
                        int intExtra = intent.getIntExtra("com.miritix.boyz.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(intExtra);
                        setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.miritix.boyz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.miritix.boyz.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes "no track". When the service is stopped
                    // and the title shows real text, the new text is replaced by an empty title,
                    // matching what the Stopped case shows.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitleText(nowPlayingText);
                } else if (!"com.miritix.boyz.broadcast.TRACK_CHANGED".equals(action)) {
                    // A service error message replaces the title; statusText keeps it, so later
                    // refreshes do not overwrite it until "no track" or a new track text arrives.
                    if ("com.miritix.boyz.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.miritix.boyz.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitleText(errorMessage);
                        }
                    }
                }
            }
        }
    }

	/**
	 * True only when a cache service exists, the file name is non-empty, and a file exists at the
	 * path the cache service gives for it.
	 */
	private static boolean isCachedOnDisk (Audio550101 player, String fileName) {
	    return player.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(player.audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Background pass that reconciles the cache service's per-item records with the keep-cached
	 * and auto-download settings and with what the player is doing. It returns whether anything
	 * changed, so the list is redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
	    /**
	     * Back-reference to the activity, set before execute; every field access in the task goes
	     * through it.
	     */
	    Audio550101 audio;

	    /**
	     * Runs off the UI thread and checks isCancelled before each item, so a cancel from onStop
	     * ends the loop at the next item. With no playlist or no cache service it returns false at
	     * once.
	     */
	    @Override
	    protected final Object doInBackground(Object[] objArr) {
	        boolean isCacheModified = false;
	        if (this.audio.playlist != null && this.audio.audioCacheService != null) {
	            // Both settings are read once per run, so a change during the run applies from the
	            // next run.
	            boolean isSaveEnabled = CachePolicy.isKeepCachedEnabled();
	            boolean isDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

	            if (this.audio.audioService != null) {
	                boolean isPlaylistLoaded = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
	                AudioItem currentItem = null;
	                // When the service plays another list, an empty item stands in for the current
	                // track, and the per-item state updates further down are skipped because
	                // isPlaylistLoaded is false.
	                if (isPlaylistLoaded) {
	                    currentItem = this.audio.audioService.getCurrentItem();
	                } else {
	                    currentItem = AudioItem.empty();
	                }

	                int itemCount = this.audio.playlist.size();

	                for (int i = 0; i < itemCount; i++) {
	                    if (isCancelled()) {
	                        break;
	                    }

	                    AudioItem audioItem = this.audio.playlist.getItem(i);
	                    if (audioItem != null) {
	                        String itemUri = audioItem.uri;
	                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

	                        // Only items the cache service already tracks are adjusted; untracked
	                        // items keep no record.
	                        if (this.audio.audioCacheService.hasItem(itemUri)) {
	                            CacheItem cacheItem = this.audio.audioCacheService.getItem(itemUri);
	                            // A pinned item stays pinned only if keep-cached is on and its
	                            // file still exists. For example, a pinned item whose file was
	                            // deleted is unpinned and the list is marked changed.
	                            if (cacheItem.pinned) {
	                                boolean isCacheEnabled = isSaveEnabled && isCachedOnDisk(this.audio, cacheItem.filename);

	                                if (! isCacheEnabled) {
	                                    this.audio.audioCacheService.setItemPinned(itemUri, false);
	                                    isCacheModified = true;
	                                }
	                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
	                                boolean isCacheEnabled = isSaveEnabled && isCachedOnDisk(this.audio, cacheItem.filename);

	                                if (isCacheEnabled) {
	                                    this.audio.audioCacheService.setItemPinned(itemUri, true);
	                                } else {
	                                    this.audio.audioCacheService.setItemState(itemUri, CacheItem.State.NONE);
	                                }

	                                isCacheModified = true;
	                            }

	                            // State checks below use the state read before the updates above.
	                            CacheItem.State itemState = cacheItem.state;
	                            // A queued item starts downloading only with auto-download on, and
	                            // only when it is cacheable and not a live stream.
	                            if (isDownloadEnabled && itemState == CacheItem.State.QUEUED) {
	                                if (audioItem.isCacheable() && ! audioItem.source.isLiveStream()) {
	                                    this.audio.audioCacheService.download(audioItem.uri);
	                                }
	                            } else if (itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING) {
	                                if (! isPlaylistLoaded || ! isCurrentItem) {
	                                    this.audio.audioCacheService.setItemState(itemUri, CacheItem.State.STOPPED);
	                                    isCacheModified = true;
	                                }
	                            }
	                        }

	                        // The current track's record follows the service: STREAMING or PLAYING
	                        // while playing, PAUSED while paused. A stopped service leaves the
	                        // record alone, and the continue skips the changed flag.
	                        if (isPlaylistLoaded && isCurrentItem) {
	                            AudioCacheService cacheService = null;
	                            CacheItem.State playbackState = null;

	                            if (this.audio.audioService.isPlaying()) {
	                                if (this.audio.audioService.isStreaming()) {
	                                    cacheService = this.audio.audioCacheService;
	                                    playbackState = CacheItem.State.STREAMING;
	                                } else {
	                                    cacheService = this.audio.audioCacheService;
	                                    playbackState = CacheItem.State.PLAYING;
	                                }
	                            } else if (this.audio.audioService.isPaused()) {
	                                cacheService = this.audio.audioCacheService;
	                                playbackState = CacheItem.State.PAUSED;
	                            } else {
	                                continue;
	                            }

	                            cacheService.setItemState(itemUri, playbackState);
	                            isCacheModified = true;
	                        }
	                    }
	                }
	            } else {
	                // Without a bound service only the pin rules run; the continue statements skip
	                // marking a change for pinned items that stay pinned and for items in other
	                // states.
	                int itemCount = this.audio.playlist.size();

	                for (int i = 0; i < itemCount; i++) {
	                    if (isCancelled()) {
	                        break;
	                    }

	                    AudioItem audioItem = this.audio.playlist.getItem(i);
	                    if (audioItem != null) {
	                        String itemUri = audioItem.uri;
	                        if (this.audio.audioCacheService.hasItem(itemUri)) {
	                            CacheItem cacheItem = this.audio.audioCacheService.getItem(itemUri);
	                            if (cacheItem.pinned) {
	                                boolean isCacheEnabled = isSaveEnabled && isCachedOnDisk(this.audio, cacheItem.filename);

	                                if (! isCacheEnabled) {
	                                    this.audio.audioCacheService.setItemPinned(itemUri, false);
	                                } else {
	                                    continue;
	                                }
	                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
	                                boolean isCacheEnabled = isSaveEnabled && isCachedOnDisk(this.audio, cacheItem.filename);

	                                if (isCacheEnabled) {
	                                    this.audio.audioCacheService.setItemPinned(itemUri, true);
	                                } else {
	                                    this.audio.audioCacheService.setItemState(itemUri, CacheItem.State.NONE);
	                                }
	                            } else {
	                                continue;
	                            }

	                            isCacheModified = true;
	                        }
	                    }
	                }
	            }
	        }

	        // The flag is boxed into a Boolean, which onPostExecute unboxes.
	        return isCacheModified;
	    }

	    @Override
	    protected final void onCancelled() {
	    }

	    /**
	     * Redraws the list only when the run changed something, was not cancelled, and the list
	     * view exists.
	     */
	    @Override
	    protected final void onPostExecute(Object isChanged) {
	        boolean isModified = ((Boolean) isChanged).booleanValue();
	        if (!isCancelled() && isModified && this.audio.recyclerView != null) {
	            RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist and
	 * sync it with the service, NOT_LOADED starts an expansion, and an ERROR with status
	 * ERROR_EXPANDING hides the spinner. SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.miritix.boyz.Audio550101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            boolean handToService;

	            handToService = true;
	            // Decided against the old playlist before it is replaced. The list goes to the
	            // service only when the service exists and holds either no playlist or the same
	            // list as this screen; a service playing something else is left alone.
	            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
	                handToService = false;
	            }

	            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
	            // The manager hands the result over through its static current playlist, not
	            // through the broadcast itself.
	            Playlist loadedPlaylist = Audio550101_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
	                // The loaded list takes the effective modes, so preferences set since the file
	                // was saved win over the stored modes.
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;

	                // Syncing runs before the view refresh, so the service's playing index is
	                // carried into the list the adapter will show.
	                syncServicePlaylist(playlist);
	                refreshPlaylistView();

	                updateShuffleIndicator(getEffectiveShuffleMode());
	                updateRepeatIndicator(getEffectiveRepeatMode());

	                // The loaded list is saved back through the manager, which re-sends it as
	                // PLAYLIST_SAVED; that action is ignored below.
	                savePlaylist();
	                // handToService can only be true with a non-null service, so audioService is not
	                // null here.
	                if (handToService) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
	                }

	                updateSeekBarAndTime();
	                if (audioService != null && isPlayingThisPlaylist()) {
	                	AudioService.PlaybackState playbackState = audioService.getPlaybackState();

	                    if (playbackState == AudioService.PlaybackState.Paused && blinkController != null) {
	                        blinkController.start();
	                    }
	                }
	            }
	        } else if ("com.miritix.boyz.Audio550101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // With no usable saved file, the playlist is expanded from the resource arrays.
	            startPlaylistExpand();
	        } else if ("com.miritix.boyz.Audio550101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean handToService = true;

	            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
	                handToService = false;
	            }

	            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
	            Playlist loadedPlaylist = Audio550101_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;

	                syncServicePlaylist(playlist);
	                refreshPlaylistView();

	                updateShuffleIndicator(getEffectiveShuffleMode());
	                updateRepeatIndicator(getEffectiveRepeatMode());
	                // As in the LOADED branch, but the list is not saved here, because
	                // startPlaylistExpand asked the manager to save after expanding.
	                if (handToService) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
	                }
	            }

	            // The spinner is hidden even when no playlist was delivered.
	            hideRefreshAction();
	        } else if (!"com.miritix.boyz.Audio550101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	            if ("com.miritix.boyz.Audio550101.PlaylistManager.broadcast.ERROR".equals(action)) {
	                String statusString = intent.getStringExtra("com.miritix.boyz.PlaylistManager.extra.STATUS");
	                if (statusString != null) {
	                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
	                    // other statuses change nothing.
	                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
	                    switch (playlistStatus) {
	                    case ERROR_EXPANDING:
	                       hideRefreshAction();
	                       break;
	                    default:
	                        break;
	                    }
	                }
	            }
	        }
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

	/**
	 * 50 is the request code that requestWriteSettingsPermission uses for the system
	 * write-settings screen. If the permission is now granted, the stored ringtone request
	 * continues; otherwise it is dropped. Other codes reach only the superclass.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
	    if (requestCode == 50) {
	        if (canWriteSettings()) {
	            if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
	                requestPermissionAndSetRingtone(this.pendingRequestCode, this.pendingPosition);
	            }
	        } else {
	            this.pendingRequestCode = -1;
	            this.pendingPosition = -1;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings () {
	    boolean canWriteSettings;
	    // Before API 23 writing system settings needs no runtime grant, so only newer systems ask
	    // Settings.System.canWrite.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        canWriteSettings = Settings.System.canWrite(this);
	    } else {
	        canWriteSettings = true;
	    }

	    return canWriteSettings;
	}

	/**
	 * Stores the request, then explains why the write-settings permission is needed. OK opens the
	 * system screen for this package with request code 50, and onActivityResult resumes from
	 * there. Cancel, back or any other button forgets the request.
	 */
	private void requestWriteSettingsPermission (final int requestCode, int position) {
	    this.pendingRequestCode = requestCode;
	    this.pendingPosition = position;

	    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            Intent intent;
	            switch (which) {
		            case Dialog.BUTTON_POSITIVE:
		            {
	                    intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
	                    intent.setData(Uri.parse("package:com.miritix.boyz"));
	                    Audio550101.this.startActivityForResult(intent, 50);
		                break;

		            }
		            case Dialog.BUTTON_NEGATIVE:
		            {
		                Audio550101.this.pendingRequestCode = -1;
		                Audio550101.this.pendingPosition = -1;
		            	break;
  		            }
		            default:
		            {
		                Audio550101.this.pendingRequestCode = -1;
		                Audio550101.this.pendingPosition = -1;
		            	break;
		            }
	            }
	        }
	    }, new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	            Audio550101.this.pendingRequestCode = -1;
	            Audio550101.this.pendingPosition = -1;
	        }
	    });
	}

	/**
	 * Decides from the phone type, not from the current connection: any radio type other than none
	 * counts as true. onCreateContextMenu offers the ringtone entry, and setRingtoneOfType accepts
	 * the ringtone type, only when this is true.
	 */
	private boolean isCellularNetwork () {
	    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    // A missing TelephonyManager counts as true.
	    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The same click listener serves both buttons; it tells them apart by the button constant it
	 * receives.
	 */
	private void showPermissionDialog (String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
	    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Both values are stored first, so onRequestPermissionsResult and onActivityResult can finish
	 * the request later. position is the track position taken from the context menu item id.
	 */
	private void requestPermissionAndSetRingtone (int requestCode, int position) {
	    // Stored first because both permission paths end in callbacks that read these fields
	    // instead of the arguments.
	    this.pendingRequestCode = requestCode;
	    this.pendingPosition = position;

	    // The storage request reuses the ringtone request code, so
	    // onRequestPermissionsResult can map it back to a ringtone type.
	    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
	        // When the system asks for a rationale, the explanation dialog comes first, and its OK
	        // requests the permission with the stored request code.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
	            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
		                    case Dialog.BUTTON_NEGATIVE:
		                    {
		                        Audio550101.this.pendingRequestCode = -1;
		                        Audio550101.this.pendingPosition = -1;
		                        break;
	                    	}
		                    case DialogInterface.BUTTON_POSITIVE:
		                    {
			                    ActivityCompat.requestPermissions(Audio550101.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio550101.this.pendingRequestCode);
			                    break;
			                 }
                            default:
                            {
                                Audio550101.this.pendingRequestCode = -1;
                                Audio550101.this.pendingPosition = -1;
                            }
	                    }
	                }
	            }, new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                    Audio550101.this.pendingRequestCode = -1;
	                    Audio550101.this.pendingPosition = -1;
	                }
	            });
	            return;
	        }
	        // Returns straight away; onRequestPermissionsResult finishes the request once the user
	        // answers.
	        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
	        return;
	    }

	    // Request codes map to RingtoneManager types.
	    switch (requestCode) {
	    case REQUEST_ALARM_SOUND:
	        setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
	        break;
	    case REQUEST_NOTIFICATION_SOUND:
	        setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
	        break;
	    case REQUEST_RINGTONE:
	        setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
	        break;
	    }

	    // Cleared after the service is started, so a later permission result cannot repeat this
	    // request.
	    this.pendingRequestCode = -1;
	    this.pendingPosition = -1;
	}

	/**
	 * A tap plays the tapped row. Negative positions, such as RecyclerView's -1 for a row with no
	 * position, are ignored.
	 */
	@Override
	public final void onItemClick (int position) {
        if (position >= 0) {
            playTrackAt(position);
            broadcastPlayerEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh entries, and replays any spinner
     * request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing as an action, the share entry always shows on the toolbar with the share
        // icon.
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removed entries cannot be found later; onOptionsItemSelected never sees their ids.
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is null whenever the refresh entry is
        // removed, and then showing or hiding refresh progress changes nothing on screen.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRequested) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all
     * three are empty, then adds the URI after a space when the item's URL is shareable. Example:
     * title Song, album empty, artist Band, year 1999 gives "Song (Band, 1999)". An item without a
     * title gives its URI alone.
     */
    private String buildListeningText(AudioItem audioItem) {
        String nowPlayingText = "";
        // A null item leaves the text empty, but the result still goes through the listening_to
        // format.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                boolean hasAlbum;
                String artist = audioItem.artist;
                boolean hasArtist;
				String year = audioItem.year;
                boolean hasYear;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                nowPlayingText = title;
                if (audioItem.isShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The composed text is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens, so the radio marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();

                findItem = subMenu.findItem(effectiveShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
              if (findItem != null) {
                  findItem.setChecked(true);
                }
            }
        }

        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
            	Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
                int i = R.id.repeat_mode_off;

                switch (effectiveRepeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                findItem = subMenu.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts false, so unmatched ids and the two shuffle entries also reach the
     * superclass. The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
        // The entry only shows a message; it never scrolls the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // The scroll position is saved first, so the list returns to the same row after the
        // expanded playlist is shown.
        case R.id.refresh:
            saveListScrollPosition();
            startPlaylistExpand();
            broadcastPlayerEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Builds share text from the service when it is prepared, otherwise from the local
        // playlist's current item, and finally from the app name when both give nothing.
        case R.id.share:
            String nowPlayingText = "";
            String title;
            // The service's text is used only when it is real; the "no track" placeholder is
            // skipped, though a shareable URI is still appended.
            if (this.audioService != null && this.audioService.isPrepared()) {
                title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                AudioItem currentTrack = this.audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + currentTrack.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildListeningText(this.playlist.getCurrentItem());
            }

            // With nothing to share, the text names the app instead, for example "listening to"
            // followed by the app name.
            title = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : nowPlayingText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", title);
            startActivity(intent);
            handled = true;
            break;
        // Stop goes through the service's own stop action; without a bound service the entry is
        // still reported as handled.
        case R.id.stop:
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

	/**
	 * Dispatches on the clicked view's id. Each branch returns after acting, and nothing happens
	 * for a null view or an unknown id.
	 */
	@Override
	public void onClick (View view) {
        if (view != null) {
        	Intent intent;
        	String action;
        	int id = view.getId();
        	// Play hands this screen's playlist to the service, replacing whatever it had, and
        	// plays the playlist's current index, or index 0 when there is no playlist.
        	if (id == R.id.play) {
	            if (this.audioService != null) {

	                this.audioService.setPlaylist(playlist);
	                this.audioService.startPosition = 0;

	                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	                intent.putExtra("com.miritix.boyz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
	                startService(intent);

	                broadcastPlayerEvent();
	                getActivityTitleForAnalytics();
	            }
            	return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    action = this.audioService.getPauseAction();
                    startService(new Intent(action, null, this, this.audioService.getClass()));
                }
            	return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    action = this.audioService.getStopAction();
                    startService(new Intent(action, null, this, this.audioService.getClass()));
                }
            	return;
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    action = this.audioService.getPreviousAction();
                    startService(new Intent(action, null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    action = this.audioService.getNextAction();
                    startService(new Intent(action, null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceSource.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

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
    }

    /**
     * Shows the pause button only when the service is playing this screen's playlist, and the play
     * button otherwise; the two are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * mode's name under REPEAT_MODE, and shows the toast if one is given. A null toast, as from
     * the options menu, stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        // The write uses commit, so the new mode is stored before any later read through
        // getSavedRepeatMode.
        SharedPreferences playerPreferences = getPlayerPreferences();

        if (playerPreferences != null) {
            SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling where needed.
     * It then updates the indicator, stores the mode under PLAYLIST_MODE and shows the toast if
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

    if (this.playlist != null) {
        this.playlist.shuffleMode = shuffleMode;
        // Choosing SHUFFLE reshuffles the local list each time; SEQUENTIAL only changes the mode
        // field.
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
        }
    }

    Playlist playlist = null;
    if (this.audioService != null) {
        playlist = this.audioService.getPlaylist();
    }

    // The service's own list gets the mode even when it is not this screen's playlist.
    if (playlist != null) {
        playlist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The service's list is reshuffled only when there is no local list or its order
            // differs from the local one.
            if (this.playlist == null || ! playlist.hasSameOrder(this.playlist)) {
                playlist.shuffle();
            }
        }
    }

    updateShuffleIndicator(shuffleMode);
    SharedPreferences playerPreferences = getPlayerPreferences();
    if (playerPreferences != null) {
        SharedPreferences.Editor edit = playerPreferences.edit();
        if (edit != null) {
            edit.putString("PLAYLIST_MODE", shuffleMode.name());
            edit.commit();
        }
    }
    if (toast != null && toast.length() > 0) {
        showToast(toast);
    }
    }

	/**
	 * Checks storage, playlist, position and item in turn, with a distinct message for each
	 * failure. Live streams are refused, and the ringtone type is refused when isCellularNetwork
	 * is false. Only then does it send the item, its folder and the type to SetRingtoneService.
	 */
	private void setRingtoneOfType(int position, int type) {

    if (isExternalStorageMounted()) {

        Playlist playlist = this.playlist;
        if (playlist != null) {

            AudioItem audioItem = null;
            // An out-of-range position, including -1, leaves audioItem null and ends in the "could
            // not get selected item" message.
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }

            if (audioItem != null) {
                // The refusal message names the requested type, for example the alarm sound name
                // for TYPE_ALARM.
                if (audioItem.source.isLiveStream()) {
                    Toast
                        .makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                        .show();
                } else if (!isCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast
                        .makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                        .show();
                } else {
                    // The playlist folder goes with the item, so the service can locate the item's
                    // file.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.boyz.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.miritix.boyz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.miritix.boyz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else {
        Toast
            .makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG)
            .show();
    }
	}

    /**
     * Maps the three RingtoneManager types to their display names; callers here pass only those
     * three.
     */
    private String getRingtoneTypeName(int type) {

        int id = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        // Any other type throws instead of returning an empty name.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * The menu item id carries the track position and the group id selects the action, as set up
     * in onCreateContextMenu. Every known group returns true even if its preconditions fail, and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        Intent intent = null;

        // Items without an id (-1) are not track entries and go straight to the superclass.
        if (itemId != -1) {

            int groupId = menuItem.getGroupId();

            switch (groupId) {

                // Each ringtone group first needs write-settings access. Without it the
                // write-settings dialog runs, and with it the storage permission step runs; both
                // store the position for the later callbacks.
                case REQUEST_RINGTONE:
                   if (this.ringtoneEnabled) {
                       if (canWriteSettings()) {
                           requestPermissionAndSetRingtone(REQUEST_RINGTONE, itemId);
                       } else {
                           requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                       }
                    }
                break;
                case REQUEST_NOTIFICATION_SOUND:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetRingtone(REQUEST_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                        }
                    }
                break;
                case REQUEST_ALARM_SOUND:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetRingtone(REQUEST_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                        }
                    }
                break;
                // Share builds the same listening text as the options menu, but for the chosen row
                // instead of the current track.
                case 4:
                    if (this.shareEnabled) {
                        int msgId;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, this.appNameResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningText);
                            } else {
                                msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msgId = R.string.error_no_playlist;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                break;
                // Track info stores the item and shows the progress dialog. onPrepareDialog starts
                // the fetch, and its callback swaps in the info dialog.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                break;
                // Download-and-play prepares a pending play intent for this track and passes it
                // with the download request, either straight to the bound cache service or in an
                // intent extra when the cache service is not bound.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                String actionName = "com.miritix.boyz.audio.action.PLAY";

                                // Two separate ids from PendingRequestIds keep the load and play
                                // PendingIntents distinct, so neither replaces the other.
                                int requestId = PendingRequestIds.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent intent2 = new Intent(actionName, null, this, AudioService.class);
                                intent2.putExtra("com.miritix.boyz.extra.TRACK_INDEX", itemId);
                                intent2.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent2.putExtra("com.miritix.boyz.extra.PLAYLIST_ID", playlist.id);
                                }

                                intent2.putExtra("com.miritix.boyz.extra.PLAYLIST_MANAGER_PREFIX", Audio550101_PlaylistManager.getPrefix());
                                if (title != null && ! title.isEmpty()) {
                                    intent2.putExtra("com.miritix.boyz.extra.TITLE", title);
                                }
                                Intent playlistLoadStart = Audio550101_PlaylistManager.createLoadIntent(this, "Audio550101_playlist.json");
                                // The playlist load intent goes along as a PendingIntent, so
                                // whoever fires the play intent can also reload this screen's
                                // playlist file.
                                PendingIntent loadIntent = PendingIntent.getService(this, PendingRequestIds.next(), playlistLoadStart, 0);
                                intent2.putExtra("com.miritix.boyz.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                                // A null PendingIntent means the service could not be addressed;
                                // the user gets an error toast instead of a download.
                                PendingIntent playIntent = PendingIntent.getService(this, requestId, intent2, 0);
                                if (playIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false, true, playIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.miritix.boyz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.miritix.boyz.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.miritix.boyz.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.miritix.boyz.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(downloadIntent);
                                    }

                                    broadcastPlayerEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                break;
                // Cancel removes the pending download for the row's URI; it needs the bound cache
                // service.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                break;
                // Restart: for the row currently playing in the service, playback seeks to 0 and
                // the cached size record resets. For other rows only the size record resets, and
                // only with a cache service.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingTrack = ! this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ? false : this.playlist.isCurrentIndex(itemId);
                        boolean updateList = false;
                        if (isPlayingTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getTrackUri(itemId), 0);
                            }

                            updateList = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getTrackUri(itemId), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                break;
                // Delete removes the cached copy, through the bound service or by starting it with
                // a delete intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.miritix.boyz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.miritix.boyz.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                break;
                // Stop and pause act only on the row that is the current track of this playlist in
                // the service.
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                break;
                default:
                    return super.onContextItemSelected(menuItem);
                // Download without autoplay, only for cacheable items that are not live streams.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.miritix.boyz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.boyz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.miritix.boyz.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                break;
                // Both groups play the row the same way as a tap.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    broadcastPlayerEvent();
                    getActivityTitleForAnalytics();
                break;
            }

            // Known groups report the item as consumed, even when their checks made them do
            // nothing.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the per-track menu. Every entry uses the track position as its item id and an action
     * code as its group id, which onContextItemSelected reads back. Nothing is added for an
     * invalid position or when there is no playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise a generic title
                // is shown.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isCellularNetwork, which setRingtoneOfType checks
            // again.
            if (this.ringtoneEnabled && isCellularNetwork()) {
                menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache actions appear only for cacheable, non-live items. Cancel appears while the
            // record is queued or downloading, and delete appears once the item is cached.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (this.audioCacheService != null && this.audioCacheService.hasItem(audioItem.uri)) {
                    CacheItem.State state = this.audioCacheService.getItem(audioItem.uri).state;
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (this.audioCacheService != null && this.audioCacheService.isItemCached(audioItem.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // Restart appears only for the row that is the current track of this playlist in the
            // service.
            if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                menu.add(18, position, 0, R.string.audio_context_menu_restart_track);
        }
	}

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and dismissing it clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // A new view is inflated each time the dialog is created. Earlier dialogs' views are
            // not reused, because trackInfoView always points at the latest one.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Audio550101.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio550101.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the task and removes the dialog, so the next
            // track-info request builds a fresh one. Without a running task, cancel only closes
            // it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Audio550101.this.pendingTrackInfoTask != null) {
                        Audio550101.this.pendingTrackInfoTask.cancel(true);
                        Audio550101.this.pendingTrackInfoTask = null;
                        Audio550101.this.pendingTrackInfoItem = null;
                        Audio550101.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the saved fields each time it is shown. For the progress dialog,
     * it starts the metadata fetch that matches the item's kind; the fetch's callback closes this
     * dialog and opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            TextView textView;
            String titleText;
            View sectionView;
            TextView yearText;
            View albumLine;
            TextView albumText;
            View yearHeading;
            View horizontalDivider;
            // Nothing is filled when the flag is off or no view has been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the "no title" text instead of a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText = this.trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }

                    textView.setText(titleText);
                }

                sectionView = this.trackInfoView.findViewById(R.id.artist_heading);
				horizontalDivider = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream status and description each show their heading,
                // divider and text only when the text is non-empty, and are hidden otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (horizontalDivider != null) {
                        horizontalDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (horizontalDivider != null) {
                        horizontalDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                albumLine = this.trackInfoView.findViewById(R.id.album_line);

                albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }


                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                yearHeading = this.trackInfoView.findViewById(R.id.year_heading);

                yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				sectionView = this.trackInfoView.findViewById(R.id.year_line);


                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the restored text is laid out;
                            // scrolling earlier could be limited by a shorter layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio550101.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream fetches status metadata from the stream URL. An asset or other file
            // reads tags through a task. With no pending item the progress dialog is removed.
            final AudioItem trackInfoItem = this.pendingTrackInfoItem;
            if (trackInfoItem != null) {
                // A stream whose URL failed before skips the network request and shows the item's
                // own data through empty metadata.
                if (trackInfoItem.source.isLiveStream()) {
                    // A stream URL whose previous fetch gave no metadata is not fetched again.
                    // lastFailedStatusUrl holds that URL and survives recreation.
                    if (shouldFetchStatus(trackInfoItem.uri)) {
                        this.pendingTrackInfoItem = trackInfoItem;
                        PlaylistFetcher.PlaylistListener callback = new PlaylistFetcher.PlaylistListener() {
                            @Override
                            public void onMetadata(IcecastMetadata metadata) {
                                if (metadata == null) {
                                    // Null metadata marks this URL as failed, so the next request
                                    // for the same stream goes straight to the item's own data.
                                    Audio550101.this.lastFailedStatusUrl = trackInfoItem.uri;
                                }

                                showTrackInfo(trackInfoItem, metadata);
                            }
                            @Override public void onError(String url, int status) {}
                        };

                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);

                        this.pendingTrackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { trackInfoItem.uri });
                        return;
                    }

                    showTrackInfo(trackInfoItem, IcecastMetadata.empty());
                    return;
                }

                // Files read title, album, artist and year from their tags; the callback closes
                // the progress dialog and opens the info dialog with them.
                this.pendingTrackInfoItem = trackInfoItem;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) { String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        Audio550101.this.pendingTrackInfoTask = null;
                        Audio550101.this.pendingTrackInfoItem = null;
                        Audio550101.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // An empty tag title falls back to the playlist's title for the item.
                        Audio550101.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackInfoItem.title;
                        Audio550101.this.trackInfoAlbum = album;
                        Audio550101.this.trackInfoArtist = artist;
                        Audio550101.this.trackInfoYear = year;
                        // Files have no stream status, so that section stays hidden.
                        Audio550101.this.trackInfoShoutcast = "";
                        Audio550101.this.trackInfoDescription = trackInfoItem.description;
                        Audio550101.this.trackInfoScrollY = 0;
                        Audio550101.this.showingTrackInfo = true;
                        Audio550101.this.showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (trackInfoItem.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(callback);

                    this.pendingTrackInfoTask = assetTask;
                    try {
                        String assetPath = trackInfoItem.uri;
                        // Asset URIs are relative to the playlist folder when it is non-empty; for
                        // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        // The asset's file descriptor is opened on the UI thread and handed to the
                        // task.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.pendingTrackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }

                FileMetadataTask metadataTask = new FileMetadataTask(callback);

                this.pendingTrackInfoTask = metadataTask;
                metadataTask.execute(new String[] { trackInfoItem.uri });
                return;
            }

            // Posted so the dialog is removed after onPrepareDialog returns, not while it is being
            // shown.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio550101.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Turns stream metadata into the info dialog's texts and swaps the dialogs, posting the work
     * to uiHandler so the dialog calls run on the UI thread. The pending fields are cleared at
     * once, so a save before the post runs no longer records a fetch in progress.
     */
    void showTrackInfo(AudioItem audioItem, IcecastMetadata metadata) {

        this.pendingTrackInfoItem = null;
        this.pendingTrackInfoTask = null;

        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio550101.this.removeDialog(Audio550101.DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";

                    // Null or empty metadata shows only the item's title and description, with the
                    // status section hidden.
                    if (metadata == null || metadata == IcecastMetadata.empty()) {
                        Audio550101.this.trackInfoTitle = audioItem.title;

                    } else {

                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is shown under the item title after a blank line,
                        // for example "Radio One", empty line, "Song - Band".
                        Audio550101.this.trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? audioItem.title + newline + newline + metadata.getSongTitle()
                            : audioItem.title;

                        // A status of 0 reads as offline and any other value as online; the lines
                        // after it give listener counts, peak, maximum and bitrate.
                        String onlineString = Audio550101.this.getString(
                            metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        shoutcastInfo = onlineString + newline
                            + Audio550101.this.getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + newline +
                                Audio550101.this.getString(
                                    R.string.metadata_peak_listeners,
                                    metadata.peakListeners) +
                                newline
                            + Audio550101.this.getString(
                                R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline
                            + Audio550101.this.getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    Audio550101.this.trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no artist, album or year here, so those sections are hidden.
                    Audio550101.this.trackInfoArtist = "";
                    Audio550101.this.trackInfoAlbum = "";
                    Audio550101.this.trackInfoYear = "";
                    Audio550101.this.trackInfoDescription = audioItem.description;
                    Audio550101.this.trackInfoScrollY = 0;
                    Audio550101.this.showingTrackInfo = true;
                    Audio550101.this.showDialog(DIALOG_TRACK_INFO);
                    Audio550101.this.shouldFetchStatus(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last one that returned no metadata. For example,
     * after a.com fails, a.com gives false and b.com gives true.
     */
    private boolean shouldFetchStatus(String url) {
        return url != null && !url.equals(this.lastFailedStatusUrl);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ads loaded late fill the same banner container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the service reference; this is the only place
     * audioService is cleared.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTrackInfoTask != null) {
            this.pendingTrackInfoTask.cancel(true);
            this.pendingTrackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 come from requestPermissionAndSetRingtone and map to the three ringtone
     * types; a grant sets the stored position's sound. Every result, granted or not, clears the
     * pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // grantResults is empty when the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Only expandable playlists refresh on return. A file left expanded is expanded again, a saved
     * one is reloaded if younger than a day, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio550101_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistManagerLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back. The dialog scroll offset is captured only while
     * the info dialog shows, so onCreate otherwise restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch runs; its presence makes onCreate load the
        // playlist with a maximum age of 0.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(WAITING_INFO, this.pendingTrackInfoItem);
        }
        outState.putString(BAD_HTML, this.lastFailedStatusUrl);
        outState.putBoolean(TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(INFO_TITLE, this.trackInfoTitle);
        outState.putString(INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(INFO_ARTIST, this.trackInfoArtist);
        outState.putString(INFO_YEAR, this.trackInfoYear);
        outState.putString(INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(PROGRESSREQUESTED, this.progressRequested);
        outState.putBoolean(REFRESHACTION, this.needRefreshAction);
        outState.putBoolean(EXPANDABLE, this.playlistIsExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the audio service with the START action unless it is already bound or binding, binds
     * the cache service, and registers the three local receivers once each. It then updates the
     * controls, which show the idle state until onServiceConnected refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.miritix.boyz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The bound flag takes bindService's result, so a failed bind is tried again on the next
        // start.
        if (!this.cacheServiceBound) this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so each start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.boyz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.Audio550101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.boyz.Audio550101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.boyz.Audio550101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.boyz.Audio550101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.boyz.Audio550101.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateSeekBarAndTime();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio550101_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds also while a bind is still pending, so a connection started in onStart or
        // playTrackAt is not left open.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) { unbindService(this.cacheServiceConnection); this.cacheServiceBound = false; }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the next start looks them up again and the title is
        // refreshed from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears a spinner request waiting for the menu, so a restart shows the spinner only
        // when an expansion asks for it again.
        hideRefreshAction();
    }

}

/*
 * Shows a single playlist of audio tracks in a RecyclerView with transport, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onCreate builds the list from resource arrays or asks
 * Audio549839_PlaylistManager to load or expand it. The manager's local broadcasts reach
 * PlaylistManagerReceiver, whose handlers pass the list to the player via updateServicePlaylist
 * and redraw it via refreshAdapter. onStart binds both services and registers three receivers, and
 * onStop reverses that. Player broadcasts update the seek bar, title and buttons, while a per-row
 * context menu sets ringtones, shares, manages downloads and opens a track-info dialog.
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
 * Implements View.OnClickListener for the control-bar buttons plus the two PlaylistAdapter
 * callbacks; refreshAdapter passes this activity as the adapter's first three constructor
 * arguments.
 */
public class Audio549839 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 name the sound type being set. They are handed to requestPermissions for the
     * storage permission and stored in pendingRequestCode. setSoundWithPermission and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM respectively.
     */
    private static final int REQUEST_CODE_RINGTONE_FILE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_FILE_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_FILE_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult acts only on this code, and its value differs from codes 1 to 3, so the two
     * flows are told apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ids of the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog; the
     * loading dialog is shown first, then removed once data arrives and replaced by the info
     * dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;
    /**
     * Static, so one helper serves every instance of the activity; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Sound request carried across the permission dialogs and the system settings screen: the code
     * (1 to 3) and the row index. -1 in either field means nothing is pending, and every outcome
     * path, including cancel, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; onStop unbinds
     * without clearing it, so a non-null value alone does not show that the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache entry states with the playlist; started each time the
     * cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so each new message updates the same toast object rather
     * than creating another.
     */
    private Toast toast = null;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * applyTheme overwrites activeColor when it is given a color or can resolve the toolbar theme,
     * and always reassigns inactiveColor, which it starts from activeColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true when the player connection arrives; bindingStarted becomes true as
     * soon as bindService is called. onStop unbinds when either is set, which covers a bind that
     * has not connected yet, and onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Enable switches for the context-menu entries, checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share entry to the toolbar as an icon; when false,
     * it removes the entry.
     */
    private boolean showShareAction = true;
    /**
     * Visibility phase of the current-time label, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row requested through the intent extra "AutoPlayTrack", -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first finds both a playlist and the service consumes
     * it, so the request is acted on at most once. autoPlayPending asks for row 0 in the same way
     * when no specific row is set.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; it is saved in
     * instance state and compared against the no_track string to decide when to blank or reload
     * the title.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean lastRotation;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the result may be null, and each
            // later step checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes seek bar, times, title and buttons from the newly connected service before
            // the playlists are reconciled.
            updateSeekBar();

            // A service paused on this activity's playlist makes the time label blink, as the
            // Paused broadcast does.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two lists. An empty or absent service list receives this activity's
            // playlist. A list that isSamePlaylist accepts replaces the activity's own, and the
            // adapter is pointed at it, so the adapter and the service share one object. A service
            // busy with another playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // if playlist is not the same, do nothing
                }

                // A specific autoplay row takes precedence over the generic pending flag, and both
                // are cleared after use so refreshAdapter cannot start playback a second time. For
                // example, AutoPlayTrack=4 plays row 4 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read shared preferences first, so the indicators
            // show the saved choices; the playlist's or service's modes are consulted only when no
            // preferences object is returned.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection; the cast expects the cache service to
            // return a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio549839_cache.dat");
            // A new sync task runs on each connection, after the two file calls above. Its
            // activity field is set before execute because doInBackground reads the playlist and
            // both services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio549839.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again; audioCacheService itself keeps
            // its old reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Resolved once in onCreate via AppInfo; used for the fallback share text that names the app.
     */
    int appNameResId = -1;

    /**
     * Set to bindService's return value in onStart, set true on connect, and cleared after
     * unbinding in onStop or on disconnect.
     */
    private boolean cacheBound;

    /**
     * Item whose track information is being fetched. It is set before
     * showDialog(DIALOG_TRACK_INFO_LOADING), read by onPrepareDialog to pick the fetch method,
     * cleared when a result is delivered or the fetch is cancelled, and saved under
     * "GettingTrackInfo" so onCreate can tell a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the loading dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL whose status request failed; shouldFetchStatus refuses to fetch it again. Declared
     * volatile, so a write from any thread is visible to the main thread that reads it. Saved
     * under the key "LastBad7Html".
     */
    volatile String lastFailedStatusUrl;
    /**
     * True when the playlist is built and stored by the playlist manager rather than from
     * resources in onCreate; it enables saving in onStop and reloading or re-expanding in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Remembers a request for the refresh spinner made before the options menu exists;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * State of the track-info dialog. The flag is true from when the dialog is shown until OK or
     * cancel, and the strings and scroll offset are what onPrepareDialog renders. All are saved in
     * onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Root of the inflated track-info layout, set in onCreateDialog and used by onPrepareDialog
     * and onSaveInstanceState to reach its child views.
     */
    private View trackInfoView;

    /**
     * Each tick flips the current-time label between visible and invisible, with the timing held
     * by BlinkController. startBlinking starts it; showCurrentTimeLabel stops it and forces the
     * label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Looked up in onCreate without a null check, and several methods read its adapter directly,
     * so the layout has to contain R.id.recycler.
     */
    protected RecyclerView recycler;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheHandle;
    /**
     * Polling loop for the seek bar: each run shows the service's position and, while the service
     * still reports playing, schedules itself again one second later through seekBar.postDelayed.
     * It ends on its own once playback stops or when the service or seek bar reference is null. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // if the audio service is still playing, come back and check progress again
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install time, so only M and later need the
        // runtime check through Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stores the request first so onActivityResult can resume it once the user returns from
        // the system screen. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package; Cancel or
        // dismissing the dialog drops the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.miritix.boyz"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Any button other than positive, including the negative one that
                    // showConfirmDialog routes to this same handler, abandons the request.
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is read back with canWriteSettings instead of relying on resultCode. When
        // granted and a request is pending, setSoundWithPermission continues with the
        // storage-permission step; when refused, the pending request is dropped. The superclass
        // sees the result in every case.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Second gate of the sound flow, after write settings. Without WRITE_EXTERNAL_STORAGE it
        // explains first when the system says a rationale is due, or asks directly; both requests
        // use the sound's code, and the pending values stay set for onRequestPermissionsResult.
        // With the permission it acts now, e.g. code 2 and index 5 become setRingtoneOfType(5,
        // TYPE_NOTIFICATION), then clears the pending values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals the requestCode stored at the top of
                                // this method, so the result returns under the same sound code.
                                ActivityCompat.requestPermissions(
                                        Audio549839.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unknown code sets nothing but still clears the pending request.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE_FILE_PERMISSION:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_FILE_PERMISSION:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_FILE_PERMISSION:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons go to okHandler, which tells them apart by its which argument; back or a
        // touch outside the dialog goes to cancelHandler instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private boolean isPlaylistActive() {
        // True only when the service holds a playlist that isSamePlaylist accepts as this
        // activity's. Most controls and every player broadcast are gated on it, so a service
        // playing another list leaves this screen's controls idle.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void refreshAdapter() {
        // Creates the adapter on first use with this activity's row layout, otherwise swaps in the
        // current playlist, and does nothing before the recycler exists. It then restores the
        // saved scroll position and, once both a playlist and the service exist, runs any pending
        // autoplay.
        if (recycler == null) {
            return;
        } else if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549839);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has the playlist, so the saved index refers to rows that exist.
        restoreListPosition();

        // Autoplay fires only when the service is stopped, or paused on a different playlist; a
        // service playing, or paused on this same playlist, keeps its track. For example, with the
        // service paused on this list the request is discarded, yet autoPlayTrack still becomes
        // -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so this reads: the service is not busy, or it is paused on a
                // different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // With nothing requested the method returns without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position uses
        // the activity's own getPreferences file instead.
        return getSharedPreferences("com.miritix.boyz.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order: saved preference, then the activity's playlist, then the service, then
        // SEQUENTIAL. Since loadShufflePref already returns SEQUENTIAL for a missing key, the
        // later fallbacks apply only when no preferences object is returned.
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, ending at OFF; a missing REPEAT_MODE key already yields
        // OFF from loadRepeatPref.
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        // Returns the constant named by the stored string, or OFF when the key is absent; a stored
        // name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        // Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; as in loadRepeatPref, an unknown stored
        // name makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition, or to the top (0) when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Records the first fully visible row, using 0 when the layout manager returns -1 because
        // no row is fully visible. The playlist's playback state and current index are written
        // alongside, and commit writes synchronously. Nothing is saved before the layout manager
        // exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the button active and keeps its current drawable; SEQUENTIAL resets the
        // shuffle icon and tints it inactive.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon, the other modes the plain repeat icon; ONE_TRACK
        // and ALL_TRACKS are tinted active, OFF inactive. In the ALL_TRACKS branch each
        // setColorFilter call replaces the previous filter, so the final active SRC_IN tint is the
        // one shown.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        // Starts the blinking time label used for the paused state; showCurrentTimeLabel stops it.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up again when onStop has cleared the field, then zeroes it and the
        // current-time label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    boolean isFileCached(String filename) {
        // True only with a connected cache service and a non-empty name whose path, as resolved by
        // getItemPath, exists on disk; CacheSyncTask uses it to decide whether a downloaded item
        // stays pinned.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    private boolean isPhoneDevice() {
        // False only when a telephony manager reports PHONE_TYPE_NONE, as on devices without a
        // cellular radio; a missing manager counts as a phone. Gates the ringtone menu entry and
        // setting a ringtone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        } else {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrack(int trackIndex) {
        // Moves the activity playlist's cursor first, then looks the item up through the adapter;
        // without an item or a service nothing plays, though the cursor has already moved. The
        // recycler has to exist because its adapter is read unconditionally.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist and start position 0 without autoplay, then is
                // started with its play action and the row index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.miritix.boyz.extra.TRACK_INDEX", trackIndex);
                // startService keeps playback running after onStop unbinds, because a started
                // service is not ended by losing its bindings.
                startService(intent);

                // Clearing titleView makes setTrackTitle look the view up again and makes
                // updateSeekBar reload the title from the service.
                titleView = null;
                // Binds when no connection exists yet, and onServiceConnected then refreshes the
                // UI; when already bound the seek bar is refreshed directly.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible, pause only while this activity's playlist is
        // playing; both views are looked up on first use.
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. If the
     * service is playing some other playlist, it is left alone. If the service holds a different
     * instance of the same playlist, the current track is carried over. That is the service list's
     * index when the new list's item there is the service's current item; otherwise the item is searched
     * for in the new list, first by identity and then by URL. An index the new list rejects leaves
     * its own index unchanged. The playback state is copied whenever the service has a list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // When the service's list matches the activity's playlist field, no index is
                // carried over and only the state copy below runs.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3. If newPlaylist's item 3 is the service's
                    // current item, 3 is kept; if that item moved to 5, indexOf finds 5 by
                    // identity or else by URI; if it is gone, -1 remains and isValidIndex leaves
                    // the new list's own index.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied for any non-null service list, including the matching case above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service receives newPlaylist even when it held no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void onPlaylistExpanded() {
        // samePlaylist is judged against the old playlist before it is replaced: false without a
        // service or when the service holds a different non-null list, true when the service has
        // no list, so true implies a service. The manager's list then gets the saved modes, goes
        // to the service and adapter, and, when samePlaylist held, is set on the service once more
        // at position 0.
        boolean samePlaylist = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
            samePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio549839_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
            playlist = expanded;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            updateServicePlaylist(playlist);
            refreshAdapter();
            updateModeIndicators();
            if (samePlaylist) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
        // The refresh spinner is hidden even when the manager had no playlist.
        hideRefreshIcon();
    }

    private void onPlaylistLoaded() {
        // Same steps as onPlaylistExpanded, then the list is saved back through the manager, the
        // seek bar is refreshed, and the time label blinks when the service is paused on this
        // playlist.
        boolean samePlaylist = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
            samePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio549839_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
            playlist = loaded;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            updateServicePlaylist(playlist);
            refreshAdapter();
            updateModeIndicators();

            savePlaylist();
            if (samePlaylist) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }

            updateSeekBar();
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
        }
    }

    private void savePlaylist() {
        // Publishes the activity's playlist as the manager's current playlist before starting the
        // SAVE action, so the manager has this list when it handles the request;
        // PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
        Intent intent = new Intent("com.miritix.boyz.Audio549839.PlaylistManager.action.SAVE", null,
                this, Audio549839_PlaylistManager.class);
        intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio549839_playlist.json");
        Audio549839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void onPlaylistExpandError(String status) {
        // status is the name of a PlaylistStatus constant; valueOf throws IllegalArgumentException
        // for any other non-null string. Only ERROR_EXPANDING clears the refresh spinner; other
        // statuses change nothing.
        if (status != null) {
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus) {
                case ERROR_EXPANDING:
                    hideRefreshIcon();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549839_activity_title);
    }

    private static String getEventName() {
        // Builds "audio_event" by lowercasing "Audio" and appending "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Download entries appear only for cacheable, non-live items. Cancel is offered while
            // the cache entry is QUEUED or DOWNLOADING, and delete when the cache service reports
            // the file cached.
            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null && audioCacheService.hasItem(item.uri)) {
                    CacheItem.State state = audioCacheService.getItem(item.uri).state;
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                }
                if (audioCacheService != null && audioCacheService.isItemCached(item.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
            // Restart appears only on the row that is the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                menu.add(18, index, 0, R.string.audio_context_menu_restart_track);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                // Setting a sound passes two gates in order: system write-settings, through the
                // settings screen when missing, then the storage permission inside
                // setSoundWithPermission. The notification and alarm cases follow the same path
                // with their own codes.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_RINGTONE_FILE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_FILE_PERMISSION, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_NOTIFICATION_FILE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_FILE_PERMISSION, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_ALARM_FILE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_FILE_PERMISSION, index);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Shares the row's description as plain text through ACTION_SEND,
                            // falling back to a message naming the app when the built text is
                            // empty; a missing playlist or item shows a toast instead.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem is set before showDialog because onPrepareDialog for the
                        // loading dialog reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps this one distinct, since
                        // PendingIntents whose intents differ only in extras count as the same and
                        // would replace one another.
                        int requestCode = PendingRequestIds.next();
                        String title = audioItem.title;
                        // Play intent for AudioService, wrapped in a PendingIntent and handed to
                        // the cache service with the download: row index, player type 0, playlist
                        // id, the manager's action prefix, the title when non-empty, and a second
                        // PendingIntent, with its own request code, for the manager's load of
                        // Audio549839_playlist.json.
                        Intent playIntent = new Intent("com.miritix.boyz.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.miritix.boyz.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.miritix.boyz.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.miritix.boyz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio549839_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.miritix.boyz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio549839_PlaylistManager.createLoadIntent(this,
                                "Audio549839_playlist.json");
                        playIntent.putExtra("com.miritix.boyz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingRequestIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // DOWNLOAD action starts the service with the same URI and autoplay
                            // pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.miritix.boyz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.boyz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.miritix.boyz.extra.AUTOPLAY", true);
                                intent.putExtra("com.miritix.boyz.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Plain download without autoplay, by direct call when the cache service
                        // is bound or by starting it otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("com.miritix.boyz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.boyz.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.miritix.boyz.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one the entry has no effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both play the row, exactly as a tap does.
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop (16 and 17) act only on the row that is the current track of the
                // active playlist and go through the service's own action strings.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Restart: for the current track of the active playlist, seek to 0 and reset the
                // cached size for its URI to 0; for any other row only the size reset runs, and
                // only with a cache service. Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getTrackUri(index), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getTrackUri(index), 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete goes through the bound cache service when available, otherwise through
                // its DELETE action.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.miritix.boyz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.boyz.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Formats "title (album, artist, year)" from the non-empty parts, e.g. title "Intro",
        // album "", artist "Band", year "1999" gives "Intro (Band, 1999)"; with none of the three
        // it is just "Intro". A shareable item appends its URI after a space. Without a title the
        // URI alone is used, and the result always goes through the listening_to format, even when
        // empty.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.isShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    void showTrackInfo(AudioItem audioItem, IcecastMetadata metadata) {
        // Fills the dialog fields. No metadata, or the IcecastMetadata.empty() instance compared
        // by reference, keeps only the item's title and description. Otherwise a non-empty song
        // title is appended after a blank line, and a status block lists online state (status
        // non-zero), current and unique listeners, peak, maximum and bitrate, one per line. Album,
        // artist and year are cleared in both cases.
        if (metadata == null || metadata == IcecastMetadata.empty()) {
            // Unable to get information
            trackInfoTitle = audioItem.title;

            trackInfoShoutcast = "";
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;
        } else {
            // Platform line separator, so the dialog text breaks lines with the system newline.
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            String status = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            String currentListeners = getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + newLine;
            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = status + currentListeners + peakListeners + maxListeners + bitrate;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;
        }
    }

    void showTrackInfoOnMain(final AudioItem audioItem, final IcecastMetadata metadata) {
        // Clears the fetch state at once on the calling thread, then posts the dialog switch to
        // the handler, which was created with the activity on its main thread. The posted steps
        // run in order: drop the loading dialog, fill the fields, reset the scroll, mark the
        // dialog as showing, then show it.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    showTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchStatus(audioItem.uri);
                }
            });
        }
    }

    // Steps of showTrackInfoOnMain, shared with TrackInfoListener and ApplyTrackInfoRunnable.
    static void clearLoadingState(Audio549839 owner) {
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio549839 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void resetTrackInfoViews(Audio549839 owner) {
    }

    /**
     * False for a null URL, and false when the URL matches lastFailedStatusUrl.
     */
    private boolean shouldFetchStatus(String url) {
        return url != null && !url.equals(lastFailedStatusUrl);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the ScrollView has
                                // laid out the new description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live sources fetch stream metadata unless the URL matches lastFailedStatusUrl, in
            // which case empty metadata is shown without a request. Assets and other files are
            // read by their own tasks.
            case DIALOG_TRACK_INFO_LOADING:
                // Captured in a final local so the catch block and the posted runnables all use
                // the same item.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.source.isLiveStream()) {
                        if (shouldFetchStatus(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            AudioLoadListener listener = new AudioLoadListener(this, requestedItem);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        } else {
                            // A URL that failed before is not retried; empty metadata makes
                            // showTrackInfo show only the item's title and description.
                            showTrackInfoOnMain(requestedItem, IcecastMetadata.empty());
                        }
                    } else {
                        pendingItem = requestedItem;
                        TrackInfoListener listener = new TrackInfoListener(this, requestedItem);
                        if (requestedItem.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = requestedItem.uri;
                                // Asset paths are relative to the playlist folder when one is set,
                                // e.g. folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws IOException, for example when the asset does not
                                // exist; the catch then clears the fetch state and posts
                                // ApplyTrackInfoRunnable for the same item.
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ApplyTrackInfoRunnable(this, requestedItem));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // With no pending item the error runnable is posted instead of starting a
                    // fetch.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_LOADING:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed instance, so the next showDialog
                            // builds and prepares a fresh loading dialog.
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        lastRotation = false;
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void setRingtoneOfType(int index, int type) {
        // Checks in order: mounted external storage, a playlist, a valid row, not a live stream,
        // and for ringtones a phone device; each failure shows its own toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type,
        // and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.miritix.boyz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.miritix.boyz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.miritix.boyz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display strings for the error toasts; any other
        // value throws IllegalArgumentException.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so state checks and instance saving
        // see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String time) {
        // Looked up on first use and reused afterwards.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load Audio549839_playlist.json subject to the given maximum age. The
        // reply arrives as PLAYLIST_LOADED, handled by onPlaylistLoaded, or PLAYLIST_NOT_LOADED,
        // which makes the receiver expand the playlist from resources.
        Intent intent = new Intent("com.miritix.boyz.Audio549839.PlaylistManager.action.LOAD", null,
                this, Audio549839_PlaylistManager.class);
        intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio549839_playlist.json");
        intent.putExtra("com.miritix.boyz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to the activity's playlist and to the service's, shuffling each for
        // SHUFFLE, then updates the indicator, persists PLAYLIST_MODE and shows the optional
        // toast. Switching to SEQUENTIAL only sets the mode field; neither list is reordered here.
        Playlist currentList = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            currentList = audioService.getPlaylist();
        }

        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only re-shuffle if the current list isn't the one that was just shuffled
                if (playlist == null || !currentList.hasSameOrder(playlist)) {
                    currentList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service through its setter and to the activity's list directly,
        // then updates the indicator, persists REPEAT_MODE and shows the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showRefreshIcon() {
        // The flag is set first and cleared only once the refresh item exists and gets the
        // progress layout, so a request made before onCreateOptionsMenu is replayed there.
        startProgressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    private void hideRefreshIcon() {
        // Restores the normal refresh icon and cancels any pending spinner request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from an expander carrying the fixed list id,
        // automatic creation mode, the current modes and this class name. It then sends EXPAND
        // with the resource arrays for files, titles, descriptions and track types and asks for a
        // save afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.miritix.boyz.Audio549839.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio549839_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.listId = "Audio549839/playlist_0";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio549839_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549839_track_files);
        intent.putExtra("com.miritix.boyz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549839_track_titles);
        intent.putExtra("com.miritix.boyz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549839_track_descriptions);
        intent.putExtra("com.miritix.boyz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549839_track_types);
        intent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio549839_playlist.json");
        intent.putExtra("com.miritix.boyz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // Saves the scroll position before expanding so refreshAdapter can restore it when
                // the new list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.share: {
                // Share text order: the service's now-playing text when prepared, skipping the
                // no_track string, with a shareable current URI appended; otherwise the activity
                // playlist's current item; otherwise a message naming the app.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // marker.
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info state, the refresh flags and the status text, all read back in
        // onCreate. The scroll offset is taken from the live view only while the info dialog is
        // showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoOnCreate = false;

        setToolbarTitle(R.string.Audio549839_activity_title);

        // Inflates the music controls into the stub; NO_ID as the inflated id lets the inflated
        // root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick; missing views are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores what onSaveInstanceState stored; a saved pending item marks a fetch in
        // progress, which sets the playlist load's maximum age to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStatusUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoOnCreate = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to play automatically, -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded asynchronously with a one-day
        // maximum age (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), or 0 when track-info state was
        // restored; a fixed playlist is built at once from the resource arrays with the saved
        // modes. While the manager is busy its reply will arrive as a broadcast, so only the
        // refresh flags and spinner are restored.
        if (!Audio549839_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549839_track_types, R.array.Audio549839_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (trackInfoOnCreate || showingTrackInfo) {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // make sure we have a playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.listId = "Audio549839/playlist_0";
                expander = expander.addFromResources(this,
                        R.array.Audio549839_track_files,
                        R.array.Audio549839_track_titles,
                        R.array.Audio549839_track_descriptions,
                        R.array.Audio549839_track_types);
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio549839_track_types, R.array.Audio549839_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio549839_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive its colors from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public void onStart() {
        // Binds the player with the START action and player type 0, binds the cache service, and
        // registers the three local receivers. Each step checks its flag or reference first, so
        // repeated starts without a stop neither bind nor register twice. The seek bar is then
        // refreshed, even though the player may not be connected yet.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.miritix.boyz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.boyz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.Audio549839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.boyz.Audio549839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.boyz.Audio549839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.boyz.Audio549839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.boyz.Audio549839.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels the sync task,
        // unbinds both services, unregisters the receivers, forgets cached views so the next start
        // finds them again, and hides the spinner.
        super.onStop();

        if (playlistExpandable && !Audio549839_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshIcon();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles player broadcasts only while the service plays this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.miritix.boyz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.miritix.boyz.extra.STATE");
                intent.getIntExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is absent or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the bar and buttons and stops blinking, clearing the title
                    // unless it already shows no_track. Playing and Preparing show pause;
                    // Preparing also takes the title from the service and zeroes the position.
                    // Paused shows play and blinks the time. Rows are redrawn after every state
                    // change.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.boyz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and label only when the seek bar is present.
                    int position = intent.getIntExtra("com.miritix.boyz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.miritix.boyz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.miritix.boyz.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title already
                // shows something other than no_track, the incoming text is replaced with an empty
                // string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.miritix.boyz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.boyz.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is supplied.
                String errorMessage = intent.getStringExtra("com.miritix.boyz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    void applyTheme(int color) {
        // A passed color wins; -1 asks for the primary text color of the toolbar theme and leaves
        // activeColor unchanged when no theme resolves. The inactive color is derived with
        // getInactiveColor, or equals the active one without a theme. Transport buttons and the
        // three labels get the active color; the shuffle and repeat indicators start inactive
        // until updateModeIndicators retints them.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int accentColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio549839_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.miritix.boyz.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Without a service playing this playlist, every control is reset to its idle state and
        // the title reads no_track.
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeLabel();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            // Max is the track duration. The title is reloaded from the service when titleView was
            // cleared or no meaningful title is shown, and a position or duration of -1 displays
            // as "0:00". While playing, the one-second polling loop is started.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                int duration = audioService.getDuration();
                time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(time);

                if (audioService.isPlaying()) {
                    // if the audio service is still playing, check progress until its finished
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Seeks only on user drags and only while this playlist is active, but the time label
            // follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showCurrentTimeLabel() {
        // Stops blinking and forces the label visible, but only once the label view has been
        // looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings cache entries in line with the cache policy and the player's
     * state. doInBackground reads the playlist and services through the activity field, which the
     * caller sets before execute, and returns true when anything changed; onPostExecute then
     * redraws the rows unless cancelled. Both loops check isCancelled each iteration, so onStop's
     * cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio549839 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Policy flags are read once per run.
                boolean keepCached = CachePolicy.isKeepCachedEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                boolean isCurrent;
                if (activity.audioService != null) {
                    isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist no row is current; isCurrent is then
                    // false, and every isSame test below is combined with it.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSame = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Pinned entries are unpinned when keep-cached is off or the file
                                // is gone; unpinned DOWNLOADED entries are pinned when kept and
                                // present, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    boolean isPinned = keepCached && activity.isFileCached(cacheItem.filename);
                                    if (!isPinned) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean isPinned = keepCached && activity.isFileCached(cacheItem.filename);
                                    if (isPinned) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.State.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // With auto-download on, QUEUED entries for downloadable items are
                                // started; PLAYING or STREAMING entries that are not the player's
                                // current item are set to STOPPED.
                                if (autoDownload && state == CacheItem.State.QUEUED) {
                                    // Check it's downloadable
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING
                                        || state == CacheItem.State.STREAMING)
                                        && (!isCurrent || !isSame)) {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.State.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's entry is set to STREAMING or PLAYING while the
                            // player plays, or to PAUSED while paused, whether or not a cache
                            // entry existed.
                            if (!isCurrent || !isSame) {
                                // check next url
                            } else if (activity.audioService.isPlaying()) {
                                result = true;
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.State.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                result = true;
                                activity.audioCacheService.setItemState(url,
                                        CacheItem.State.PAUSED);
                            }
                        }
                    }
                } else {
                    // Without a player only the pin reconciliation runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean isPinned = keepCached && activity.isFileCached(cacheItem.filename);
                                    if (!isPinned) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean isPinned = keepCached && activity.isFileCached(cacheItem.filename);
                                    if (isPinned) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.State.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns a boxed boolean, so the cast holds.
            boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Routes playlist manager broadcasts: LOADED and EXPANDED adopt the new list, NOT_LOADED
     * starts an expansion, SAVED is ignored, and ERROR passes its status to onPlaylistExpandError.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.boyz.Audio549839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                onPlaylistLoaded();
            } else if ("com.miritix.boyz.Audio549839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if it wasn't loaded, expand it
                expandPlaylist();
            } else if ("com.miritix.boyz.Audio549839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                onPlaylistExpanded();
            } else if (!"com.miritix.boyz.Audio549839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.miritix.boyz.Audio549839.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.miritix.boyz.PlaylistManager.extra.STATUS");
                    onPlaylistExpandError(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}

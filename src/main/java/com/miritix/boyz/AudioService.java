/*
 * Drives one MediaPlayer through one Playlist at a time. Start intents choose play, pause, stop,
 * previous or next; bound screens read state through the getters; every change goes out as a local
 * broadcast and into the notification. A play for a list the service does not hold is parked in
 * the pending fields until onPlaylistReady, posted to the main thread from a manager's worker
 * thread, hands over the matching list, or until the manager's error broadcast drops it.
 * prepareCurrent always builds a fresh player and prepares it asynchronously, after which
 * onPrepared, onCompletion and onError move the state on.
 */
package com.miritix.boyz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays one Playlist with MediaPlayer. Bound by the screens for its getters and started with the
 * actions below; reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * prepareCurrent moves to Preparing and onPrepared to Playing; the pause action and play
     * switch between Playing and Paused; stopPlayback always returns to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.miritix.boyz.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY", ACTION_PAUSE = ACTION_PREFIX + "PAUSE",
            ACTION_STOP = ACTION_PREFIX + "STOP", ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS",
            ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.miritix.boyz.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX", EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX", EXTRA_TITLE = EXTRA_PREFIX + "TITLE",
            EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_PREFIX = "com.miritix.boyz.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED", BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, for the managers' static hooks. */
    private static volatile AudioService instance;

    /** ms offset for the next prepared track, reset after use. */
    public int startPosition;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    /**
     * Bound to the main looper so that lists arriving from playlist managers' worker threads touch
     * the service's fields only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * When set, setPlaylist starts the adopted list at once through play(-1, null).
     */
    private boolean autoPlay;
    /**
     * Fallback modes used while no playlist is held; setPlaylist copies them from the outgoing
     * list, and the getters prefer the held list's own modes.
     */
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String currentTitle;
    /**
     * True only when prepareCurrent had to use the item's network uri, because the item was a
     * stream or no cached file existed.
     */
    private boolean streaming;

    /** A deferred play waiting for its list to be loaded. */
    private String pendingPlaylistId, pendingTitle;
    private int pendingTrackIndex;
    private BroadcastReceiver pendingReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so a list that arrives while no service exists is
        // dropped by onPlaylistReady.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // The pending error receiver is unregistered before the player is released, so no error
        // broadcast reaches a destroyed service.
        dropPendingPlay();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and falls through to the
        // return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, which play reads as "resume or play the current item".
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Without a list id, the play applies to whatever list is held; with the held list's
            // id, the title extra is used as well; any other id is parked until that list is
            // loaded.
            if (listId == null) {
                play(index, null);
            } else if (playlist != null && listId.equals(playlist.id)) {
                play(index, intent.getStringExtra(EXTRA_TITLE));
            } else {
                waitForPlaylist(listId, index, intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing only applies while Playing; in Preparing, Paused or Stopped the action is
            // ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // stopSelf ends the service after playback stops, and onDestroy then drops any parked
            // play.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous returns true for any non-empty list, so even a paused track is replaced by
            // a freshly prepared one.
            if (playlist != null && playlist.previous())
                prepareCurrent(null);
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL wraps at the end of the list whatever the repeat mode is.
            if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL))
                prepareCurrent(null);
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts p; with auto play set, starts its current item. */
    public void setPlaylist(Playlist p) {
        // Saving the outgoing list's modes keeps getShuffleMode and getRepeatMode answering the
        // same after setPlaylist(null).
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
        }
        playlist = p;
        if (p != null) {
            // The new list takes on the service's current state even though its cursor may point
            // at a different item than currentItem.
            p.playbackState = state;
            // With auto play set this resumes when Paused, starts the current or first item when
            // Stopped, and does nothing while Preparing or Playing.
            if (autoPlay)
                play(-1, null);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, so duration and position are valid. */
    public boolean isPrepared() {
        // Preparing is left out because MediaPlayer has no duration or position before onPrepared;
        // getPosition and getDuration return -1 until then.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current item plays from its network uri, not from a cached file or an asset. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);
        // Order of preference: the title from the play intent, then the item's own title, then its
        // raw uri.
        if (!TextUtils.isEmpty(currentTitle))
            return currentTitle;
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places, so setPlaylist can carry the mode over to the next list.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public void seekTo(int ms) {
        // A seek made before preparation is dropped rather than queued; to start a new track at an
        // offset, set startPosition instead.
        if (isPrepared())
            player.seekTo(ms);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Called by a playlist manager on its worker thread when it has loaded p. */
    static void onPlaylistLoaded(Playlist p) {
        onPlaylistReady(p);
    }

    /** Called by a playlist manager on its worker thread when it has expanded p. */
    static void onPlaylistExpanded(Playlist p) {
        onPlaylistReady(p);
    }

    private static void onPlaylistReady(final Playlist p) {
        // The volatile instance is read once on the worker thread, and the posted runnable uses
        // the service it saw then.
        final AudioService service = instance;
        if (service == null || p == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a list whose id matches the parked play is adopted; any other loaded or
                // expanded list is ignored here.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(p.id)) {
                    int index = service.pendingTrackIndex;
                    String title = service.pendingTitle;
                    // The index and title are copied out first, and the pending state is cleared
                    // before setPlaylist, because setPlaylist may itself call play when auto play
                    // is on.
                    service.dropPendingPlay();
                    service.setPlaylist(p);
                    service.play(index, title);
                }
            }
        });
    }

    /**
     * TRACK_INDEX >= 0 plays that item from its start; -1, or the paused current index, resumes or
     * plays the current item, else item 0.
     */
    private void play(int index, String title) {
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: paused on item 3, index 3 takes the resume branch below, index 5 prepares item
        // 5 from its start, and -1 is not a valid index, so it also resumes.
        if (playlist.isValidIndex(index) && !(state == PlaybackState.Paused && playlist.isCurrentIndex(index))) {
            playlist.setCurrentIndex(index);
            prepareCurrent(title);
        } else if (state == PlaybackState.Paused) {
            // In Paused a player always exists: Paused is reached only from Playing, and every
            // path that releases the player sets Stopped or Preparing.
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Stopped) {
            // A list whose cursor was never set (it starts at -1) begins at item 0. In Preparing
            // or Playing with no valid index, the call does nothing.
            if (!playlist.isValidIndex(playlist.getCurrentIndex()))
                playlist.setCurrentIndex(0);
            prepareCurrent(title);
        }
    }

    /** Remembers the play, asks the screen's manager to load the list and waits for its answer. */
    private void waitForPlaylist(String listId, int index, Intent intent) {
        // Only one deferred play can wait at a time; a newer request replaces the older one and
        // its receiver.
        dropPendingPlay();
        pendingPlaylistId = listId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        // With CATEGORY_DEFAULT in the filter, error intents that carry that category, as this
        // service's own broadcasts do, still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dropPendingPlay();
                broadcastError(getString(R.string.audio_player_error_loading));
            }
        };
        broadcastManager.registerReceiver(pendingReceiver, filter);
        // Without a load intent, the play stays parked until a matching list arrives or the error
        // broadcast comes.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (loadIntent != null)
                loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            dropPendingPlay();
            broadcastError(getString(R.string.audio_player_error_loading));
        }
    }

    /**
     * pendingTrackIndex is left as it is; a play counts as pending only through pendingPlaylistId.
     * The method can be called repeatedly.
     */
    private void dropPendingPlay() {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /** Loads the list's current item into a new player: asset, cached file, or the network uri. */
    private void prepareCurrent(String title) {
        // The old player is released before anything else, so two players never overlap; a list
        // without a valid cursor ends in Stopped.
        AudioItem item = playlist.getCurrentItem();
        releasePlayer();
        if (item == null) {
            stopPlayback();
            return;
        }
        currentItem = item;
        currentTitle = title;
        // Reset for every track and set only in the network fallback below.
        streaming = false;
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while audio plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.source == AudioItem.Source.ASSET) {
                String folder = playlist.folder;
                // An asset uri is taken relative to the list's folder when one is set: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps what it needs from the descriptor once setDataSource returns,
                // so closing it here does not stop playback.
                fd.close();
            } else {
                // Only FILE items look in the download cache; ASSET items are handled above and
                // STREAM items always go to the network.
                AudioCacheMap cache = item.source == AudioItem.Source.FILE ? AudioCacheService.getCache(CACHE_FILENAME) : null;
                String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
                // An entry whose file has vanished from disk falls back to streaming the uri.
                if (cachedPath != null && new File(cachedPath).exists()) {
                    player.setDataSource(cachedPath);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // State and track broadcasts go out before prepareAsync, so screens show the new track
            // while it buffers.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The offset applies to one prepared track and is then cleared: set 30000 and the next
        // track starts at 30 s, while the one after it starts at 0.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** End of a track: on to the next item by the repeat mode, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With ONE_TRACK, advance returns true without moving the cursor, so the same item is
        // prepared again.
        if (playlist != null && playlist.advance(Playlist.AdvanceSource.AUTOMATIC))
            prepareCurrent(null);
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void fail() {
        // The message is built before stopPlayback, because clearing currentItem would turn the
        // now-playing text into the no-track string.
        String text = getString(R.string.audio_player_error, getNowPlayingText());
        stopPlayback();
        broadcastError(text);
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        currentTitle = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        // PLAYER_TYPE is always 0 for this player.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
        updateNotification();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every outgoing broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include
        // that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Foreground while preparing or playing, a plain notification while paused, none when stopped. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later a channel must exist before notifying; creating an existing channel
        // again does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens the list's owning screen by class name, or MainActivity
        // when the list has none, always with the fromNotification extra.
        Intent open = new Intent().putExtra("fromNotification", true);
        if (playlist != null && playlist.ownerClassName != null)
            open.setClassName(this, playlist.ownerClassName);
        else
            open.setClass(this, MainActivity.class);
        android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        if (state == PlaybackState.Paused) {
            // Leaving the foreground while keeping the notification lets a paused player's
            // notification be dismissed; it is reposted under the same id.
            stopForeground(false);
            manager.notify(R.id.audio_player_notification, notification);
        } else {
            startForeground(R.id.audio_player_notification, notification);
        }
    }
}

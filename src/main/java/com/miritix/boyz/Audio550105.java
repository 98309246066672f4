/*
 * Drives a playlist screen for one fixed set of audio tracks. It builds or loads a Playlist, shows
 * it in a RecyclerView through PlaylistAdapter, and sends play, pause, stop, previous and next
 * commands to AudioService by starting it with action intents. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes each of
 * these, so the service fields and receivers are live only between those two callbacks. Loading,
 * expanding and saving the playlist go through Audio550105_PlaylistManager as a started service,
 * and its broadcasts swap in the new list, sync it with the service and redraw the rows. Row
 * context menus set tones after a write-settings and storage permission round trip held in
 * pendingRequestCode and pendingRequestTrack, fetch track info for a dialog through background
 * tasks, and drive cache downloads, while shuffle and repeat modes are stored in shared
 * preferences and read ahead of the playlist's or the service's own modes.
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
 * 오디오 재생 목록 액티비티.
 */
public class Audio550105 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** 트랙 정보 다이얼로그 */
    static final int DIALOG_TRACK_INFO = 2;
    /** 트랙 정보를 얻어오는 동안의 다이얼로그 */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // 컨텍스트 메뉴 그룹
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id is matched by the switch in onContextItemSelected, while the menu item's own
     * id carries the row position. Two entries for the same row therefore differ only by group, so
     * these group values must stay distinct from one another.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_CACHE_PINNED = 14;
    private static final int MENU_GROUP_CACHE_STREAMING = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART_TRACK = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    // 톤 설정 권한 요청 코드
    private static final int RINGTONE_ADD_CONTEXT_ID = 1;
    /**
     * These three codes serve two roles: they are the requestCode handed to
     * ActivityCompat.requestPermissions, which comes back in onRequestPermissionsResult, and they
     * are the selector in applyToneWithPermission that picks the RingtoneManager tone type to set.
     */
    private static final int NOTIFICATION_ADD_CONTEXT_ID = 2;
    private static final int ALARM_ADD_CONTEXT_ID = 3;

    /** 시스템 설정 쓰기 권한 화면의 요청 코드 */
    private static final int CONTROL_WRITE_SETTINGS = 50;
    /** 대기 중인 요청이 없음 */
    private static final int PENDING_REQUEST_NONE = -1;
    /** 재생 중이 아닐 때의 시간 텍스트 */
    private static final String STOPPED_MINUTES_SECONDS = "0:00";
    /** 하루 (밀리초) */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // 컨트롤 UI
    /**
     * Seekbar control.
     */
    private SeekBar seekBar;

    /**
     * Current time text view.
     */
    private TextView currentTimeView;

    /**
     * Total time text view.
     */
    private TextView totalTimeView;

    /**
     * Current title text view.
     */
    private TextView titleView;
    /**
     * Current status text to show in the title.
     */
    private String statusText;
    /**
     * Value passed to AppInfo when building the default share text.
     */
    int appNameResId = -1;
    /**
     * Background color of the music controls row.
     */
    private int toolbarColor;

    /**
     * Play button control.
     */
    private ImageButton playButton;

    /**
     * Pause button control.
     */
    private ImageButton pauseButton;
    /**
     * Assigned in onCreate. Many handlers below call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListPosition reads the first fully visible row from it and restoreListPosition scrolls
     * it back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * 브로드캐스트 인텐트 매니저.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * 플레이리스트 관리자 리시버
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * 권한 요청과 그 결과 사이에서 보관하는 대기 요청 코드. 사용하지 않을 때는 'PENDING_REQUEST_NONE'.
     */
    private int pendingRequestCode = PENDING_REQUEST_NONE;
    /**
     * Id of the track row that prompted a pending permission request, or -1 if none.
     */
    private int pendingRequestTrack = -1;

    /**
     * Whether the instance is being retained across a configuration change.
     */
    private boolean retainingInstance;
    /**
     * The player type in use. 사용중인 플레이어의 종류
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in three places: built from resources in onCreate for a fixed list, taken from the
     * playlist manager in PlaylistManagerReceiver, or swapped for the service's own object in
     * audioConnection when both describe the same list. It stays null until one of these runs,
     * which is why most readers check it first.
     */
    private Playlist playlist;
    /**
     * A new task is started each time the cache service connects, and onStop cancels it and clears
     * this field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on first use by showToast and then reused, so a quick run of shuffle or repeat
     * changes replaces the text on screen instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Built while the activity is constructed on the main thread, so it is bound to the main
     * looper and posts from background task callbacks run their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    // region +-- applyToneWithPermission(int, int)
    private void applyToneWithPermission(int requestCode, int trackIndex) {
        // Save pending request (not used when already granted)
        pendingRequestCode = requestCode;
        // Both fields are stored before the permission check so the later callbacks, the rationale
        // dialog and onRequestPermissionsResult, know which tone type and which row to act on.
        pendingRequestTrack = trackIndex;

        // Check for permission to set the tone file
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A tone needs two grants: the caller has already checked write-settings, and external
        // storage write is checked here. When storage is granted the tone is set at once;
        // otherwise the answer comes back through onRequestPermissionsResult with requestCode as
        // its request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Build request based on whether the user already denied the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show explanatory text for the needed permission and let the user try again
                String message = getString(R.string.file_save_permission_request);
                // shouldShowRequestPermissionRationale is true after an earlier denial, so an
                // explanation is shown first. OK and Cancel share one listener and are told apart
                // by the which argument.
                showConfirmDialog(
                        message,
                        // OK clicked
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code echoes back in
                                        // onRequestPermissionsResult, which picks the tone type
                                        // from it and reads the row from pendingRequestTrack.
                                        ActivityCompat.requestPermissions(Audio550105.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending state so a later activity
                                        // or permission result does not act on this row.
                                        pendingRequestCode = PENDING_REQUEST_NONE;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        // Cancelled
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing by back press or outside touch fires only the cancel
                                // listener, not the click listener, so the pending state has to be
                                // cleared here as well.
                                pendingRequestCode = PENDING_REQUEST_NONE;
                                pendingRequestTrack = -1;
                            }
                        }

                );
            } else {

                // Initial request for permission to set the tone file
                ActivityCompat.requestPermissions(Audio550105.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {

            // Use existing permission to set the tone file
            switch (requestCode) {
                // The request code selects the tone type: RINGTONE_ADD_CONTEXT_ID (1) maps to
                // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. An unknown code sets
                // nothing but still reaches the reset below.
                case RINGTONE_ADD_CONTEXT_ID:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_ADD_CONTEXT_ID:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_ADD_CONTEXT_ID:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing is left waiting once the tone was handed off synchronously, so both fields
            // return to their idle values.
            pendingRequestCode = PENDING_REQUEST_NONE;
            pendingRequestTrack = -1;
        }
    }

    // endregion

    // region +-- buildNowplayingText(AudioItem) : String
    private String buildNowPlayingText(AudioItem audio) {
        // Starts empty, so a null item, or one with neither title nor uri, still yields the
        // listening_to wrapper around an empty string.
        String text = "";
        if (audio != null) {
            String title = audio.title;

            // An empty title counts as missing, the same as null, and sends the item to the uri
            // branch below.
            if ((title != null) && (title.length() > 0)) {
                // Add other available details: date / album / artist
                String date = audio.year;
                boolean hasDate = (date != null) && (date.length() > 0);

                String album = audio.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);

                String artist = audio.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);

                // Details go in parentheses after the title in the order date, album, artist,
                // comma separated, with missing ones skipped. For example title "Song", year
                // "1999", no album and artist "Band" give "Song (1999, Band)"; with only an album
                // "Live" it is "Song (Live)".
                if (hasDate || hasAlbum || hasArtist) {

                    // 제목에 부가 정보 추가
                    StringBuilder detailText = new StringBuilder(title).append(" (");
                    // 분류
                    if (hasDate) {
                        detailText.append(date);
                        if (hasAlbum) {
                            detailText.append(", ").append(album);
                        }
                        if (hasArtist) {
                            detailText.append(", ").append(artist);
                        }
                    } else if (hasAlbum) {
                        detailText.append(album);
                        if (hasArtist) {
                            detailText.append(", ").append(artist);
                        }
                    } else { // 	hasArtist is true
                        detailText.append(artist);
                    }

                    detailText.append(')');
                    title = detailText.toString();
                }

                // 공유할 URL 이 있는 경우, URL 을 붙인다
                boolean hasUrl = audio.isShareableUrl();
                // A shareable address is added after a single space, so the example above becomes
                // "Song (1999, Band) " followed by the item's uri.
                if (hasUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audio.uri;
                }

                text = title;

            } else {

                // 제목이 없는 경우, URI 를 제목 대신 사용한다
                String uri = audio.uri;
                // Without a title the uri stands in on its own, with no details added; with
                // neither title nor uri the text stays empty.
                if ((uri != null) && (uri.length() > 0)) {
                    text = audio.uri;
                }
            }
        }
        // Every path is wrapped in the listening_to format string, so callers always get the
        // formatted sentence rather than the bare title.
        text = getString(R.string.listening_to, text);
        return text;
    }

    // endregion

    // region +-- loadPlaylist()
    private void loadPlaylist(long maxAgeMillisecs) {
        // The load is a started-service request to the playlist manager; the outcome arrives later
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver. The age limit is passed through unchanged: onCreate sends one
        // day normally and 0 while track info is showing or loading, and onRestart sends one day.
        Intent managerIntent = new Intent("com.miritix.boyz.Audio550105.PlaylistManager.action.LOAD", null, this,
                Audio550105_PlaylistManager.class);
        managerIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME",
                "Audio550105_playlist.json");
        managerIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(managerIntent);
    }
    // endregion

    // region +-- showTrackInfo(AudioItem, IcecastMetadata)

    /**
     * Shows the Track Information dialog for the passed item and metadata.
     * <p>
     * Clears the trackInfoItem and trackInfoTask, then posts the work to the UI thread.
     *
     * @param item     Item to show on info for.
     * @param metadata Metadata to show, or null for no metadata section.
     */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {

        // Clearing both first marks the fetch as finished: onSaveInstanceState stops saving the
        // item, and the wait dialog's cancel listener finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        // 결과 표시 작업을 UI 스레드에 포스팅한다
        if (handler != null) {
            // All dialog and field work is posted to handler, which runs on the main thread,
            // whatever thread delivers the metadata.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove the Getting Track Info dialog if still shown
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Build metadata string if there is some
                    String metadataString = "";
                    // IcecastMetadata.empty() is compared by reference, so that object acts as a
                    // marker meaning "no status section", the same as null.
                    if ((metadata != null) && (metadata != IcecastMetadata.empty())) {
                        // Two separators put a blank line between the item's title and the
                        // stream's song title; an empty song title leaves the item's title on its
                        // own.
                        String newline = System.getProperty("line.separator");

                        // Title
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title
                                + newline + newline + metadata.getSongTitle() : item.title;

                        // Metadata
                        String statusText = getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // A nonzero status selects the online text. The section is five lines
                        // joined by the system line separator: status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        metadataString = statusText + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        // With no metadata the section text stays empty, so onPrepareDialog hides
                        // the status heading, line and text.
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadataString;

                    // Artist, album, year, description
                    trackInfoArtist = "";
                    // Live streams carry no tag data here, so artist, album and year are blanked
                    // and onPrepareDialog hides those three sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a dialog restored after
                    // recreation reuses a saved offset.
                    trackInfoScrollY = 0;

                    // onPrepareDialog fills the views only while this flag is true, so it has to
                    // be set before showDialog is called.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    shouldFetchStatus(item.uri);
                }
            });
        }
    }
    // endregion

    int trackInfoScrollY;
    /**
     * These fields carry the dialog text from the fetch to onPrepareDialog. onSaveInstanceState
     * and onCreate save and restore them under matching keys, so a dialog rebuilt after rotation
     * shows the same content without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Whether the track info dialog is showing.
     */
    boolean showingTrackInfo;
    /**
     * The track info view;
     **/
    private View trackInfoView;
    /**
     * Item that we are getting the track info of, or null if not getting it now.
     */
    AudioItem trackInfoItem;
    /**
     * Track info gathering task, if it is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * 메타데이터를 가져오지 못했던 가장 최근의 스트림 주소.
     */
    volatile String lastFailedStatusUrl;

    /**
     * 이 주소가 가장 최근에 실패했던 주소와 일치하지 않는다면 true; 일치한다면 false.
     *
     * @param url Address to check.
     * @return true if this is not the last failed address, false if it is.
     */
    private boolean shouldFetchStatus(String url) {
        // A null address is never "new". While no stream has failed (lastFailedStatusUrl is
        // null), every non-null address is new.
        return (url != null) && (url.equals(lastFailedStatusUrl) == false);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as -1 for a row with no adapter position, is ignored rather
        // than passed to playTrack.
        if (position < 0) {
            return;
        }

        // 선택한 아이템을 재생한다
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * 아이템 클릭 이벤트를 식별하기 위한 이벤트 이름 조합.
     *
     * @return Concatenated event name.
     */
    private static String getEventName() {
        return ("Audio"
                + "_event").toLowerCase();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // Every entry takes the row position as its item id, so onContextItemSelected learns the
        // row from getItemId and the action from getGroupId. A position outside the playlist
        // produces an empty menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            // 선택한 아이템이 있는지 확인
            if (selectedItem != null) {
                // 메뉴 타이틀과 트랙 정보 메뉴 아이템을 추가한다
                menu.setHeaderTitle(selectedItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // 링톤
            if (ringtoneEnabled && hasTelephony()) { // 벨소리가 활성이고 전화 기능이 있으면,
                // The ringtone entry also needs telephony; hasTelephony treats a device without a
                // TelephonyManager as having it.
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            // 알림음
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // 알람 소리
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // 공유
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for cacheable items that are not live streams. Cancel
            // appears only while the cache service reports the item QUEUED or DOWNLOADING, and
            // delete only when the item is already cached; both need the bound cache service, so
            // before it connects only the two download entries show.
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_CACHE, position, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null && audioCacheService.hasItem(selectedItem.uri)) {
                    CacheItem.State state = audioCacheService.getItem(selectedItem.uri).state;
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
                        menu.add(MENU_GROUP_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService != null && audioCacheService.isItemCached(selectedItem.uri))
                    menu.add(MENU_GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_download);
            }
            // Restart is offered only on the row the service is currently on, and only when the
            // service holds this same playlist.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                menu.add(MENU_GROUP_RESTART_TRACK, position, 0, R.string.audio_context_menu_restart_track);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // region +-- onActivityResult(int, int, Intent)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings screen is handled. Its resultCode is not consulted; the grant is
        // read back through canWriteSettings instead.
        switch (requestCode) {
            case CONTROL_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // A grant with a request still pending resumes the flow at the storage
                    // permission step in applyToneWithPermission; a refusal drops the pending
                    // request.
                    if ((pendingRequestCode != PENDING_REQUEST_NONE) &&
                            (pendingRequestTrack != -1)) {
                        applyToneWithPermission(pendingRequestCode, pendingRequestTrack);
                    }
                } else {
                    pendingRequestCode = PENDING_REQUEST_NONE;
                    pendingRequestTrack = -1;
                }
            }
        }
        // Every request code, CONTROL_WRITE_SETTINGS included, is also forwarded to the base
        // class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // endregion

    // region +-- onBackPressed()
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // endregion

    // region +-- onClick(View)
    @Override
    public void onClick(View v) {
        if (v != null) {


            int id = v.getId();
            // 제어 버튼
            // 플레이
            if (id == R.id.play) {
                // Play first hands this playlist to the service, then asks it to start the
                // playlist's current row, or row 0 with no playlist, from the beginning of the
                // track.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    svcIntent.putExtra("com.miritix.boyz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // 일시 정지
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            // 멈추기
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            // 이전
            else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to the service.
                // Otherwise only the on-screen current index moves and the list redraws so the
                // highlight follows, without starting playback; with no playlist a toast explains.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // 다음
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // 셔플
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newShuffleMode;
                String message;
                // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other
                // mode returns to SEQUENTIAL.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newShuffleMode, message);
            }
            // 반복
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode;
                String message;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example ONE_TRACK
                // becomes ALL_TRACKS with the repeating_all_songs toast. An unlisted mode returns
                // without changing anything.
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newRepeatMode, message);
            }
        }
    }

    // endregion

    // region +-- onContextItemSelected(MenuItem) : boolean
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int selectedId = item.getItemId();
        // Item ids are row positions, so -1 marks an item that is not one of the row entries and
        // it goes straight to the base class.
        if (selectedId != -1) { // 선택한 항목이 있으면
            // 그룹 아이디를 얻는다
            int groupId = item.getGroupId();

            // Handled groups break out of the switch and return true below; unknown groups fall to
            // default and let the base class decide.
            switch (groupId) {
                case MENU_GROUP_RINGTONE: { // 벨소리
                    // Write-settings permission is checked first. Without it the user is sent to
                    // the system settings screen, and the flow resumes in onActivityResult with
                    // the pending fields stored by requestWriteSettingsPermission.
                    if (ringtoneEnabled) {

                        // See if permission is granted to modify the tone file
                        if (canWriteSettings()) {
                            applyToneWithPermission(RINGTONE_ADD_CONTEXT_ID, selectedId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_ADD_CONTEXT_ID, selectedId);
                        }
                    }
                    break;
                }

                case MENU_GROUP_NOTIFICATION: { // 알림음

                    if (notificationEnabled) {

                        // Check for permission to set notification sound
                        if (canWriteSettings()) {
                            applyToneWithPermission(NOTIFICATION_ADD_CONTEXT_ID, selectedId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_ADD_CONTEXT_ID, selectedId);
                        }
                    }
                    break;
                }

                case MENU_GROUP_ALARM: { // 알람

                    if (alarmEnabled) {

                        // Check for permission to set alarm sound
                        if (canWriteSettings()) {
                            applyToneWithPermission(ALARM_ADD_CONTEXT_ID, selectedId);
                        } else {
                            requestWriteSettingsPermission(ALARM_ADD_CONTEXT_ID, selectedId);
                        }
                    }
                    break;
                }

                case MENU_GROUP_SHARE: // 공유
                    // Sharing a row uses the same text builder as the options-menu share and sends
                    // it as plain text through ACTION_SEND; a missing playlist or row shows a
                    // toast instead.
                    if (shareEnabled) {

                        // 선택한 아이템의 공유 텍스트를 보낸다
                        Intent sendIntent = null;
                        String message;
                        if (playlist != null) {
                            // getItem takes the row id carried by the menu item; a null result
                            // means the row is not in the current playlist.
                            AudioItem selectedItem = playlist.getItem(selectedId);
                            if (selectedItem != null) {
                                message = buildNowPlayingText(selectedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO: { // 컨텍스트 메뉴 - 트랙 정보
                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(selectedId);
                        if (selectedItem != null) {

                            // 트랙 정보를 가져오는 다이얼로그 표시
                            trackInfoItem = selectedItem;
                            // Only the item is stored here. The fetch itself starts in
                            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads
                            // trackInfoItem as the dialog appears.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case MENU_GROUP_DOWNLOAD_AND_PLAY: { // 다운로드 후 재생
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedId);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.source.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from PendingRequestIds.
                            // With flags 0, a PendingIntent whose code and intent match an earlier
                            // one is reused with the earlier extras, so a fixed code could replay
                            // another row's play request.
                            int requestCode = PendingRequestIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // The play intent carries what the service needs to rebuild the list
                            // without this activity: the row index, the playlist id, the manager
                            // prefix, an optional title and a PendingIntent that reloads the saved
                            // playlist file.
                            Intent playIntent = new Intent("com.miritix.boyz.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.miritix.boyz.extra.TRACK_INDEX", selectedId);
                            playIntent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.miritix.boyz.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.miritix.boyz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio550105_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.miritix.boyz.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio550105_PlaylistManager.createLoadIntent(this,
                                    "Audio550105_playlist.json");
                            playIntent.putExtra("com.miritix.boyz.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingRequestIds.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            // The play PendingIntent goes to the cache service directly when it is
                            // bound, or inside a started DOWNLOAD intent with AUTOPLAY true when
                            // it is not; a null PendingIntent shows an error toast.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true,
                                            playPendingIntent);
                                } else {
                                    Intent svcIntent = new Intent(
                                            "com.miritix.boyz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.miritix.boyz.extra.FROM_URI",
                                            selectedItem.uri);
                                    svcIntent.putExtra("com.miritix.boyz.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.miritix.boyz.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(svcIntent);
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
                }

                case MENU_GROUP_CACHE: { // 캐시
                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(selectedId);
                        if (selectedItem != null) {

                            // 파일 다운로드
                            if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                                // A plain download uses the same two routes, bound call or started
                                // DOWNLOAD intent, but AUTOPLAY is false and no play intent is
                                // attached.
                                if (audioCacheService == null) {
                                    Intent svcIntent = new Intent(
                                            "com.miritix.boyz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.miritix.boyz.extra.FROM_URI",
                                            selectedItem.uri);
                                    svcIntent.putExtra("com.miritix.boyz.extra.AUTOPLAY", false);
                                    startService(svcIntent);
                                } else {
                                    audioCacheService.download(selectedItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service and has no intent fallback, so before
                // the service connects this choice does nothing.
                case MENU_GROUP_CANCEL_CACHE: { // 다운로드 취소

                    // 파일 다운로드 취소
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(selectedId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                // Both cache-state entries just play the chosen row.
                case MENU_GROUP_CACHE_PINNED:
                case MENU_GROUP_CACHE_STREAMING: {

                    // 클릭했던 트랙 재생
                    playTrack(selectedId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_GROUP_PAUSE: {
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the chosen row is the service's current
                        // track on this same playlist; any other row is ignored. Both reset
                        // startPosition and turn auto-play off before sending the action.
                        boolean isSelectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedId);
                        if (isSelectedPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                }

                case MENU_GROUP_STOP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSelectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedId);
                        if (isSelectedPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                }

                case MENU_GROUP_RESTART_TRACK: { // 처음부터 다시 재생하도록 위치 초기화
                    if ((audioService != null) && (playlist != null)) {
                        // On the playing row the service seeks to 0 and the cache item's size is
                        // set to 0; on any other row only the size is reset, and only with a bound
                        // cache service. changed records whether either happened so the list
                        // redraws only then.
                        boolean changed = false;
                        boolean isSelectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedId);
                        if (isSelectedPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getTrackUri(selectedId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getTrackUri(selectedId), 0);
                            changed = true;
                        }

                        // 어댑터에 데이터셋 변경사항 알리기
                        if (changed) {
                            RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_DELETE_CACHE: { // 캐시 삭제

                    // Deleting follows the same pattern as downloading: the bound cache service
                    // when present, otherwise a started DELETE intent carrying the item's uri.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedId);
                        if (selectedItem != null) {

                            // 캐시에서 삭제
                            if (audioCacheService == null) {
                                Intent svcIntent = new Intent(
                                        "com.miritix.boyz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.miritix.boyz.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(svcIntent);
                            } else {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }

                default: { // 다른 아이템을 클릭하면, 부모가 받는다
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group reaches this return, including those whose guard skipped the
            // action, so the base class never sees them.
            return true;
        }
        return super.onContextItemSelected(item);
    }
    // endregion

    // region +-- onCreate(Bundle)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 브로드캐스트 매니저 초기화

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550105_activity_title);

        // 음악 컨트롤 뷰스텁 확장
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The control row is a ViewStub that is inflated once. An inflated stub leaves the view
        // hierarchy, so a later lookup of the stub returns null and this block is skipped.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout instead
            // of taking a new one.
            controlsStub.setInflatedId(View.NO_ID);
            // 확장한다
            View controls = controlsStub.inflate();
            if (controls == null) {
                // 확장 실패, 스텁을 숨겨 자리를 차지 하지 않도록 한다
                controlsStub.setVisibility(View.GONE);
            }
        }

        // 레이아웃 요소 가져오기
        // 플레이
        if (playButton == null) {
            // Buttons are looked up only if not already held; updatePlayPauseButtons repeats the
            // same lazy lookup.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // 일시 정지
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // 이전
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // 다음
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // 셔플
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // 반복
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the id as not resolved yet. The resolved value feeds AppInfo.getAppName when a
        // share message falls back to naming the app.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // 트랙 정보가 표시 중이거나 로드 중인지
        boolean showingOrLoadingTrackInfo = false;
        // Restores the state that onSaveInstanceState wrote under the same keys, so a key renamed
        // in one place must be renamed in both.
        if (savedInstanceState != null) {

            // 트랙 정보가 표시되고 있는지 가져온다
            showingOrLoadingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrLoadingTrackInfo;

            // 마지막으로 실패한 주소를 복원한다
            lastFailedStatusUrl = savedInstanceState.getString("LastBad7Html");

            // 정보를 가져오던 트랙을 복원한다
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as showing, so the playlist load below
            // uses the 0 age limit.
            if (trackInfoItem != null) {
                showingOrLoadingTrackInfo = true;
            }

            // 트랙 정보 텍스트를 가져오고 상태를 복원한다
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // 트랙 정보 스크롤 위치를 가져오고 상태를 복원한다
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // 상태 텍스트 복원
            statusText = savedInstanceState.getString("StatusText");
            // The status line is restored before the service reconnects; updateControls may later
            // replace it with the service's text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get the refresh action state restore UI back to match the refresh action
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get the "playlist Expandable" property for our menu
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // 실행할 트랙 번호 가져오기
        Intent startIntent = getIntent(); // 인텐트 가져오기
        // AutoPlayTrack names a row to start once both the playlist and the service are ready, -1
        // meaning none. refreshPlaylistView or audioConnection consumes it, whichever finds both
        // ready first.
        if (startIntent != null) {

            // 자동으로 재생할 트랙 가져오기
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack",
                    -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // 플레이리스트 관리자가 실행 중이 아니면 플레이리스트를 불러오거나 만든다
        if (Audio550105_PlaylistManager.isLoading(this) == false) {
            // 플레이리스트를 확장할 수 있는지 확인한다
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550105_track_types,
                    R.array.Audio550105_track_files);

            // An expandable list is loaded from the saved file through the manager with an age
            // limit of one day (86400000 ms), or 0 while track info is showing or loading.
            if (playlistExpandable) {

                // 플레이 리스트 불러오기
                needRefreshAction = true;
                long cacheLength = ONE_DAY_IN_MILLISECS;

                // 트랙 정보가 표시되거나 로드중일 때는 만료된 플레이리스트 새로고침을 연기한다
                if (showingOrLoadingTrackInfo) {
                    cacheLength = 0;
                }

                loadPlaylist(cacheLength);
            } else {

                // 앱의 리소스에서 플레이리스트를 만든다
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // A fixed list is built synchronously from four parallel resource arrays, so it
                // needs no manager round trip and refreshPlaylistView shows it at once. The list
                // id is the same one expandPlaylist uses.
                expander.listId = "Audio550105/playlist_3";
                expander = expander.addFromResources(this, R.array.Audio550105_track_files,
                        R.array.Audio550105_track_titles,
                        R.array.Audio550105_track_descriptions,
                        R.array.Audio550105_track_types);
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                // Modes come from the saved preferences first, as in the getEffective methods, so
                // a rebuilt list keeps the user's last choice.
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else { // 플레이리스트 매니저가 이미 실행중일 때

            // With the manager already busy, a fresh start still learns whether the list is
            // expandable; a recreated activity already restored both flags from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio550105_track_types,
                        R.array.Audio550105_track_files);
            }

            // 새로고침 진행 표시가 필요한지 확인
            if (Audio550105_PlaylistManager.isExpanding(this)) {
                // Shows the refresh spinner now, or marks it to be shown once the options menu
                // exists.
                showRefreshAction();
            }
        }

        // 볼륨 키로 미디어 음량 제어
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 광고 로드
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // 디스플레이 회전 기억
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        //noinspection deprecation
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }
    // endregion

    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {

            // Managed dialogs are created once per id and reused by showDialog, with
            // onPrepareDialog called on every show. So this only inflates the layout and keeps
            // trackInfoView for the lookups in onPrepareDialog and onSaveInstanceState.
            case DIALOG_TRACK_INFO: { // 트랙 정보 다이얼로그
                // 트랙 정보 레이아웃 가져오기
                LayoutInflater inflater = LayoutInflater.from(this);
                //noinspection InflateParams
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the dialog as open and a
                                // recreated activity does not show it again.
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
            }

            case DIALOG_GETTING_TRACK_INFO: { // 트랙 정보를 얻어오는 다이얼로그

                // 다이얼로그를 취소했을 때 트랙 정보 태스크 취소
                ProgressDialog pleaseWait = new ProgressDialog(this);
                pleaseWait.setMessage(getString(R.string.getting_track_info));
                pleaseWait.setIndeterminate(true);

                // Cancelling the wait dialog asks the running task to stop, clears the task and
                // item, and removes the dialog so the next request builds a fresh one. Without a
                // task nothing is cleared.
                pleaseWait.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pleaseWait;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    // region +-- onCreateOptionsMenu(Menu) : boolean
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // 공유 아이템을 항상 표시하고 아이콘을 설정한다
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removed the menu item from the options menu
            menu.removeItem(R.id.share);
        }

        // 새로고침 메뉴 아이템을 가져온다
        if (needRefreshAction) {
            // The refresh item is kept so showRefreshAction can put a progress view on it; a show
            // request made before the menu existed is applied here.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // 새로고침 진행 표시가 대기 중이었다면 표시한다
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // 옵션메뉴로부터 메뉴아이템 삭제
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    // endregion

    // region +-- onDelayedAdLoad()
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // endregion

    // region +-- onDestroy()
    @Override
    public void onDestroy() {

        // 트랙 정보 태스크 취소
        if (trackInfoTask != null) {
            // A running fetch is cancelled and its item cleared as the activity ends, and the
            // service reference is dropped before the base class finishes.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    // endregion

    // region +-- onOptionsItemSelected(MenuItem) : boolean
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            case R.id.refresh: {
                // The list position is saved before the expand request, so refreshPlaylistView can
                // scroll back to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {

                String message;
                // With a prepared service the message comes from its now-playing text, skipping
                // the no_track placeholder, plus the current item's shareable uri after a space.
                // Otherwise the playlist's current row is used when one has been played, -1
                // meaning none.
                if ((audioService != null) && audioService.isPrepared()) {

                    // If there's a current track, we'd like to send a more interesting message
                    String title = audioService.getNowPlayingText();
                    if ((title != null)
                            && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    } else {
                        message = "";
                    }

                    // 공유할 URL 이 있으면 붙인다
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // If an item has already been played in the playlist, we'd like to send the name
                    message = buildNowPlayingText(playlist.getCurrentItem());
                } else {
                    message = "";
                }
                // Falls back to naming the app when neither source produced any text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Start an activity that allows the user to select how to share
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);

                handled = true;
                break;
            }

            case R.id.stop: {

                // 재생되고 있으면 실행을 중지한다
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                }

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Shuffle entries leave handled false, so the base class is still called with the item
            // after the mode changes.
            case R.id.shuffle_mode_off: { // 셔플 모드 off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: { // 셔플 모드 on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: { // 반복 상태 OFF
                // Repeat entries count as handled only when a playlist exists; without one nothing
                // changes and the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }


            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }


            default:
                handled = false;

                break;
        }
        // The base class runs only for items not marked handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    // endregion

    // region +-- onPause()
    @Override
    public void onPause() {
        super.onPause();

        // Save the current list position
        saveListPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only when
        // the activity is being recreated for a configuration change.
        retainingInstance = false;
    }

    // endregion

    // region +-- onPrepareDialog(int, Dialog)
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog with custom field values should assign the values here
        switch (id) {

            case DIALOG_TRACK_INFO: // 트랙 정보 다이얼로그
                // Runs on every show of the managed dialog, recreation included, so the views are
                // refilled from the trackInfo fields rather than from any fetch result.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        // 제목
                        TextView titleTextView = (TextView)
                                trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty or null title falls back to the track_has_no_title text.
                            titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // 아티스트
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)
                                trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section shows its heading, divider and text together only
                        // when its value is non-empty, and hides all three otherwise; album, year,
                        // status and description follow the same pattern.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        // 앨범
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)
                                trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        // 발매일자
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)
                                trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // 상태
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView)
                                trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        // 설명
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView)
                                trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // 저장된 스크롤 위치를 복원한다
                                final ScrollView scroll = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // The scroll is posted so it runs after layout; a ScrollView
                                    // clamps its offset to the content height, which is still 0
                                    // before the text is measured.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                }
                break;

            case DIALOG_GETTING_TRACK_INFO: // 트랙 정보를 얻어오는 동안의 대화 상자
                // The fetch starts here rather than where the row was chosen, so it also restarts
                // after recreation when trackInfoItem came back from the bundle.
                final AudioItem item = trackInfoItem;
                if (item != null) {

                    // 라이브 스트림이면 스트림의 메타데이터를 로드한다
                    if (item.source.isLiveStream()) {

                        // A live stream's status is fetched only when its address is not the one
                        // that failed last time; for that address, or a null one, the dialog opens
                        // at once with no status section.
                        if (shouldFetchStatus(item.uri)) {
                            trackInfoItem = item;
                            PlaylistFetcher.PlaylistListener streamHandler = new PlaylistFetcher.PlaylistListener() {
                                @Override
                                public void onMetadata(IcecastMetadata metadata) {

                                    // 메타데이터를 가져오지 못한 주소를 기억한다
                                    if (metadata == null) {
                                        // A null result records the address, so the next request
                                        // for the same stream skips the network fetch.
                                        lastFailedStatusUrl = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                                @Override
                                public void onError(String url, int status) {}
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(streamHandler);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        // Also reached when item.uri is null, because shouldFetchStatus refuses a null
                        // address.
                        showTrackInfo(item, IcecastMetadata.empty());
                        return;
                    }

                    // Items that are not live streams read their tags from an app asset or from a
                    // file path, and both routes share this callback.
                    trackInfoItem = item;
                    TrackInfoCallback tagsHandler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The tag values are copied into finals for the posted runnable, and
                            // the task state is cleared before posting so a late cancel finds
                            // nothing to cancel.
                            final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // 결과 표시 작업을 UI 스레드에 포스팅한다
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A missing tag title falls back to the playlist's own
                                        // title for the item.
                                        trackInfoTitle = ((title != null) && (title.length() > 0))
                                                ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are prefixed with the playlist's folder when it is non-empty:
                    // for example folder "audio" and uri "a.mp3" open "audio/a.mp3", and with no
                    // folder just "a.mp3".
                    if (item.isAsset()) {
                        // 앱의 에셋 파일을 로드
                        AssetLoadTask assetTask = new AssetLoadTask(tagsHandler);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            String path = ((audioFolder != null) && !"".equals(audioFolder))
                                    ? audioFolder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then drops the request and removes the wait
                            // dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;

                        } catch (IOException e) {
                            e.printStackTrace();

                            // 요청 중단
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // UI 스레드에서 다이얼로그 해제
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // 오디오 파일
                    FileMetadataTask fileTask = new FileMetadataTask(tagsHandler);
                    // Any other item has its uri read as a file path by the file task.
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // 정보를 가져올 트랙이 없으면 다이얼로그 해제
                if (handler != null) {
                    // With no item to fetch, the wait dialog is removed through a post, after the
                    // current show has completed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
        }
    }

    // endregion

    // region +-- onPrepareOptionsMenu(Menu) : boolean
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the effective mode each time the menu opens, so it
        // reflects changes made with the control buttons.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = null;
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                // Set the item check once the menu is valid
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF is the default check and is also used for any mode not listed in the switch.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);

                // Set the item check once the menu is valid
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // endregion

    /**
     * Called when the system asks for permissions to be granted/denied.
     *
     * @param requestCode  The code the app passed to the request call.
     * @param permissions  The array of permissions requested (should contain the requested perm).
     * @param grantResults The array of grant results for the list of permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the tone type and the row comes from pendingRequestTrack,
        // stored before the request was made.
        switch (requestCode) {
            case RINGTONE_ADD_CONTEXT_ID: {

                // If request was canceled, result array is empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Now do the tone operation with permission
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_ADD_CONTEXT_ID: {

                // If request was canceled, result array is empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Now do the tone operation with permission
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_ADD_CONTEXT_ID: {

                // If request was canceled, result array is empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Now do the tone operation with permission
                    setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Codes that are not tone requests go to the base class, and the pending fields
                // are still reset below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

        // Clean up on any permission response
        pendingRequestCode = PENDING_REQUEST_NONE;
        pendingRequestTrack = -1;
    }

    // region +-- onRestart()
    @Override
    protected void onRestart() {
        super.onRestart();

        // 광고와 플레이 리스트 정보를 갱신
        if (playlistExpandable) {

            AdManager.refresh();

            // 플레이 리스트 매니저의 상태에 따라 플레이리스트를 확장하거나 로드
            PlaylistStatus pms = Audio550105_PlaylistManager.readStatus(this);
            // On return to the screen an expanded list is expanded again and a saved one is
            // reloaded with the one-day limit; any other status does nothing.
            if (pms == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pms == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MILLISECS);
            }
        }
    }

    // endregion

    // region +-- onRestoreInstanceState(Bundle)
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // endregion

    // region +-- onResume()
    @Override
    public void onResume() {
        super.onResume();
    }

    // endregion

    // region +-- onRetainCustomNonConfigurationInstance() : Object
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // endregion

    // region +-- onSaveInstanceState(Bundle)
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store last async task state
        if (trackInfoItem != null) {
            // Saved only while a fetch is pending; onCreate treats its presence as loading track
            // info, and the fetch restarts when the wait dialog is prepared again.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStatusUrl);

        // 트랙 정보 표시 여부를 저장한다
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate defaults it to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {

                // Get the description scrollview and store the scroll location
                View trackInfoDisplayView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoDisplayView != null) {
                    trackInfoScrollY = trackInfoDisplayView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // 트랙 정보 텍스트를 저장한다
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // 새로고침 메뉴 상태를 저장한다
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // 플레이리스트를 확장할 수 있는지 저장한다
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // 상태 텍스트 저장
        outState.putString("StatusText", statusText);
    }

    // endregion

    // region +-- onStart()
    @Override
    public void onStart() {
        super.onStart();

        // 플레이어 타입을 구한다
        playerType = PodcastPreferences.getPlayerType(this);

        // 서비스가 바운드되어 있지 않을 때 바운드한다
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stops a second bind while the first is still connecting;
            // onServiceConnected sets serviceBound, and onStop clears both flags.
            serviceBinding = true;
            Intent startIntent = new Intent("com.miritix.boyz.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a bind that fails here is tried again on
        // the next start.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // AudioService 브로드캐스트 리시버 등록
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters and nulls it, so each start registers it once.
            IntentFilter filter = new IntentFilter("com.miritix.boyz.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.boyz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // SetRingtoneService 브로드캐스트 수신기 등록 (벨소리/알림/알람 설정 작업)
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.boyz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.boyz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // 플레이리스트 매니저 서비스 리시버 등록
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miritix.boyz.Audio550105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.boyz.Audio550105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.boyz.Audio550105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.boyz.Audio550105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.boyz.Audio550105.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // 컨트롤 설정

        updateControls();
    }

    // endregion

    // region +-- onStop()
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist - only done if it is expandable
        if (playlistExpandable) {

            // The save is skipped while the manager reports a save or an expand in progress.
            if (!Audio550105_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // 비동기 태스크를 정지한다
        if (cacheSyncTask != null) {
            // The sync task is cancelled here because it reads the service fields that are unbound
            // just below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // 서비스가 바운드 되어있으면 바운드를 해제한다
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, since bindService has already been
            // called with audioConnection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        // AudioService 브로드캐스트 관리 중지
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // SetRingtoneService 브로드캐스트 관리 중지
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // 플레이리스트 관리자 서비스 리시버 업데이트 중지
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // 뷰 참조 해제
        titleView = null;
        // Dropped views are looked up again by setTrackTitle and updateControls after the next
        // start; progressUpdater does nothing while seekBar is null.
        seekBar = null;

        // 새로고침 진행 표시 숨기기
        hideRefreshAction();
    }

    /**
     * 툴바 스와치 색을 얻었을 때 호출된다.
     *
     * @param backgroundColor 음악 컨트롤 행의 배경 색. 없으면 -1.
     * @param indicatorColor  컨트롤에 적용할 색.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int indicatorColor) {

        // -1 means no background color: the row keeps its current background but the indicator
        // color is still applied.
        if (backgroundColor != -1) {
            // Apply background color to the music controls row
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the color to the controls
        applyToolbarColors(indicatorColor);
    }

    /**
     * 주어진 색을 음악 컨트롤에 적용한다. -1 이면 툴바 테마에서 색을 구한다.
     *
     * @param indicatorColor 적용할 색
     */
    private void applyToolbarColors(int indicatorColor) {

        // A theme id of 0 means the attribute did not resolve, and activeTint keeps its previous
        // value, initially the field default.
        if (indicatorColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = indicatorColor;
        }

        // Select tint for the inactive indicators based on the active one
        inactiveTint = activeTint;
        // The inactive tint starts equal to the active one and is dimmed from it only when the
        // toolbar theme resolves.
        int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, currentTheme),
                    activeTint);
        }
        // 재생
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // 일시 정지
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // 현재 선곡 타이틀(제목)
        TextView nowPlayingTitle;
        nowPlayingTitle = (TextView) findViewById(R.id.track_title);
        if (nowPlayingTitle != null) { // 널이 아니면,
            nowPlayingTitle.setTextColor(activeTint);
        }

        TextView currentTime;
        currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) { // 널이 아니면,
            currentTime.setTextColor(activeTint);
        }

        // 이전
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // 다음
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // 셔플 아이콘
        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for the modes that are on.
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        // 반복 아이콘
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * Both tints keep these starting values until applyToolbarColors resolves a theme or receives
     * a color.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    // endregion

    // region +-- onUserLeaveHint()
    @Override
    protected void onUserLeaveHint() {
    }

    // endregion

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // region +-- refreshPlaylistView()

    private void refreshPlaylistView() {
        // Returns early without a list view, leaving the playlist unshown.
        if (recyclerView == null) return;
        // Update the adapter or create a new one if none exists
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as row click and context-menu
            // listener; later calls only swap the playlist, keeping the adapter in place.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio550105);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        restoreListPosition();

        // 자동 재생 트랙 설정 시, 재생 시작
        boolean serviceNotBusy;
        boolean isSamePlaylist;
        // Auto-play runs only when both the playlist and the service exist; otherwise the request
        // waits for onServiceConnected. It starts when the service is stopped, or paused on a
        // different playlist, so a list the user paused is not restarted, and either way the
        // request is consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                serviceNotBusy = audioService.isStopped();

                if (serviceNotBusy || (audioService.isPaused() && (!isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                serviceNotBusy = audioService.isStopped();

                if (serviceNotBusy || (audioService.isPaused() && (!isSamePlaylist))) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    // endregion

    // region +-- setCurrentTimeText(String)

    /**
     * Sets the current time text for the audio track.
     *
     * @param time Time to display.
     */
    private void setCurrentTimeText(final String time) {

        // Looked up lazily and then cached; unlike titleView and seekBar, onStop does not clear
        // this field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // endregion

    // region +-- setTotalTimeText(String)

    /**
     * Sets the total time text for the audio track.
     *
     * @param time Time to display.
     */
    private void setTotalTimeText(final String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // endregion

    // region +-- setTrackTitle()
    private void setTrackTitle(String title) {

        // statusText is kept even when the view is missing, so onSaveInstanceState saves the last
        // text and onCreate can put it back.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    // endregion

    /**
     * Shows a message dialog with the given click and cancel listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; callers tell them apart by the which value,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the user to allow modifying system settings before setting a tone.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The pending request is stored before the dialog, so onActivityResult can resume it when
        // the settings screen returns with CONTROL_WRITE_SETTINGS.
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the system screen open on this app's
                                // write-settings toggle rather than a list of apps.
                                intent.setData(Uri.parse("package:com.miritix.boyz"));
                                startActivityForResult(intent, CONTROL_WRITE_SETTINGS);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = PENDING_REQUEST_NONE;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = PENDING_REQUEST_NONE;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Sets the track at the given index as ringtone, notification or alarm sound.
     *
     * @param index    Playlist index of the track.
     * @param toneType RingtoneManager tone type.
     */
    private void setRingtoneFromItem(int index, int toneType) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and telephony present for a ringtone. Each failure shows a toast naming the
        // reason and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist's folder and the tone
                    // type; the row index itself is not passed.
                    Intent svcIntent = new Intent(this, SetRingtoneService.class);
                    svcIntent.putExtra("com.miritix.boyz.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    svcIntent.putExtra("com.miritix.boyz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svcIntent.putExtra("com.miritix.boyz.SetRingtoneService.RINGTONE_TYPE", toneType);
                    startService(svcIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the display name of a RingtoneManager tone type.
     */
    private String getToneTypeName(int toneType) {
        int nameId;
        // Alarm is tested first, then ringtone and notification in the switch; for example
        // TYPE_NOTIFICATION gives the notification_sound text. Any other type throws
        // IllegalArgumentException, so callers must pass one of the three RingtoneManager
        // constants.
        if (toneType != RingtoneManager.TYPE_ALARM) {
            switch (toneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(toneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Shows a short message, reusing a single toast.
     */
    private void showToast(String message) {
        // Null or empty messages are dropped; the single shared toast has its text replaced and is
        // shown again.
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

    /**
     * Starts playing the track at the given index of this playlist.
     */
    private void playTrack(int index) {
        // The current index is set even when playback cannot start, so the highlight moves and a
        // later Play starts from that row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs a row at that index in the adapter and a service; otherwise only the
        // index change above takes effect.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.miritix.boyz.extra.TRACK_INDEX", index);
            startService(svcIntent);
            // Clearing titleView makes updateControls look the view up again and refill the title
            // from the service.
            titleView = null;
            // When the service is not bound, a bind is started with the play intent and the
            // controls wait for onServiceConnected instead of updating now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.miritix.boyz.Audio550105.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550105_PlaylistManager.class);
        // The manager receives a playlist built from an expander with id, modes and owner but no
        // resource tracks added, through setCurrentPlaylist, plus the four resource ids to fill
        // it. It is asked to save after expanding and answers with PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.listId = "Audio550105/playlist_3";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio550105_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550105_track_files);
        managerIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550105_track_titles);
        managerIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550105_track_descriptions);
        managerIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550105_track_types);
        managerIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio550105_playlist.json");
        managerIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status or
        // onStop hides it.
        showRefreshAction();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.miritix.boyz.Audio550105.PlaylistManager.action.SAVE", null, this,
                Audio550105_PlaylistManager.class);
        managerIntent.putExtra("com.miritix.boyz.PlaylistManager.extra.FILENAME", "Audio550105_playlist.json");
        // The manager reads the list from its static slot, so the slot is filled before the save
        // intent is sent.
        Audio550105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        // Holds the REPEAT_MODE and PLAYLIST_MODE keys, private to this app.
        return getSharedPreferences("com.miritix.boyz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority order: saved preference, then the playlist's mode, then the service's, then OFF.
     * The fallbacks are reached only when getSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored name goes through valueOf, with OFF's name as the default when nothing is stored,
     * so this is null only when the preferences object is null. A stored name not in the enum
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1; commit writes synchronously during onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current drawable
     * and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies and stores the shuffle mode, showing the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffle is applied to the local playlist first. The service's list is shuffled only when
        // there is no local playlist or hasSameOrder reports that its order differs from the local
        // one.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored last, so getEffectiveShuffleMode returns it from now on, even before
        // any playlist exists.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies and stores the repeat mode, showing the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat goes through the service's setter while the playlist field is set directly; both
        // then agree with the stored preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Whether the service is playing this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, paused or stopped included; it does not
        // require audio to be playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
        // counts as without.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the cached file for the given name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Resolves the name to a path through the cache service and checks that the file exists;
        // false when the service is not bound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the playlist field, the index repair is skipped.
                // Otherwise it continues only if the new list is the same playlist as the
                // service's, and returns without handing anything over if not.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's track when the list is swapped. It first trusts the
                    // service's current index, but only if the new list's item at that index matches
                    // the item the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 on item X. If the new list has X at 3 the
                    // index stays 3; otherwise X is searched by item, then by uri, and a miss
                    // leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                // The service's playback state is copied so the rows show the same state as the
                // player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new list is handed over even when the service had no list of its own.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText(STOPPED_MINUTES_SECONDS);
    }

    /**
     * Shows the refresh progress, or remembers to show it once the menu is ready.
     */
    private void showRefreshAction() {
        boolean waitForMenu;
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu replays it; the flag is also saved across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }
        startProgressWhenReady = waitForMenu;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the plain refresh icon; the deferred flag is
            // cleared whether or not the item exists.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Current media player service - needed to bind to the service.
     */
    private AudioService audioService;
    /**
     * 오디오 캐시 서비스.
     */
    private AudioCacheService audioCacheService;
    /**
     * Die Audio Service-Verbindung aufbauen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 서비스 결합
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBinding is left set here; onStop clears both flags together.
            serviceBound = true;

            // Update the UI state based on service state and playlist

            updateControls();

            // 이 리스트의 플레이리스트가 일시 정지 중이면 시간 표시를 깜빡인다
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service paused on this playlist starts the time blink, as a Paused broadcast
                // would.
                startTitleBlink();
            }


            if ((playlist != null) && (audioService != null)) {

                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) &&
                        (audioServicePlaylist.size() != 0)) {
                    // When both describe the same list, the service's object replaces the local
                    // one so index and state are shared. When the service has no tracks, it
                    // receives this list instead.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // 서비스의 플레이리스트를 대신 사용한다
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // 재생 중인 플레이리스트가 없으면, 현재 플레이리스트를 서비스에 지정한다
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // If an auto-play track was specified, start playback
                if (autoPlayTrack >= 0) {
                    // This starts the auto-play row whenever a playlist exists, without the
                    // stopped or paused check that refreshPlaylistView applies.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }


            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The receiver for audio service broadcast intents.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The receiver for Set Ringtone Service broadcast intents (ringtone/notification/alarm
     * assignment tasks).
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Blink controller-controlled time text visibility flag.
     */
    private boolean blinkVisibleFlag = false;
    private CacheHandle pendingCacheJob;
    private boolean cacheBound;
    /**
     * The connection for the cache service so we can bind to it. 캐시 서비스에 바인드하기 위한 접속
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 서비스를 가져온다
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // cacheBound is also set from bindService's return value in onStart.
            cacheBound = true;

            // 캐시 파일을 설정한다
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio550105_cache.dat");
            // A new sync task starts on each connect, once the cache service is known; its
            // activity field is set before execute because the background pass reads everything
            // through it.
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio550105.this; cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheJob = null;
        }
    };

    /**
     * Blinks the current time text while playback is paused.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so the time text shows on every other tick; the flag
            // starts false, so the first tick hides it.
            if (currentTimeView != null) {
                // Flip the visible flag
                currentTimeView.setVisibility(blinkVisibleFlag ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisibleFlag = !blinkVisibleFlag;
            }
        }
    });

    private boolean playFirstOnConnect;

    /**
     * Updates the user interface controls based on the playback state.
     */

    private void updateControls() {

        // 재생 및 일시정지 UI
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a seek bar in the layout, nothing in the controls is updated.
        if (seekBar != null) { // SeekBar 를 찾았을 때만 작동한다

            // The full control state is shown only when the service holds this playlist; otherwise
            // every control is reset to the stopped look below.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Scrubber slider
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {

                    // The seek bar's range is the track duration as the service reports it, and
                    // positions use the same units.
                    seekBar.setMax(audioService.getDuration());

                    // Song title
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        // The title is refreshed from the service only when the view was dropped,
                        // no text is held, or the no_track placeholder is showing, so a blank or
                        // error text set by a broadcast stays.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Track progress position
                    String currentTimeString;
                    int position = audioService.getPosition();
                    // -1 means no position yet and is shown as 0:00 with the bar at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = STOPPED_MINUTES_SECONDS;
                    }
                    setCurrentTimeText(currentTimeString);

                    // Total track duration
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : STOPPED_MINUTES_SECONDS);

                    // Update progress visual
                    if (audioService.isPlaying()) {
                        // Polling starts only while playing; progressUpdater reposts itself each
                        // second and stops once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {

                    // No track loaded or track with no data source yet
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener in place of the old one. Only user drags seek
                // the service, and only when it holds this playlist, since programmatic
                // setProgress calls pass fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play/pause icon as appropriate
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The fallback disables the bar, shows play, sets both times to 0:00 and the no_track
            // title, stops the blink and redraws the rows to drop any playing highlight.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText(STOPPED_MINUTES_SECONDS);
            setTotalTimeText(STOPPED_MINUTES_SECONDS);
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 재생/일시 정지 버튼의 상태를 업데이트 한다.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only while playing with this playlist in the service, and exactly one of the
        // two buttons is visible.
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());

        // 플레이 버튼을 설정한다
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

        // 일시 정지 버튼을 설정한다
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
     * 재생 중 1초마다 진행 위치를 갱신하는 Runnable
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Runs on the main thread through seekBar.postDelayed; onStop nulls seekBar, so a run
            // still queued after stop does nothing.
            if (audioService != null) {

                // 업데이트 seekBar
                if (seekBar != null) {

                    int position = audioService.getPosition();

                    if (position != -1) { // SeekBar 설정
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {

                        seekBar.setProgress(position);
                        setCurrentTimeText(STOPPED_MINUTES_SECONDS);
                    }

                    // 재생 중이면 반복한다
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void startTitleBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stop the blink animation and show the time text.
     */
    private void stopTitleBlink() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whether the audio service is bound.
     */
    private boolean serviceBound = false;
    /**
     * Whether a bind to the audio service has been requested.
     */
    private boolean serviceBinding = false;
    /**
     * Keep the refresh action item so its state can be updated.
     */
    private MenuItem refreshMenuItem;
    /**
     * Flag indicating the need to start the refresh action progress when ready.
     */
    private boolean startProgressWhenReady;
    /**
     * Show the playlist refresh action when configured to refresh periodically.
     */
    private boolean needRefreshAction;
    /**
     * Boolean indicating that this library playlist can be expanded. 이 플레이리스트를 확장가능한지 나타내는 불린값.
     */
    private boolean playlistExpandable;

    // 컨텍스트 메뉴 항목 표시 여부
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Governs the toolbar share item, separately from shareEnabled, which governs the row menu
     * entry.
     */
    private boolean shareMenuEnabled = true;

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
     * Handles the manager's replies. Loaded and expanded lists replace the local playlist, take
     * the effective modes, sync with the service and redraw; a list that could not be loaded is
     * built by expanding from resources; an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.miritix.boyz.Audio550105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean assignToService = true;
            if (loaded) {
                // assignToService is decided before the playlist field changes: it stays true only
                // if the service exists and holds either no list or the same list as the old local
                // one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    assignToService = false;
                }
                // Modes are read before the swap, so the new list keeps the current effective
                // modes rather than whatever its file held.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio550105_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved back through the manager; an expanded one is not,
                    // because the expand request already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.miritix.boyz.Audio550105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built by expanding it from resources.
                expandPlaylist();
                return;
            }
            if ("com.miritix.boyz.Audio550105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio550105_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden after an expand whether or not a list came back.
                hideRefreshAction();
                return;
            }
            if (!"com.miritix.boyz.Audio550105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.miritix.boyz.Audio550105.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING needs
                // action, and valueOf throws on a name not in that enum.
                String status = intent.getStringExtra("com.miritix.boyz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.miritix.boyz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.miritix.boyz.extra.STATE");
                intent.getIntExtra("com.miritix.boyz.extra.PLAYER_TYPE", 0);
                // A null STATE extra makes valueOf throw NullPointerException and an unknown name
                // IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(STOPPED_MINUTES_SECONDS);
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped blanks the title unless the no_track placeholder is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the position on screen, shows play and blinks the time text;
                    // Playing stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their highlights follow the playback
                // state.
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.miritix.boyz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // POSITION_CHANGED reports a new position; 0 is used when the extra is
                    // missing.
                    int position = intent.getIntExtra("com.miritix.boyz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.miritix.boyz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.miritix.boyz.extra.NOW_PLAYING_TEXT");
                // A stopped service gets a blank title instead of the new text unless the
                // placeholder is up; empty or missing text shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.miritix.boyz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.miritix.boyz.broadcast.ERROR".equals(action)) {
                // ERROR shows the service's message in the title line when one is attached.
                String errorMessage = intent.getStringExtra("com.miritix.boyz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and both
         * services through it.
         */
        Audio550105 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Two policy flags: canUseCachedFiles decides whether a downloaded file stays
                // pinned, and canDownload whether QUEUED items are started.
                boolean canUseCachedFiles = CachePolicy.isKeepCachedEnabled();
                boolean canDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, rows are compared with the service's current item when it
                    // holds this playlist; on another playlist AudioItem.empty() is compared
                    // instead.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Pinned items stay pinned only while cached files are allowed and
                                // the file exists, and are unpinned otherwise. A DOWNLOADED item
                                // is pinned when its file is usable and reset to NONE when not;
                                // for example a downloaded row whose file was deleted goes to
                                // NONE.
                                if (cacheItem.pinned) {
                                    if (!(canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED rows start downloading when downloads are allowed and the
                                // item is cacheable and not live; PLAYING or STREAMING rows that
                                // are not the service's current one are set to STOPPED.
                                CacheItem.State state = cacheItem.state;
                                if (canDownload && state == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row becomes STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; when stopped it is left as it
                            // is.
                            if (isSamePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.State.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and DOWNLOADED checks run, and playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw runs on the main thread after the background pass, and only when the task
            // was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter audioAdapter = activity.recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}

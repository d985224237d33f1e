package com.ixranix.oumkaltoum;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks from the control buttons registered in onCreate, and implements the adapter's
 * item-click and context-menu interfaces, handled by onItemClick and onCreateContextMenu.
 */
public class Audio604888
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent named
     * "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView trackList;

    protected LinearLayoutManager trackLayoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * The list shown in trackList. onServiceConnected may replace it with the service's own list
     * when the two match, after which changes made here, such as the current index set by
     * playTrackAt, are made on the list the service plays.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Resource id of the application name, used in share text when no track text is available; -1
     * means unresolved, and onCreate fills it through AppNameHelper.
     */
    int fallbackNameResId = -1;

    private AudioService audioService;

    /**
     * serviceBound becomes true only in onServiceConnected; serviceBindRequested is set before
     * bindService, so onStart does not bind twice while the connection is pending and onStop still
     * unbinds in that window.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Tint for active controls and texts; applyThemeColors replaces it with the toolbar theme's
     * foreground or a given color, and secondaryTint is derived from it for the inactive mode
     * indicators.
     */
    private int primaryTint = -0x20000001;
    private int secondaryTint = -0x20000001;

    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set by cacheConnection; cacheBindRequested holds the result of bindService, so
     * a refused bind leaves it false and the next onStart tries again.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private LocalBroadcastManager localBroadcastManager;

    private Toast toast = null;

    private boolean configChanging;
    /**
     * True when the track resources need expansion by Audio604888_PlaylistManager. It makes
     * onCreate load or expand instead of building directly, makes onStop save and onRestart reload
     * the playlist file, and survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Requests to start playback once both the playlist and the playback service exist.
     * autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack" extra, -1 meaning none;
     * whichever of refreshTrackList and onServiceConnected runs with both pieces present consumes
     * it and resets it to -1.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrackIndex = -1;

    /**
     * Null until onCreateOptionsMenu runs with the refresh action kept, and null again when that
     * action is removed; startRefreshAnimation and stopRefreshAnimation check it before touching
     * the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshPending records that a spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; needRefreshAction decides whether the refresh item
     * stays in the menu. Both are kept in the instance state.
     */
    private boolean refreshPending, needRefreshAction;

    /**
     * The text last passed to setTrackTitle, kept even when the view is missing. Several handlers
     * compare it with the no_track string to decide whether to replace the shown title, and
     * onCreate restores it after recreation.
     */
    private String statusText;

    /**
     * Values shown by the track info dialog, filled by bindTrackInfo or AudioInfoCallback before
     * showDialog and read back in onPrepareDialog; trackInfoScrollY is the dialog's scroll offset.
     * All are stored in the instance state so a recreated screen can redraw the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The background task fetching track info, kept so the progress dialog's cancel listener or
     * onDestroy can cancel it; the completion paths set it back to null.
     */
    InfoTask trackInfoJob;
    /**
     * Compared by isNewFailure to decide whether a live stream's metadata is fetched again; saved
     * and restored with the instance state.
     */
    volatile String lastFailedUrl;
    private View trackInfoView;
    /**
     * The track whose info is being fetched while the progress dialog is up. It is parcelled into
     * the instance state, and on restore its presence makes onCreate treat the start as a forced
     * update.
     */
    AudioItem pendingTrackInfoItem;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Permission request codes that double as the pending action type: setTrackWithPermission and
     * onRequestPermissionsResult map them to the ringtone, notification and alarm types of
     * RingtoneManager.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids select the action in onContextItemSelected, while the item id of each
     * entry carries the track position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_CONTROLLER_MENU = 14;
    private static final int GROUP_CONTROLLER_PLAY = 15;
    private static final int GROUP_CONTROLLER_PAUSE = 16;
    private static final int GROUP_CONTROLLER_STOP = 17;
    private static final int GROUP_RESET_PLAYBACK_POSITION = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    private AudioCacheApi cacheWorker;
    /**
     * Created with the activity on the main thread, so runnables the track info callbacks post to
     * it run where dialogs and toasts can be shown.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The settings action waiting on a permission or on the write-settings screen: the request
     * code above plus the track position. -1 in both means nothing is pending, and the grant,
     * refusal and cancel paths reset them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Reads the shuffle mode from the activity preferences, defaulting to SEQUENTIAL when nothing
     * was saved.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getActivityPrefs();
        if (sp != null) {
            String text = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for text naming no constant and never
            // returns null, so the fallbacks below run only when no preferences object was
            // obtained.
            mode = Playlist.ShuffleMode.valueOf(text);
        }
        // Fallback order: the local playlist's mode, then the service's, then SEQUENTIAL.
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

    /**
     * Same pattern as getSavedShuffleMode for the "REPEAT_MODE" key, defaulting to OFF; the
     * fallback chain runs only when no preferences object was obtained.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getActivityPrefs();
        if (sp != null) {
            String text = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }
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

    /**
     * Named preference file shared by the mode getters, setShuffleMode and setRepeatMode; mode 0
     * is Context.MODE_PRIVATE. It is separate from getPreferences, which saveListState and
     * refreshTrackList use for the scroll position.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.example.oumkaltoum.AudioActivity", 0);
    }

    /**
     * Gives the base class the parent class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604888_activity_title);
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts; any other value
     * throws. startSetRingtone, its only caller, passes the type it was given.
     */
    private String getSetTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Registered in onStart for the cache service's LOADED broadcast and removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The cache index is loaded, so its records are reconciled with the playlist.
            startCacheSyncTask();

        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
     * result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.example.oumkaltoum.SetRingtoneService.ERROR".equals(action);

            }

        }

    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list is taken from the
     * manager's static slot, given the saved modes, merged with the service's state and shown;
     * NOT_LOADED starts an expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it tests the list this screen
                // held before the broadcast: true when the service exists and either has no list
                // or its list matches ours. With no service bound it is false.
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager hands the list over through a static slot, not the intent; null
                // leaves the current list in place.
                Playlist newPlaylist = Audio604888_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    // The stored list's own modes are overwritten with the user's saved choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and player state into the new list and
                    // gives the list to the service when they match.
                    mergePlaylist(playlist);

                    refreshTrackList();

                    updateModeIcons();

                    // Writes the list back to the file, now holding the saved modes and the merged
                    // current index.
                    savePlaylistFile();

                    if (samePlaylist) {

                        // The service is switched to the new object here only when it was already
                        // on this screen's list.
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;

                    }

                    // Redraws the controls; isPlayingCurrentPlaylist now compares the service with
                    // the replacement list.
                    refreshPlaybackUi();

                    // Restart blinking if we are in paused state
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                        startBlinking();

                    }

                }

            } else if ("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The list is rebuilt from resources by expandPlaylist, which also starts the
                // refresh spinner.
                expandPlaylist();

            } else if ("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, except that the list is not saved here, since the
                // expand request asks the manager to save after expanding, and the playback
                // controls are not redrawn.
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio604888_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshTrackList();

                    updateModeIcons();

                    if (samePlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }

                }

                // The spinner stops whether or not a list was delivered.
                stopRefreshAnimation();

            } else if ("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // No need to take any action

            } else if ("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The extra names a PlaylistStatus constant, and valueOf throws on text naming
                // none. Only an expansion error needs a reaction: stopping the spinner started by
                // expandPlaylist.
                String statusText = intent.getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");

                if (statusText != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;

                    }

                }

            }

        }

    }

    /**
     * Sets up the views, restores saved dialog and refresh state, and obtains the playlist either
     * directly from resources or through the playlist manager; service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The receivers of this screen are all registered through this local manager, so only
        // broadcasts sent within the app process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio604888_activity_title);

        // The control bar is inflated into its stub; with View.NO_ID the inflated root keeps the
        // id set in the music_controls layout instead of taking one from the stub.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflatedView = musicStub.inflate();
            if (inflatedView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and reused; updatePlayPauseButtons repeats the lookup while
        // they are still null.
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

        // The recycler view is required: the calls below assume audio_main contains it.
        trackList = (RecyclerView) findViewById(R.id.recycler);

        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);

        trackList.setLayoutManager(trackLayoutManager);

        if (fallbackNameResId == -1) {

            fallbackNameResId = AppNameHelper.getAppNameResId(this);

        }

        // forceUpdate becomes true when the restored state shows the track info dialog or an info
        // fetch in progress; it lowers the allowed age of the saved playlist file to 0 below.
        boolean forceUpdate = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            forceUpdate = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {

                forceUpdate = true;

            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the restored title back in the control bar before any playback state arrives.
            if (statusText != null) {

                setTrackTitle(statusText);

            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // The launching intent may name a track to start; it is played once the service and the
        // playlist are both available.
        Intent intent = getIntent();

        if (intent != null) {

            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }

        pendingAutoPlay = false;

        // Load playlist
        if (!Audio604888_PlaylistManager.isLoadingOrExpanding(this)) {

            // With the manager idle, expandability is recomputed from the track resource arrays
            // rather than taken from the restored flag.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604888_track_types, R.array.Audio604888_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                boolean forceExpand = showingTrackInfo || forceUpdate;

                // The saved playlist file may be at most one day old (24 × 60 × 60 × 1000 =
                // 86,400,000 ms), and the limit is 0 when forceExpand is set.
                final long MAX_AGE_MILLISECS = forceExpand ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylistFile(MAX_AGE_MILLISECS);

            } else {

                // A non-expandable list is built synchronously from the resource arrays with the
                // saved modes, tagged with this activity's class name, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio604888/playlist_1044539_841869_604888";
                expander = expander.fromResources(this, R.array.Audio604888_track_files, R.array.Audio604888_track_titles,
                        R.array.Audio604888_track_descriptions, R.array.Audio604888_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();

                refreshTrackList();

            }

        } else {

            // A load or expansion from earlier is still running, so no new request is made. On a
            // fresh start the expandable flag is recomputed; on recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio604888_track_types, R.array.Audio604888_track_files);
                needRefreshAction = playlistExpandable;

            }

            // Shows the spinner for an expansion already in progress; without the menu item yet,
            // startRefreshAnimation defers it through refreshPending.
            if (Audio604888_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();

            }

        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {

            lastRotation = display.getRotation();

        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * capable. Used to hide and to refuse the ringtone action on devices without telephony.
     */
    private boolean isPhoneCapable() {

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the URL for remote items. Example: title "Song", artist "A",
     * album "B", remote URL u gives "Song (A, B) u". A null item gives an empty argument, and the
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String content = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                content = title;
                // Remote items add their URL after a space.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        content = content + " ";
                    }
                    content = content + audioItem.url;
                }
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                content = audioItem.url;
            }
        }
        content = getString(R.string.listening_to, content);
        return content;
    }

    /**
     * Inflates the options menu, pins Share to the action bar, and keeps the refresh item only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareOptionEnabled) {

            menu.removeItem(R.id.share);

        } else {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        }

        // The refresh item exists only while needRefreshAction is set. If a spinner was requested
        // before the menu was built, refreshPending says so and it is started now that the item is
        // available.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {

                startRefreshAnimation();

            }

        } else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);

        }

        boolean returnValue = super.onCreateOptionsMenu(inflater, menu, false);

        return returnValue;

    }

    /**
     * Checks the submenu entries matching the saved modes each time the menu is shown: any shuffle
     * mode other than SEQUENTIAL checks the 'on' entry, and repeat modes other than ONE_TRACK and
     * ALL_TRACKS check 'off'.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {

            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {

                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null) {

                    checkedItem.setChecked(true);

                }

            }

        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {

                    checkedItem.setChecked(true);

                }

            }

        }

        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * The content ad is loaded again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Handles the options menu. handled set to false hands the item to the base class, and the
     * result is true if either side took it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                // The list scrolls to the current track; only without one does the toast show.
                if (playlist != null && playlist.getCurrentIndex() != -1) {

                    trackLayoutManager.scrollToPosition(playlist.getCurrentIndex());

                } else {

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                }

                break;

            // Saves the scroll position first so refreshTrackList can restore it once the expanded
            // list arrives.
            case R.id.refresh:

                saveListState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                } else {

                    handled = false;

                }

                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                } else {

                    handled = false;

                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                } else {

                    handled = false;

                }

                break;

            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and adds the URL of a remote current item. Without a service track it
            // describes the local current item, and as a last resort names the application.
            case R.id.share:

                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {

                    String content = audioService.getNowPlayingText();

                    if (content != null && content.length() > 0
                            && !content.equals(getString(R.string.no_track))) {

                        nowPlayingText = getString(R.string.listening_to, content);

                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {

                        if (nowPlayingText.length() > 0) {

                            nowPlayingText = nowPlayingText + " ";

                        }

                        nowPlayingText = nowPlayingText + audioItem.url;

                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

                }

                if (nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, fallbackNameResId));

                }

                // The action string is Intent.ACTION_SEND; it is started directly, without a
                // chooser.
                Intent sendIntent = new Intent("android.intent.action.SEND");

                sendIntent.setType("text/plain");

                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);

                startActivity(sendIntent);

                break;

            // The shuffle entries set the mode but still report unhandled, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is sent as a command intent to the service class rather than as a method call.
            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }

                break;

            default:

                handled = false;

        }

        if (!handled) {

            boolean result = super.onOptionsItemSelected(item);

            if (result) {

                return true;

            }

        } else {

            return true;

        }

        return false;

    }

    /**
     * Plays the tapped row; positions below 0, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {

            return;

        }

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Builds the per-track context menu. Each entry's item id is the track position and its group
     * id the action, which onContextItemSelected decodes; an invalid position produces no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {

            return;

        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {

            menu.setHeaderTitle(audioItem.title);

            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

        } else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);

        }

        // The ringtone entry also requires a telephony-capable device.
        if (ringtoneMenuEnabled && isPhoneCapable()) {

            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        }

        if (notificationMenuEnabled) {

            menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

        }

        if (alarmMenuEnabled) {

            menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

        }

        if (shareMenuEnabled) {

            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

        }

        // The download actions of onContextItemSelected, for a remote track that is not live.
        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {

            menu.add(GROUP_CACHE_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);

        }

    }

    /**
     * Decodes the action from the group id and the track from the item id. An item id of -1 goes
     * straight to the base class, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean returnValue = true;

        int itemId = item.getItemId();

        if (itemId != -1) {

            int selectedPosition = itemId;

            int groupId = item.getGroupId();

            switch (groupId) {

                // On Android M and later, setting a sound first needs the write-settings grant;
                // without it the user is sent to the system screen and the action resumes in
                // onActivityResult.
                case GROUP_RINGTONE:

                    if (ringtoneMenuEnabled) {

                        if (canWriteSettings()) {

                            setTrackWithPermission(REQUEST_PERMISSION_RINGTONE, selectedPosition);

                        } else {

                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, selectedPosition);

                        }

                    }

                    break;

                case GROUP_NOTIFICATION_SOUND:

                    if (notificationMenuEnabled) {

                        if (canWriteSettings()) {

                            setTrackWithPermission(REQUEST_PERMISSION_NOTIFICATION, selectedPosition);

                        } else {

                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, selectedPosition);

                        }

                    }

                    break;

                case GROUP_ALARM_SOUND:

                    if (alarmMenuEnabled) {

                        if (canWriteSettings()) {

                            setTrackWithPermission(REQUEST_PERMISSION_ALARM, selectedPosition);

                        } else {

                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, selectedPosition);

                        }

                    }

                    break;

                case GROUP_SHARE:

                    if (shareMenuEnabled) {

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(selectedPosition);

                            if (audioItem != null) {

                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {

                                    nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, fallbackNameResId));

                                }

                                Intent sendIntent = new Intent("android.intent.action.SEND");

                                sendIntent.setType("text/plain");

                                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);

                                startActivity(sendIntent);

                            } else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                            }

                        } else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        }

                    }

                    break;

                // Downloads the track and starts it when done: a play command for the service is
                // wrapped in a PendingIntent that the cache service receives with the download.
                case GROUP_CACHE_PLAY:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(selectedPosition);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {

                            // Fresh request codes keep the PendingIntents distinct: with flags 0
                            // the system hands back an existing PendingIntent for an equal intent
                            // and request code and keeps its old extras.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;

                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.example.oumkaltoum.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", selectedPosition);
                            playIntent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {

                                playIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", currentPlaylist.id);

                            }

                            playIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio604888_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {

                                playIntent.putExtra("com.example.oumkaltoum.extra.TITLE", title);

                            }

                            // A pending load of the saved playlist file travels with the play
                            // command under its own request code.
                            Intent loadIntent = Audio604888_PlaylistManager.createLoadIntent(this, "Audio604888_playlist.json");

                            playIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A null PendingIntent ends the action with a toast before any
                            // download starts.
                            if (autoplayIntent == null) {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                break;

                            }

                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD command that starts the service.
                            if (audioCacheService != null) {

                                audioCacheService.download(audioItem.url, false, true, autoplayIntent);

                            } else {

                                Intent intent = new Intent(
                                        "com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(intent);

                            }

                            buildEventName();
                            getActivityTitleForAnalytics();

                        }

                    }

                    break;

                // Both controller groups start the chosen track.
                case GROUP_CONTROLLER_MENU:
                case GROUP_CONTROLLER_PLAY:

                    playTrackAt(selectedPosition);

                    buildEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Queues a download without autoplay, through the bound service or through a
                // DOWNLOAD command when it is not bound.
                case GROUP_CACHE_DOWNLOAD:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(selectedPosition);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {

                            if (audioCacheService != null) {

                                audioCacheService.enqueueDownload(audioItem.url);

                            } else {

                                Intent intent = new Intent(
                                        "com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);

                                startService(intent);

                            }

                        }

                    }

                    break;

                // Pause and stop act only when the service is on this screen's list and the chosen
                // row is its current track; auto-resume is switched off first.
                case GROUP_CONTROLLER_PAUSE:

                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedPosition)) {

                        audioService.startIndex = 0;

                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                    }

                    break;

                case GROUP_CONTROLLER_STOP:

                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedPosition)) {

                        audioService.startIndex = 0;

                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                    }

                    break;

                // Deletes the cached file by URL, through the bound service or through a DELETE
                // command.
                case GROUP_CACHE_DELETE:

                {
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(selectedPosition);

                        if (audioItem != null) {

                            if (audioCacheService != null) {

                                audioCacheService.deleteCachedFile(audioItem.url);

                            } else {

                                Intent intent = new Intent(
                                        "com.example.oumkaltoum.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);

                                startService(intent);

                            }

                        }

                    }
                }

                break;

                // Resets the saved playback position to 0. For the current track of the service's
                // list the service also seeks to 0; for other tracks only the cache service's
                // stored progress is cleared, which needs a bound cache. The list is redrawn when
                // anything changed.
                case GROUP_RESET_PLAYBACK_POSITION:
                {
                    if (audioService != null && playlist != null) {

                        boolean rebuild = false;

                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedPosition)) {

                            audioService.startIndex = 0;

                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {

                                audioCacheService.setProgress2(playlist.urlAt(selectedPosition), 0);

                            }

                            rebuild = true;

                        } else if (audioCacheService != null) {

                            audioCacheService.setProgress2(playlist.urlAt(selectedPosition), 0);

                            rebuild = true;

                        }

                        if (rebuild) {

                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null) {

                                adapter.notifyDataSetChanged();

                            }

                        }

                    }
                }

                break;

                // Cancelling needs a bound cache service; unlike the other cache actions there is
                // no command fallback.
                case GROUP_CACHE_CANCEL:
                {
                    if (playlist != null && audioCacheService != null) {

                        AudioItem audioItem = playlist.getItem(selectedPosition);

                        if (audioItem != null) {

                            audioCacheService.cancelDownload(audioItem.url);

                        }

                    }
                }

                break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // fetch.
                case GROUP_TRACK_INFO:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(selectedPosition);

                        if (audioItem != null) {

                            audioItem.source.isLive();

                            pendingTrackInfoItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);

                        }

                    }

                    break;

                default:

                    returnValue = super.onContextItemSelected(item);

            }

        } else {

            returnValue = super.onContextItemSelected(item);

        }

        return returnValue;

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Both buttons share one listener, which tells them apart by which; dismissing the dialog
     * without a button runs the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();

    }

    /**
     * Starts setting a sound once WRITE_EXTERNAL_STORAGE is held. The pending pair is stored first
     * so the asynchronous dialog and permission callbacks know which track and type to act on, and
     * the request code equals permissionType so onRequestPermissionsResult can map it back. A
     * rationale dialog comes first when the system asks for one.
     */
    private void setTrackWithPermission(int permissionType, int trackIndex) {

        pendingPermissionType = permissionType;

        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // Uses the stored type, since the listener runs after this method
                                // has returned.
                                ActivityCompat.requestPermissions(
                                        Audio604888.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);

                                break;

                            default:

                                // Any button other than OK abandons the request.
                                pendingPermissionType = -1;

                                pendingTrackIndex = -1;

                                break;

                        }

                    }

                };

                DialogInterface.OnCancelListener oncl = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionType = -1;

                        pendingTrackIndex = -1;

                    }

                };

                showConfirmDialog(message, ocl, oncl);

            } else {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);

            }

            // Returns while the permission is pending; the outcome arrives in
            // onRequestPermissionsResult.
            return;

        }

        // Permission already held: the action starts at once and the pending pair is cleared.
        switch (permissionType) {

            case REQUEST_PERMISSION_RINGTONE:

                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case REQUEST_PERMISSION_NOTIFICATION:

                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case REQUEST_PERMISSION_ALARM:

                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

                break;

        }

        pendingPermissionType = -1;

        pendingTrackIndex = -1;

    }

    /**
     * Before Android M apps need no runtime grant to write system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            canWrite = Settings.System.canWrite(this);

        }

        return canWrite;

    }

    /**
     * Explains the need, then opens the system screen that grants write-settings to this package;
     * the outcome is handled in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {

        pendingPermissionType = permissionType;

        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        // This action string is Settings.ACTION_MANAGE_WRITE_SETTINGS, and the
                        // package: URI opens the page for this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:

                        pendingPermissionType = -1;

                        pendingTrackIndex = -1;

                        break;

                }

            }

        };

        DialogInterface.OnCancelListener oncl = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionType = -1;

                pendingTrackIndex = -1;

            }

        };

        showConfirmDialog(message, ocl, oncl);

    }

    /**
     * The result code is not relied on; the grant is checked again. On success the pending request
     * re-enters setTrackWithPermission, which may still need the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:

                boolean canWrite = canWriteSettings();

                if (canWrite) {

                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {

                        setTrackWithPermission(pendingPermissionType, pendingTrackIndex);

                    }

                } else {

                    pendingPermissionType = -1;

                    pendingTrackIndex = -1;

                }

                break;

        }

        super.onActivityResult(requestCode, resultCode, resultData);

    }

    /**
     * Maps each request code back to a RingtoneManager type and starts the action when the first
     * result is a grant. An empty result array, as for an interrupted request, counts as a
     * refusal. The pending pair is cleared for every code, including ones handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_PERMISSION_RINGTONE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }

            }

            break;

            case REQUEST_PERMISSION_NOTIFICATION: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }

            }

            break;

            case REQUEST_PERMISSION_ALARM: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }

            }

            break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;

        }

        pendingPermissionType = -1;

        pendingTrackIndex = -1;

    }

    /**
     * Saves the first fully visible row and the playlist's state whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        saveListState();

        configChanging = false;

    }

    /**
     * Saves the track info dialog state, the pending info fetch, the refresh flags and the shown
     * title for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {

            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known value in the field is saved.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);

            }

        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Marks the teardown as a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED asks for the file with a one-day age limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio604888_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

                loadPlaylistFile(MAX_AGE_MILLISECS);

            }

        }

    }

    /**
     * Binds both services and registers the four local receivers while the screen is started;
     * onStop undoes each step.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The request flag is set before binding so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.example.oumkaltoum.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started, as the playback service is.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when absent, so repeated starts do not register
        // duplicates.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

            }

        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);

            }

        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.oumkaltoum.Audio604888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

            }

        }

        if (audioCacheServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);

        }

        // Draws the controls now; until the service connects they show the no-track state.
        refreshPlaybackUi();

    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds and
     * unregisters, and drops cached view references.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio604888_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylistFile();

        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);

            cacheSyncTask = null;

        }

        // Unbinding also covers a request whose connection has not arrived yet, matching the flag
        // set in onStart.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {

            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;

        }

        if (ringtoneReceiver != null) {

            localBroadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;

        }

        if (playlistManagerReceiver != null) {

            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;

        }

        if (audioCacheServiceReceiver != null) {

            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);

            audioCacheServiceReceiver = null;

        }

        // These are looked up again on next use; a null seekBar also ends the progressUpdater
        // loop.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();

    }

    /**
     * Stops the blink timer and any info fetch, and clears audioService so later null checks treat
     * the service as gone.
     */
    @Override
    protected void onDestroy() {
        if (blinkController != null) {
            blinkController.stop();
        }

        if (trackInfoJob != null) {

            trackInfoJob.cancel(true);

            trackInfoJob = null;

        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();

    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
     * them on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener ocl
                        = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showingTrackInfo = false;

                    }

                };

                DialogInterface.OnCancelListener oncl = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;

                    }

                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, ocl)
                        .setOnCancelListener(oncl);

                dialog = builder.create();

                break;

            // An indeterminate progress dialog shown while track info is fetched.
            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);

                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener oncl2
                        = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling stops the fetch and drops the dialog so the next request
                        // builds a fresh one; with no job running nothing happens.
                        if (trackInfoJob != null) {

                            trackInfoJob.cancel(true);

                            trackInfoJob = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                        }

                    }

                };

                progressDialog.setOnCancelListener(oncl2);

                dialog = progressDialog;

                break;

            default:

                dialog = super.onCreateDialog(id);

        }

        return dialog;

    }

    /**
     * For the info dialog, shows each section only when its text is non-empty. For the progress
     * dialog, starts the fetch that ends in showTrackInfo or ShowAudioItemTask, so each
     * showDialog(DIALOG_GETTING_TRACK_INFO) begins new work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:

                // Nothing to fill when the dialog is not meant to be showing or was never built.
                if (!showingTrackInfo || trackInfoView == null) {

                    return;

                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {

                    boolean hasTitle;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                        hasTitle = true;

                    } else {

                        hasTitle = false;

                    }

                    // An empty or missing title shows the track_has_no_title string.
                    String titleText = (hasTitle) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    textView.setText(titleText);

                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each of the five sections (artist, album, year, stream details, description)
                // shows heading, divider and text together, or hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {

                        artistHeading.setVisibility(View.VISIBLE);

                    }

                    if (artistLine != null) {

                        artistLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoArtist);

                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (artistHeading != null) {

                        artistHeading.setVisibility(View.GONE);

                    }

                    if (artistLine != null) {

                        artistLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {

                        albumHeading.setVisibility(View.VISIBLE);

                    }

                    if (albumLine != null) {

                        albumLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoAlbum);

                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (albumHeading != null) {

                        albumHeading.setVisibility(View.GONE);

                    }

                    if (albumLine != null) {

                        albumLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (yearHeading != null) {

                        yearHeading.setVisibility(View.VISIBLE);

                    }

                    if (yearLine != null) {

                        yearLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoYear);

                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (yearHeading != null) {

                        yearHeading.setVisibility(View.GONE);

                    }

                    if (yearLine != null) {

                        yearLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {

                        shoutcastHeading.setVisibility(View.VISIBLE);

                    }

                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoShoutcast);

                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (shoutcastHeading != null) {

                        shoutcastHeading.setVisibility(View.GONE);

                    }

                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {

                        descriptionHeading.setVisibility(View.VISIBLE);

                    }

                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoDescription);

                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            // Scrolling is posted so it runs after the new text is laid out and
                            // the restored offset applies to it.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            scrollView.scrollTo(0, trackInfoScrollY);

                                        }
                                    }
                            );

                        }

                    }

                } else {

                    if (descriptionHeading != null) {

                        descriptionHeading.setVisibility(View.GONE);

                    }

                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

                break;

            case DIALOG_GETTING_TRACK_INFO:

                AudioItem audioItem = pendingTrackInfoItem;

                // Without an item, as when no parcel was restored, an error toast is posted and
                // the dialog removed.
                if (audioItem == null) {

                    if (mainHandler != null) {

                        mainHandler.post(new ShowTrackInfoErrorTask(this));

                    }

                    return;

                }

                // Live streams get metadata from MetadataFetchTask, but only for a URL other than
                // the last failed one; otherwise an empty result is shown at once.
                if (audioItem.source.isLive()) {

                    MetadataFetchTask.ResultCallback callback;

                    if (isNewFailure(audioItem.url)) {

                        pendingTrackInfoItem = audioItem;

                        callback = new AudioItemCallback(this, audioItem);

                        MetadataFetchTask task = new MetadataFetchTask(callback);

                        trackInfoJob = task;

                        task.execute(new String[]{audioItem.url});

                        return;

                    }

                    StreamInfo results = StreamInfo.empty();

                    showTrackInfo(audioItem, results);

                } else {

                    // Non-live tracks read embedded tags: bundled assets through a file
                    // descriptor, other URLs through StreamInfoTask.
                    pendingTrackInfoItem = audioItem;

                    final TrackInfoListener infoCallback = new AudioInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(infoCallback);

                        trackInfoJob = task;

                        String url = audioItem.url;

                        // Asset paths are relative to the playlist folder: folder "music" and url
                        // "a.mp3" open "music/a.mp3"; an empty folder leaves the url as is.
                        String parent = playlist.folder;

                        if (parent != null && !"".equals(parent)) {

                            String parentUrl = parent;

                            url = parentUrl + "/" + url;

                        }

                        AssetFileDescriptor afd = null;

                        try {

                            afd = getAssets().openFd(url);

                        } catch (IOException iex) {

                            // If the asset cannot be opened, the dialog falls back to the item's
                            // own title and description.
                            iex.printStackTrace();

                            trackInfoJob = null;

                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {

                                ShowAudioItemTask t = new ShowAudioItemTask(this, audioItem);

                                mainHandler.post(t);

                            }

                            return;

                        }

                        task.execute(new AssetFileDescriptor[]{afd});

                    } else {

                        StreamInfoTask task = new StreamInfoTask(infoCallback);

                        trackInfoJob = task;

                        task.execute(new String[]{audioItem.url});

                    }

                }

                break;

        }

    }

    /**
     * Base for the info callbacks, holding the activity they report to.
     */
    protected static abstract class InfoCallback<T> {

        Audio604888 activity;

        public InfoCallback(Audio604888 activity) {

            this.activity = activity;

        }

    }

    /**
     * Receives live stream metadata and passes it to showTrackInfo.
     */
    static class AudioItemCallback extends InfoCallback<StreamInfo> implements MetadataFetchTask.ResultCallback {

        AudioItem audioItem;

        public AudioItemCallback(Audio604888 activity, AudioItem audioItem) {

            super(activity);

            this.audioItem = audioItem;

        }

        @Override
        public void onError(String url, int code) {

        }

        @Override
        public void onResult(StreamInfo results) {

            activity.showTrackInfo(audioItem, results);

        }

    }

    /**
     * Receives file tags. A null result falls back to the item-only dialog; otherwise the tag
     * fields fill the dialog directly.
     */
    static class AudioInfoCallback extends InfoCallback<TrackInfo> implements TrackInfoListener {

        AudioItem audioItem;

        public AudioInfoCallback(Audio604888 activity, AudioItem audioItem) {

            super(activity);

            this.audioItem = audioItem;

        }

        @Override
        public void onTrackInfo(TrackInfo results) {

            if (results == null) {

                activity.pendingTrackInfoItem = null;

                activity.trackInfoJob = null;

                if (activity.mainHandler != null) {

                    ShowAudioItemTask t = new ShowAudioItemTask(activity, audioItem);

                    activity.mainHandler.post(t);

                }

                return;

            }

            activity.trackInfoTitle = results.title;
            activity.trackInfoAlbum = results.album;
            activity.trackInfoArtist = results.artist;
            activity.trackInfoYear = results.year;
            // An empty stream-details text hides that section in onPrepareDialog.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;

            activity.pendingTrackInfoItem = null;

            activity.trackInfoJob = null;

            // The progress dialog is removed before the info dialog is shown so the next fetch
            // builds a new one.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            activity.showingTrackInfo = true;

            activity.showDialog(DIALOG_TRACK_INFO);

        }

    }

    /**
     * True when the URL differs from lastFailedUrl; null is never new. Example: with lastFailedUrl
     * "u1", url "u2" gives true and "u1" gives false.
     */
    private boolean isNewFailure(String streamUrl) {

        boolean isNew;

        if (streamUrl == null) {

            isNew = false;

        } else {

            isNew = (!streamUrl.equals(lastFailedUrl));

        }

        return isNew;

    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog switch to the main handler, so
     * it can be called from a fetch task's callback.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo results) {

        trackInfoJob = null;

        pendingTrackInfoItem = null;

        if (mainHandler != null) {

            final AudioItem f_audioItem = audioItem;
            final StreamInfo f_results = results;

            mainHandler.post(
                    new Runnable() {

                        @Override
                        public void run() {

                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            bindTrackInfo(f_audioItem, f_results);

                            // A new result opens scrolled to the top.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            showDialog(DIALOG_TRACK_INFO);

                            isNewFailure(f_audioItem.url);

                        }
                    }
            );

        }

    }

    /**
     * Posted to show the failure toast and drop the progress dialog.
     */
    static class ShowTrackInfoErrorTask implements Runnable {

        Audio604888 activity;

        public ShowTrackInfoErrorTask(Audio604888 activity) {

            this.activity = activity;

        }

        @Override
        public void run() {

            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

        }

    }

    /**
     * Posted to show the info dialog with only the item's title and description.
     */
    static class ShowAudioItemTask implements Runnable {

        Audio604888 activity;
        AudioItem audioItem;

        public ShowAudioItemTask(Audio604888 activity, AudioItem audioItem) {

            this.activity = activity;
            this.audioItem = audioItem;

        }

        @Override
        public void run() {

            activity.bindTrackInfo(audioItem, StreamInfo.empty());

            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;

            activity.showDialog(DIALOG_TRACK_INFO);

        }

    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Artist, album and year
     * are left empty here, so those sections are hidden.
     */
    private void bindTrackInfo(AudioItem audioItem, StreamInfo results) {

        String title, album, artist, year, shoutcast, description;

        title = "";
        album = "";
        artist = "";
        year = "";
        shoutcast = "";

        // Null, or the same object StreamInfo.empty() returns, gives the item title alone with no
        // stream details.
        if (results != null && results != StreamInfo.empty()) {

            String separator = System.getProperty("line.separator");

            title = audioItem.title;

            // A song title is appended after a blank line, e.g. "Radio", blank line, "Song".
            if (results.getSongTitle().length() > 0) {

                title = title + separator + separator + results.getSongTitle();

            }

            StringBuilder sb = new StringBuilder();
            int resId;

            // Any non-zero status counts as online.
            if (results.status != 0) {

                resId = R.string.metadata_status_online;

            } else {

                resId = R.string.metadata_status_offline;

            }

            sb.append(getString(resId)).append(separator);

            sb.append(getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners))
                    .append(separator);

            sb.append(getString(R.string.metadata_peak_listeners, results.peakListeners)).append(separator);

            sb.append(getString(R.string.metadata_max_listeners, results.maxListeners)).append(separator);

            sb.append(getString(R.string.metadata_bitrate, results.bitrate));

            shoutcast = sb.toString();

        } else {

            title = audioItem.title;

        }

        description = audioItem.description;

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = description;

    }

    /**
     * Asks the manager to load the saved playlist file within the given age;
     * PlaylistManagerReceiver handles its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    protected void loadPlaylistFile(long max_age_millisecs) {

        Intent plIntent = new Intent(
                "com.example.oumkaltoum.Audio604888.PlaylistManager.action.LOAD",
                null,
                this,
                Audio604888_PlaylistManager.class);
        plIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604888_playlist.json");
        plIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);

        startService(plIntent);

    }

    /**
     * Seeds the manager's static slot with an empty list carrying the key, the saved modes and the
     * activity class, then asks it to fill that list from the resource arrays and save the result;
     * the spinner starts at once.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent(
                "com.example.oumkaltoum.Audio604888.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio604888_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio604888/playlist_1044539_841869_604888";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio604888_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604888_track_files);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604888_track_titles);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604888_track_descriptions);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604888_track_types);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604888_playlist.json");
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();

    }

    /**
     * The list goes to the manager through its static slot, set before the service starts; the
     * intent carries only the file name.
     */
    private void savePlaylistFile() {

        Intent plIntent = new Intent(
                "com.example.oumkaltoum.Audio604888.PlaylistManager.action.SAVE",
                null,
                this,
                Audio604888_PlaylistManager.class);
        plIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604888_playlist.json");

        Audio604888_PlaylistManager.setCurrentPlaylist(playlist);

        startService(plIntent);

    }

    /**
     * Lines a freshly loaded list up with the playback service and hands the list to it. Both
     * callers pass the playlist field itself, so the parameter and this.playlist are the same
     * object here.
     */
    private void mergePlaylist(Playlist playlist) {

        if (audioService != null && playlist != null) {

            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {

                Playlist.prepare();

                // When the service's list is not equal to ours but still matches, its current
                // track is looked up in our list; a list that does not match stays with the
                // service, and the method returns without handing ours over.
                if (!serviceList.isEqualTo((Object) this.playlist)) {

                    if (!serviceList.matches(playlist)) {

                        return;

                    }

                    int trackIndex = serviceList.getCurrentIndex();

                    // The service's index is used only if its item is the one playing; otherwise
                    // the playing item is searched for in our list, first as an item, then by URL.
                    // Example: the service reports index 3 but plays an item that sits at 5 in our
                    // list, so 5 is used.
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {

                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {

                            trackIndex = playlist.indexOf(audioItem);

                            if (trackIndex == -1) {

                                trackIndex = playlist.indexOfUrl(audioItem.url);

                            }

                        } else {

                            trackIndex = -1;

                        }

                    }

                    // An index that was not found (-1) leaves our current index untouched.
                    if (playlist.isValidIndex(trackIndex)) {

                        playlist.setCurrentIndex(trackIndex);

                    }

                }

                playlist.playerState = audioService.getPlayerState();

            }

            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;

        }

    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {

        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();

    }

    /**
     * Reuses a single Toast so a quick series of mode changes replaces the text instead of queuing
     * several toasts.
     */
    private void showToast(String message) {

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
     * Tints the control bar. -1 means derive the primary tint from the toolbar theme's foreground;
     * otherwise the given color is used. The secondary tint is the theme's inactive shade of the
     * primary one, or equals it when the theme attribute is missing.
     */
    private void applyThemeColors(int toolbarThemeColor) {

        // If the theme attribute is missing, primaryTint keeps its previous value.
        if (toolbarThemeColor == -1) {

            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {

                toolbarThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, themeResId));

                primaryTint = toolbarThemeColor;

            }

        } else {

            primaryTint = toolbarThemeColor;

        }

        secondaryTint = primaryTint;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {

            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, themeResId), primaryTint);

        }

        // Play, pause, prev, next and the time and title texts take the primary tint; the shuffle
        // and repeat indicators take the secondary one until updateShuffleIcon and
        // updateRepeatIcon set them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {

            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {

            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {

            textView.setTextColor(primaryTint);

        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {

            textView.setTextColor(primaryTint);

        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {

            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {

            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {

            shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {

            repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {

            textView.setTextColor(primaryTint);

        }

    }

    /**
     * Colors the control bar with the toolbar swatch, where -1 means no swatch and leaves the
     * background as is; the tints are recomputed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackThemeColor) {

        if (swatchColor != -1) {

            toolbarColor = swatchColor;

            LinearLayout memoLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (memoLayout != null) {

                memoLayout.setBackgroundColor(toolbarColor);

            }

        }

        applyThemeColors(fallbackThemeColor);

    }

    @Override
    public void onClick(View view) {

        if (view == null) {

            return;

        }

        switch (view.getId()) {

            // Hands the service this screen's list and plays its current index, or index 0 when
            // there is no list.
            case R.id.play:

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();

                }

                break;

            case R.id.pause:

                if (audioService != null) {

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                }

                break;

            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }

                break;

            // If the service is on this list the command goes to it; otherwise only the local
            // current index moves and the rows are redrawn, without starting playback.
            case R.id.prev:

                if (isPlayingCurrentPlaylist()) {

                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

                break;

            case R.id.next:

                if (isPlayingCurrentPlaylist()) {

                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

                break;

            // Toggles shuffle starting from the saved mode, not the service's.
            case R.id.indicator_shuffle:

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    String message = getString(R.string.audio_shuffle_is_on);

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);

                } else {

                    String message = getString(R.string.audio_shuffle_is_off);

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);

                }

                break;

            // Cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
            // saved mode.
            case R.id.indicator_repeat:

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {

                    case OFF:

                        String message1 = getString(R.string.repeating_current_song);

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message1);
                        break;

                    case ONE_TRACK:

                        String message2 = getString(R.string.repeating_all_songs);

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message2);
                        break;

                    case ALL_TRACKS:

                        String message3 = getString(R.string.repeat_is_off);

                        setRepeatMode(Playlist.RepeatMode.OFF, message3);
                        break;

                    default:
                        break;

                }

                break;

        }

    }

    /**
     * Tints the shuffle indicator by mode: primary when shuffling, secondary otherwise; the
     * shuffle case keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton == null) {

            return;

        }

        int tintColor;

        switch (shuffleMode) {

            case SEQUENTIAL:

                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tintColor = secondaryTint;
                break;

            case SHUFFLE:

                tintColor = primaryTint;
                break;

            default:

                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tintColor = secondaryTint;
                break;

        }

        shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Shows exactly one of play and pause: pause only while playing and the service is on this
     * screen's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean shouldShowStop = false;

        if (isPlaying) {

            if (isPlayingCurrentPlaylist()) {

                shouldShowStop = true;

            }

        }

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);

        }

        if (playButton != null) {

            if (!shouldShowStop) {

                playButton.setVisibility(View.VISIBLE);

            } else {

                playButton.setVisibility(View.GONE);

            }

        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (pauseButton != null) {

            if (shouldShowStop) {

                pauseButton.setVisibility(View.VISIBLE);

            } else {

                pauseButton.setVisibility(View.GONE);

            }

        }

    }

    /**
     * ONE_TRACK gets the repeat-one drawable and the other modes the plain repeat drawable;
     * ONE_TRACK and ALL_TRACKS end with the primary tint, OFF with the secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView == null) {

            return;

        }

        int tintColor;

        switch (repeatMode) {

            case OFF:

                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tintColor = secondaryTint;
                break;

            case ONE_TRACK:

                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tintColor = primaryTint;
                break;

            case ALL_TRACKS:

                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                tintColor = primaryTint;
                break;

            default:

                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tintColor = secondaryTint;
                break;

        }

        repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Refreshes both indicators from the saved modes.
     */
    private void updateModeIcons() {

        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());

    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, updates the icon,
     * persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();

            }

        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null) {

            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // The service's list is reshuffled only when there is no local list or
                // hasSameOrder reports that its order differs from the freshly shuffled local one.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {

                    serviceList.shuffle();

                }

            }

        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sp = getActivityPrefs();

        if (sp != null) {

            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();

            }

        }

        if (toastText != null && toastText.length() > 0) {

            showToast(toastText);

        }

    }

    /**
     * Sets the repeat mode on the service through its setter and on the local list directly, then
     * updates the icon, persists the mode and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);

        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode;

        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sp = getActivityPrefs();

        if (sp != null) {

            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();

            }

        }

        if (toastText != null && toastText.length() > 0) {

            showToast(toastText);

        }

    }

    /**
     * Looks the view up on first use and caches it; a missing view is skipped.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(R.id.time_current);

        }

        if (currentTimeView != null) {

            currentTimeView.setText(text);

        }

    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);

        }

        if (totalTimeView != null) {

            totalTimeView.setText(text);

        }

    }

    /**
     * Records the text in statusText before the view check, so the title is kept for saving even
     * without a view.
     */
    private void setTrackTitle(String titleText) {

        statusText = titleText;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);

        }

        if (trackTitleView != null) {

            trackTitleView.setText(titleText);

        }

    }

    /**
     * True when the service holds a list that matches ours, whatever the player state; many
     * controls use it to decide between commanding the service and acting locally.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean isList = (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));

        return isList;

    }

    /**
     * Connection to the playback service. On connect it refreshes the controls, restarts blinking
     * if paused on this list, makes screen and service share one playlist, runs any pending
     * autoplay and starts the cache sync.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks below cover a
            // reference that yields nothing.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A matching non-empty service list replaces ours, so screen and service share one
                // object carrying the live current index.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrackIndex >= 0) {
                    // Autoplay does not interrupt: it runs only when the service is stopped, or
                    // paused on a different list. The request is consumed either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: it selects the main cache file, merges this screen's own
     * cache file into it, then starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio604888_cache.dat");

            startCacheSyncTask();

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            cacheBound = false;

            cacheWorker = null;

        }

    };

    /**
     * Runs once the playlist and both services are here. A task still running is cancelled first,
     * as onStop does.
     */
    private void startCacheSyncTask() {

        // Called from both service connections and the cache LOADED broadcast; calls made while a
        // piece is missing do nothing, so the last arrival starts the sync.
        if (playlist != null && audioService != null && audioCacheService != null) {

            if (cacheSyncTask != null) {

                cacheSyncTask.cancel(true);

            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();

        }

    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible to mark a paused track;
     * the tick rate belongs to BlinkTimer.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private void startBlinking() {

        if (blinkController != null) {

            blinkController.start();

        }

    }

    /**
     * Stops the timer and makes the time visible again; without a cached time view it does
     * nothing.
     */
    private void stopBlinking() {

        if (blinkController != null && currentTimeView != null) {

            blinkController.stop();

            currentTimeView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Background pass that brings the cache records in line with the playlist and the player,
     * returning whether anything changed so onPostExecute can redraw the rows. It reads the
     * activity's fields directly from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio604888 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;

            boolean dataChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();

                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean samePlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());

                    // When the service plays another list, the empty item makes every isSameAs
                    // test fail, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();

                    // isCancelled is checked per item, so cancel(true) from onStop or a newer sync
                    // ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem == null) {

                            continue;

                        }

                        String url = audioItem.url;

                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        // For cached URLs: a downloaded flag is cleared when caching is off or the
                        // file is gone, and a DOWNLOADED status becomes the flag when the file
                        // exists or is reset to NONE otherwise.
                        if (activity.audioCacheService.isCached(url)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.downloaded) {

                                // Example: a downloaded flag with caching disabled is cleared even
                                // if the file is still present.
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath))) {

                                    activity.audioCacheService.setDownloaded(url, false);

                                    dataChanged = true;

                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {

                                    activity.audioCacheService.setDownloaded(url, true);

                                } else {

                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                }

                                dataChanged = true;

                            }

                            // cacheState comes from the record fetched before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto download on, queued remote non-live items are handed to
                            // the download queue again.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                if (audioItem.isRemote() && !audioItem.source.isLive()) {

                                    activity.audioCacheService.enqueueDownload(audioItem.url);

                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {

                                // A PLAYING or STREAMING mark left on a track that is not the
                                // service's current one becomes STOPPED.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                dataChanged = true;

                            }

                        }

                        // The current item's status mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused; when stopped it is left unchanged.
                        if (samePlaylist && isCurrent) {

                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {

                                    state = CacheItem.CacheState.STREAMING;

                                } else {

                                    state = CacheItem.CacheState.PLAYING;

                                }

                            } else if (activity.audioService.isPaused()) {

                                state = CacheItem.CacheState.PAUSED;

                            } else {

                                continue;

                            }

                            activity.audioCacheService.setStatus(url, state);

                            dataChanged = true;

                        }

                    }

                } else {

                    // Without the playback service only the download flags are reconciled; play
                    // states are not touched.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem == null) {

                            continue;

                        }

                        String url = audioItem.url;

                        if (activity.audioCacheService.isCached(url)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.downloaded) {

                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {

                                    continue;

                                }

                                activity.audioCacheService.setDownloaded(url, false);

                            } else {

                                // Records that are neither flagged downloaded nor in DOWNLOADED
                                // state need nothing.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                    continue;

                                }

                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {

                                    activity.audioCacheService.setDownloaded(url, true);

                                } else {

                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                }

                            }

                            dataChanged = true;

                        }

                    }

                }

            } else if (activity.playlist != null) {

                AudioCacheService service = activity.audioCacheService;

            }

            // Autoboxed so onPostExecute can cast it back to Boolean.
            return (Boolean) dataChanged;

        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object results) {

            Boolean dataChanged = (Boolean) results;

            // Redraws only for an uncancelled task that changed something.
            if (!isCancelled() && dataChanged && activity.trackList != null) {

                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();

                }

            }

        }

    }

    /**
     * Starts SetRingtoneService for the track at ringtoneIndex with the given RingtoneManager
     * type, after checking external storage, the playlist and the item, and refusing live streams
     * and ringtones on devices without telephony; each refusal shows a toast.
     */
    private void startSetRingtone(int ringtoneIndex, int type) {

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean sdcardWritable = "mounted".equals(Environment.getExternalStorageState());

        if (sdcardWritable) {

            if (playlist != null) {

                AudioItem audioItem = null;

                if (playlist.isValidIndex(ringtoneIndex)) {

                    audioItem = playlist.getItem(ringtoneIndex);

                }

                if (audioItem != null) {

                    if (audioItem.source.isLive()) {

                        String typeName = getSetTypeLabel(type);

                        String message = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;

                    }

                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {

                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;

                    }

                    // The service receives the item, the playlist folder and the sound type as
                    // extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }

        } else {

            String typeText = getSetTypeLabel(type);

            String message = getString(R.string.unable_to_set_no_external_storage, typeText);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Shows the current playlist, restores the saved scroll row and performs a pending autoplay
     * when the service is already bound.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        // The adapter is created once, passing this activity, which implements both adapter
        // listener interfaces; later calls only swap its playlist.
        if (trackList.getAdapter() == null) {

            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604888));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);

            }

        }

        // Restore the previous listIndex
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Row 0 when nothing was saved; the value comes from saveListState.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Same autoplay rule as onServiceConnected: only when stopped, or paused on another
            // list.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: return before clearing the flag.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Makes itemPosition current in the local list and, when the adapter has an item there and the
     * service exists, gives the service the list and a play command for that index.
     */
    private void playTrackAt(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }
        PlaylistAdapter trackListAdapter = (PlaylistAdapter) trackList.getAdapter();
        // The adapter lookup doubles as a bounds check on the position.
        AudioItem selectedItem = (trackListAdapter != null) ? (AudioItem) trackListAdapter.getItem(itemPosition) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", itemPosition);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi take the new title from the
            // service.
            trackTitleView = null;

            // An unbound service is bound with the play intent, and the controls refresh when the
            // connection arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service, or resets them when the
     * service is not on this list.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);
                    // The title is replaced only when none is shown or it is the no_track
                    // placeholder, so an error text or stream title already on screen stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String currentTimeText;
                    // -1 from the service means no position yet, shown as progress 0 and "0:00".
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText;
                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        totalTimeText = TimeFormat.format(totalPosition);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    // While playing, progressUpdater takes over the updates once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only when the service is on this list, but the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Need to update time display too.
                                String currentTimeText = TimeFormat.format(progress);
                                setCurrentTimeText(currentTimeText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and elapsed time and posts itself again after 1000 ms while the service is
     * playing; the loop ends when playback stops or the service or seek bar reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormat.format(seekPosition);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Mirrors playback broadcasts in the controls; all of them are ignored unless the service is
     * on this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.example.oumkaltoum.extra.STATE");

                intent.getIntExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

                switch (state) {

                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the position.
                    case Preparing:

                        if (audioService != null) {

                            String title = audioService.getNowPlayingText();

                            setTrackTitle(title);

                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {

                            seekBar.setProgress(0);

                        }

                        String timeText = "0:00";

                        setCurrentTimeText(timeText);

                        break;

                    // Stopped resets the bar and empties the title, unless none is set or it is
                    // the no_track placeholder.
                    case Stopped:

                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            String titleText = "";
                            setTrackTitle(titleText);

                        }

                        break;

                    case Playing:

                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    // Paused shows play and blinks the elapsed time.
                    case Paused:

                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    default:

                        break;

                }

                // Rows are redrawn after each state change so they reflect the new player state.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();

                }

            } else if ("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates use the SEEK_POSITION extra, 0 when it is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormat.format(seekPosition);
                    setCurrentTimeText(timeText);
                }

            } else if ("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text becomes no_track. While stopped, a non-empty text replaces the
                // title only if none or no_track is shown; otherwise the title is blanked.
                // Example: stopped with "Song A" shown and "Song B" arriving gives an empty title.
                String text = intent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");

                String trackTitle;

                if (text == null || text.length() == 0) {

                    trackTitle = getString(R.string.no_track);

                } else {

                    trackTitle = text;

                    if (audioService != null) {

                        AudioService.PlayerState playerState = audioService.getPlayerState();

                        if (playerState == AudioService.PlayerState.Stopped) {

                            if (statusText == null
                                    || statusText.equals(getString(R.string.no_track))) {

                                trackTitle = text;

                            } else {

                                trackTitle = "";

                            }

                        }

                    }

                }

                setTrackTitle(trackTitle);

            } else if ("com.example.oumkaltoum.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.oumkaltoum.broadcast.ERROR".equals(action)) {

                // Error messages replace the title text.
                String text = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");

                if (text != null) {

                    setTrackTitle(text);

                }

            }

        }

    }

    /**
     * Zeroes the seek bar and elapsed time, looking the bar up again if the reference was cleared.
     */
    private void resetSeekBar() {

        if (seekBar == null) {

            seekBar = (SeekBar) findViewById(R.id.seekbar);

        }

        if (seekBar != null) {

            seekBar.setProgress(0);

        }

        String timeText = "0:00";

        setCurrentTimeText(timeText);

    }

    /**
     * Shows the spinner in the refresh action, or sets refreshPending so onCreateOptionsMenu
     * starts it once the item exists.
     */
    private void startRefreshAnimation() {

        boolean refreshPending;

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            refreshPending = false;

        } else {

            refreshPending = true;

        }

        this.refreshPending = refreshPending;

    }

    /**
     * Also clears refreshPending so a later menu build does not start the spinner.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        }

        refreshPending = false;

    }

    /**
     * Saves the first fully visible row as listIndex, plus the playlist's player state name and
     * current index.
     */
    private void saveListState() {
        if (trackLayoutManager != null) {

            int firstVisiblePosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible; 0 is stored instead.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

}

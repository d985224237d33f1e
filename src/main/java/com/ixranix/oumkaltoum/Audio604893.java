/*
 * Runs a playlist screen for audio tracks. It builds or loads the playlist, binds to a playback
 * service and a cache service, and mirrors their state in a seek bar, play and pause buttons, a
 * title line and the track list. onStart binds both services and registers the local broadcast
 * receivers, and onStop saves the playlist when it is expandable, cancels the cache sync and
 * undoes those bindings and registrations. The playlist is either built at once from resource
 * arrays in onCreate, or comes from a separate playlist manager service whose LOADED or EXPANDED
 * broadcasts replace the playlist field, hand it to the playback service and start a
 * CacheSyncTask. Shuffle and repeat choices live in shared preferences and are read back whenever
 * icons or menus are redrawn.
 */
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
 * The activity is the click listener for the control buttons and serves as both the item-click
 * listener and the context-menu listener of the playlist adapter. Row taps therefore arrive in
 * onItemClick, and long presses build their menu in onCreateContextMenu.
 */
public class Audio604893 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * TAG is also the prefix of the playlist file name and of the merge cache file name, so both
     * names belong to this screen.
     */
    private static final String TAG = "Audio604893";

    /**
     * Every intent this activity sends to the playlist manager carries this file name: LOAD reads
     * it, SAVE writes it, and EXPAND writes it when asked to save after expanding.
     */
    private static final String PLAYLIST_FILENAME = TAG + "_playlist.json";

    /**
     * These keys go into the per-activity preferences from getPreferences and are written by
     * savePlaybackPosition. LIST_INDEX_KEY is read back by refreshPlaylistAdapter to restore the
     * scroll position of the list.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * In cacheConnection the service first selects CACHE_FILENAME and then calls mergeCache with
     * the screen-specific MERGE_CACHE_FILENAME, in that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String MERGE_CACHE_FILENAME = TAG + "_cache.dat";

    private static boolean trackInfoEnabled = true;
    /**
     * Static, so every instance shares it. isParentReachable asks it whether the parent screen can
     * be reached under the theme name it passes in.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    private String statusText;

    /**
     * Set only by playerConnection and cleared in onDestroy. Even a connected binder may hand back
     * null, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between cacheConnection's connect and disconnect callbacks. audioCacheService is the
     * instance the binder returned, and it stays assigned after a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time. startCacheSyncTask cancels the previous run before it
     * starts a new one, and onStop cancels and drops it.
     */
    private Audio604893.CacheSyncTask cacheSyncTask;

    /**
     * The content view of the track info dialog (id 2). onCreateDialog inflates it, and
     * onPrepareDialog and onSaveInstanceState look up child views in it.
     */
    private View trackInfoView;

    /**
     * The texts shown in the track info dialog and its scroll offset. showTrackInfo or the
     * TrackInfoListener fills them, onSaveInstanceState saves them and onCreate restores them, so
     * the dialog can be shown again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. If it is
     * non-null when state is saved, onCreate treats a fetch as in progress and forces a fresh
     * playlist load with maxAge 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. Completion callbacks set it back to null.
     */
    InfoTask trackInfoTask;
    /**
     * isNewFetchUrl compares against it, and it is saved and restored with the instance state.
     * Because it is volatile, a write on one thread is seen by readers on another.
     */
    volatile String lastFetchedUrl;

    /**
     * True when the resource arrays need the playlist manager to expand the tracks. It chooses
     * between loading through the manager and building in place in onCreate, it controls whether
     * onStop saves and whether onRestart reloads, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are ready. It is
     * cleared after that one attempt, and onCreate resets it to false.
     */
    private boolean playFirstTrack;
    /**
     * Set when the framework asks for a non-configuration instance, meaning a configuration change
     * is recreating the activity. onPause sets it back to false.
     */
    private boolean configRetained;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * refreshMenuItem is non-null only while the options menu shows a refresh action.
     * refreshSpinning records that a spinner was asked for before that item existed, so
     * onCreateOptionsMenu can start it later. needsRefresh decides whether the refresh action
     * stays in the menu, and all three survive recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needsRefresh;

    /**
     * True while the track info dialog is meant to be on screen. Its OK button and its cancel
     * clear the flag, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The screen's own playlist. onServiceConnected may swap it for the service's object when the
     * two match, and the playlist manager broadcasts replace it with the loaded result.
     */
    private Playlist playlist;
    private AudioCacheApi cacheObserver;

    /**
     * These views are looked up lazily with findViewById. seekBar and trackTitleView are set to
     * null in onStop, and trackTitleView also in playTrackAt, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate asks AppNameHelper for it. The share actions pass it back to
     * AppNameHelper for the fallback text.
     */
    int brandIndex = -1;

    // Used for requesting WRITE_EXTERNAL_STORAGE permission before setting ringtones, etc.
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode; both are -1 when no sound request is waiting.
     * setSoundWithPermission and showWriteSettingsDialog set them, and onActivityResult,
     * onRequestPermissionsResult and the dialog listeners consume or clear them.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first message and reused after that, so each later message changes the text
     * of the same toast and shows it again.
     */
    private Toast toast = null;

    /**
     * applyColorTheme replaces both tints. primaryTint colours the active controls and the enabled
     * indicators, and secondaryTint the indicators in their off state.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * serviceBinding is set as soon as bindService is called, so onStart never binds twice while a
     * connection is still on its way. onStop unbinds if either flag is set, even before the
     * connection callback has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which actions
     * onContextItemSelected performs. All are true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick, so the time label alternates between hidden and shown.
     */
    private boolean blinkVisible = false;

    /**
     * The Handler takes the looper of the thread that creates the activity. Task callbacks post
     * dialog changes through it so that they run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The display rotation, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Comes from the launching intent's AutoPlayTrack extra, where -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both the playlist and the service
     * uses it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Reconciles the screen with the service as soon as the binding is live. It refreshes the
        // controls, restarts the blink if the service is paused on this playlist, shares or adopts
        // a playlist, honours one pending autoplay request, and tries the cache sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // get() on serviceRef may give null, so audioService can still be null after
            // connecting. Every use below checks for that.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Refreshing first makes the seek bar and buttons reflect the service before any
            // playlist is handed over.
            refreshPlayerControls();

            // A service that is paused on this screen's playlist gets the blinking time label at
            // once, just as a Paused broadcast would give it.
            if ((audioService != null) && (isPlayingPlaylist()) &&
                    (audioService.getPlayerState() == AudioService.PlayerState.Paused))
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this screen's playlist with
                // start index 0 and auto resume off. Connecting alone therefore starts no
                // playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When the service already holds a matching playlist, the screen adopts the
                    // service's object so both share one current index and player state, and the
                    // adapter is pointed at it. A non-matching service playlist is left untouched.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An autoplay request starts its track only when the service is stopped, or paused
                // on a different playlist; a service that is playing is never interrupted. The
                // index is consumed in either case. For example, with AutoPlayTrack 3 and the
                // service paused on this same playlist, nothing restarts and autoPlayTrackIndex
                // goes back to -1.
                if (autoPlayTrackIndex >= 0)
                {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && !playlist.matches(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }

            // The icons follow the saved preferences rather than the service's own modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());

            // This starts a sync only if the cache service is already connected. Otherwise
            // cacheConnection's own call starts it, so whichever connection arrives last does the
            // work.
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its last reference, and onStop still
            // unbinds because it checks serviceBound or serviceBinding.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // The service first selects the common cache file and then calls mergeCache with this
            // screen's own cache file, in that order, before any sync reads its entries.
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeCache(MERGE_CACHE_FILENAME);

            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A disconnect also drops cacheObserver, and cacheBound goes false.
            cacheObserver = null;
        }
    };

    /**
     * Runs the cache sync once the playlist and both services are here. A task still running is
     * cancelled first, as onStop does.
     */
    private void startCacheSyncTask()
    {
        // A sync needs the playlist and both services. It is tried from both connections, from the
        // playlist manager receiver and from the cache LOADED receiver, and the call that finds
        // all three present starts it.
        if ((playlist != null) && (audioService != null) && (audioCacheService != null))
        {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);

            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the list view through this reference
            // from its background thread, so it must be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick writes the visibility for the value that blinkVisible had before the flip.
            // Starting from false, the first tick hides the label and the second shows it again.
            // stopTitleBlink leaves the label visible.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position once a second. It reschedules itself only while the
     * service reports isPlaying, so pausing or stopping ends the loop without removing the
     * callback.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String currentTimeText = null;

                    // getPosition returns -1 when there is no position. In that case the label
                    // shows 0:00 and -1 is still passed to the bar.
                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        currentTimeText = TimeFormat.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);

                    // The next poll is posted on the seek bar, so it runs on the UI thread one
                    // second later.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Composes the share text for an item. With a title, album, artist and year follow in
     * brackets, joined by commas and skipping blanks, and a remote item adds its url after a
     * space. Without a title the url stands alone. The result is always wrapped in the
     * listening_to string. For example, title "Song", no album, artist "A" and year "1970" give
     * "Song (A, 1970)".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String trackName = "";

        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                trackName = audioItem.title;

                // The bracket is opened only when at least one of album, artist or year has text,
                // so a title alone gets no empty "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackName += " (";

                    if (hasAlbum)
                    {
                        trackName += album;

                        if (hasArtist)
                            trackName += ", " + artist;

                        if (hasYear)
                            trackName += ", " + year;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            trackName += artist;

                            if (hasYear)
                                trackName += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                trackName += year;
                        }
                    }

                    trackName += ")";
                }

                // Only remote items append their url. The space is added only when text already
                // precedes it.
                if (audioItem.isRemote())
                {
                    if (trackName.length() > 0)
                        trackName += " ";

                    trackName += audioItem.url;
                }
            }
            else if ((audioItem.url != null) && (audioItem.url.length() > 0))
            {
                trackName = audioItem.url;
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * The last step before a sound is set. Request codes 1, 2 and 3 stand for ringtone,
     * notification and alarm and become sound types 1, 2 and 4. Without the storage permission,
     * the code and track are parked in the pending fields and the permission is requested, with an
     * explanation dialog first when the system says one should be shown. With the permission, the
     * service starts at once.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean permissionNotGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        if (permissionNotGranted)
        {
            // When the user has refused before, an explanation dialog comes first. OK then
            // requests the permission under pendingRequestCode, while Cancel, back or tapping
            // outside clears both pending fields.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShow)
            {
                DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio604893.this,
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
                };

                DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, clicked, canceled);
            }
            else
            {
                // No explanation is needed here, so the system prompt appears directly.
                // onRequestPermissionsResult reads pendingTrackIndex when the answer comes back.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // The permission is already granted, so the request is served now. Code 3 maps to
            // sound type 4, the alarm label in getSoundTypeLabel. An unknown code does nothing,
            // and the pending fields are cleared in every case.
            switch (requestCode)
            {
                case 1:
                    startSetRingtoneService(trackIndex, 1);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, 2);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, 4);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
     * milliseconds. A maxAge of 0 forces a miss. The answer arrives as a LOADED or NOT_LOADED
     * broadcast, and NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.example.oumkaltoum.Audio604893.PlaylistManager.action.LOAD", null, this,
                Audio604893_PlaylistManager.class);

        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the track info fields and swaps the progress dialog (id 3) for the info dialog (id 2).
     * The fetch fields are cleared first so a save that happens meanwhile does not restore a
     * finished fetch. The UI work is posted through uiHandler because the fetch callbacks that
     * call this may run off the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio604893.this.removeDialog(3);

                    String shoutcast = "";

                    // The statistics block is built only when info is present and is not the
                    // StreamInfo.empty() instance, compared by reference. Otherwise the title is
                    // the item's title alone and the statistics text stays empty.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is placed under the item title after two line
                        // separators, so the dialog shows the station name and then the current
                        // song.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status reads as online and zero as offline. Status,
                        // listeners, peak, maximum and bitrate become five lines.
                        String status = getString((info.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);

                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);

                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcast = status + lineSeparator + listeners + lineSeparator + peak +
                                lineSeparator + max + lineSeparator + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info carries no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewFetchUrl(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle indicator. SEQUENTIAL, and any other value, shows the shuffle drawable in
     * secondaryTint. SHUFFLE keeps the current drawable and tints it with primaryTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;

                case SHUFFLE:
                    color = primaryTint;
                    break;

                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's, redraws the icon, stores
     * the choice and shows the toast if one is given. The mode is kept as its enum name under
     * PLAYLIST_MODE, and commit writes it synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service playlist is reshuffled only when it is not already in the same order as
            // the local one. If onServiceConnected adopted the service object, the local shuffle
            // has already reordered it and hasSameOrder stops a second shuffle.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null, so only the indicator taps in onClick produce a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Sets the repeat indicator. OFF, and any other value, shows the plain repeat drawable in
     * secondaryTint, ONE_TRACK shows the repeat-one drawable in primaryTint, and ALL_TRACKS shows
     * the plain drawable and ends tinted with primaryTint by the filter set after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and to the local playlist, redraws the indicator, stores
     * the enum name under REPEAT_MODE and shows the toast when one is given. A missing service or
     * playlist is simply skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a tap outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener canceledListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(canceledListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing is true and the service holds this screen's
     * playlist, and the play button shows in every other case. Exactly one of the two is visible
     * once both are found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && (isPlayingPlaylist()));

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the path has text and the file the service maps
     * it to exists on disk. A null or empty path gives false without asking the service.
     */
    private boolean isCachedFileExisting(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when url is non-null and differs from lastFetchedUrl. A null url gives false, and while
     * lastFetchedUrl is null any non-null url counts as new.
     */
    private boolean isNewFetchUrl(String url)
    {
        if ((url != null) && (!url.equals(lastFetchedUrl)))
            return true;

        return false;
    }

    /**
     * Asks the user to open the system page that grants permission to modify system settings for
     * this package. The chosen sound and track are parked first. The page returns through
     * onActivityResult with request code 50, which goes back into setSoundWithPermission if the
     * permission is now held.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixranix.oumkaltoum"));
                        Audio604893.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, clicked, canceled);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Both the service and the loaded playlist are needed. If the service holds no playlist,
        // the loaded one is handed over as it is.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist sharedPlaylist = audioService.getPlaylist();

            if (sharedPlaylist != null)
            {
                Playlist.prepare();

                // If the service holds something other than the screen's current playlist, the
                // hand-over goes ahead only when that playlist matches the loaded one. Otherwise
                // the method returns and the service keeps its own list untouched.
                if (!sharedPlaylist.isEqualTo(playlist))
                {
                    if (!sharedPlaylist.matches(loadedPlaylist))
                        return;

                    int sharedIndex = sharedPlaylist.getCurrentIndex();

                    // The service's index is trusted only when it is set and points at the item
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // the loaded list, first as an item and then by url. For example, if the
                    // service's index 5 holds a different item and the playing one is at 7 in the
                    // loaded list, 7 becomes current.
                    if ((sharedIndex == -1) ||
                            (!AudioItem.areSame(sharedPlaylist.getItem(sharedIndex),
                                    audioService.getCurrentItem())))
                    {
                        AudioItem sharedItem = audioService.getCurrentItem();

                        if (sharedItem != null)
                        {
                            sharedIndex = loadedPlaylist.indexOf(sharedItem);

                            if (sharedIndex == -1)
                                sharedIndex = loadedPlaylist.indexOfUrl(sharedItem.url);
                        }
                        else
                        {
                            sharedIndex = -1;
                        }
                    }

                    // An index that is not valid, such as -1, leaves the loaded list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(sharedIndex))
                        loadedPlaylist.setCurrentIndex(sharedIndex);
                }

                // The loaded list takes over the service's player state, so list rows and later
                // saves show what is really playing.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A null or empty message shows nothing. The toast is created once, with short duration, and
     * then reused.
     */
    private void showToast(String message)
    {
        if ((message == null) || (message.length() == 0))
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Recolours the player controls. A color of -1 means the foreground colour of the toolbar
     * theme is used, and primaryTint stays unchanged when no such theme exists. secondaryTint
     * starts equal to primaryTint and becomes the theme's inactive colour for that tint when the
     * theme is present. onCreate calls it with -1 and onToolbarSwatchReady with the text
     * background colour.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int themeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, themeStyle));

                primaryTint = color;
            }
        }
        else
        {
            primaryTint = color;
        }

        // The secondary tint is always derived from the tint just chosen, so the two indicators
        // dim in proportion to the active colour.
        secondaryTint = primaryTint;

        int themeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0)
        {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, themeStyle), primaryTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryTint);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryTint);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryTint);
    }

    /**
     * Validates the track and sends it to SetRingtoneService. It needs mounted external storage, a
     * playlist and a valid index. Live streams are refused, and so is the ringtone type (1) on
     * devices without telephony. Each refusal ends in a long toast naming the sound type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);

            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.source.isLive())
            {
                String typeStr = getSoundTypeLabel(ringtoneType);
                String message = getString(R.string.unable_to_set_live_stream, typeStr);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            else
            {
                if ((!isPhoneCapable()) && (ringtoneType == 1))
                {
                    int resId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);

                    // The service receives the item itself, the playlist's folder and the numeric
                    // sound type, which is 1, 2 or 4 here.
                    ringtoneService.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneService.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(ringtoneService);
                }
            }
        }
        else
        {
            String typeStr = getSoundTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeStr);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * Starts one track through the service. It moves the local current index, reads the item from
     * the adapter and, only when both the item and the service exist, hands the playlist over with
     * auto resume off and sends a play intent carrying the index. It expects playlistView to be
     * set up already, as onCreate does.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            playIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // An unbound activity binds with the play intent, and the connection callback
            // refreshes the controls later. A bound one refreshes them now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException. In this class the values come from
     * startSetRingtoneService, which only ever receives 1, 2 or 4.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int resId;

        switch (soundType)
        {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * statusText is stored even when no title view can be found, so the saved state and the
     * Stopped and NOW_PLAYING checks still see the latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result to PLAYLIST_FILENAME. A skeleton playlist carrying the key, load mode, saved modes
     * and activity class name is handed over through the static setter before the EXPAND intent
     * leaves. The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.example.oumkaltoum.Audio604893.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604893_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio604893/playlist_1044539_841869_604893";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio604893_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604893_track_files);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604893_track_titles);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604893_track_descriptions);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604893_track_types);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter, and later calls swap in the current playlist. The saved
     * scroll row is restored, with 0 when none was stored. Then, with a service present, a pending
     * autoplay or first-track request is served under the same rule as onServiceConnected: start
     * only when the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio604893));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll row comes from the per-activity preferences, written by savePlaybackPosition,
        // not from the shared preferences that hold the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (playlistLayoutManager != null)
                playlistLayoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playing = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && !playing))
                    playTrackAt(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!playFirstTrack)
                    return;

                boolean playing = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && !playing))
                    playTrackAt(0);
            }

            playFirstTrack = false;
        }
    }

    /**
     * Shuffle and repeat choices live in this named preferences file. Its fixed name means it is
     * not tied to this activity class, unlike getPreferences, which holds the scroll row.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.example.oumkaltoum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when the key is absent.
     * valueOf throws on a stored name that is not a constant. The playlist, the service and then
     * OFF are used only when the preferences are null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null)
        {
            String repeatModeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, with PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getActivityPreferences();

        if (prefs != null)
        {
            String playlistModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and with a playlist
     * also its player state name and current index. onPause and the refresh menu item call it.
     */
    private void savePlaybackPosition()
    {
        if (playlistLayoutManager == null)
            return;

        int firstItemIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItemIndex == -1)
            firstItemIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt(LIST_INDEX_KEY, firstItemIndex);

                if (playlist != null)
                {
                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist matches the screen's. It does not require playback to be
     * running, so a paused or stopped service on this playlist also counts.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                 playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this always returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this);
    }

    /**
     * Counts the device as phone-capable when the telephony manager is missing or reports any
     * phone type other than NONE.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startRefreshSpinner()
    {
        // Without a menu item yet, the request is only recorded, and onCreateOptionsMenu starts
        // the spinner once the item exists.
        refreshSpinning = (refreshMenuItem == null);

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        refreshSpinning = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service holds this screen's
     * playlist, the bar is enabled, sized to the duration and set to the position, the title is
     * filled if still blank, and polling starts while playing. Otherwise everything is reset to
     * 0:00 with the no_track title, the blink stops and the list redraws. The seek bar is looked
     * up again on every call because onStop clears it.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, no text is set, or the text is still no_track, so a newer text
                    // set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int currentTime = audioService.getPosition();

                    String currentTimeText = "0:00";

                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormat.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTimeText);

                    int totalTime = audioService.getDuration();

                    String totalTimeText = "0:00";

                    if (totalTime != -1)
                        totalTimeText = TimeFormat.format(totalTime);

                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each refresh. A drag seeks the service only while it
                // still holds this playlist, and it moves the time label in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                String status = getString(R.string.no_track);
                setTrackTitle(status);

                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylistState()
    {
        Intent saveIntent = new Intent("com.example.oumkaltoum.Audio604893.PlaylistManager.action.SAVE", null, this,
                Audio604893_PlaylistManager.class);
        saveIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio604893_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Stops the blink and leaves the time label visible. It does nothing until the label has been
     * looked up.
     */
    private void stopTitleBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, meaning no row, is ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its action as the group id and the row position as the item id.
        // onContextItemSelected decodes both, so the two must stay in step.
        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as the allow flag, matching the check in
        // startSetRingtoneService.
        if ((ringtoneAllowed) && (isPhoneCapable()))
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

        // The download actions of onContextItemSelected, for a remote track that is not live.
        if ((item != null) && item.isRemote() && !item.source.isLive())
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio604893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes "material" as the theme name to the shared helper.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings page opened by showWriteSettingsDialog. If the
        // permission is now held, the parked request continues to the storage check, and otherwise
        // both pending fields are cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Routes the control buttons by view id. Play, pause and stop go to the service as
        // intents, prev and next go to the service only while it holds this playlist, and the
        // indicators toggle or cycle the saved modes.
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play first hands over the screen's playlist and then starts at its current
                    // index, or at 0 without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    startIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // While the service holds another playlist or none, prev only moves this screen's
                // cursor and redraws the list, and nothing plays.
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());

                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    // The step is marked as manual, so the playlist's advance logic can treat it
                    // differently from the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The toggle reads the saved mode rather than the playlist's, so it follows what
                // the preferences and the icon show.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF,
                // with a toast for each step.
                switch (repeatMode)
                {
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
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateContextMenu, and -1 means an entry not
        // built there. The group id picks the action.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:     /* Create ringtone */
                if (ringtoneAllowed)
                {
                    // Setting a sound needs two grants: the write-settings permission is checked
                    // first, and setSoundWithPermission then checks storage.
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        showWriteSettingsDialog(1, position);
                }
                break;

            case 2:     /* Create notification sound */
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        showWriteSettingsDialog(2, position);
                }
                break;

            case 3:     /* Create alarm sound */
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        showWriteSettingsDialog(3, position);
                }
                break;

            case 4:     /* Share */
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // The share text is built from the item. The empty-text fallback names
                            // the app instead.
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, brandIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6:     /* Show track info */
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // The entry stores the item and shows the progress dialog (id 3).
                        // onPrepareDialog then starts the fetch that fits the item.
                        audioItem.source.isLive();

                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:    /* Download and play */
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        // A fresh id keeps this pending play intent apart from others. The pending
                        // load intent below takes another fresh id for the same reason.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the track index, the playlist id, the manager
                        // prefix, the title and a pending load intent, so it can still work after
                        // this activity is gone.
                        Intent playServiceIntent = new Intent("com.example.oumkaltoum.audio.action.PLAY", null,
                                this, AudioService.class);

                        playServiceIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", position);
                        playServiceIntent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playServiceIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID",
                                    currentPlaylist.id);

                        playServiceIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604893_PlaylistManager.getPrefix());

                        if ((title != null) && (!title.isEmpty()))
                            playServiceIntent.putExtra("com.example.oumkaltoum.extra.TITLE", title);

                        Intent loadIntent = Audio604893_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);

                        playServiceIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                playServiceIntent, 0);

                        if (playIntent != null)
                        {
                            // A bound cache service downloads and then fires playIntent. Without a
                            // binding, a DOWNLOAD intent with the autoplay extras is sent to the
                            // service instead.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false,
                                        true, playIntent);
                            }
                            else
                            {
                                Intent startIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
                                startIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT", playIntent);

                                startService(startIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:    /* Download */
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        // Same route as download-and-play but without autoplay. A bound service
                        // queues the url, and otherwise a DOWNLOAD intent with AUTOPLAY false is
                        // sent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:    /* Cancel download */
                // Cancelling works only with a bound cache service. Without one the entry does
                // nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    /* Pause */
                // Pause and stop act only when the chosen row is the current track of a playlist
                // the service is playing.
                if ((audioService != null) && (playlist != null) &&
                        (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(pauseIntent);
                }
                break;

            case 17:    /* Stop */
                if ((audioService != null) && (playlist != null) &&
                        (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                break;

            case 18:    /* Rewind to start */
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;

                    // For the current track the service seeks to 0 and the cache progress for that
                    // url is reset. For any other row only the stored progress is reset, which
                    // needs the cache service. The list redraws only if something changed.
                    if (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.urlAt(position), 0);

                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.urlAt(position), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:    /* Delete cached file */
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // A bound service deletes the cached file directly, and otherwise a DELETE
                        // intent carries the url.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the screen. It inflates the controls, wires the buttons and the list, restores
        // the dialog and spinner state, reads the autoplay request and then obtains a playlist,
        // building it from resources or asking the manager to load it. A load or expand already
        // under way is left running instead of starting a new one.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio604893_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The controls stub must be inflated before the findViewById calls below, because the
            // buttons live in its layout.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);

            View view = controlsStub.inflate();
            if (view == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (brandIndex == -1)
            brandIndex = AppNameHelper.getAppNameResId(this);

        boolean gettingTrackInfo = false;

        // Restores the dialog texts, the fetch state, the title and the menu flags saved by
        // onSaveInstanceState. A saved pending item marks a fetch as in progress, and
        // onPrepareDialog starts it again.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastFetchedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // Fresh work starts only when the manager is neither loading nor expanding. Otherwise its
        // broadcast will arrive at the receiver registered in onStart.
        if (!Audio604893_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604893_track_types,
                    R.array.Audio604893_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;

                // Accept a saved playlist up to one day old, or force a reload while track info is involved
                long maxAge = 86400000L;

                // With a track info dialog showing or a fetch in progress, maxAge 0 forces the
                // saved copy to be refused, so NOT_LOADED leads to a fresh expansion.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0L;

                startPlaylistLoad(maxAge);
            }
            else
            {
                // A playlist that does not need expanding is built here from the resource arrays,
                // with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio604893/playlist_1044539_841869_604893";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio604893_track_files, R.array.Audio604893_track_titles,
                        R.array.Audio604893_track_descriptions, R.array.Audio604893_track_types);

                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;

                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();

                resourceExpander.activityClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A restored state already carries these flags, so they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604893_track_types,
                        R.array.Audio604893_track_files);

                needsRefresh = playlistExpandable;
            }

            if (Audio604893_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog. Its view is kept so onPrepareDialog can fill it, and OK
     * or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:     /* Track info */

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:     /* Getting track info */

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a fetch task exists.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing shown, the share item is pinned to the action bar with its icon, and
        // otherwise it is removed.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for an expandable playlist. A spin requested before the
        // menu existed is started now.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops the blink, cancels any fetch and drops the service reference before the activity
        // goes.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // The list scrolls to the current track; only without one does the toast show.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    playlistLayoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before the playlist is rebuilt through the manager.
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.share:
                String text = "";

                // With the service holding a track, the text is listening_to around its
                // now-playing text unless that text is empty or no_track, and a remote item's url
                // is added after a space. Otherwise the playlist's current item is described. The
                // app-name text is the last fallback.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && (audioItem.isRemote()))
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, brandIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(stopIntent);
                }
                processed = true;
                break;

            default:
                break;
        }

        if (!processed)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll row and player state each time the screen leaves the foreground.
        savePlaybackPosition();

        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the stored fields, with each section hidden when its text is
        // empty. Dialog 3 starts the fetch for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:     /* Track info */
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty or missing title shows the track_has_no_title text.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                textView.setText(trackInfoTitle);
                            else
                                textView.setText(getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);

                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);

                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);

                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);

                            if (artistText != null)
                                artistText.setVisibility(View.GONE);
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);

                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);

                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);

                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);

                            if (albumText != null)
                                albumText.setVisibility(View.GONE);
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);

                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);

                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);

                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);

                            if (yearText != null)
                                yearText.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);

                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);

                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);

                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);

                            if (shoutcastText != null)
                                shoutcastText.setVisibility(View.GONE);
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);

                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);

                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, after
                                // the dialog has laid out its new text.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);

                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);

                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                return;

            case 3:     /* Getting track info */

                if (pendingTrackInfoItem != null)
                {
                    final AudioItem audioItem = pendingTrackInfoItem;

                    // Live streams are queried for statistics only when the url counts as new to
                    // isNewFetchUrl. Otherwise the dialog shows the title and description with an
                    // empty statistics text.
                    if (audioItem.source.isLive())
                    {
                        boolean newUrl = isNewFetchUrl(audioItem.url);

                        if (newUrl)
                        {
                            pendingTrackInfoItem = audioItem;

                            MetadataFetchTask.ResultCallback listener = new MetadataFetchTask.ResultCallback()
                            {
                                @Override
                                public final void onResult(StreamInfo result)
                                {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public final void onError(String url, int code)
                                {
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[]{audioItem.url});
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;

                        // The listener replaces the progress dialog with the info dialog once the
                        // file's tags are read.
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo(TrackInfo result)
                            {
                                // The file's tags fill artist, album and year; a file without
                                // tags blanks them.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = (result != null) ? result.artist : "";
                                trackInfoAlbum = (result != null) ? result.album : "";
                                trackInfoYear = (result != null) ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Assets are opened through the asset manager, with the playlist folder as
                        // a path prefix when it has text. For example, folder "audio" and url
                        // "a.mp3" open "audio/a.mp3".
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try
                            {
                                String filePath = audioItem.url;
                                String folderPath = playlist.folder;

                                if ((folderPath != null) && (!"".equals(folderPath)))
                                    filePath = folderPath + "/" + filePath;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other items are passed to StreamInfoTask by url.
                            StreamInfoTask fileTask = new StreamInfoTask(listener);
                            trackInfoTask = fileTask;

                            fileTask.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else
                {
                    // With nothing to fetch the progress dialog is removed, posted so that it runs
                    // after the current show finishes.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                return;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the saved shuffle and repeat modes. Any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleButton = menu.findItem(R.id.shuffle_mode);

        if (shuffleButton != null)
        {
            SubMenu shuffleMenu = shuffleButton.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatButton = menu.findItem(R.id.repeat_mode);

        if (repeatButton != null)
        {
            SubMenu repeatMenu = repeatButton.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId;

                switch (repeatMode)
                {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, as in setSoundWithPermission.
        // The service starts only when the first result is a grant, and the pending fields are
        // cleared for every code.
        switch (requestCode)
        {
            case 1:     /* Create ringtone */
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingTrackIndex, 1);
                break;

            case 2:     /* Create notification sound */
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingTrackIndex, 2);
                break;

            case 3:     /* Create alarm sound */
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist, the manager status read here decides the work on return:
        // EXPANDED leads to a fresh expansion, and SAVED leads to a load that accepts a copy up to
        // a day old.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio604893_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is recreating the activity.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the fetch and dialog state along with the menu flags and the title. The dialog's
        // scroll offset is read from its live view only while the dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastFetchedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the player service unless it is bound or a bind is under way, binds the cache
        // service, registers each receiver unless it already exists, and refreshes the controls
        // with whatever is known now.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.example.oumkaltoum.audio.action.START", null,
                    this, AudioService.class);

            bindIntent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // This cache binding is made on every start and is paired with the unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");

            filter.addAction("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.AudioCache.broadcast.LOADED");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshPlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && (!Audio604893_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylistState();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if a bind was started even when its connection has not arrived yet, and resets
        // both flags so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textBackgroundColor)
    {
        // A swatch colour of -1 leaves the controls background as it is. The text colour is
        // applied either way.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(textBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.example.oumkaltoum.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist, apply
     * the saved modes, hand it to the service and start a cache sync. NOT_LOADED falls back to an
     * expansion, and ERROR stops the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds one matching the previous playlist, and then the new list
                // is pushed to the service below.
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio604893_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // A loaded playlist is saved straight back through the manager.
                    savePlaylistState();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    // A service paused on this playlist starts the blink, as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }

                    startCacheSyncTask();
                }
            }
            else if ("com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as LOADED but without the save, since the expand request asked the
                // manager to save after expanding. The spinner stops whether or not a playlist
                // came back.
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio604893_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    startCacheSyncTask();
                }

                stopRefreshSpinner();
            }
            else if ("com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            else if ("com.example.oumkaltoum.Audio604893.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");

                if (status == null)
                    return;

                // valueOf throws if the status extra names no PlaylistStatus constant. A missing
                // extra has already returned.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus)
                {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache LOADED broadcast only, so each load of the cache index
     * triggers a sync attempt.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache index is loaded, so its entries are checked against the playlist.
            startCacheSyncTask();
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls, and ignores all of them while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.example.oumkaltoum.extra.STATE");

                intent.getIntExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no constant. Preparing
                // shows the new title at 0:00, Stopped resets the bar and blanks a real title,
                // Playing refreshes everything and Paused starts the blink.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row icons follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only after the seek bar has been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String currentTimeText = TimeFormat.format(position);
                    setCurrentTimeText(currentTimeText);
                }
            }
            else if ("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String track = intent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped and the title is not no_track becomes blank, matching the Stopped case.
                if ((track != null) && (track.length() != 0))
                {
                    if ((audioService != null) &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        track = "";
                    }
                }
                else
                {
                    track = getString(R.string.no_track);
                }

                setTrackTitle(track);
            }
            else if (!"com.example.oumkaltoum.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.example.oumkaltoum.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title when one is given.
                String message = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player in the background and reports
     * whether any row needs redrawing. With a service bound it also sets the current item's
     * playing, streaming or paused state and clears those states from other items. Without one it
     * only repairs downloaded flags. Cancellation is checked once per item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio604893 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updateView = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // With caching disabled, every cached file counts as missing, so downloaded flags
                // are cleared.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());

                    // AudioItem.empty() stands in when the service holds another playlist, so no
                    // item counts as current.
                    AudioItem playlistItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = currentPlaylist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String url = item.url;

                            boolean itemIsCurrent = item.isSameAs(playlistItem);

                            if (activity.audioCacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A downloaded entry whose file is gone loses its flag. An entry
                                // in state DOWNLOADED without the flag gets it if the file exists
                                // and drops to NONE if not.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = cachingEnabled &&
                                            activity.isCachedFileExisting(cacheItem.filePath);

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updateView = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cachingEnabled &&
                                            activity.isCachedFileExisting(cacheItem.filePath);

                                    if (fileExists)
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    updateView = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads are queued again only when auto download is on,
                                // and only for remote items that are not live.
                                if ((resumeQueued) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !item.source.isLive())
                                        activity.audioCacheService.enqueueDownload(item.url);
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        ((!isPlayingPlaylist) || (!itemIsCurrent)))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }

                            if (isPlayingPlaylist && itemIsCurrent)
                            {
                                AudioCacheService cacheService = activity.audioCacheService;
                                CacheItem.CacheState state;

                                // The current item's state follows the player: streaming or
                                // playing while it plays, paused while it pauses. When stopped,
                                // its state is left as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    state = (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                cacheService.setStatus(url, state);
                                updateView = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = currentPlaylist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String url = item.url;

                            if (activity.audioCacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                boolean fileExists = cachingEnabled &&
                                        activity.isCachedFileExisting(cacheItem.filePath);

                                // Without a service only the downloaded flag is repaired, by the
                                // same rule as above, and entries that need no change are skipped.
                                if (cacheItem.downloaded)
                                {
                                    if (fileExists)
                                        continue;

                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (fileExists)
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                updateView = true;
                            }
                        }
                    }
                }
            }

            return updateView;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updateView)
        {
            // The list redraws only for a run that was not cancelled, that changed something, and
            // whose activity still has a list view.
            if (!isCancelled() && updateView && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

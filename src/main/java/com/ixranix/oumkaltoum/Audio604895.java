/*
 * Runs a track-list screen with transport controls. Playback goes through a bound AudioService and
 * downloads through a bound AudioCacheService. The Playlist comes either straight from resource
 * arrays or from Audio604895_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents
 * and answers with local broadcasts; PlaylistManagerReceiver installs the new list and
 * syncServicePlaylist hands it to the service. onStart binds both services and registers four
 * receivers, and onStop undoes all of it and saves the list, so bindings and receivers live only
 * between those two calls. Shuffle and repeat modes are stored in a shared preferences file and
 * copied onto both lists, while CacheSyncTask reconciles cache records with files on disk and with
 * the playing track.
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

public class Audio604895 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so one checker object serves every instance of this screen; isParentReachable hands
     * it this activity and the "material" string and returns its answer.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * pendingPermissionType holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionRequest the playlist row while a permission dialog or the system settings
     * screen is open. -1 in either means nothing is pending, and the dialog, result and dispatch
     * handlers reset both to -1 once they finish.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionRequest = -1;
    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType podcastPlayerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls. The starting value holds only until applyThemeColors runs at the
     * end of onCreate and again from onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Swatch colour last applied to the music-controls background; set only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from accentColor in
     * applyThemeColors.
     */
    private int secondaryColor = 0xDFFFFFFF;

    // Settings
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled these flags are never reassigned in this class.
     * onCreateContextMenu adds the matching entries only while a flag is true, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Resource id of the app name, used in share text when no track text exists. -1 means not
     * resolved yet, and onCreate fills it from AppNameHelper.
     */
    int fallbackTitleRes = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the resource arrays have to be expanded by the playlist manager. In that case the
     * list is loaded, expanded and saved through the manager instead of being built in onCreate.
     * Kept across recreation in the saved state.
     */
    private boolean playlistIsExpandable;
    /**
     * Last text given to setTrackTitle. refreshPlaybackUi and AudioServiceReceiver compare it with
     * the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Refresh action item, held only while needRefresh kept it in the menu, so a spinner can later
     * be attached to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts the
     * spinner once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; it is set true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * The list this screen shows. When the service already holds a matching list, this field is
     * pointed at the service's instance, so both sides work on one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheManager;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the UI
     * thread. showTask and the track-info error path use it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Row to play once, taken from the "AutoPlayTrack" intent extra; -1 means none. It is consumed
     * by onServiceConnected or by refreshPlaylistView, whichever first finds both the list and the
     * service.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, and get() may return null, so
            // each later step checks audioService before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Seek bar, times and title are redrawn first, so the screen shows whatever the
            // service is already doing before the two lists are reconciled.
            refreshPlaybackUi();
            // A service that is paused on this list restarts the blinking time display, which a
            // freshly created activity has not started.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list keeps it and is only adopted when it matches
                // this screen's list. An empty or missing service list is replaced by this
                // screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // startIndex 0 together with setAutoResume(false) lets the service take the
                    // list without starting playback by itself. Playback only starts from the
                    // autoplay branch below or from an explicit play intent.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and order, so
                        // the rows show the track that is actually loaded.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Same rule as in refreshPlaylistView: the requested row plays only if the service
                // is stopped, or paused on another list. Example: AutoPlayTrack 4 with the service
                // paused on this list leaves playback alone but still clears the index, so it does
                // not fire again in this instance.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoplayPending = false;
                } else if (autoplayPending) {
                    playTrackAt(0);
                    autoplayPending = false;
                }
            }
            // The indicators follow the stored preferences rather than the service, so they agree
            // with the entries that onPrepareOptionsMenu checks.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // The sync task needs the list, the playback service and the cache service, so
            // whichever connection arrives last is the one that actually starts it.
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy drops
            // it.
            serviceBound = false;
        }

    };

    /**
     * When true and no autoPlayIndex is set, row 0 plays under the same
     * stopped-or-paused-elsewhere rule. onCreate and both consumers reset it to false.
     */
    private boolean autoplayPending;

    private AudioService audioService;

    /**
     * Tracks the cache binding; onStop unbinds cacheConnection whatever its value.
     */
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is selected before the merge, and both happen before the sync task
            // starts reading cache records through this service.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio604895_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }

    };

    /**
     * Runs once the playlist and both services are here. A task still running is cancelled first,
     * as onStop does.
     */
    private void startCacheSyncTask() {
        // The guard makes this a no-op until all three are present. Each call replaces the task,
        // since an AsyncTask instance can be executed only once.
        if (playlist != null && audioService != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The back-reference must be set before execute, because doInBackground reads every
            // field it needs through it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Keeps onStart from binding the playback service twice. It also makes onStop unbind even when
     * the connection has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Phase of the blink. Starting false makes the first tick hide the current-time text, the
     * second show it, and so on.
     */
    private boolean blinkVisible = false;

    /**
     * Its runnable toggles the current-time text on each tick. It is started when playback pauses
     * on this list and stopped by resetBlink, which also leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)  {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * At most one sync task is kept. Starting a new one, or stopping the activity, cancels the
     * previous task.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * View references are looked up lazily on first use. onStop clears trackTitleView and seekBar,
     * so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info
    private View trackInfoView;
    /**
     * Track-info dialog contents. showTask or the TrackInfoListener fill them, onPrepareDialog
     * renders them, and onSaveInstanceState stores them so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be visible; its OK button and its cancel
     * listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being fetched. It is parcelled into the saved state, and a
     * non-null value on restore makes onCreate request the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoTask infoTask;
    /**
     * URL of the last stream whose metadata fetch ended with error code -3 or -1; isNewHtml
     * compares against it so that stream is not fetched again. Volatile, so a write from the fetch
     * callback is visible to the thread that later reads it.
     */
    volatile String lastHtml;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Polls the service once a second while it plays. A position of -1 is shown as 0:00, and
     * setProgress(-1) is clamped by ProgressBar to 0. The task reposts itself only while isPlaying
     * holds, so pausing or stopping ends the loop until refreshPlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only, comma separated, then
     * appends the URL for remote items. Example: title "Song", no album, artist "A", year "1970"
     * and remote URL u give "Song (A, 1970) u". Without a title the URL alone is used. The text is
     * always wrapped by the listening_to format string, so even a null item yields that string
     * with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String title;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        if (item != null && (title = item.title) != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            hasAlbum = album != null && album.length() > 0;
            hasArtist = artist != null && artist.length() > 0;
            hasYear = year != null && year.length() > 0;
            nowPlaying += title;
            if (hasAlbum || hasArtist || hasYear) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            nowPlaying = item.url;
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If the permission is
     * missing, a rationale dialog or a direct request is shown, with the kind (1 to 3) as the
     * request code so onRequestPermissionsResult can map it back; the method then returns and that
     * callback finishes the job. If the permission is already granted, the sound is set at once.
     */
    private void requestPermissionThenSet(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionRequest = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored kind as it is when the button is
                                // pressed, not when the dialog was built.
                                ActivityCompat.requestPermissions(Audio604895.this, 
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, and any other button id, drop the pending
                                // request.
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        type);
            }
            return;
        }
        // Kinds map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other value
        // sets nothing but still clears the pending state below.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. maxAge is in milliseconds,
     * and callers pass either 86400000 (24 hours) or 0. The answer arrives later as a
     * PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.example.oumkaltoum.Audio604895.PlaylistManager.action.LOAD", null, this,
                Audio604895_PlaylistManager.class);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME",
                "Audio604895_playlist.json");
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of an info fetch, callable from task callbacks. The UI work runs in a handler
     * post on the UI thread: it closes progress dialog 3 and opens info dialog 2. infoTask and
     * pendingItem are cleared first, so a later cancel or saved state no longer points at the
     * finished fetch.
     */
    private void showTask(AudioItem audioItem, StreamInfo streamInfo) {
        final AudioItem item = audioItem;
        final StreamInfo info = streamInfo;
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        String lineSep = System.getProperty("line.separator");
                        // Compared by identity with the StreamInfo.empty() instance. Such info
                        // yields only the item title and no status block.
                        if (info == null || info == StreamInfo.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            if (info.getSongTitle().length() > 0) {
                                // Example: item title "Radio" and song "X" give "Radio", a blank
                                // line, then "X".
                                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // The block reads online or offline depending on whether status is
                            // non-zero, then current and unique listeners, peak listeners, maximum
                            // listeners and bitrate, one per line.
                            trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        // Stream info carries no artist, album or year, so those fields are
                        // blanked and onPrepareDialog hides their sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // Resets the scroll offset so a new dialog starts at the top of its
                        // content.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(item.url);
                    }
                });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then stores it under
     * PLAYLIST_MODE, where getShuffleMode reads it back. The service's list is shuffled only when
     * hasSameOrder reports that its order differs from the local list, so a list already shuffled
     * through the shared instance is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an immediate getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the accent tint. SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color = secondaryColor;
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the local list, then stores it under REPEAT_MODE for
     * getRepeatMode. Unlike shuffle, the service is told through its own setRepeatMode rather than
     * through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS get the accent tint,
     * while OFF and other values get the inactive tint. The setColorFilter after the switch
     * decides the final tint in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        int color = secondaryColor;
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. A back press or
     * a tap outside the dialog goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm,
            DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The pause button shows only when play is requested and the service is on this list;
     * otherwise the play button shows. So a service playing another list leaves this screen
     * showing play.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean isPlaying = play && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastHtml; null gives false. onPrepareDialog uses
     * it to skip the metadata fetch for a stream that last failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * First step of setting a sound on devices that need WRITE_SETTINGS. After confirmation it
     * opens the system settings screen for this package with request code 50, and onActivityResult
     * continues with the stored kind and row.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionRequest = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixranix.oumkaltoum"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionRequest = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionRequest = -1;
                }
            });
    }

    /**
     * One Toast is created and reused, so a new message replaces the text on screen instead of
     * queueing another toast.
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
     * primary -1 takes the accent from the toolbar theme's foreground colour; with no toolbar
     * theme the accent keeps its previous value. Any other value is used directly. The inactive
     * colour is derived from the accent when a toolbar theme exists and equals the accent
     * otherwise. Shuffle and repeat start with the inactive tint, and their update methods repaint
     * them for active modes.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, theme));
            }
        } else {
            accentColor = primary;
        }
        secondaryColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, theme), accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a list present, a valid row, a non-live
     * source, and, for the ringtone type only, a telephony-capable device. Each failure shows a
     * long toast. On success SetRingtoneService receives the item, the list's folder and the type.
     */
    private void setAsRingtone(int menuPosition, int type) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExternalStorage) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem audioItem = playlist.isValidIndex(menuPosition)
                        ? playlist.getItem(menuPosition) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current, then takes the item from the adapter at the same position. Nothing is
     * sent when the adapter has no such item or the service is not bound yet. Otherwise the list
     * is handed to the service and a play intent carries the row as TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the reference makes the next refreshPlaybackUi look the view up again and
            // overwrite the title with the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent and
            // onServiceConnected redraws the controls; if it is already bound, the controls are
            // redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604895_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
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
        // Delegates to the static shared checker, passing this activity and "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a kind and row are pending, the storage-permission step runs
     * next; otherwise the pending request is dropped. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionRequest != -1) {
                        requestPermissionThenSet(pendingPermissionType, pendingPermissionRequest);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionRequest = -1;
                }
                break;
        }
        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles transport buttons and mode indicators. Play, pause and stop reach the service as
     * intents and do nothing while it is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                // Play hands this screen's list to the service and starts from the local current
                // index, or from 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, prev and next are sent to it. Otherwise only
                // the local selection moves and the rows are redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and announces the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item's group id selects the action and its item id carries the playlist row.
     * onCreateContextMenu adds groups 1, 2, 3, 4 and 6 with that layout. An item id of -1 carries no
     * row and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Each known group returns true even when its feature flag or a missing list made it do
        // nothing, so super never sees those items.
        boolean handled = false;
        switch (groupId) {
            // Groups 1 to 3 share a two-step chain. Example: ringtone on row 5 with WRITE_SETTINGS
            // missing stores (1, 5) and opens the settings screen. onActivityResult then calls
            // requestPermissionThenSet(1, 5), which may ask for storage access, and setAsRingtone
            // finally runs with TYPE_RINGTONE.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                handled = true;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                handled = true;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                handled = true;
                break;
            case 4:
                // Shares the row's text as plain text through ACTION_SEND. Nothing is started when
                // the list or the item is missing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, fallbackTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            // Track info: stores the item and shows progress dialog 3, whose onPrepareDialog
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            // Download and play, offered for remote, non-live rows. The play intent is wrapped in
            // a PendingIntent that is handed to the cache service together with the download.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // A fresh request code for each PendingIntent matters. With flags 0,
                        // intents that differ only in their extras would match an existing
                        // PendingIntent and reuse its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.example.oumkaltoum.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", position);
                        intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604895_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.oumkaltoum.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own request code and wrapping a LOAD
                        // intent for the saved playlist file, travels with the play intent as
                        // PLAYLIST_LOAD_INTENT.
                        Intent loadPlaylistIntent = Audio604895_PlaylistManager
                                .createLoadIntent(this, "Audio604895_playlist.json");
                        intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        // A null PendingIntent ends the action with an error toast, still
                        // reporting the item as handled.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same download is
                        // requested through a DOWNLOAD intent that also carries the autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            // Queues a download without playing, either directly or through an intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Only a bound cache service is asked to cancel the row's download.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                handled = true;
                break;
            // Rewind to the start. For the row the service is playing from this list, the player
            // seeks to 0 and the stored progress resets. For any other row only the cache
            // service's stored progress resets. The rows redraw when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.urlAt(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.urlAt(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Pause (16) and stop (17) act only when the row is the current track and the
            // service's list matches this one.
            case 16:
                if (audioService != null && playlist != null) {
                    if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            // Deletes the downloaded file, directly or through a DELETE intent when the cache
            // service is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.example.oumkaltoum.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Both groups play the row just like a tap on it.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Builds the screen, restores dialog and refresh state, then gets the playlist in one of three
     * ways: a direct build, a manager load, or waiting for a manager that is already busy.
     * Services are not touched here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio604895_activity_title);
        // The control bar is inflated into the ViewStub at runtime. setInflatedId(-1), which is
        // View.NO_ID, leaves the inflated layout's own root id in place.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The rest of the class uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change the size of the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppNameHelper.getAppNameResId(this);
        }
        // The keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The previous title is shown again at once, before any service callback arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            Audio604895.this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing or negative extra means no autoplay.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoplayPending = false;
        // When the manager is idle the choice is made here. Expandable resources go through
        // loadPlaylist, with 24 hours of allowed age on a fresh start and 0 when a track-info
        // dialog was open or being fetched. Otherwise the list is built at once from the resource
        // arrays and shown.
        if (!Audio604895_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio604895_track_types,
                    R.array.Audio604895_track_files);
            if (playlistIsExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo && !wasGettingTrackInfo
                        ? 86400000L : 0L);
            } else {
                // The expander gets the same key that expandPlaylist uses, plus the stored shuffle
                // and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio604895/playlist_1044539_841869_604895";
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Audio604895_track_files,
                        R.array.Audio604895_track_titles,
                        R.array.Audio604895_track_descriptions,
                        R.array.Audio604895_track_types);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.activityClassName = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list. On a fresh start
            // expandability is computed here because there is no saved value, and a running
            // expansion shows the spinner right away.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio604895_track_types,
                    R.array.Audio604895_track_files);
                needRefresh = playlistIsExpandable;
            }
            if (Audio604895_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and 3 the indeterminate progress shown while the info is
     * fetched; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress stops a running fetch and removes the dialog, so the
                // next showDialog(3) creates and prepares a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progress;
        }
        return super.onCreateDialog(id);
    }


    /**
     * The share item is pinned or removed, and refresh is kept only when needRefresh is set. A
     * spinner that was requested earlier is attached now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Audio604895.this, adContainer);
    }

    /**
     * Stops the blink loop and any fetch, and drops the service reference that
     * onServiceDisconnected leaves in place.
     */
    @Override
    protected void onDestroy() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not marked handled go to super. The repeat entries count as handled only when a list
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio604895.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // The list scrolls to the current track; only without one does the toast show.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position and player state are saved before the list is rebuilt from
            // resources.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // The share text prefers the service's now-playing text unless it is the no_track
            // string, and adds the URL for remote tracks. Without a service track it falls back to
            // the local current row, then to the app name.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = nowPlaying.length() == 0
                    ? getString(R.string.listening_to, AppNameHelper.getAppName(this, fallbackTitleRes))
                    : nowPlaying;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else {
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the stored fields, and dialog 3 starts the fetch that later opens
     * dialog 2. Both run each time the dialog is shown, including when it is shown again after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled without the flag or an inflated view.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title string instead.
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title)));
            }
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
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
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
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
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the new text is laid out; scrolling
                        // earlier would be limited by the old content height.
                        scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live sources: a URL not recorded as failed is fetched with MetadataFetchTask, and a
            // recorded one shows the dialog with empty info right away.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback() {
                                public void onResult(StreamInfo info) {
                                    showTask(audioItem, info);
                                }

                                // Only codes -3 and -1 store the URL; other codes are ignored.
                                public void onError(String url, int code) {
                                    if (code == -3 || code == -1) {
                                        lastHtml = url;
                                    }
                                }
                            };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[] { audioItem.url });
                    } else {
                        showTask(audioItem, StreamInfo.empty());
                    }
                } else {
                    // Other sources have their tags read: assets through a file descriptor, other
                    // URLs through StreamInfoTask. The listener fills artist, album and year, each
                    // empty when no info came back.
                    pendingItem = audioItem;
                    TrackInfoListener callback =
                        new TrackInfoListener() {
                            public void onTrackInfo(TrackInfo trackInfo) {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String assetPath = audioItem.url;
                            // Assets sit under the list's folder when it has one. Example: folder
                            // "a" and url "b.mp3" open "a/b.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                showTask(audioItem, StreamInfo.empty());
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { audioItem.url });
                    }
                }
            } else {
                // With no pending item, TrackInfoErrorRunnable runs on the handler instead of a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(Audio604895.this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem submenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the kinds used by requestPermissionThenSet. When the permission is
     * granted, setAsRingtone runs with the stored row; a denial does nothing. The pending pair is
     * cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    /**
     * When the screen comes back from the background, an expandable list is refreshed. EXPANDED
     * status starts another expansion, SAVED a reload with 24 hours of allowed age, and other
     * statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio604895_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here pair with the reads in onCreate. The scroll offset is taken from the
     * dialog's scroll view only while the dialog is showing; otherwise it is not written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds services and registers receivers, all of which onStop undoes. The playback binding is
     * requested at most once until onStop resets bindRequested. The cache binding is requested on
     * every start, matching the unconditional unbind in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastPlayerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.oumkaltoum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when null, and onStop sets them back to null after
        // unregistering, so each start registers exactly one of each.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.ERROR");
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
        // Draws the current state at once, using any audioService reference already held.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then it cancels
     * the sync task, unbinds, unregisters and drops the cached view references. The playback
     * unbind also runs when a bind was requested but the connection never arrived.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio604895_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch colour tints the music-controls background. The dark variant becomes the accent
     * passed to applyThemeColors, which also receives -1 when no swatch exists.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.oumkaltoum.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache index is loaded: its records are brought in line with the playlist.
            startCacheSyncTask();
        }

    }

    /**
     * Broadcasts from the playback service update the controls only while the service plays this
     * screen's list; for any other list they are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.oumkaltoum.extra.STATE");
                intent.getIntExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws for anything
                // else, including a missing extra.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped resets the bar, the time and the buttons, and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's text and the pause button before any audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused keeps the bar where it is and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // The rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the seek bar has already been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped blanks
                // the title, unless no_track is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.example.oumkaltoum.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    /**
     * Background pass over the playlist that corrects cache records. It reads the activity's
     * fields through activity, checks for cancellation before each row, and returns whether any
     * record changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio604895 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean shouldNotify = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once per pass.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoLoadNext = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Playback states are assigned only when the service's list matches this one.
                    // Otherwise playingItem is the empty item, and the later checks also require
                    // isPlaylist.
                    boolean isPlaylist = playlist
                            .matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean playing =  item.isSameAs(playingItem);
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A record marked downloaded keeps its flag only when caching is
                                // enabled and its file path is set and exists; otherwise the flag
                                // is cleared. Example: caching switched off with the file still
                                // present clears the flag.
                                if (cacheItem.downloaded) {
                                    boolean keepIt = keepCached && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && (new File(activity.audioCacheService
                                                .getFilePath(cacheItem.filePath))).exists();
                                    if (!keepIt) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        shouldNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && (new File(activity.audioCacheService
                                                .getFilePath(cacheItem.filePath))).exists()) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    shouldNotify = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Rows that were queued earlier are queued again when
                                // auto-download is on, for remote non-live items only.
                                if (autoLoadNext && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if (!isPlaylist || !playing) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        shouldNotify = true;
                                    }
                                }

                            }
                            // The service's current row becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves it unchanged. Each
                            // of these writes asks for a redraw.
                            if (isPlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    shouldNotify = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    shouldNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded-file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean keepIt = keepCached && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && (new File(activity.audioCacheService
                                                .getFilePath(cacheItem.filePath))).exists();
                                    if (!keepIt) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        shouldNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && (new File(activity.audioCacheService
                                                .getFilePath(cacheItem.filePath))).exists()) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    shouldNotify = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(shouldNotify);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only for a pass that was not cancelled and changed something.
            boolean flag = ((Boolean)result).booleanValue();
            if (!isCancelled() && flag && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Turns manager broadcasts into list updates. LOADED and EXPANDED install the manager's
     * current list, NOT_LOADED starts an expansion, and ERROR may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action)) {
                // Computed before playlist is replaced. It is true when the service is bound and
                // holds either no list or one matching the old local list. Example: a service
                // holding a different list gives false, so the direct setPlaylist below is
                // skipped.
                boolean sameService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences and copied onto the new list, so a reload
                // keeps the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604895_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                expandPlaylist();
            } else if ("com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                boolean sameService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604895_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)
                    && "com.example.oumkaltoum.Audio604895.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; save and load errors are
                // ignored here. valueOf throws for a name that is not a PlaylistStatus.
                String playlistStatusName = intent
                    .getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                        .valueOf(playlistStatusName);
                    switch (playlistStatus) {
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

    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        // With no list in the service, the new one is simply handed over. Otherwise, when the
        // service's list is not equal to playlist, it must match newList or nothing is changed.
        // The current index then carries over: the old index if its item is still what the service
        // plays, else the position of the service's current item in newList, by item and then by
        // URL. Example: old index 3 while the service plays X, with X at 5 in newList, gives index
        // 5.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.matches(newList)) {
                        return;
                    }
                    int currentIndex = oldList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the new list reports what the service is currently
                // doing.
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * The stored preference comes first and defaults to OFF when nothing is stored. The list,
     * service and OFF fallbacks are reached only when getPlayerPrefs returns null. A stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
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

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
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
     * Writes to the activity's own preferences from getPreferences, separate from the mode file.
     * It stores the first fully visible row, or 0 when none is fully visible, which
     * refreshPlaylistView scrolls back to. It also stores the list's player state and current
     * index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared private file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.example.oumkaltoum.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * True when the service holds a list matching this screen's list; most playback UI and
     * broadcast handling depends on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean gotPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            gotPermission = Settings.System.canWrite(this);
        }
        return gotPermission;
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is treated as phone-less.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshSpinner() {
        // Remembered until the refresh menu item exists.
        boolean pending;
        // With the item present, a progress action view replaces the icon and the pending flag is
        // cleared; without it, the flag is set for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Removing the action view brings the item's icon back, and clearing the flag keeps a
     * recreated menu from restarting the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. When the service is on
     * this list with a track, the bar's maximum is the duration, the title is replaced only if
     * missing, cleared or showing no_track, and the poller starts while playing. Otherwise every
     * control resets to 0:00 and no_track.
     */
    private void refreshPlaybackUi() {
        if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ?
                            TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. A user drag seeks the service only
                // while it plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                        
                    });
                // audioService is non-null here, because this branch required isPlayingPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the list itself travels through the manager's
     * static current playlist, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.oumkaltoum.Audio604895.PlaylistManager.action.SAVE", null, this,
                Audio604895_PlaylistManager.class);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME",
                "Audio604895_playlist.json");
        Audio604895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetBlink() {
        // Does nothing until the time view has been looked up; afterwards it stops blinking and
        // leaves the time visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is not found, so later comparisons still see
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the manager's EXPAND action on the resource arrays. The current playlist is set to a
     * new list built with the same key and stored modes as the direct build in onCreate, and
     * SAVE_AFTER_EXPANDING is set to true. The spinner runs until EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.oumkaltoum.Audio604895.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604895_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.key = "Audio604895/playlist_1044539_841869_604895";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio604895_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604895_track_files);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604895_track_titles);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604895_track_descriptions);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604895_track_types);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME",
                "Audio604895_playlist.json");
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and swaps its list afterwards, then scrolls to the row
     * saved as listIndex. With both the list and the service available, a pending autoplay fires
     * at most once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio604895.this, Audio604895.this,
                    playlist, R.layout.audio_list_row_audio604895));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or is paused on another
            // playlist. Either way the marker is cleared, so it fires once.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoplayPending) {
                    // With nothing pending it returns before the shared reset below.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoplayPending = false;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Taps on a row play it; negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Builds the per-row menu: each entry's item id is the row index and its group id the
        // action that onContextItemSelected performs. Rows outside the list get no entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneEnabled) {
                if (hasCellularPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The download actions of onContextItemSelected, for a remote track that is not live.
            if (item != null && item.isRemote() && !item.source.isLive()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

}

/*
 * Runs playlist jobs on one background worker thread: it loads a cached playlist, expands one from
 * resource arrays, or saves one, and reports each outcome as a local broadcast. onHandleIntent
 * picks the job from the intent action. Loading goes through loadPlaylist, which also checks the
 * file's age. Expanding and saving both work on the static current playlist, so a load or
 * setCurrentPlaylist must come first. Each step records a PlaylistStatus through setStatus in
 * shared preferences, where readStatus and the is... helpers read it. Cancel requests are handled
 * in onStartCommand on the main thread, which flips flags that the worker checks after its
 * blocking calls.
 */
package com.ixranix.oumkaltoum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604897_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action strings; CANCEL has no effect there and is handled
     * in onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.example.oumkaltoum.Audio604897.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.example.oumkaltoum.Audio604897.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.oumkaltoum.Audio604897.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.oumkaltoum.Audio604897.PlaylistManager.action.SAVE";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers in this app process
     * get them.
     */
    public static final String BROADCAST_ERROR = "com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * STATUS carries status.name() and PLAYLIST_ID carries playlist.id; only FILENAME and
     * MAX_AGE_MILLISECS can be set by other classes.
     */
    private static final String EXTRA_STATUS = "com.example.oumkaltoum.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.example.oumkaltoum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.oumkaltoum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the value outlives any one service instance. Load and expand replace it; expand
     * and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; setStatus keeps this value in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These fields hold the job in progress so that a cancel from another thread can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set, this flag stays true for the life of the instance, because no code resets it.
     */
    private volatile boolean stopRequested;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Equals 86,400,000 ms and is used only when a load intent lacks the extra; buildLoadIntent
     * always sends 0, which turns the check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 3600 * 24; // if the cached file was created more than 1 day ago,
                                                                            // it is treated as stale

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true at once.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                // A null filename gives an error broadcast with no FILENAME extra; an empty one
                // sends "" as the extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null unless the file was fresh, and it has already set
                // STALE, NOT_FOUND or ERROR_LOADING in that case.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Cancellation is checked only after the synchronous load returns. An expander
                // left cancelled by an earlier expand also counts here, as does a stopRequested
                // from any earlier cancel.
                if (stopRequested || 
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so that receivers can fetch
                        // it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra lets
                    // receivers tell these apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs an existing current playlist; its id is kept for the error
                // broadcasts below.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistGiven = getCurrentPlaylist();
                String playlistId = null;
                if (playlistGiven != null) {
                    playlistId = playlistGiven.id;
                    // Each of the four ids names a string-array resource that is handed to expand.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlistExpanded = null;
                    // This early check avoids reading resources when a cancel has already arrived.
                    if (stopRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistGiven.id);
                        return;
                    } else if (playlistGiven != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before it runs, so a cancel in
                            // onStartCommand can reach it mid-expand; the given playlist's
                            // metadata is copied onto it.
                            expander = new Playlist.PlaylistExpander(playlistGiven.id, playlistGiven.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = playlistGiven.description;
                                currentExpander.imageUrl = playlistGiven.imageUrl;
                                currentExpander.author = playlistGiven.author;
                                currentExpander.category = playlistGiven.category;
                                playlistExpanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(playlistGiven);
                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // told.
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist is set, so playlistId is still null and the error
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist checks both the current playlist and the filename, and reports an
                // error if either is missing.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio604897_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker thread. The loader is cancelled by setting its state directly, and the
     * expander through cancel().
     */
    @Override
    public int onStartCommand(Intent payloadIntent, int flags, int startId) {
        if (payloadIntent != null) {
            final String action = payloadIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.stopRequested = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(payloadIntent, flags, startId);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio604897_PlaylistManager() {
        super("Audio604897_PlaylistManager");
    }

    /**
     * @return an intent that can be directly used to load a playlist 
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // A max age of 0 skips the staleness test in loadPlaylist, so the cached file is accepted
        // whatever its timestamp.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604897_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Stores a new loader in the field so that it can be cancelled. now is read before load, so
     * time spent reading the file does not count toward the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // do not return the playlist if we stopped reading halfway or if we are stopping
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel without a failure leaves the status at LOADING; the caller then
                    // sees isCancelled and sets CANCELLED_LOADING.
                    if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
                    playlist = null;
                } else if (maxAgeMillis > 0 && (now - loader.timestamp > maxAgeMillis || now - loader.timestamp < 0)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static final String PREFERENCE_FILE = "com.example.oumkaltoum.Audio604897.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Reads the persisted status, so it works from any context, even when no service instance
     * exists; it returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * commit writes synchronously, so a readStatus right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor;
        if (sharedPrefs != null && (sharedPrefsEditor = sharedPrefs.edit()) != null) {
            sharedPrefsEditor.putString(PREFERENCE_STATUS, s.name());
            sharedPrefsEditor.commit();
        }
    }

    /**
     * Rejects a missing playlist or filename before any I/O. The loader field then wraps the
     * playlist, and onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the status as it is when called, so every caller sets the status first; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the start of each ACTION_ and BROADCAST_ constant but not the EXTRA_ keys, which
     * lack the Audio604897 segment.
     */
    public static String getActionPrefix() {
        return "com.example.oumkaltoum.Audio604897.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value any instance wrote,
     * including LOADING left by an instance that stopped mid-job.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish; otherwise a pending or running loader is
        // marked cancelled. A pending or running expander is always cancelled before the service
        // stops.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
}

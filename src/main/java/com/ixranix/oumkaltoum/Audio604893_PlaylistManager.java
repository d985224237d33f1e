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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in a background thread,
 * keeping its status in shared preferences and reporting results through local broadcasts.
 */
public class Audio604893_PlaylistManager extends IntentService {
    // extra data sent to and by the PlaylistManager service
    private static final String EXTRA_FILENAME = "com.example.oumkaltoum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.oumkaltoum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.oumkaltoum.PlaylistManager.extra.PLAYLIST_ID";

    // broadcast sent by the PlaylistManager service
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Receivers must register for these exact action strings. getPrefix() is a static method, so
     * calling it while static fields initialize is valid.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // actions handled by the PlaylistManager service
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    // cancels a running load or expansion
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // current playlist loader and expander, enabling to cancel them as needed
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // playlist status and user interface synchronization
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read on the worker thread. It is never reset, so once set it
     * affects every later intent this instance handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // reference to currently loaded playlist, accessible statically
    private static Playlist loadedPlaylist;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio604893_PlaylistManager() {
        super(Audio604893_PlaylistManager.class.getSimpleName());
    }

    // helper methods for other activities that wish to load a playlist 
    static Intent createLoadIntent(Context context, String localFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio604893_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, localFilename);
        // A max age of 0 turns off the staleness check, so any saved playlist is accepted. Without
        // this extra the default is 24 hours.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist from the specified filename
     * and returns it, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // load playlist from file
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null. A failed load sets ERROR_LOADING, and a
                // cancelled load is reported by onHandleIntent().
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading was cancelled or did not complete; record a failure
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Age is measured from when loading started. With a maxAge of 86400000, a
                    // timestamp 25 hours earlier gives 90000000 and STALE. A future timestamp
                    // gives a negative age, which is also STALE. No age check runs when maxAge is
                    // 0 or less.
                    long age = start - loader.timestamp, maxAge = maxAgeMillis;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // the playlist is older than the allowed maximum age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // get loaded playlist to return
                        playlist = loader.getPlaylist(this);

                        // the playlist has been loaded and is fresh
                        setStatus(PlaylistStatus.FRESH);

                        // inform service that a playlist has now been loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or this clause would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // returns status of last playlist operation from shared preferences, which store it
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the prefix without its trailing dot. It must match the name
        // used in setStatus().
        SharedPreferences preferences = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, for example after a rename.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.example.oumkaltoum.Audio604893.PlaylistManager.";
    }

    // sets static reference to currently loaded playlist 
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING together with
        // an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field. onDestroy() leaves the loader alone while the status
            // is SAVING, so a save is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // save playlist to specified filename
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast playlist saved
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // updates variable and saves it to shared preferences
    private void setStatus(PlaylistStatus status) {
        // Callers must set the status before broadcastError() or a NOT_LOADED broadcast, because
        // both send status.name().
        this.status = status;

        // updates preferences status, so other classes can read it at any given time
        SharedPreferences preferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    // broadcast playlist error with filename and/or playlist ID
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name()); // last playlist service status
        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }

    // returns static reference to currently loaded playlist
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // return if a playlist is currently expanding
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted value, not the field, so it reflects the last status written by
        // any instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // returns if a playlist is currently loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // return if a playlist is currently saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast depends on this. onHandleIntent() runs only after onCreate(), so the
        // manager is set before first use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if playlist loading has not finished, set loader to CANCELLED state
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // if playlist expansion has not finished, cancel it
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // retrieve request to process in extras bundle
        if (intent == null) return;
        final String action = intent.getAction();

        // load playlist requested
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // retrieve filename and max age from intent
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 h = 24 * 60 * 60 * 1000 = 86400000 ms.
            long MAX_AGE_MILLISECS = 86400000L; // 24h by default
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

            // load playlist specified by filename
            // check that it succeeded
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) playlist = loadPlaylist(filename, maxAge);
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Cancellation is checked after loading returns and wins even when a playlist was
            // loaded. In that case loadedPlaylist is left unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // broadcast playlist loading was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // update currently loaded playlist
                loadedPlaylist = playlist;

                // broadcast playlist loaded
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loaded);
            }
            else {
                // broadcast playlist not loaded
                Intent notLoaded = new Intent();
                notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoaded);
            }
        }
        // expand the already loaded playlist using its string array resource IDs
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // The static is read once, so a concurrent setLoadedPlaylist() cannot swap the
            // playlist in the middle of an expansion.
            final Playlist loadedPlaylistLocal = loadedPlaylist;
            if (loadedPlaylistLocal != null) {
                final String loadedPlaylistId = loadedPlaylistLocal.id;
                // retrieve resource IDs from intent
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // expand the loaded playlist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                } else if (loadedPlaylistLocal != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(loadedPlaylistLocal.id, loadedPlaylistLocal.title);
                        if (expander != null) {
                            // expand playlist from the given string array resources
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.url = loadedPlaylistLocal.url;
                            expander.iconUrl = loadedPlaylistLocal.iconUrl;
                            expander.genre = loadedPlaylistLocal.genre;
                            expander.description = loadedPlaylistLocal.description;
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist() then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // check that expansion succeeded
                if (expander != null && expander.isCancelled()) {
                    // broadcast playlist expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (playlist != null) {
                    // update status for user interface
                    setStatus(PlaylistStatus.EXPANDED);

                    // update any service data as needed
                    AudioService.onPlaylistExpanded(loadedPlaylistLocal);
                    // update currently loaded playlist
                    if (playlist != null) {
                        // broadcast playlist expanded
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced before sending, so receivers calling
                        // getLoadedPlaylist() get the expanded playlist.
                        loadedPlaylist = playlist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    if (saveAfterExpanding) {
                        // save expanded playlist as requested in the intent
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // broadcast playlist expansion error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else {
                // broadcast playlist expansion error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist() overwrites this with SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // retrieve filename from intent
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // save playlist to specified filename
            savePlaylist(loadedPlaylist, filename);
        }
        else if (/* LOAD or EXPAND was cancelled */
            ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may still be handling an earlier
        // intent. This lets a cancel reach the running load or expansion instead of waiting in the
        // queue behind it.
        if (intent != null && (/* LOAD or EXPAND was canceled */ ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            // update loader state if needed
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            // update expander state if needed
            if (expander != null) expander.cancel();
            // Stopping the service leads to onDestroy(), which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued, and it reaches onHandleIntent() there as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}

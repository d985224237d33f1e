/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the branch from the intent action, and reports each outcome as a local broadcast
 * carrying a playlist id, file name or status name. A loaded or expanded playlist is kept in a
 * static field that other classes in the package read and replace through the static accessors,
 * and expand and save requests work on whatever that field holds, so a load or set must come
 * before them. Progress goes through setStatus, which also writes it to shared preferences so the
 * static readStatus helpers can answer from any context. A cancel request is caught in
 * onStartCommand on the calling thread, so it can flag the running loader or expander while the
 * worker thread is still busy.
 */
package com.ixranix.oumkaltoum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audio604894_PlaylistManager extends IntentService {
    /**
     * Sets up a loading intent.
     * @param filename String
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service class; onHandleIntent takes the load branch from
        // ACTION_LOAD and reads the file to open from EXTRA_FILENAME.
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio604894_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return(i);
    }

    /**
     * Exposes the prefix shared by every action and broadcast name, so receivers outside this
     * class can match them without the private constants.
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.example.oumkaltoum.Audio604894."
            + "PlaylistManager.";
    /**
     * Name of the preferences file whose only key, "STATUS", is written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME =
            "com.example.oumkaltoum.Audio604894.PlaylistManager";
    // client -> service
    // loads the playlist and broadcasts whether it was loaded
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // expands the current playlist from string array resources and
    // optionally saves the result
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // saves the current playlist to a file
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // stops loader and/or expander
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // service -> client
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loadPlaylist returns null and nothing was cancelled; carries EXTRA_STATUS and
     * EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent by broadcastError for cancelled or failed requests; it always carries EXTRA_STATUS and
     * carries a filename or playlist id only when one is known.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX =
            "com.example.oumkaltoum.PlaylistManager.extra.";

    /**
     * String array resource ids for the expand branch; each defaults to 0 when absent, and
     * getStringArray cannot resolve 0, so callers must set all four.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, so it must be volatile to be seen across threads.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; the not-loaded and error broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recent loader, used for both loading and saving, kept in a field so onStartCommand and
     * onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by the package accessors, and
     * it outlives a stopped service while the process lives; a successful load or expand replaces
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio604894_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public Audio604894_PlaylistManager() {
        super("Audio604894_PlaylistManager");
    }

    /**
     * If start command includes 'cancel', loader and expander are cancelled.
     * @param intent Intent
     * @param flags int
     * @param startId int
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a loader or expander that onHandleIntent is still running; the cancel intent still goes
        // to super and later reaches onHandleIntent, where its branch does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
                return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * Mode 0 is MODE_PRIVATE; commit writes synchronously, so a readStatus call made right after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences appPref = getSharedPreferences(
                PREFS_NAME, 0);
        if(appPref != null) {
            SharedPreferences.Editor prefEditor = appPref.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", stat.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences appPref = contextWrapper.getSharedPreferences(
                PREFS_NAME, 0);
        if (appPref != null && appPref.contains("STATUS")) {
            String stat = appPref.getString("STATUS", retVal.name());
            retVal = PlaylistStatus.valueOf(stat);
        }
        return retVal;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return(stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return(stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent call, so the broadcast code can use it without a null
        // check; LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loader and/or expander if running.
     */
    @Override
    public void onDestroy() {
        // A loader used for saving is left running; only a pending or running load is marked
        // CANCELLED, together with any active expander.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() ||
                loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // a playlist file older than the maximum age is reported as stale
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty file name skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if(filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and does not become current.
                    if(cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(p != null) {
                        if(p != null) {
                            // tell the activity the playlist id
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(p);
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    }
                    else {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        intentBroadcast.putExtra(EXTRA_STATUS, status
                                .name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                // Expands the current playlist; with no current playlist the outer else reports
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist processed = null; // expanded playlist
                Playlist orig = getCurrentPlaylist();
                String origPlaylistId = (orig != null) ? orig.id : null;
                if(orig != null) {
                    int traitsFilesRes = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int styleRes = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int myContribRes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the save flag is set and the file name is not empty; a null
                    // name passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(expandedFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // A cancel that arrived before this point stops the branch before any expander
                    // is built.
                    if (cancelled) {
                        // do nothing if cancelled already
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        return;
                    }
                    else if (orig != null) {
                        Resources r = getResources();
                        if(r != null) {
                            expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                            if(expander != null) {
                                // Each id must name a string array resource; an id of 0 or an
                                // unknown id makes getStringArray throw
                                // Resources.NotFoundException.
                                String[] traitsForTracks = r.getStringArray(traitsFilesRes);
                                String[] designationsOfTracks = r.getStringArray(titlesRes);
                                String[] styleOfTracks = r.getStringArray(styleRes);
                                String[] contributionOfTracks = r.getStringArray(myContribRes);

                                // Copies the original's mode, order, settings and position so the
                                // expanded playlist keeps the same playback state.
                                expander.mode = orig.mode;
                                expander.order = orig.order;
                                expander.settings = orig.settings;
                                expander.position = orig.position;

                                processed = expander.expand(traitsForTracks, designationsOfTracks,
                                        styleOfTracks, contributionOfTracks).build();
                            }
                        }
                    }
                    // Cancellation is reported even when expand produced a playlist, which is then
                    // discarded.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                    else if(processed != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist here, before the current
                        // playlist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(orig);

                        if (processed != null) {
                            // tell the activity the playlist id
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(processed);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, processed.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }

                        // Saving runs on the same worker thread after the expanded broadcast and
                        // moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(processed, expandedFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                }
                else {
                    // No current playlist, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or file name ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeded and the file is fresh enough; otherwise it
     * returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), or leaves
     * LOADING when the loader was cancelled, which the caller detects.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist thePlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Holds the clock reading from before the load; subtracting loader.timestamp after
                // it gives the file's age.
                long millisSinceLoad = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a clock reading of 100,000,000 and a timestamp of 50,000,000
                    // give an age of 50,000,000 ms, within the one-day default of 86,400,000, so
                    // the playlist is FRESH; a timestamp later than the clock gives a negative age
                    // and STALE.
                    millisSinceLoad -= loader.timestamp;
                    // a max age of 0 or less disables the check
                    if(maxAgeMillis <= 0 || (millisSinceLoad >= 0 && millisSinceLoad <=
                            maxAgeMillis)) {
                        thePlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // hand the playlist to AudioService too
                        AudioService.onPlaylistLoaded(thePlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException nf) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(thePlaylist);
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED on success; on any
     * failure it falls through to ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saver and, because status is
            // SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(
                            BROADCAST_PLAYLIST_SAVED);
                    intentBroadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);
                    // Returning here keeps the successful save from reaching the error path below.
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        // Reached when the playlist is null, the file name is null or empty, or save threw an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Sends a BROADCAST_ERROR whose EXTRA_STATUS tells receivers which case occurred, such as
     * CANCELLED_LOADING, ERROR_LOADING, CANCELLED_EXPANDING, ERROR_EXPANDING or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(
                BROADCAST_ERROR);
        intentBroadcast.addCategory(
                Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status
                .name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Key also written by createLoadIntent; the load branch reads it with a one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, to an expansion built from four string-array resources, or to
 * savePlaylist. Results go into the static currentPlaylist, which later expand and save requests
 * work on. Outcomes are recorded by setStatus, both in the volatile status field and in private
 * SharedPreferences, so the static getStatus and is… helpers can report progress to any component.
 * A cancel intent is caught in onStartCommand on the main thread, which marks the active loader
 * and expander cancelled and stops the service; the worker checks these flags after loading, and
 * before and after expanding.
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

/**
 * An {@link IntentService} subclass for loading playlists in a background thread. Also supports the
 * reverse, saving a playlist to a file in a background thread.
 */
public class Audio604883_PlaylistManager extends IntentService {

    /**
     * Also names the SharedPreferences file "<PACKAGE_ID>.PlaylistManager" that setStatus writes
     * and getStatus reads, so both must keep building the same name.
     */
    private static final String PACKAGE_ID = "com.example.oumkaltoum.Audio604883";

    // Extra keys do not carry the Audio604883 part of the package id.
    private static final String EXTRA_PREFIX = "com.example.oumkaltoum.PlaylistManager.";

    /**
     * PACKAGE_ID is a compile-time constant, so it is already set when these static fields run
     * getPackagePrefix(). Example: ACTION_LOAD is
     * "com.example.oumkaltoum.Audio604883.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this app's process
     * see them; ERROR carries EXTRA_STATUS, plus the filename or playlist id when the failing step
     * knows them.
     */
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix()
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix()
            + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a single service run and is shared with the static accessors; set by
     * a successful load, expansion or setCurrentPlaylist, and read by expand and save requests,
     * which fail with ERROR_EXPANDING or ERROR_SAVING while it is null.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast below can rely on
     * it being non-null.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio604883_PlaylistManager() {
        super("Audio604883_PlaylistManager");
    }

    /**
     * Puts an explicit max age of 0, which turns off the freshness check in loadPlaylist; a load
     * intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String pathname) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio604883_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, pathname);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise it returns null, leaving
     * NOT_FOUND, STALE or ERROR_LOADING, or an unchanged LOADING status when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecsOfFile) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // Taken before the load, so the time spent reading the file does not add to the
            // computed age.
            final long now = System.currentTimeMillis();

            playlistFile.load(this, filename);
            // A failed read sets ERROR_LOADING; a cancel is reported by the caller.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with maxAge 86400000 and a file stamped 90000000 ms before now, age exceeds
            // maxAge and the result is STALE; a timestamp after now gives a negative age and is
            // also STALE.
            final long age = now - playlistFile.timestamp;
            if (maxAgeMillisecsOfFile > 0L && (age < 0L || age > maxAgeMillisecsOfFile)) {
                setStatus(PlaylistStatus.STALE);
                return  null;
            }

            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Notified before onHandleIntent checks for cancellation, so AudioService may hear of
            // a playlist that is then reported as CANCELLED_LOADING.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can query it without a reference
     * to the service; it is UNKNOWN until the first setStatus, and Enum.valueOf throws for a
     * stored name that matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PACKAGE_ID + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name
                    ()));
        }

        return status;
    }

    /**
     * Public, so other components can build the same action strings, for example to filter for the
     * broadcasts.
     */
    public static String getPackagePrefix() {
        return PACKAGE_ID + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING before SAVING is
     * ever set; otherwise the status moves from SAVING to either SAVED with a SAVED broadcast or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in the same PlaylistLoader type that loading uses, and stores it in
        // playlistFile so onStartCommand and onDestroy can see it during the save.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so a later getStatus from another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PACKAGE_ID + ".PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field into the broadcast, so callers must call setStatus before
     * this method or receivers get the previous state.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();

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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they give answers
     * without a running service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is torn down, but an active
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may hand a null intent here, for example after a restart; there is nothing
        // to do then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillisecsOfFile = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // A missing or empty filename fails at once with ERROR_LOADING and an error broadcast,
            // without creating a loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecsOfFile);
            // Cancellation is checked before the result, so even a successfully loaded playlist is
            // reported as CANCELLED_LOADING and is not stored.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null &&
                    expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist already get the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            }

            // Reached when no playlist came back and nothing was cancelled; the status is then
            // STALE, NOT_FOUND or ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);

            return;
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is persisted before the null check, so isExpanding is briefly true even
            // when the request fails straight away.
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // Each resource id defaults to 0 when its extra is absent.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is requested only when the flag is true and the filename is not empty; a null
            // filename still reaches savePlaylist, which then records ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // A cancel that arrived before this point stops the request before any resources are
            // read or an expander is created.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander gets the source playlist's id, title, creator, info, annotation
                    // and image, and only the track data comes from the four resource arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.image = playlist.image;

                        expandedPlaylist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }
            // A cancel during expansion wins over any result, so expandedPlaylist is dropped and
            // currentPlaylist keeps the unexpanded playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                // EXPANDED is set and broadcast before any save, so receivers see
                // PLAYLIST_EXPANDED first and then SAVED or an error from savePlaylist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }

                return;
            }

            // Reached when getResources returned null or the expander built no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist then either sets SAVING again or replaces it with ERROR_SAVING if
            // currentPlaylist or the filename is missing.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can cancel work that
        // onHandleIntent is already doing; super still queues the cancel intent, which
        // onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The service stops, and onDestroy repeats the cancellation, except for a loader in
            // the middle of a save.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Background service that loads a saved playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist to a file, each requested by an intent and run one
 * at a time on the IntentService worker thread. Every step records a status through setStatus,
 * which keeps it in a field and in shared preferences so other components can poll it with
 * readStatus and the is... helpers. Results go out as local broadcasts. A loaded or expanded
 * playlist becomes the static currentPlaylist, which a later SAVE or EXPAND reads. A CANCEL intent
 * acts at once in onStartCommand on the main thread, flagging the running loader or expander
 * instead of waiting in the queue.
 */
package com.ixranix.oumkaltoum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * @see android.app.IntentService
 */
public class Audio604896_PlaylistManager extends IntentService {
    /**
     * Intent actions dispatched by onHandleIntent; CANCEL is also acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.example.oumkaltoum.Audio604896.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.oumkaltoum.Audio604896.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.oumkaltoum.Audio604896.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.oumkaltoum.Audio604896.PlaylistManager.action.CANCEL";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * here can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Local broadcast actions. A load that ends with no playlist sends PLAYLIST_NOT_LOADED.
     * Cancellations, a missing filename, and expand or save failures send ERROR. Both carry the
     * status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.example.oumkaltoum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.example.oumkaltoum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.oumkaltoum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Load-only limit on file age. A value of 0 or less turns the age check off, and when the
     * extra is absent a day is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Name of the shared preferences file that holds the last status.
    private static final String PLAYLIST_DETAILS = "com.example.oumkaltoum.Audio604896.PlaylistManager";

    /**
     * Set from the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * it is only ever set to true.
     */
    private volatile boolean cancelRequested;
    /**
     * Last status set by setStatus. broadcastError and the NOT_LOADED broadcast copy its name, so
     * callers set the status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, shared with onStartCommand and onDestroy so they can
     * mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Audio604896_PlaylistManager() {
        super("Audio604896_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file with max age 0, so loading ignores the file's
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String savedPlaylistFilename) {
        Intent mBroadcastIntent = new Intent(ACTION_LOAD, null, context, Audio604896_PlaylistManager.class);
        mBroadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
        mBroadcastIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return mBroadcastIntent;
    }

    /**
     * Common prefix of the action and broadcast strings above, which receivers can match against.
     */
    public static String getActionPrefix() {
        return "com.example.oumkaltoum.Audio604896.PlaylistManager.";
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. Status
     * records which of these, except a cancel reported by the loader itself, which leaves
     * status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Each load gets a fresh loader, replacing any earlier one held in playlistFile.
        Playlist nextPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        try {
        	if (playlistFile != null) {
	        	// Time is taken before load, so the age comparison uses the moment the request
	        	// started.
	        	long currentTime = System.currentTimeMillis();
	        	playlistFile.load(Audio604896_PlaylistManager.this, filename);
	            if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
	            	long fileTime = playlistFile.timestamp;
	            	// Stale when the check is on and the file time is either ahead of now or older
	            	// than the limit. With a one-day limit of 86,400,000 ms, a file written
	            	// 90,000,000 ms ago gives 90,000,000 > 86,400,000 and returns null as STALE.
	            	if ((maxAgeMilliseconds > 0) && (((currentTime - fileTime) < 0) || ((currentTime - fileTime) > maxAgeMilliseconds))) {
	            		setStatus(PlaylistStatus.STALE);
	            		return null;
	            	}
	                nextPlaylist = playlistFile.getPlaylist(Audio604896_PlaylistManager.this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService hears of the new playlist here, before onHandleIntent stores it
	                // as currentPlaylist and broadcasts.
	                AudioService.onPlaylistLoaded(nextPlaylist);
	            } else if (playlistFile.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
        	}
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return nextPlaylist;
    }

    /**
     * Saves only when given a playlist and a non-empty filename. Success sends PLAYLIST_SAVED and
     * returns early. A rejected argument or an IOException falls to the end and reports
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String savedPlaylistFilename) {
        if ((playlist != null) && (savedPlaylistFilename != null) && (!savedPlaylistFilename.equals(""))) {
        	setStatus(PlaylistStatus.SAVING);
        	// The loader is built around the playlist so save writes that playlist. While status
        	// is SAVING, onDestroy leaves this loader uncancelled.
        	playlistFile = new Playlist.PlaylistLoader(playlist);
        	try {
	        	if (playlistFile != null) {
	        		playlistFile.save(Audio604896_PlaylistManager.this, savedPlaylistFilename);
	        		setStatus(PlaylistStatus.SAVED);

	                // Notify.
	                Intent mBroadcastIntent = new Intent();
	                mBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	                mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                mBroadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
	                broadcastManager.sendBroadcast(mBroadcastIntent);
	                return;
	        	}
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        // Reached both by invalid arguments and by a failed save. The status is set first because
        // broadcastError copies it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savedPlaylistFilename, null);
    }

    /**
     * Updates the in-memory status and persists its enum name under STATUS. commit writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences playlistDetails = getSharedPreferences(PLAYLIST_DETAILS, 0);
        if (playlistDetails != null) {
            SharedPreferences.Editor playlistDetailsEditor = playlistDetails.edit();
            if (playlistDetailsEditor != null) {
                playlistDetailsEditor.putString("STATUS", status.name());
                playlistDetailsEditor.commit();
            }

        }
    }

    /**
     * Reads the persisted status from any context, giving UNKNOWN when none has been stored. Names
     * are written only by setStatus, so valueOf gets back a constant's own name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistDetails = context.getSharedPreferences(PLAYLIST_DETAILS, 0);
        if ((playlistDetails != null) && playlistDetails.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(playlistDetails.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The three is... helpers test the persisted status, so they reflect the last status written
     * by setStatus rather than the state of a loader or expander.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends ERROR with the current status name, adding the filename and the playlist id only when
     * each is non-null.
     */
    private void broadcastError(String savedPlaylistFilename, String playlistId) {
        // Notify.
        Intent mBroadcastIntent = new Intent();
        mBroadcastIntent.setAction(BROADCAST_ERROR);
        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (savedPlaylistFilename != null) {
        	mBroadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
        }
        if (playlistId != null) {
        	mBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(mBroadcastIntent);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio604896_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Local broadcasts are delivered only within this app's process.
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked CANCELLED
        // directly.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
        	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander that is still pending or running is cancelled through its own cancel method.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order. LOAD and EXPAND set a
	 * starting status that the is... helpers report while the work runs.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit. createLoadIntent always passes 0, which
                // disables the check.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // made.
                if ((savedPlaylistFilename == null) || (savedPlaylistFilename.equals(""))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(savedPlaylistFilename, null);
                	return;
                }
            	Playlist nextPlaylist = loadPlaylist(savedPlaylistFilename, maxAgeMilliseconds);
            	// Cancellation wins over any result. A CANCEL flag or a cancelled loader or
            	// expander discards even a loaded playlist.
            	if (cancelRequested || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(savedPlaylistFilename, null);
                } else	if (nextPlaylist != null) {
                    if (nextPlaylist != null) {
                        // Notify.
                        Intent mBroadcastIntent = new Intent();
                        mBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces currentPlaylist.
                        currentPlaylist = nextPlaylist;
                        mBroadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
                        mBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
                        broadcastManager.sendBroadcast(mBroadcastIntent);
                    }
                } else {
                    // Notify.
                    Intent mBroadcastIntent = new Intent();
                    mBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, which tells receivers why nothing loaded.
                    mBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    mBroadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
                    broadcastManager.sendBroadcast(mBroadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist nextPlaylist = null;
                // Expansion starts from the playlist a previous LOAD or EXPAND stored. With none,
                // it ends in ERROR_EXPANDING and sends no id.
                Playlist item = currentPlaylist;
            	if (item != null) {
            		final String playlistId = item.id;
                    // Ids of the four string arrays passed to expand; each defaults to 0 when its
                    // extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is off when the filename is the empty string;
                    // otherwise the extra decides. For example, filename "list" with the extra
                    // true saves, while "" never does.
                    final boolean shouldSave = !"".equals(savedPlaylistFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                	// A CANCEL that arrived before this point stops the expand before anything is
                	// built.
                	if (cancelRequested) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, item.id);
                		return;
                    }
                    else if ((item != null) && (getResources() != null)) {
                    	Resources resources = getResources();
                    	expander = new Playlist.PlaylistExpander(item.id, item.title);
                		if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Carry the playlist-wide values over to the expanded playlist.
                        expander.artist = item.artist;
                        expander.album = item.album;
                        expander.year = item.year;
                        expander.artwork = item.artwork;
		                    Playlist tempResult = expander.expand(files, titles, descriptions, trackTypes).build();
		                    nextPlaylist = tempResult;
                		}
                    }
                    // A cancel during expansion overrides the built result, which is then dropped.
                    if ((expander != null) && (expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	                } else if (nextPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService is given the playlist as it was before expansion, because
	                    // currentPlaylist is replaced only in the broadcast step below.
	                    AudioService.onPlaylistExpanded(item);
	                    if (nextPlaylist != null) {
	                        // Notify.
	                        Intent mBroadcastIntent = new Intent();
	                        mBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = nextPlaylist;
	                        mBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
	                        broadcastManager.sendBroadcast(mBroadcastIntent);
	                    }
	                    // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
	                    // first and then SAVED or ERROR.
	                    if (shouldSave) {
	                    	savePlaylist(nextPlaylist, savedPlaylistFilename);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, savedPlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because the worker thread may be busy with
		// queued work. Flagging the loader and expander lets the running task notice the cancel.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
            if (playlistFile != null) {
            	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
            	expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy cancelling again
            // whatever is still pending or running.
            stopSelf();
		}
		// The CANCEL intent is still passed on to IntentService and queued, but its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}

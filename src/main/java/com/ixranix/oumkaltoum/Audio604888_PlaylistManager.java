/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each step as a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static readStatus helpers can answer from any context without a service instance. The
 * playlist that was loaded or expanded is kept in a static field; EXPAND and SAVE both work on
 * whatever that field holds, so a successful LOAD (or setCurrentPlaylist) has to come first.
 * Outcomes go out as local broadcasts whose actions start with the broadcast prefix:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. CANCEL is
 * handled in onStartCommand on the main thread, where it sets the cancelled flag, marks the
 * current loader or expander cancelled and stops the service; the worker checks these flags once a
 * load or expansion returns.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio604888_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that setStatus writes and readStatus reads, with the
	 * status name stored under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.example.oumkaltoum.Audio604888.PlaylistManager";
	private static final String ACTION_PREFIX = "com.example.oumkaltoum.Audio604888.PlaylistManager.";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Static, so the playlist outlives each short-lived service instance and other classes can
	 * read it; it is replaced only after a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onHandleIntent replaces these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so every later LOAD or EXPAND
	 * handled by the same instance reports cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcasts take their reason from it, and onDestroy
	 * checks it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getActionPrefix() {return ACTION_PREFIX;}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PARAM_PREFIX = "com.example.oumkaltoum.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PARAM_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PARAM_PREFIX + "STATUS";	// broadcast extra
	private static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Creates an intent for the LOAD action with the given file name and no
	 * maximum age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604888_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	public Audio604888_PlaylistManager() {
		super("Audio604888_PlaylistManager");
	}

	/**
	 * commit writes synchronously, so a readStatus call made in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The ERROR broadcast carries the current status as its reason; the filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX+"ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and, if maxage > 0,
	 * the file's age lies between 0 and maxage; for example, maxage 86,400,000 and a file saved 25
	 * hours earlier give age 90,000,000, so the status becomes STALE and null comes back. A
	 * negative age, meaning a timestamp later than the start time, also counts as stale. A
	 * cancelled load returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist retval = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = (start - loader.timestamp);
					if((maxage > 0) && ((age < 0) || (age > maxage))) {
						setStatus(PlaylistStatus.STALE);
						return retval;
					}
					retval = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent sends
					// the PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(retval);
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing or the save throws
	 * IOException, the code falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saver in the loader field lets onDestroy see it, and onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PREFIX+"PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				// Returning here skips the error path at the end of the method.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcaster is set before any result is
		// sent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled unless a save is in
		// progress, so a save is not cut off midway.
		if(status != PlaylistStatus.SAVING && loader != null) {
			boolean cancel = loader.isPending();
			if(!cancel) cancel = loader.isRunning();
			if(cancel) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to 24 hours; intents from createLoadIntent always
				// carry 0.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist retval = loadPlaylist(filename, max_age);
					// Cancellation is checked first, so a cancel wins even when loadPlaylist
					// returned a playlist.
					if(cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(retval != null) {
						if(retval != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX+"PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed or
							// stale load keeps the previous one.
							currentPlaylist = retval;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, retval.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist retval = null;
				// The static field is copied into a local so that later writes to it do not change
				// which playlist this request expands.
				Playlist expandable = currentPlaylist;
				if(expandable != null) {
					final String expandableId = expandable.id;
					// Missing resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers have to supply all four arrays.
					final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still sets save to true when
					// the flag is present; savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandable.id);
						return;
					}
					else if(expandable != null) {
						final Resources res = getResources();
						if(res != null) {
							// The expander takes its id and title from the source playlist, and
							// the next lines copy description, language, category and image, so
							// the built playlist keeps the source metadata.
							expander = new Playlist.PlaylistExpander(expandable.id, expandable.title);
							if(expander != null) {
								final String[] fileArray = res.getStringArray(filesresid);
								final String[] titleArray = res.getStringArray(titlesresid);
								final String[] descriptionArray = res.getStringArray(descriptionsresid);
								final String[] typeArray = res.getStringArray(typesresid);
								expander.description = expandable.description;
								expander.language = expandable.language;
								expander.category = expandable.category;
								expander.image = expandable.image;
								retval = expander.expand(fileArray, titleArray, descriptionArray, typeArray).build();
							}
						}
					}
					// A cancelled expander is reported as cancelled even if build returned a
					// playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandableId);
					}
					else if(retval != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded one, and
						// this happens before the broadcast.
						AudioService.onPlaylistExpanded(expandable);
						if(retval != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX+"PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = retval;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, retval.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// The save runs after PLAYLIST_EXPANDED is sent, so listeners get that
						// broadcast before PLAYLIST_SAVED or ERROR, and the status moves from
						// EXPANDED to SAVING.
						if(save) {
							savePlaylist(retval, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandableId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared field holds; with no current playlist, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling already happened in onStartCommand, so the queued CANCEL intent does
				// nothing here.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is already running instead of waiting behind it.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

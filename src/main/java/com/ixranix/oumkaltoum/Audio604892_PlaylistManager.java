package com.ixranix.oumkaltoum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the Playlist in the background and reports the results through local broadcasts.
 */
public class Audio604892_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names build on this prefix, but extra keys use EXTRA_PREFIX, which does
	 * not include it, so changing this leaves extra keys unchanged.
	 */
	static final String NAME_PREFIX = "com.example.oumkaltoum.Audio604892.PlaylistManager.";

	static final String ACTION_PREFIX = NAME_PREFIX + "action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_SAVE_AS = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_PREFIX = "com.example.oumkaltoum.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent has no EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	static final String PREFERENCES_FILE_NAME = "com.example.oumkaltoum.Audio604892.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this instance; an IntentService stops itself once its queue
	 * is empty.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor (required to start the Service)
	 */
	public Audio604892_PlaylistManager() {
		super("Audio604892_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604892_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check in loadPlaylist, so a playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Called by onHandleIntent() to load or re-load the given playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;

		// set the Loader first, so we can cancel it if the user stops the Service while we're still working on loading
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the time spent reading does not count toward the data's
				// age.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, filename);

				// stop if the loader was cancelled or aborted
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return (null);
				}
				// check file age
				long dataAge = loadTime - loader.timestamp;
				// Example: loadTime 10,000, timestamp 4,000 gives an age of 6,000, which is stale
				// for a max age of 5,000. A negative age (timestamp in the future) is also stale.
				if (maxAgeMillis > 0L && (dataAge < 0L || dataAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return (null);
				}
				// instantiate the loaded data as a Playlist
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// let the AudioService know about the new Playlist
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Must be caught before IOException because it is a subclass; the reversed order
				// does not compile.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// UNKNOWN doubles as "no error" here; it is replaced only inside a catch block.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}

		// return the loaded Playlist
		return (playlist);
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				// A stored name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return (status);
	}

	public static String getActionPrefix() {
		return NAME_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without touching the
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// keep the user-visible Status current
		setStatus(PlaylistStatus.SAVING);

		// set the Loader first, so we can cancel it if the user stops the Service while we're still working on saving
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			// save the specified Playlist
			loader.save(this, filename);
			// notify anyone who's interested of our success, after updating the user-visible Status
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			// Must precede broadcastError, which sends the current status field.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// update the class-level status variable first
		status = newStatus;
		// now persist the Status so other components can read it
		SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE_NAME, 0);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status. Null filename or id extras are left out rather than sent as null.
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

	static Playlist getLoadedPlaylist() {
		return (loadedPlaylist);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// SAVING does not count as busy.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isWriting(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as writing as well as busy.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this; onCreate runs before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any in-process File IO operations, except saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// keep the user-visible Status current
				setStatus(PlaylistStatus.LOADING);
				// load the Playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// Rejected before a loader exists, so there is nothing to cancel.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
				// check for external cancellation
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending so receivers calling getLoadedPlaylist get the
						// new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// notify anyone who's interested of our failure
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// keep the user-visible Status current
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static loadedPlaylist; with none loaded, it
				// reports ERROR_EXPANDING with no ids.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					String oldPlaylistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// All four ids are required; an absent extra gives 0, and getStringArray(0)
					// throws Resources.NotFoundException.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// try expanding the current playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// set the Expander first, so we can cancel it if the user stops the Service while we're still working
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(filesArrayResId);
								String[] trackTitles = res.getStringArray(titlesArrayResId);
								String[] trackDescriptions = res.getStringArray(descriptionsArrayResId);
								String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								// carry the current playlist's properties over to the expanded one
								expander.metadata = playlistToExpand.metadata;
								expander.settings = playlistToExpand.settings;
								expander.attributes = playlistToExpand.attributes;
								expander.extras = playlistToExpand.extras;
								expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// stop if the expander was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						// notify anyone who's interested of our success and save the expanded playlist if asked to
						setStatus(PlaylistStatus.EXPANDED);
						// let the AudioService know about the expansion
						AudioService.onPlaylistExpanded(playlistToExpand);
						// notify anyone who's interested that we're done
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending so receivers calling getLoadedPlaylist get
							// the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_AS.equals(action)) {
				// keep the user-visible Status current
				setStatus(PlaylistStatus.SAVING);
				// save the Playlist
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so every later load or expand handled by this instance reports as
				// cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Destroys the service, which runs onDestroy.
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}

}

/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * choosing the work by an intent action that begins with getActionPrefix(). Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can read progress from any context without a service instance. A load stores its Playlist in the
 * static currentPlaylist. An expand needs that playlist, set by an earlier load or by
 * setCurrentPlaylist, and replaces it with one built from four string-array resources; a save
 * writes currentPlaylist to a file. Results go out as local broadcasts carrying the file name,
 * playlist id or status name, and a cancel intent is handled in onStartCommand before it is
 * queued.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604890_PlaylistManager extends IntentService {
	/**
	 * Names the preferences file that holds the status and, with a trailing dot, forms the prefix
	 * of every action string this service accepts or sends.
	 */
	private static final String PREFS_NAME = "com.example.oumkaltoum.Audio604890.PlaylistManager";
	/**
	 * Default age limit when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000
	 * ms, which fits in an int before widening.
	 */
	private static final long MAX_AGE_MILLIS = 1 * 24 * 60 * 60 * 1000; // 1
																		// day

	protected static final String PLAYLIST_FILENAME = "com.example.oumkaltoum.PlaylistManager.extra.FILENAME";
	protected static final String PLAYLIST_ID = "com.example.oumkaltoum.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String PLAYLIST_STATUS = "com.example.oumkaltoum.PlaylistManager.extra.STATUS";
	protected static final String PLAYLIST_SAVE_AFTER = "com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String MRL_FILES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID";
	protected static final String TITLES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String SONGS_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String TYPES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Request actions, matched only after getActionPrefix() is prepended; of these, only
	 * ACTION_EXPAND is visible outside this class.
	 */
	private static final String ACTION_CANCEL = "action.CANCEL";
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_SAVE = "action.SAVE";
	protected static final String ACTION_EXPAND = "action.EXPAND";

	/**
	 * Broadcast actions, sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	protected static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	protected static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	protected static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	protected static final String ACTION_ERROR = "broadcast.ERROR";

	/**
	 * Written only through setStatus, which keeps it equal to the stored preference;
	 * broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile; once
	 * true it is never reset for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance, which an IntentService stops once its queue
	 * drains; later expand and save requests read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio604890_PlaylistManager() {
		super("Audio604890_PlaylistManager");
	}

	/**
	 * Builds an intent that makes this service load the given playlist file
	 * without an age limit.
	 * 
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + ACTION_LOAD, null,
				context, Audio604890_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_FILENAME, filename);
		// A max age of 0 switches off the staleness test in loadPlaylist, which requires
		// maxAgeMillis > 0; leaving the extra out would give the one-day default.
		loadIntent.putExtra(PLAYLIST_MAX_AGE, (long) 0L);
		return loadIntent;
	}

	/**
	 * Runs on a worker thread of the PlaylistManager IntentService in response
	 * to calling startService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Stays null on every path except a fresh load, so the caller treats null as not loaded
		// and reads the reason from status.
		Playlist playlist = null;

		// Kept in the field so a cancel from onStartCommand can reach a load already in progress.
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null)
			return playlist;

		try {
			// Taken before the load starts, so the file's age is measured from the time of the
			// request.
			long now = System.currentTimeMillis();
			fileTask.load(this, filename);
			// On cancel the status is left as the caller set it.
			if (fileTask.isCancelled())
				return playlist;
			if (fileTask.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
			// file is STALE; a negative age, meaning a timestamp in the future, is stale too.
			long modified_ago = now - fileTask.timestamp;
			if (maxAgeMillis > 0
					&& (modified_ago < 0 || modified_ago > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = fileTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent stores it as
			// currentPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the status last stored by setStatus, or UNKNOWN when none is stored; Enum.valueOf
	 * throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusString = settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Lets other code provide the playlist that the next expand or save request uses, without a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException from the save all fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null)
				return;

			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(saveIntent);
				// Returning here skips the shared error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (settings != null)
			editor = settings.edit();
		if (editor != null) {
			editor.putString("STATUS", status.name());
			// commit writes synchronously on the worker thread, so a readStatus that follows sees
			// the new value.
			editor.commit();
		}
	}

	/**
	 * Sends the current status name, plus whichever of file name and playlist id is non-null;
	 * receivers tell failures apart by the status extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLIST_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static final String PLAYLIST_MAX_AGE = "com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These checks read the stored status, not the field, so they work from any context even when
	 * no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, which runs before any onHandleIntent call, so every broadcast has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a pending or running load or expansion is marked
		// cancelled, and the worker tests isCancelled after it returns.
		if (status != PlaylistStatus.SAVING && fileTask != null
				&& (fileTask.isRunning() || fileTask.isPending()))
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				// Stored before the file name is checked, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
				// A missing extra gives the one-day default, while newLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MAX_AGE,
						MAX_AGE_MILLIS);

				// No file name given
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// load the local playlist; one that is too old counts as not loaded
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Tested after loadPlaylist because a cancel can arrive while it runs; a cancel
				// wins even over a successfully loaded playlist.
				if (cancelled
						|| (fileTask != null && fileTask.isCancelled())
						|| (expander != null && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(PLAYLIST_FILENAME, filename);
						loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}


				// Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra says which one.
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(PLAYLIST_STATUS, status.name());
				loadedIntent.putExtra(PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
			} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist1 = currentPlaylist;
				Playlist playlist2 = null;
				if (playlist1 != null) {
					String playlistId = playlist1.id;
					// Each id defaults to 0 when missing, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// pass all four.
					int filesResId = intent.getIntExtra(MRL_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int songsResId = intent.getIntExtra(SONGS_RES_ID, 0);
					int typesResId = intent.getIntExtra(TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(PLAYLIST_FILENAME);
					// A null file name passes the empty-string test, so a save can be requested
					// without a name, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(PLAYLIST_SAVE_AFTER, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist1.id);
						return;
					} else if (playlist1 != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes id, title, base URL, album, artist and artwork
							// from the current playlist and builds a second playlist from the four
							// parallel arrays.
							expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
							if (expander != null) {
								expander.baseUrl = playlist1.baseUrl;
								expander.album = playlist1.album;
								expander.artist = playlist1.artist;
								expander.artwork = playlist1.artwork;
							    playlist2 = expander
									.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
											resources.getStringArray(songsResId), resources.getStringArray(typesResId))
									.build();
							}
						}
					}

					// A cancel that arrives during expansion wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist1.id);
						return;
					} else if (playlist2 != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist from before expansion, while
						// currentPlaylist and the broadcast get the expanded one.
						AudioService.onPlaylistExpanded(playlist1);
						if (playlist2 != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist2;
							expandedIntent.putExtra(PLAYLIST_ID, playlist2.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the broadcast on the same thread, so status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist2, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment, which may be null and then
				// yields ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra(PLAYLIST_FILENAME);
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// The cancel was acted on in onStartCommand; this queued copy has nothing left to
				// do.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job in
		// progress instead of waiting behind it; stopSelf then also leads to onDestroy.
		if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

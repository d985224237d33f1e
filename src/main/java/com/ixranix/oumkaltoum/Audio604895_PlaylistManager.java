/*
 * Runs playlist work on a background worker queue: it loads a playlist from a file, expands the
 * current playlist with track arrays from string-array resources, and saves it. onHandleIntent
 * dispatches each queued Intent by action, while onStartCommand and onDestroy run on the main
 * thread and cancel the running loader or expander through volatile fields. Every status change
 * goes through setStatus, which mirrors it into SharedPreferences for the static is...() queries.
 * Results go out as local broadcasts carrying the filename, playlist id or status. The static
 * currentPlaylist is what EXPAND and SAVE act on, and successful LOAD and EXPAND replace it.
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
 * IntentService that loads, expands and saves the (global/singleton) current Playlist
 * in the background. Callers send Intents to it and are notified through local
 * broadcasts when it's done. The current status is also kept in SharedPreferences
 * so that it can be checked from elsewhere.
 */
public class Audio604895_PlaylistManager extends IntentService
{
	// This is the Intent we'll receive.
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String EXTRA_FILENAME = "com.example.oumkaltoum.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum allowed age of the loaded playlist; 0 turns the age check off, and when the extra is
	 * absent onHandleIntent uses 86400000 ms, which is 24 hours.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Resource ids of four string arrays, passed in order as files, titles, descriptions and track
	 * types to the expander; all four are read, so each must name an existing array.
	 */
	static final String EXTRA_FILES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The save after expanding writes to EXTRA_FILENAME through savePlaylist, which reports
	 * ERROR_SAVING when that name is null or empty.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Acted on in onStartCommand on the main thread, so it can stop work already running on the
	 * worker thread; the queued copy does nothing in onHandleIntent.
	 */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Error broadcasts carry EXTRA_STATUS with the status name at the time of sending, plus the
	 * filename or playlist id when known.
	 */
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	static final String EXTRA_STATUS = "com.example.oumkaltoum.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.example.oumkaltoum.PlaylistManager.extra.PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives each service instance and can be read through getCurrentPlaylist by
	 * other classes.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL in onStartCommand and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	public Audio604895_PlaylistManager() {
	    super("Audio604895_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading Replacement Playlist
	 */
	static Intent createLoadIntent(Context context, String Filename) {
		// A max age of 0 disables the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604895_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, Filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads some Playlist. Creates a new PlaylistLoader object to load the Playlist.
	 * This is long-running, so don't put this on the UI thread.
	 */
	private Playlist loadPlaylist(String Filename, long maxAgeInMillisecs) {
		Playlist replacement = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load against
				// the loader's timestamp.
				long t = System.currentTimeMillis();
				loader.load(this, Filename);
				// Null is returned; a failed load sets ERROR_LOADING, a cancelled one leaves the
				// status as the caller set it.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: nothing to return
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long age = t - loader.timestamp;
					// Example: with t = 10000, timestamp = 4000 and maxAge = 5000, age is 6000 and
					// the playlist is STALE; a timestamp after t gives a negative age, also STALE,
					// and maxAge 0 skips this test.
					if (maxAgeInMillisecs > 0L && (age < 0L || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh playlist is returned and passed to AudioService;
						// onHandleIntent then makes it current and broadcasts it.
						replacement = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(replacement);
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null unless the playlist loaded and passed the age check; the status field tells the
		// caller which case happened.
		return replacement;
	}
	
	/**
	 * Reads the status that setStatus committed, so other components can check it; UNKNOWN if none
	 * was stored yet, and valueOf throws IllegalArgumentException for a stored name that is not a
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.example.oumkaltoum.Audio604895.PlaylistManager",
				Context.MODE_PRIVATE);		
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.example.oumkaltoum.Audio604895.PlaylistManager" + ".";
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves the given Playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist p, String Filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (p != null && Filename != null && !"".equals(Filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save runs through a loader wrapping p, stored in the loader field; while status
			// is SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, Filename);
					setStatus(PlaylistStatus.SAVED);
					Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_SAVED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FILENAME, Filename);
					broadcastManager.sendBroadcast(msg);
					// Returning skips the error path below, which serves both rejected input and
					// an IOException.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(Filename, null);
	}
	
	/**
	 * Updates the field used in broadcasts and commits the name synchronously, so getStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences.Editor editor = null;
		SharedPreferences settings = this.getSharedPreferences(
				"com.example.oumkaltoum.Audio604895.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
		}
		if (editor != null) {
			// Also save it to SharedPreferences so that the status can be
			// checked from other components.
			editor.putString("STATUS", status.name());
			editor.commit();
		}					
	}
	
	/**
	 * Callers set the status first, because the status name in the broadcast is read from the
	 * field here.
	 */
	private void broadcastError(String Filename, String PlaylistId) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);			
		msg.putExtra(EXTRA_STATUS, status.name());
		if (Filename != null) {
			msg.putExtra(EXTRA_FILENAME, Filename);
		}
		if (PlaylistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, PlaylistId);
		}
		broadcastManager.sendBroadcast(msg);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; a running or pending load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so isLoadingOrExpanding reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				String Filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (Filename != null && !"".equals(Filename)) {
					Playlist p = loadPlaylist(Filename, maxAgeInMillisecs);
					// Cancellation is checked after the load returns, so a cancel during the load
					// turns any result into CANCELLED_LOADING and the playlist is not made
					// current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(Filename, null);
					}
					// And okay so we successfully got one.						
					else if (p != null) {
						if (p != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Make it the current Playlist.
							currentPlaylist = p;
							msg.putExtra(EXTRA_FILENAME, Filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(msg);
						}
					}
					// So we got nothin'.
					else {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);			
						// The status here is what loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, Filename);
						broadcastManager.sendBroadcast(msg);
					}
				}
				else {
					// A null or empty filename is rejected before any loading.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(Filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is set before the null check, so a missing current playlist ends in
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String PlaylistId = p.id;
				Playlist expanded = null;
				int FilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int TitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int DescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int TrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String Filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: a null filename makes the first test true, so saving depends only on
				// the boolean extra, and savePlaylist then rejects the null name.
				boolean saveAfterExpanding = (!"".equals(Filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
				);
				// A cancel received before this point stops the expansion before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else if (p != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander starts from the current id and title, and the fields below
						// copy creator, language, category and version so the built playlist keeps
						// them.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							String[] Files = r.getStringArray(FilesResId);
							String[] Titles = r.getStringArray(TitlesResId);
							String[] Descriptions = r.getStringArray(DescriptionsResId);
							String[] TrackTypes = r.getStringArray(TrackTypesResId);
							
							expander.creator = p.creator;
							expander.language = p.language;
							expander.category = p.category;
							expander.version = p.version;
							
							// If the expander is cancelled while this runs, the check below
							// reports CANCELLED_EXPANDING instead of using the result.
							expanded = expander.expand(Files, Titles, Descriptions, TrackTypes).build();
						}
					}						
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, PlaylistId);
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives p, the playlist before expansion; the expanded one
					// becomes current just after.
					AudioService.onPlaylistExpanded(p);
					if (expanded != null) {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(msg);
					}
					// Saving comes after the EXPANDED broadcast, so listeners get it even if the
					// save then fails with its own error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expanded, Filename); 
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, PlaylistId);
				}
			}
			// Saving without a current Playlist or a filename gets you an error broadcast back.
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				savePlaylist(p, intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancel is a no-op here since the actual cancellation will kick in
			// in onStartCommand().
			else if (ACTION_CANCEL.equals(action)) {
				// No-op
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel act while
	 * onHandleIntent is still busy with an earlier load or expansion.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation; super still queues
				// the intent, and onHandleIntent ignores it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

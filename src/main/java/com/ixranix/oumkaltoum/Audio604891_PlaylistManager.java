/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread. Each
 * step records a PlaylistStatus in a volatile field and in SharedPreferences, so other components
 * can poll it through readStatus, isLoading, isExpanding and isSaving. Each outcome is announced
 * by a local broadcast. Expand and save act on the static currentPlaylist, so a load or
 * setCurrentPlaylist must come first. ACTION_CANCEL is caught in onStartCommand on the main
 * thread, where it sets the cancel flags that the worker checks between steps.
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

public class Audio604891_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, so it is volatile;
	 * broadcastError reports this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and checked by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the load or save job in progress, so onStartCommand and onDestroy can mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expand job in progress, so that it can be cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and LOAD and
	 * EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;
	
	public static final String ACTION_LOAD = "com.example.oumkaltoum.Audio604891.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.example.oumkaltoum.Audio604891.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.example.oumkaltoum.Audio604891.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.example.oumkaltoum.Audio604891.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.example.oumkaltoum.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.oumkaltoum.Audio604891.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.oumkaltoum.Audio604891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.oumkaltoum.Audio604891.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.oumkaltoum.Audio604891.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.example.oumkaltoum.Audio604891.PlaylistManager.broadcast.ERROR";

	
	public static final String EXTRA_STATUS = "com.example.oumkaltoum.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.example.oumkaltoum.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PREFS_FILENAME = "com.example.oumkaltoum.Audio604891.PlaylistManager";
	
	
	/**
	 * 86,400,000 ms, which fits in an int; it is the max age used when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final int MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
	
	public Audio604891_PlaylistManager() {
		super(Audio604891_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns UNKNOWN when there are no prefs or no STATUS key; setStatus stores name(), which
	 * valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return PREFS_FILENAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		 Audio604891_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error; every case
	 * except cancel sets a status, and on cancel the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null; 
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try {
				// Taken before loading, so the time the load takes does not count toward the
				// playlist's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (this.loader.isCancelled()) {
					return playlist;
				}
				
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				long loadedAgeMillisecs = currentTimeMillisecs - loader.timestamp;
				
				// With a max of 86,400,000 and a timestamp two days old, the age is 172,800,000,
				// which exceeds the max, so the result is STALE and null is returned; a timestamp
				// in the future gives a negative age and is also treated as stale.
				if (maxAgeMillisecs > 0 && (loadedAgeMillisecs < 0 || loadedAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/** Creates an intent, with action set to Audio604891_PlaylistManager.ACTION_LOAD,
	 *  that loads the playlist regardless of its age.
	 *  
	 * @param context
	 * 
	 * @param filename  The filename of the playlist.
	 *  
	 * @return The new intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 skips the age check in loadPlaylist, so a playlist of any age is
		// accepted.
		return new Intent(Audio604891_PlaylistManager.ACTION_LOAD, null, context,
						  Audio604891_PlaylistManager.class)
						  .putExtra(EXTRA_FILENAME, filename)
						  .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	
	/** Saves the playlist.
	 * 
	 * @param playlist 	The Playlist object to be saved
	 * @param filename 	The filename of the saved file.
	 * 					If null or blank, an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
		
			if (this.loader == null) {
				return;
			}

			try {
				// An IOException here leaves the try block without reaching the return, so control
				// falls through to ERROR_SAVING and the error broadcast.
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
			
				intent.setAction(Audio604891_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio604891_PlaylistManager.EXTRA_FILENAME, filename);
				
				this.broadcastManager.sendBroadcast(intent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers set the failure status before
	 * calling this; the filename and ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio604891_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio604891_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(Audio604891_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(Audio604891_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading, and isSaving also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, because every broadcast path uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly and the expander through cancel();
	 * both are reached only while pending or running.
	 */
	@Override
	public void onDestroy() {
		// Stop unfinished work, unless a save is in progress
		if (this.status != PlaylistStatus.SAVING && this.loader != null
			&& (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expander != null
			&& (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the work starts, so isLoading reports true while loading.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent sets it to 0.
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);	// default to 1 day
				
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent loadIntent = new Intent();
						
						loadIntent.setAction(Audio604891_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist see the
						// new playlist.
						Audio604891_PlaylistManager.currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						this.broadcastManager.sendBroadcast(loadIntent);
					}
					else {
						// A null result without cancel means loadPlaylist has already set the
						// failure status sent below.
						Intent loadIntent = new Intent();
						
						loadIntent.setAction(Audio604891_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						
						this.broadcastManager.sendBroadcast(loadIntent);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Read into a local once, so a later setCurrentPlaylist call does not change the
				// source during the expansion.
				final Playlist condensedPlaylist = currentPlaylist;

				if (condensedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				final String condensedPlaylistId = condensedPlaylist.id;
				
				// The four IDs name string arrays that are read from resources and passed to
				// expand together.
				final int filesResId = intent.getIntExtra(Audio604891_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio604891_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio604891_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio604891_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String playlistFilename = intent.getStringExtra(Audio604891_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = 
					!"".equals(playlistFilename)
					&& intent.getBooleanExtra(Audio604891_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// A cancel that arrived before this point stops the job before any resources are
				// read.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, condensedPlaylist.id);
					return;
				}
				else if (condensedPlaylist != null) {
					final Resources res = this.getResources();
				
					if (res != null) {
						// Stored in the field before any work, so onStartCommand or onDestroy can
						// cancel it mid-expansion.
						this.expander = new Playlist.PlaylistExpander(condensedPlaylist.id, condensedPlaylist.title);

						if (this.expander != null) {
							final String[] filesArray = res.getStringArray(filesResId);
							final String[] titlesArray = res.getStringArray(titlesResId); 
							final String[] descriptionsArray = res.getStringArray(descriptionsResId);
							final String[] trackTypesArray = res.getStringArray(trackTypesResId);
					
							final Playlist.PlaylistExpander pe = this.expander;
												
							// The expanded playlist keeps the condensed one's description, source,
							// author and version.
							pe.description = condensedPlaylist.description;
							pe.source = condensedPlaylist.source;
							pe.author = condensedPlaylist.author;
							pe.version = condensedPlaylist.version;
							
							playlist = pe.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										 .build();
						}
					}
				}
				
				// Cancellation wins over a built playlist, so a late cancel still reports
				// CANCELLED_EXPANDING.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, condensedPlaylistId);
				}
				else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the condensed playlist, not the expanded one built
					// above.
					AudioService.onPlaylistExpanded(condensedPlaylist);
					
					if (playlist != null) {
						Intent expandIntent = new Intent();
						
						expandIntent.setAction(Audio604891_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before any save, so an ACTION_SAVE
						// that comes later saves the expanded playlist.
						Audio604891_PlaylistManager.currentPlaylist = playlist;
						expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						this.broadcastManager.sendBroadcast(expandIntent);
					}
					
					// The save moves the status on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, playlistFilename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, condensedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(Audio604891_PlaylistManager.EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel reaches a job the worker is
	 * busy with; super still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// Asks the service to stop once the flags are set.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

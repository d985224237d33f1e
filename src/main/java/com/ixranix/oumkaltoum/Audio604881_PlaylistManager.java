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
 * An IntentService for loading and saving the playlist file,
 * or expanding a playlist with tracks from the app resources.
 * Sends local broadcast notifications to this object's owner.
 */
public class Audio604881_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives this service instance, which stops once its queue is empty. It is
	 * replaced by a LOAD, an EXPAND or setCurrentPlaylist(), and is null until one of them sets
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	/** Status of this playlist manager.
	 * It is also stored in the settings so that it can be read
	 * from outside of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate(), which runs before any intent is handled. Every broadcast from this class
	 * goes through it, so only receivers in this app process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** Handle a load or save request (handled in onHandleIntent(), called by the system) */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/** Handle an expand request (handled in onHandleIntent(), called by the system) */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Playlist loading/expanding was cancelled */
	private volatile boolean cancelled;
	
	/**
	 * The system builds the service with this no-argument constructor. The name labels the
	 * IntentService worker thread.
	 */
	public Audio604881_PlaylistManager() {
		super("Audio604881_PlaylistManager");
	}
	/**
	 * Builds a LOAD intent for the given file. The max age is 0 * 24 * 60 * 60 * 1000 = 0, and
	 * loadPlaylist() treats any max age <= 0 as no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(PlaylistManagerActions.LOAD, null, context, Audio604881_PlaylistManager.class);
    	ret.putExtra(Extra.FILENAME, filename);
    	
    	// If we retrieved the playlist this session, reload the playlist to check
    	// for updates.
    	// Parameter max age = 0 days * 24 hours * 60 minutes * 60 seconds * 1000 msecs
    	long maxAgeMillisecs = 0 * 24 * 60 * 60 * 1000;
    	// Because this extra is always present here, the 24-hour default in onHandleIntent()
    	// applies only to LOAD intents built without it.
    	ret.putExtra(Extra.MAX_AGE_MILLISECS, maxAgeMillisecs);
    	return ret;
	}
	
	/** Load the playlist file and return the playlist, or null. */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
     	// Returns null on a cancelled or failed load, a stale file, a missing file or an I/O
     	// error, and status records which one. AudioService is told only on success.
     	Playlist ret = null;

     	// Load the playlist XML file
     	playlistFile = new Playlist.PlaylistLoader();
    	if(playlistFile != null) {
    		try {
    			// The time is taken before load(), so the load time is not counted in the age.
    			// Example: a file stamped 30 minutes ago has age 1,800,000 ms, which is within the
    			// 86,400,000 ms default.
    			long currentTimeMillisecs = System.currentTimeMillis();
    			playlistFile.load(this, filename);
    			// A cancel returns without setting a status, which onHandleIntent() then reports.
    			if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
    				if(playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    				return ret;
    			}
    			
    			// Check cache validity.
    			long cacheAgeInMilliseconds = currentTimeMillisecs - playlistFile.timestamp;
    			// A max age <= 0 accepts the file whatever its timestamp. Otherwise a negative age
    			// (timestamp in the future) counts as stale.
    			if(maxAgeMillisecs <= 0L ||
    				(cacheAgeInMilliseconds >= 0L && cacheAgeInMilliseconds <= maxAgeMillisecs)) {
    				// Not cancelled, so parse it
    				ret = playlistFile.getPlaylist(this);
    				
    				// AudioService gets the playlist here, before onHandleIntent() sends
    				// PLAYLIST_LOADED.
    				setStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(ret);
    				return ret;
    			}
    			
    			// Cache is stale
    			setStatus(PlaylistStatus.STALE);
    		} catch (FileNotFoundException e) {
    			// File not found
    			// Return no playlist but record the status
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
        		// FileNotFoundException is a subclass of IOException and is caught first, so only
        		// other I/O errors reach this block.
        		e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
     	}

     	return ret;
	}
	
	/** Save the playlist to a file. */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A missing playlist or an empty or null name fails before any file is touched. The ERROR
		// broadcast then has no FILENAME extra when the name is null.
		if(currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy() leaves the loader running, so a save in progress
		// is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		// Save the playlist XML file
		playlistFile = new Playlist.PlaylistLoader(currentPlaylist);
    	if(playlistFile != null) {
    		try {
    			// PLAYLIST_SAVED is sent only if save() returns without throwing.
    			playlistFile.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent intent = new Intent();
    			intent.setAction(PlaylistManagerBroadcasts.PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(Extra.FILENAME, filename);
    			broadcastManager.sendBroadcast(intent);
     		} catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
    		}
     	}
	}
	
	/** Retrieve from settings the status of this playlist manager. */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Reads the status that setStatus() stored, so any context in the app can query it without
		// binding. The result is UNKNOWN if no status was ever stored.
		SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException for a string that is not a constant name.
			// Stored values come from name(), so renaming a PlaylistStatus constant breaks values
			// already stored.
			ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/** Name for the preferences file that holds the status. */
	private static final String PLAYLIST_MANAGER_SETTINGS =
		"com.example.oumkaltoum.Audio604881.PlaylistManager";
	
	/** Prefix of the actions that this class responds to
	 * or sends as broadcasts. */
	public static String getActionPrefix() {
		// Every action and broadcast constant below starts with this string.
		return "com.example.oumkaltoum.Audio604881.PlaylistManager.";
	}
	
	/** Action constants used with broadcasts */
	public static final class PlaylistManagerBroadcasts {
		/** Loading, expanding or saving a playlist failed */
		public static final String ERROR = "com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.ERROR";

		/** The requested playlist was successfully loaded from a file. */
		public static final String PLAYLIST_LOADED = "com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_LOADED";

		/** Expanding the playlist succeeded. */
		public static final String PLAYLIST_EXPANDED = "com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

		/** Loading the requested playlist failed. */
		public static final String PLAYLIST_NOT_LOADED = "com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

		/** The playlist was successfully saved to a file. */
		public static final String PLAYLIST_SAVED = "com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_SAVED";
	}
	
	/** Action constants passed in the intent used to start this service */
	public static final class PlaylistManagerActions {
		/** Cancel loading or expanding this playlist. */
		public static final String CANCEL = "com.example.oumkaltoum.Audio604881.PlaylistManager.action.CANCEL";
		
		/** Expand the current playlist. */
		public static final String EXPAND = "com.example.oumkaltoum.Audio604881.PlaylistManager.action.EXPAND";
		
		/** Load the requested playlist from a file. */
		public static final String LOAD = "com.example.oumkaltoum.Audio604881.PlaylistManager.action.LOAD";
		 
		/** Save the current playlist to a file. */
		public static final String SAVE = "com.example.oumkaltoum.Audio604881.PlaylistManager.action.SAVE";
	}
	
	/** Extra constants used with intents to describe the playlist or error */
	public static final class Extra {
		/** Filename of the playlist */
		public static final String FILENAME = "com.example.oumkaltoum.PlaylistManager.extra.FILENAME";
		
		/** Maximum age of the locally cached file, if one exists, in milliseconds */
		public static final String MAX_AGE_MILLISECS = "com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		/** ID of the playlist (not filename) */
		public static final String PLAYLIST_ID = "com.example.oumkaltoum.PlaylistManager.extra.PLAYLIST_ID";
		
		/** Resource id of array of filenames associated with tracks to be added to the playlist */
		public static final String FILES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID";
		
		/** Resource id of array of titles for tracks to be added to the playlist */
		public static final String TITLES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID";
		
		/** Resource id of array of brief descriptions for tracks to be added to the playlist */
		public static final String DESCRIPTIONS_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		
		/** Resource id of array of types for tracks to be added to the playlist */
		public static final String TRACK_TYPES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
		/** Save the playlist to file after expanding it */
		public static final String SAVE_AFTER_EXPANDING = "com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
		/** Status of this playlist manager. Sent with the error
		 * and the "not loaded" broadcasts. */
		public static final String STATUS = "com.example.oumkaltoum.PlaylistManager.extra.STATUS";
	}

	/**
	 * We have an intent to respond to. Handle the intent asynchronously on a worker thread.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 * 
	 * We need a non-empty FILENAME extra to load a playlist, or
	 * FILES_RES_ID and the other resource id extras for expanding a playlist.
	 * This class keeps the current Playlist if one was loaded or expanded.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    // Runs on the single worker thread, one queued intent at a time and in arrival order. A
	    // null intent is ignored.
	    if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManagerActions.LOAD.equals(action)) {
            	// Set first so that status readers see LOADING for the whole job, including the
            	// empty-filename failure below.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extra.FILENAME);
                // Without the extra, the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                // Fetch playlist
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
         		// A CANCEL is handled on the main thread in onStartCommand(), so it may land while
         		// loadPlaylist() runs. Checking afterwards means a cancelled load never becomes
         		// the current playlist.
         		if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			// If Activity is waiting for a response from this service, send one
        			broadcastError(filename, null);
                    return;
				}
                
                // currentPlaylist is replaced before sendBroadcast(), so receivers that call
                // getCurrentPlaylist() see the new playlist.
                if(newPlaylist != null) {
                	// Playlist was found. Notify that we're done
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PlaylistManagerBroadcasts.PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Make this the current playlist
                    currentPlaylist = newPlaylist;
                    loadedIntent.putExtra(Extra.FILENAME, filename);
                    loadedIntent.putExtra(Extra.PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                	// Playlist was not found. Send an error and notify that we're done
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PlaylistManagerBroadcasts.PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why the load failed: NOT_FOUND, STALE or ERROR_LOADING.
                    loadedIntent.putExtra(Extra.STATUS, status.name());
                    loadedIntent.putExtra(Extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else  if (PlaylistManagerActions.EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Read in data
    			final Playlist oldPlaylist = currentPlaylist;
    			// The id stays null only when there is no current playlist. The ERROR broadcast
    			// then has neither a filename nor an id.
    			String playlistId = null;
    			if(oldPlaylist != null) {
    				playlistId = oldPlaylist.id;
    			} else {
    				// There is no playlist to expand
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
        			// If Activity is waiting for a response from this service, send one
        			broadcastError(null, playlistId);
        			return;
    			}
            	// A missing resource id extra defaults to 0. 0 is never a valid resource id, so
            	// getStringArray() would throw Resources.NotFoundException for it.
            	int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0),
            		titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0),
            		descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0),
            		typesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(Extra.FILENAME);
            	// A null filename passes this check. savePlaylist() then reports ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) && 
        			intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

            	// Expand playlist
        		Playlist newPlaylist = null;
        		// A cancel received before expanding skips the resource reads, and newPlaylist
        		// stays null.
        		if(cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, oldPlaylist.id);
        			return;
        		} else if(oldPlaylist != null) {
            		// Get the track strings
                	Resources resources = getResources();
                	if(resources != null) {
	            		// Kept in a field so that a CANCEL in onStartCommand() or onDestroy() can
	            		// stop it while addTracks() runs.
	            		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
	                	if(expander != null) {
		            		String[] responses = resources.getStringArray(filesResId),
		            			titles = resources.getStringArray(titlesResId),
		            			descriptions = resources.getStringArray(descriptionsResId),
		            			types = resources.getStringArray(typesResId);

		            		// Carries the old playlist's metadata over, so the expanded playlist
		            		// keeps its description, language, author and version.
		            		expander.description = oldPlaylist.description;
		            		expander.language = oldPlaylist.language;
		            		expander.author = oldPlaylist.author;
		            		expander.version = oldPlaylist.version;

		            		newPlaylist = expander.expand(responses, titles, descriptions, types).build();
	                	}
                	}
                }
                
        		// A cancel during addTracks() or build() discards the result, and currentPlaylist
        		// keeps the old playlist.
        		if(expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			// If Activity is waiting for a response from this service, send one
        			broadcastError(null, playlistId);
                    return;
				}
    			if(newPlaylist != null) {
    				// Notify that the playlist was expanded
    				setStatus(PlaylistStatus.EXPANDED);
    				// Notify the audio service
                	AudioService.onPlaylistExpanded(oldPlaylist);
    				
                    // Handle the result
                    if(newPlaylist != null) {
                        // currentPlaylist is replaced before the broadcast, so receivers read the
                        // expanded playlist.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PlaylistManagerBroadcasts.PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Make this the current playlist
                        currentPlaylist = newPlaylist;
                        loadedIntent.putExtra(Extra.PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    
    				// If requested, save the playlist
    				if(saveAfterExpanding) {
    					// Runs after the EXPANDED broadcast, so the final status is SAVED or
    					// ERROR_SAVING rather than EXPANDED.
    					savePlaylist(newPlaylist, filename);
    				}
    			} else {
    				// Notify that the playlist could not be expanded
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			// If Activity is waiting for a response from this service, send one
        			broadcastError(null, playlistId);
    			}
            } else  if (PlaylistManagerActions.SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(Extra.FILENAME);
            	
           		// A null current playlist or an empty filename is reported as ERROR_SAVING by
           		// savePlaylist().
           		savePlaylist(currentPlaylist, filename);
            } else  if (PlaylistManagerActions.CANCEL.equals(action)) {
            	// Nothing to do.
            }
        }
	}

	// Cancel playlist loading and expanding at once, before the queued intents are handled
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. This lets a CANCEL reach the job in
        // progress, which a queued CANCEL would only reach after that job ended.
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManagerActions.CANCEL.equals(action)) {
            	cancelled = true;
            	if(playlistFile != null) {
            		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if(expander != null) {
            		expander.cancel();
            	}
              	// Stops the service. Intents still waiting in the queue are not handled.
              	stopSelf();
            }
        }
            
        // Queues the intent, including a CANCEL, which onHandleIntent() then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/** Get the local broadcast manager */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Cancel any loading or expanding that is still in progress */
	@Override
	public void onDestroy() {
		// A save is left to finish; only loads and expansions are cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The volatile field serves readers in this process. commit() writes the preferences
		// synchronously, so getStatus() sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/** Notify owner that the playlist is unavailable (on an error) */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManagerBroadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Describe the error
		intent.putExtra(Extra.STATUS, status.name());
		if(filename != null) {
			intent.putExtra(Extra.FILENAME, filename);
		}
		if(currentPlaylistId != null) {
			intent.putExtra(Extra.PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Get the current playlist or null */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Find out whether we're expanding the playlist. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The status is read from stored settings, so it keeps the last value written even after
		// the service or process has stopped.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/** Find out whether we're currently loading or expanding the playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/** Find out whether we're currently saving or expanding the playlist. */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/** Set the modified playlist as the current playlist cached by this playlist manager. */
	static void setCurrentPlaylist(Playlist modifiedPlaylist) {
		// Only replaces the cached playlist. Nothing is written to a file until a SAVE intent is
		// handled.
		currentPlaylist = modifiedPlaylist;
	}
}

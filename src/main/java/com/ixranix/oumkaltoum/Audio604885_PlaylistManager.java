/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a LocalBroadcastManager broadcast. Progress is kept as a PlaylistStatus in a volatile field
 * and also persisted to private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. onHandleIntent dispatches on the action: load reads a file with a
 * PlaylistLoader and checks its age, expand builds a new playlist from currentPlaylist plus
 * string-array resources, and save writes currentPlaylist back out. The static currentPlaylist is
 * replaced on each successful load or expand broadcast, so an expand or save needs a prior load or
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand on the main thread, which
 * flags the in-flight loader and expander so the worker sees it once its call returns.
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
public class Audio604885_PlaylistManager extends IntentService {
	/**
	 * Action strings matched against intent.getAction() in onHandleIntent and, for cancel, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.example.oumkaltoum.Audio604885.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "com.example.oumkaltoum.Audio604885.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.oumkaltoum.Audio604885.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.oumkaltoum.Audio604885.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them, each with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so getPrefix does not
	 * match them.
	 */
	private static final String EXTRA_FILENAME = "com.example.oumkaltoum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.example.oumkaltoum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.oumkaltoum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource ids of string arrays read in the expand branch; a missing extra defaults to 0,
	 * which getStringArray rejects with Resources.NotFoundException.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Keys used to read/write to shared preferences.
	private static final String PLAYLIST_MANAGER_PREFS = "com.example.oumkaltoum.Audio604885.PlaylistManager";
	/**
	 * setStatus stores the enum name under this key and getStatus parses it with valueOf, so
	 * renaming a PlaylistStatus constant makes older stored values throw IllegalArgumentException.
	 */
	private static final String PROPERTY_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread but read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and stays set for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604885_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	/**
	 * commit() writes synchronously, so a getStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PROPERTY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Falls back to UNKNOWN when nothing was ever stored; the stored value outlives both the
	 * service and the process.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PROPERTY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * For example, a stored LOADING or EXPANDING gives true, while FRESH gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	public Audio604885_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio604885_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A null intent skips the cancel check and goes straight to IntentService, and
    	// onHandleIntent then ignores it.
    	if (intent == null) { return super.onStartCommand(intent, flags, startId); }
		String action = intent.getAction();
		// Cancel is handled here because onStartCommand runs at once on the main thread, whereas a
		// queued intent would wait until the current work item finishes.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
    	
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is the one writing the file, so it is left to finish; otherwise
    	// a pending or running loader is marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {return;}
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is set before validation, so an empty filename replaces it with
        	// ERROR_LOADING.
        	setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Defaults to a max age of one day.
    		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        	// The flag and both worker objects are checked, since a cancel may land during the
        	// load and an expander may remain from an earlier expand in this instance.
        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
            if (playlist != null) {
            	broadcastLoadedPlaylist(playlist, filename);
            }
            else {
                // The NOT_LOADED broadcast carries whatever status loadPlaylist left, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
    	}
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
    		// Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must come
    		// first.
    		final Playlist source = currentPlaylist;
    		if (source == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		
    		int audioFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int audioTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int audioDescRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int audioTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		// The source id is captured up front so that every error broadcast below names the
    		// playlist being expanded.
    		String sourceId = source.id;
    		
    		Playlist playlist = null;
    		
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, sourceId);
    			return;
    		}
    		else if (source != null) {
    			Resources res = this.getResources();
    			if (res != null) {
    				expander = new Playlist.PlaylistExpander(source.id, source.title);
    				
    				if (expander != null) {
    	    			String[] paths = res.getStringArray(audioFilesRes);
    	    			String[] titles = res.getStringArray(audioTitlesRes);
    	    			String[] descs = res.getStringArray(audioDescRes);
    	    			String[] types = res.getStringArray(audioTypesRes);
    	    			
    	    			expander.startDate = source.startDate;
    	    			expander.endDate = source.endDate;
    					expander.maxSeq = source.maxSeq;
    	    			expander.source = source.source;
    	    			
    	    			playlist = expander.expand(paths, titles, descs, types).build();
    				}
    			}
    		}
    		
    		// A cancel during expansion wins even if a playlist was built, and it yields
    		// CANCELLED_EXPANDING.
    		if ((expander != null) && expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, sourceId);
    			return;
    		}
    		if (playlist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			
    			// AudioService gets the source playlist; broadcastExpandedPlaylist then makes the
    			// expanded one current.
    			AudioService.onPlaylistExpanded(source);
    			
    			if (playlist != null) {
    				broadcastExpandedPlaylist(playlist);
    			}
    			
    			// Saving runs in the same worker call, so status moves from EXPANDED to SAVING,
    			// then to SAVED or ERROR_SAVING.
    			if (shouldSave) {
    				savePlaylist(playlist, filename);
    			}
    		}
    		else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, sourceId);
    		}
    	}
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
            
    		// Saves whatever is current; a null current playlist or an empty filename ends in
    		// ERROR_SAVING.
    		Playlist playlist = currentPlaylist;
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand().
        }
    }
    
	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename The name of the playlist file.
	 * @param maxAgeMillis The max allowed age of the playlist; ignored unless positive.
	 * @return The loaded playlist, or null if it is stale, cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Each load replaces the field, so a cancel or onDestroy acts on this load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			// The time is taken before loading, so the age is measured from the start of the load.
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				return null;
			}
			
			long timeLastModified = loader.timestamp;
			long ageMillis = timeNow - timeLastModified;
			
			// A positive max age rejects playlists modified too long ago or with a modification time in the future.
			if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			 
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
        	AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns the prefix shared by the action and broadcast names, which lets callers build or
	 * match them.
	 */
	public static String getPrefix() {
		return "com.example.oumkaltoum.Audio604885.PlaylistManager.";
	}
	
	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so receivers that call getCurrentPlaylist
        // see the new playlist.
        setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastExpandedPlaylist(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status in effect at send time, which is why callers set the status before
		// calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        
        try {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused for saving, and onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Notify any listeners that the playlist has been saved.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}

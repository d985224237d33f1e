/*
 * Runs one screen that lists a playlist of audio tracks above a row of player controls, and keeps
 * that screen in step with two bound services: AudioService, which plays audio, and
 * AudioCacheService, which downloads tracks and keeps a record for each. The playlist is either
 * built at once from resource arrays or requested from Audio604883_PlaylistManager, which replies
 * through local broadcasts that PlaylistManagerReceiver turns into a new list and a refreshed
 * view. Playback events come back the same way through AudioServiceReceiver, and CacheSyncTask
 * runs in the background to bring cache records in line with the files on disk and the current
 * playback state. Shuffle and repeat modes live in shared preferences, so the screen's list, the
 * service's list and the icons all read them from one place. The long-press menu of each row sets
 * tracks as ringtones, shares them, shows track information through two managed dialogs, and
 * downloads or deletes them.
 */
package com.ixranix.oumkaltoum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles its own button clicks, row clicks and row context menus, which is why
 * refreshPlaylistView passes this as the context and as both listeners when it builds the
 * PlaylistAdapter.
 */
public class Audio604883 extends AndromoActivity
                           implements View.OnClickListener,
                           PlaylistAdapter.ItemClickListener,
                           PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass that brings each playlist track's cache record in line with the files on
	 * disk and with the service's playback state. It takes the playlist once, at its start, and reads
	 * everything else through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Returns Boolean.TRUE when at least one cache record was changed, and that result is what
		 * makes onPostExecute redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] objectArray) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service, nothing is read and the result is
			// false, so the list is not redrawn.
			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean syncEnabled = CacheSettings.isAutoDownloadEnabled();
				int count = 0;
				// The first loop also reconciles playing, streaming and paused states against the
				// service. The loop in the else branch only checks the downloaded flag against the
				// file, because there is no service to ask about playback.
				if (activity.audioService != null) {
					// When the service is busy with a different playlist, the current item is
					// AudioItem.empty(). In that case isCurrent is only ever used together with
					// playingCurrent, so no track of this list is treated as the playing one.
					boolean playingCurrent = playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked once per track, so cancel(true) from
						// startCacheSyncTask or onStop ends the pass between two tracks; setter
						// calls already made stay in effect.
						if (isCancelled())
							break;
						AudioItem track = playlist.getItem(i);
						if (track == null)
							continue;
						String url = track.url;
						boolean isCurrent = track.isSameAs(currentItem);
						if (activity.audioCacheService.isCached(url)) {
							CacheItem cr = activity.audioCacheService.getItem(url);
							// A record flagged as downloaded keeps its flag only while caching is
							// on and its file exists. A record that is not flagged but sits in the
							// DOWNLOADED state is either flagged, if the file is there, or reset
							// to NONE; changed is set in both of those cases.
							if (cr.downloaded) {
								if (!(cacheEnabled && activity.cachedFileExists(cr.filePath))) {
									activity.audioCacheService.setDownloaded(url, false);    // keep, not downloaded
									changed = true;
								}
							}
							else if (cr.state == CacheItem.CacheState.DOWNLOADED) {
								// make sure file really exists
								if (cacheEnabled && activity.cachedFileExists(cr.filePath)) {
									activity.audioCacheService.setDownloaded(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// The checks that follow work on the record fetched above. A QUEUED
							// record is enqueued again only when automatic download is on and the
							// track is remote and not live, which is the same test the context
							// menu uses for its download items. A record left PLAYING or STREAMING
							// for a track the service is not actually on is reset to STOPPED.
							CacheItem.CacheState state = cr.state;

							// queued items
							if (syncEnabled && (state == CacheItem.CacheState.QUEUED)) {
								boolean mightDownload =
										track.isRemote() &&
										!track.source.isLive();

								if (mightDownload) {
									activity.audioCacheService.enqueueDownload(track.url);
								}
							}

							// playing/streaming but not actually
							else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {
								if (!playingCurrent || !isCurrent) {   // not actually playing so clean up the playing/streaming state
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// mirror the current playback state of the service in the cache
						if (playingCurrent && isCurrent) {
							// This runs for the service's current track whether or not it has a
							// cache record. The record takes STREAMING, PLAYING or PAUSED from the
							// service. A stopped service leaves the record unchanged and does not
							// set changed.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// The service is not available here, so only the downloaded-flag repair from
					// the first loop is repeated, in the same order.
					count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem track = playlist.getItem(i);
						if (track == null)
							continue;
						String url = track.url;
						if (activity.audioCacheService.isCached(url)) {
							CacheItem cr = activity.audioCacheService.getItem(url);
							if (cr.downloaded) {
								if (!(cacheEnabled && activity.cachedFileExists(cr.filePath))) {
									activity.audioCacheService.setDownloaded(url, false);    // keep, not downloaded
									changed = true;
								}
							}
							else if (cr.state == CacheItem.CacheState.DOWNLOADED) {
								// make sure file really exists
								if (cacheEnabled && activity.cachedFileExists(cr.filePath)) {
									activity.audioCacheService.setDownloaded(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag is boxed because the task uses the raw AsyncTask type; onPostExecute
			// unboxes it again.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread. A task that was cancelled, or a pass that changed nothing, leaves
		 * the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object x) {
			Boolean result = (java.lang.Boolean)x;
			if (!isCancelled()) {
				if (result && (activity.recycler != null)) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Set by startCacheSyncTask before execute(); the task reads every service and the
		 * recycler through this reference.
		 */
		Audio604883 activity;
	}

	/**
	 * Registered in onStart for the cache service's LOADED broadcast and unregistered in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// the cache index is loaded: its records are brought in line with the playlist
			startCacheSyncTask();
		}
	}

	/**
	 * Handles the playback service's broadcasts. Every broadcast is ignored unless the service's
	 * playlist matches this screen's playlist, so the controls only follow playback of the list
	 * shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// The STATE extra must hold the exact name of a PlayerState constant; Enum.valueOf
			// throws on any other text, including null.
			if ("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.example.oumkaltoum.extra.STATE");
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					// Preparing shows the pause button, stops the pause blink, rewinds the bar to
					// 0 and takes the title from the service.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// seekBar is set to null in onStop, so it is looked up again here before
						// being rewound.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopTitleBlink();
						// The title is blanked when playback stops, unless it already shows the
						// no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlayerUi re-reads duration and position and posts
						// progressUpdater, so the bar starts moving again.
						refreshPlayerUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;

					// Paused hides the pause button and blinks the elapsed time through blinker
					// until the next state change stops it.
					case Paused:
						updatePlayButtons(false);
						startStatusBlink();
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so that the row markers follow the
				// player. recycler comes from onCreate and is not checked for null here.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra uses the same units as the seek bar maximum, which
				// refreshPlayerUi takes from getDuration(); a missing extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped and the title does not
				// already show no_track, new text is replaced by an empty string, which is the
				// same rule the Stopped case applies.
				String text = intent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						(audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.example.oumkaltoum.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged. TRACK_CHANGED is in the filter
				// but has no branch here, so it has no effect.
				String message = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered and unregistered together with the other receivers in onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns the playlist manager's replies into screen state. LOADED and EXPANDED install the
	 * manager's current playlist, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING
	 * stops the spinner; PLAYLIST_SAVED is in the filter but has no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.oumkaltoum.Audio604883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// doSync is decided before the playlist field is replaced, because matches() must
				// compare the service's list with the list that was shown until now. The service
				// is switched only if it had no list or was playing this one.
				boolean doSync = false;
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist))) {
					doSync = true;
				}
				// The modes are read from preferences first and copied onto the loaded list, so it
				// follows the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio604883_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist runs before the view refresh, so the service's current track
					// is already marked in the new list when the rows are drawn.
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only LOADED saves here. EXPANDED does not need to, because expandPlaylist
					// asks the manager to save after expanding.
					savePlaylist();
					if (doSync) {
						// Each time a list is handed to the service in this class, startIndex is
						// reset to 0 as well.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
						startStatusBlink();
					}
				}
			}
			else if ("com.example.oumkaltoum.Audio604883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the list is rebuilt from the resource
				// arrays; expandPlaylist also starts the spinner that EXPANDED or ERROR stops.
				expandPlaylist();
			}
			else if ("com.example.oumkaltoum.Audio604883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED except for the save, which the manager already did after
				// expanding.
				boolean doSync = false;
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist))) {
					doSync = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio604883_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (doSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Called even when the manager has no playlist, so the spinner always stops on
				// EXPANDED.
				stopProgress();
			}
			else if ("com.example.oumkaltoum.Audio604883.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Any status other than
				// ERROR_EXPANDING leaves the spinner running.
				String statusString = intent.getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopProgress();
					}
				}
			}
		}
	}

	private static boolean defaultEnabled = true;

	private boolean retainingConfig;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means the resource id has not been looked up yet. onCreate fills it, and the share
	 * actions pass it to AppNameHelper.getAppName when there is no track text.
	 */
	int defaultAccent = -1;

	/**
	 * These codes are used as permission request codes and also select the sound type. They equal
	 * the context-menu group ids 1 to 3, so a group id stored in permissionRequestCode by
	 * requestWriteSettingsPermission can later be passed straight to setAsSoundWithPermission.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

	/**
	 * Toggled by each blinker tick. Despite the name, it sets the visibility of the elapsed-time
	 * view, not of the title.
	 */
	private boolean titleBlink = false;
	private final Handler handler = new Handler();

	/**
	 * The list this screen shows. It can stay null until the playlist manager replies, which is
	 * why most methods check it.
	 */
	private Playlist playlist;
	/**
	 * True when the playlist comes through Audio604883_PlaylistManager instead of being built in
	 * onCreate; onStop and onRestart only touch the manager when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu. It is saved in instance state so that recreation
	 * keeps the same menu.
	 */
	private boolean refreshNeeded;
	/**
	 * When set, the next refreshPlaylistView or service connection plays track 0 if the service is
	 * idle. Both paths clear it.
	 */
	private boolean refreshPending;
	/**
	 * Records that startProgress ran before the refresh menu item existed, so that
	 * onCreateOptionsMenu can start the spinner then.
	 */
	private boolean progressWanted;

	/**
	 * Display rotation when the screen was created; it stays -1 if no display was returned.
	 */
	private int lastRotationValue = -1;

	// context menu
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// permission requests
	private int permissionRequestCode = -1;
	/**
	 * The pending set-as request (code 1 to 3) and its track index, kept while a permission dialog
	 * or the system settings screen is open. -1 means no request is pending, and every ending of
	 * the flow resets both fields.
	 */
	private int permissionRequestOption = -1;

	// player UI
	private String statusText;
	/**
	 * Cached views are looked up lazily by the setter helpers. onStop sets titleView and seekBar
	 * to null so that they are found again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Taken from the LocalBinder in playerConnection. It stays null until the first connection and
	 * is cleared in onDestroy.
	 */
	private AudioService audioService;

	// caching
	private AudioCacheApi cacheHolder;
	/**
	 * All four receivers are registered on this local manager, so only broadcasts from inside the
	 * app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Holds the result of the last bindService call for the cache and tells onStop whether to
	 * unbind it.
	 */
	private boolean cacheBound;
	/**
	 * True between bindService and onServiceConnected, so that onStart does not bind the player a
	 * second time while a bind is in progress; onStop unbinds if either flag is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	// cache monitor
	private CacheSyncTask cacheTask;

	// theme
	private int toolbarColor;
	/**
	 * The starting colors are used until applyThemeColors works out the theme's foreground and
	 * inactive colors.
	 */
	private int iconColor = -536870913;
	private int tintColor = -536870913;

	// onClick
	private Toast toast = null;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// track info dialog and metadata fetch task
	private View trackInfoView;
	/**
	 * These fields hold the content of track-info dialog 2. They are written by showTrackInfo or
	 * by the tag listener in onPrepareDialog, and are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is showing. It is cleared by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	// autoplay
	private int autoPlayTrack = -1;

	/**
	 * The track whose information is being fetched. It is saved as a Parcelable, so a fetch that
	 * was running when the activity was recreated can be started again.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch; cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	InfoTask metadataTask;
	/**
	 * A URL for which isNewHtml returns false, so live-stream info for it is shown without a
	 * fetch. It is kept in instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Null until onCreateOptionsMenu runs and whenever the refresh item was removed; startProgress
	 * and stopProgress only act on it when it is set.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The callbacks run on the main thread once the playback service has been bound by onStart or
	 * playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName className, IBinder svc)
		{
			// The binder carries a reference to the service, and get() returns the object itself,
			// so the activity calls it directly.
			audioService = (AudioService)((LocalBinder)svc).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			// If the service is already paused on this list when the screen appears, the elapsed
			// time starts blinking at once.
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
				startStatusBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist localPlaylist = audioService.getPlaylist();
				if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
					// If the service is already playing a matching list, the screen adopts the
					// service's own instance so both share one current index and one player state,
					// and the adapter is pointed at it as well.
					if (playlist.matches(localPlaylist)) {
						playlist = localPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(localPlaylist);
						}
					}
				}
				else {
					// A service with no list, or an empty one, is given this screen's list. A
					// non-empty list that does not match is left alone.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// The same autoplay test appears in refreshPlaylistView, because the playlist and
				// the service can arrive in either order; whichever arrives second plays the
				// track. Setting autoPlayTrack to -1 keeps the other path from starting it again.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Icons and the cache pass are refreshed here because both depend on the service
			// having been connected.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			startCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connects the cache service. Every sync request before this point returned without doing
	 * anything.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName className, IBinder svc)
		{
			audioCacheService = (AudioCacheService)((LocalBinder)svc).serviceRef.get();
			cacheBound = true;

			// The cache file names are passed in this order, the shared name first and the
			// screen's own file second, before the sync pass reads any records.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio604883_cache.dat");
			startCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// audioCacheService itself is not cleared here.
			cacheHolder = null;
		}
	};

	/**
	 * Runs once the playlist and both services are here. A task still running is cancelled first,
	 * as onStop does.
	 */
	private void startCacheSyncTask()
	{
		// Called when the player connects, when the cache connects and when the cache LOADED
		// broadcast arrives. The null checks make the early calls do nothing, so the last of these
		// to arrive starts the pass.
		if ((playlist != null) && (audioService != null) && (audioCacheService != null)) {
			if (cacheTask != null) {
				// The previous pass is cancelled so that two passes never write the same records
				// at the same time.
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			// Must be set before execute(), because doInBackground reads it immediately on the
			// worker thread.
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	// blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable(){
		@Override
		public final void run() {
			// titleBlink starts as false, so the first tick hides the elapsed time and the next
			// one shows it again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlink ? View.VISIBLE : View.INVISIBLE);
				titleBlink = !titleBlink;
			}
		}
	});

	/**
	 * Keeps the seek bar and elapsed time moving while playing. It posts itself again every 1000
	 * ms only while the service reports playing, so it stops by itself after a pause or stop;
	 * refreshPlayerUi posts the first tick.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The progress is still set, ProgressBar
					// clamps it to 0, and the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * A row tap plays that track through playTrack, which also hands this list to the service.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as -1 for no position, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action and the item id carries the row position, and
	 * onContextItemSelected reads both. An invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item is only offered when hasPhone() reports telephony; notification
			// and alarm sounds do not need it.
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The download actions of onContextItemSelected, for a remote track that is not live.
			if (item != null && item.isRemote() && !item.source.isLive()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio604883_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the shared checker whether the parent screen can be reached, passing the theme name it
	 * checks against.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Stores the request first, because the permission result and the settings screen come back
	 * through separate callbacks that read the two fields. With storage permission already
	 * granted, the sound is set at once and the request is cleared.
	 */
	private void setAsSoundWithPermission(int type, int itemIndex)
	{
		permissionRequestCode = type;
		permissionRequestOption = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog explains the request before
			// it is made again; otherwise the request is made directly with type as the request
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener(){
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									// permissionRequestCode equals type here, so
									// onRequestPermissionsResult sees the same code as in the
									// direct request.
									case DialogInterface.BUTTON_POSITIVE:
										// request permission
										ActivityCompat.requestPermissions(Audio604883.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining, or any other button, drops the pending
										// request so that a later result cannot act on it.
										permissionRequestCode = -1;
										permissionRequestOption = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener(){
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionRequestOption = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			// Maps the request code to a RingtoneManager type. Unknown codes do nothing but still
			// clear the pending request.
			switch (type) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			permissionRequestCode = -1;
			permissionRequestOption = -1;
		}
	}

	/**
	 * The manager loads the saved playlist file if it is not older than ageMSec and replies with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms
	 * (one day), and onCreate passes 0 while track info is being restored.
	 */
	private void loadPlaylist(long ageMSec)
	{
		Intent intent = new Intent("com.example.oumkaltoum.Audio604883.PlaylistManager.action.LOAD",
				null,
				this,
				Audio604883_PlaylistManager.class);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604883_playlist.json");
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMSec);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// 50 is the request code that requestWriteSettingsPermission uses for the system
			// write-settings screen.
			case 50:
				{
					// Once write-settings access is granted, the stored request resumes through
					// setAsSoundWithPermission, which may still ask for storage permission.
					if (canWriteSettings()) {
						// resume
						if ((permissionRequestCode != -1) &&
								(permissionRequestOption != -1)) {
							setAsSoundWithPermission(permissionRequestCode, permissionRequestOption);
						}
					}
					else {
						// can't resume
						permissionRequestCode = -1;
						permissionRequestOption = -1;
					}
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			// Play hands this screen's list to the service, taking over from any other list, and
			// starts at the list's current index, or 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev) {
				// When the service is on this list, it moves to the previous track. Otherwise only
				// the local current index moves and the list is redrawn, and nothing starts
				// playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next) {
				// Same split as prev: the service skips when it is on this list, otherwise the
				// local list advances with reason MANUAL.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateContextMenu, and the group id selects the
	 * action. Any matched group that ends with break still returns true at the end of the switch,
	 * even if nothing was done; unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1) {
			int id = item.getGroupId();
			switch (id) {
				case 1:
					{
						// Groups 1 to 3 first make sure the app may write system settings; if not,
						// the group id is stored as the request code and onActivityResult resumes
						// the request after the settings screen.
						if (ringtoneEnabled) {
							if (!canWriteSettings()) {
								requestWriteSettingsPermission(1, position);
							}
							else {
								setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
							}
							return true;
						}
					}
					break;

				case 2:
					{
						if (notificationEnabled) {
							if (!canWriteSettings()) {
								requestWriteSettingsPermission(2, position);
							}
							else {
								setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
							}
							return true;
						}
					}
					break;

				case 3:
					{
						if (alarmEnabled) {
							if (!canWriteSettings()) {
								requestWriteSettingsPermission(3, position);
							}
							else {
								setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
							}
							return true;
						}
					}
					break;

				// Shares text built by describeNowPlaying as text/plain. A missing playlist or
				// item shows a toast instead.
				case 4:
					{
						if (shareEnabled) {
							Intent sendIntent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									String listeningTo = describeNowPlaying(audioItem);
									if (listeningTo.length() == 0) {
										String appName = AppNameHelper.getAppName(this, defaultAccent);
										listeningTo = getString(R.string.listening_to, appName);
									}
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (sendIntent != null) {
								startActivity(sendIntent);
								return true;
							}
						}
					}
					break;

				case 6:
					{
						if (playlist != null) {
							AudioItem detail = playlist.getItem(position);
							if (detail != null) {
								// onPrepareDialog starts the fetch for pendingItem when progress
								// dialog 3 is shown.
								pendingItem = detail;
								showDialog(3);
							}
						}
					}
					break;

				// Download and play: a PendingIntent that plays this position is given to the
				// cache service, which can fire it once the download is done. Without a bound
				// cache service, the same request is sent as a DOWNLOAD intent.
				case 11:
					{
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if ((item2 != null) &&
									item2.isRemote() &&
									!item2.source.isLive()) {
								// Each PendingIntent gets a new request code from IdGenerator.
								// PendingIntents whose intent and request code are equal are
								// reused, and with flags 0 their old extras are kept, so a shared
								// code would replay the first track's index.
								int id2 = IdGenerator.next();
								Playlist pl2 = playlist;
								String title = item2.title;
								Intent intent = new Intent("com.example.oumkaltoum.audio.action.PLAY",
										null, this, AudioService.class);
								intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", position);
								intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
								if (pl2 != null) {
									intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", pl2.id);
								}
								intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX", Audio604883_PlaylistManager.getPackagePrefix());
								if ((title != null) && !title.isEmpty()) {
									intent.putExtra("com.example.oumkaltoum.extra.TITLE", title);
								}
								// The playback intent carries a PendingIntent that loads this
								// screen's playlist file, along with the playlist id and the
								// manager prefix.
								Intent loadIntent = Audio604883_PlaylistManager.createLoadIntent(this, "Audio604883_playlist.json");
								intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pi = PendingIntent.getService(this, id2, intent, 0);
								if (pi != null) {
									if (audioCacheService != null) {
										audioCacheService.download(item2.url, false, true, pi);
									}
									else {
										Intent dlIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										dlIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", item2.url);
										dlIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", true);
										dlIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT", pi);
										startService(dlIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
								return true;
							}
						}
					}
					break;

				// Download only: the track is queued in the bound cache service, or a DOWNLOAD
				// intent with AUTOPLAY false is sent when the service is not bound.
				case 12:
					{
						if (playlist != null) {
							AudioItem dlItem = playlist.getItem(position);
							if ((dlItem != null) &&
									dlItem.isRemote() &&
									!dlItem.source.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(dlItem.url);
								}
								else {
									Intent dlIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									dlIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", dlItem.url);
									dlIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
									startService(dlIntent);
								}
								return true;
							}
						}
					}
					break;

				// Cancel only works with a bound cache service; there is no intent fallback here.
				case 13:
					{
						if ((playlist != null) && (audioCacheService != null)) {
							AudioItem dlItem = playlist.getItem(position);
							if (dlItem != null) {
								audioCacheService.cancelDownload(dlItem.url);
								return true;
							}
						}
					}
					break;

				// Groups 14 to 18 are not added by onCreateContextMenu in this class. 14 and 15
				// play the row like a tap.
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop only act when the row is the current track of the list the
				// service is playing.
				case 16:
					{
						if ((audioService != null) &&
								(playlist != null) &&
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);

							Intent intent2 = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent2);
							return true;
						}
					}
					break;

				case 17:
					{
						if ((audioService != null) &&
								(playlist != null) &&
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);

							Intent intent2 = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent2);
							return true;
						}
					}
					break;

				case 18:
					{
						if ((audioService != null) &&
							(playlist != null)) {
							boolean updated = false;
							// For the playing track, the player seeks to 0 and the cached progress
							// is reset; for any other row only the cached progress is reset.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								// controlling the playing stream
								audioService.startIndex = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.urlAt(position), 0);
								}
								updated = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.urlAt(position), 0);
								updated = true;
							}

							// The list is redrawn so that the row shows the reset progress.
							if (updated) {
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					}
					break;

				// Deletes the track's cached file, through the bound service or through a DELETE
				// intent.
				case 19:
					{
						if (playlist != null) {
							AudioItem delItem = playlist.getItem(position);
							if (delItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(delItem.url);
								}
								else {
									Intent delIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									delIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", delItem.url);
									startService(delIntent);
								}
								return true;
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and list, restores saved state, reads the autoplay extra, and then
	 * either builds the playlist or asks the manager for it. Binding and receivers wait until
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio604883_activity_title);

		// The stub is replaced by the control layout. setInflatedId(-1), which is View.NO_ID,
		// keeps the id of the layout's root.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View layout = stub.inflate();
			if (layout == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		{
			ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null) {
				shuffleButton.setOnClickListener(this);
			}
			ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
			if (repeatButton != null) {
				repeatButton.setOnClickListener(this);
			}
		}

		// recycler must exist in audio_main. Several methods use it later without a null check.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Looked up only once per instance.
		if (defaultAccent == -1) {
			defaultAccent = AppNameHelper.getAppNameResId(this);
		}

		// True when a track-info dialog was showing or a fetch was pending. It makes the playlist
		// load use a maximum age of 0.
		boolean restoringTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			{
				trackInfoTitle = bundle.getString("TrackInfoTitle");
				trackInfoAlbum = bundle.getString("TrackInfoAlbum");
				trackInfoArtist = bundle.getString("TrackInfoArtist");
				trackInfoYear = bundle.getString("TrackInfoYear");
				trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
				trackInfoDescription = bundle.getString("TrackInfoDescription");
				trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			}
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWanted = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		{
			Intent intent = getIntent();
			if (intent != null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
		}

		// Cleared on each creation, so an earlier pending playback is not carried over.
		refreshPending = false;

		// If the manager is idle, an expandable list is loaded from its saved file and a plain one
		// is built here at once. If the manager is busy, for example after a rotation, the screen
		// waits for its broadcast and only shows the spinner while it is expanding.
		if (!Audio604883_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604883_track_types, R.array.Audio604883_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				{
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved list older than a day is not
					// used.
					long age = 24 * 60 * 60 * 1000l;
					if (showingTrackInfo || restoringTrackInfo) {
						age = 0;
					}
					loadPlaylist(age);
				}
			}
			else {
				// The key must match the one in expandPlaylist so that both build the same
				// playlist.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.key = "Audio604883/playlist_1044539_841869_604883";

				Playlist.PlaylistExpander tracks = pe.fromResources(this,
						R.array.Audio604883_track_files,
						R.array.Audio604883_track_titles,
						R.array.Audio604883_track_descriptions,
						R.array.Audio604883_track_types);
				// The builder takes the modes from preferences, so the new list matches the icons.
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// Only a fresh start recomputes these flags; after recreation they were restored from
			// the bundle.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio604883_track_types, R.array.Audio604883_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio604883_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Makes the volume keys change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		{
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				lastRotationValue = display.getRotation();
			}
		}

		// -1 asks applyThemeColors to take the icon color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: id 2 shows the track info, id 3 shows progress while it is fetched. The
	 * activity creates each one once and calls onPrepareDialog before every show, and
	 * removeDialog(3) discards the progress dialog so that it is created again next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2:
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// the dialog's fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag keeps the dialog from being restored after
							// recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			case 3:
				ProgressDialog trackInfoProgress = new ProgressDialog(this);
				trackInfoProgress.setMessage(getString(R.string.getting_track_info));
				trackInfoProgress.setIndeterminate(true);
				trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog also cancels the fetch, but only while a
						// task exists.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return trackInfoProgress;
			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Share is pinned as an action, and refresh is kept only when refreshNeeded is set. A spinner
	 * that was asked for before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		{
			// The share item stays in the menu only while shareMenuVisible is set.
			if (shareMenuVisible) {
				MenuItem shareItem = menu.findItem(R.id.share);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (shareItem != null) {
						shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
			else {
				menu.removeItem(R.id.share);
			}
		}

		{
			// Keeping refreshMenuItem lets startProgress put the spinner on it.
			if (refreshNeeded) {
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (progressWanted) {
					startProgress();
				}
			}
			else {
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the blink and any fetch. Unbinding happens in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (blinker != null) {
			blinker.stop();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		// Dropped so that later callbacks see no service.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handled items return true. Unhandled ones, including the two shuffle items, which do not set
	 * handled, also go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				// The list scrolls to the current track; only without one does the toast show.
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			// Share prefers the service's now-playing text and the URL of a remote track. Without
			// a service track it describes this list's current item, and as a last resort it uses
			// the app name.
			case R.id.share:
				handled = true;
				{
					String listeningTo = "";
					if ((audioService != null) && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						if ((trackTitle != null) &&
								(trackTitle.length() > 0) &&
								!trackTitle.equals(getString(R.string.no_track))) {
							listeningTo = getString(R.string.listening_to, trackTitle);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if ((audioItem != null) && audioItem.isRemote()) {
							if (listeningTo.length() > 0) {
								listeningTo += " ";
							}
							listeningTo += audioItem.url;
						}
					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						listeningTo = describeNowPlaying(playlist.getCurrentItem());
					}
					if (listeningTo.length() == 0) {
						String appName = AppNameHelper.getAppName(this, defaultAccent);
						listeningTo = getString(R.string.listening_to, appName);
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					startActivity(sendIntent);
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				{
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
				}
				break;

			// The scroll position and state are saved before the list is rebuilt from the resource
			// arrays.
			case R.id.refresh:
				handled = true;
				{
					savePlaybackState();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}
		return false;
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * For id 2, the stored fields are written into the dialog; each section's heading, divider and
	 * text are hidden when its field is empty. For id 3, the fetch for pendingItem is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo &&
					(trackInfoView != null)) {
				{
					// An empty title shows the track_has_no_title text.
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						if ((title == null) || (title.length() == 0)) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView t = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView t = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView t = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					TextView t = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);

							// The scroll is posted so that it runs after the dialog has laid out
							// its text; the position is restored from trackInfoScrollY.
							ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								final ScrollView scrollview = sv;
								sv.post(new Runnable(){
									@Override
									public final void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Without a pending item, for example after the progress dialog was cancelled, only an
			// error toast is posted.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams report through this callback and go to showTrackInfo.
				final MetadataFetchTask.ResultCallback listener = new MetadataFetchTask.ResultCallback(){
					@Override
					public final void onResult(final StreamInfo result)
					{
						showTrackInfo(item, result);
					}
					@Override
					public final void onError(String url, int code)
					{
					}
				};
				// Asset and file tracks report tags here and show dialog 2 directly.
				final TrackInfoListener tagListener = new TrackInfoListener(){
					@Override
					public final void onTrackInfo(final TrackInfo info)
					{
						// The file's tags fill artist, album and year; a file without tags blanks them.
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
						trackInfoTitle = item.title;
						trackInfoArtist = (info != null) ? info.artist : "";
						trackInfoAlbum = (info != null) ? info.album : "";
						trackInfoYear = (info != null) ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Live streams: info is fetched for a URL that isNewHtml accepts; otherwise the
				// dialog shows an empty StreamInfo.
				if (item.source.isLive()) {
					if (isNewHtml(item.url)) {
						pendingItem = item;
						MetadataFetchTask innerTask = new MetadataFetchTask(listener);
						metadataTask = innerTask;
						innerTask.execute(new String[] { item.url });
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
					return;
				}

				pendingItem = item;
				// Assets are opened through the asset manager and read by AssetInfoTask.
				if (item.isAsset()) {
					AssetInfoTask innerTask = new AssetInfoTask(tagListener);
					metadataTask = innerTask;
					try {
						String path;
						String url = item.url;
						String folder = playlist.folder;
						// With folder "music" and url "a.mp3", the path is "music/a.mp3"; an empty
						// or null folder uses the url as it is.
						if ((folder != null) && !"".equals(folder)) {
							path = folder + "/" + url;
						}
						else {
							path = url;
						}
						innerTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException exc) {
						// openFd throws when the asset cannot be opened. The fetch is dropped and
						// a toast names the url.
						exc.printStackTrace();

						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable(){
								@Override
								public final void run()
								{
									Toast.makeText(Audio604883.this, getString(R.string.err_file_not_found, item.url), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					return;
				}

				// Every other track, neither live nor an asset, is read by StreamInfoTask from its
				// URL.
				StreamInfoTask innerTask = new StreamInfoTask(tagListener);
				metadataTask = innerTask;
				innerTask.execute(new String[] { item.url });
			}
			else if (handler != null) {
				handler.post(new Runnable(){
					@Override
					public final void run()
					{
						Toast.makeText(Audio604883.this, getString(R.string.error_getting_metadata), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu items that match the modes stored in preferences each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int shuffleId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleItem = shuffleMenu.findItem(shuffleId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				// Repeat falls back to the off item for any mode other than ONE_TRACK or
				// ALL_TRACKS.
				switch (mode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				repeatItem = repeatMenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 set the sound only when permission was granted; a denial does nothing more.
		// All other codes go to super.
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(permissionRequestOption, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(permissionRequestOption, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(permissionRequestOption, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, so a later result cannot reuse an old
		// track index.
		permissionRequestCode = -1;
		permissionRequestOption = -1;
	}

	/**
	 * Only an expandable list is refreshed. An EXPANDED status re-expands, a SAVED status reloads
	 * with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio604883_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000l);   // treat anything over a day as expired
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live dialog only while it is showing; otherwise the
	 * last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
				(trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressWanted);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so that a change made elsewhere applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// The player is bound only when it is neither bound nor binding. The cache is bound on
		// every start because onStop always unbinds it.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.example.oumkaltoum.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound while the screen is started, as the playback service is.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is created and registered once per start; onStop sets them to null so that
		// the next start registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.Audio604883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604883.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Until the player connects this shows no track, and onServiceConnected refreshes it
		// again.
		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio604883_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled before the services are unbound, because it reads both of
		// them.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing titleView makes refreshPlayerUi take the title from the service again after a
		// restart.
		titleView = null;

		seekBar = null;

		// The spinner is stopped, and progressWanted is cleared so that it is not restarted on
		// recreation.
		stopProgress();
	}

	/**
	 * A swatch color of -1 means none; the control bar keeps its color and only the icons are
	 * recolored.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foreground)
	{
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foreground);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * True for any non-null URL other than lastBadHtml; a null URL gives false.
	 */
	private boolean isNewHtml(String url)
	{
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * Called from CacheSyncTask's worker thread. The key is mapped to a path by the cache service;
	 * a missing service or an empty key counts as no file.
	 */
	private boolean cachedFileExists(String key)
	{
		return ((audioCacheService != null) &&
				(key != null) &&
				(key.length() > 0) &&
				new File(audioCacheService.getFilePath(key)).exists());
	}

	/**
	 * A device that returns no TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return ((tm == null) ||
		        (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Each check that fails shows its own toast: storage not mounted, no playlist, invalid index
	 * or null item, live stream, or a ringtone on a device without a phone. Otherwise the item,
	 * folder and type go to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.source.isLive()) {
						String setAsLabel = getSetAsLabel(type);
						String msg = getString(R.string.unable_to_set_live_stream, setAsLabel);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else {
						// Notification and alarm sounds are allowed without a phone; only
						// TYPE_RINGTONE needs one.
						if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers only pass the three RingtoneManager types; any other value throws.
	 */
	private String getSetAsLabel(int type)
	{
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * With title "Song", artist "A", no album and year "1970", the text becomes "Song (A, 1970)",
	 * followed by a space and the URL for a remote track, and is then wrapped in the listening_to
	 * string. Without a title only the URL is used, and a null item gives listening_to with empty
	 * text.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String title = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				title = item.title;
				{
					String artist = item.artist;
					String album = item.album;
					String year = item.year;
					boolean haveArtist = ((artist != null) &&
							(artist.length() > 0));
					boolean haveAlbum = ((album != null) &&
							(album.length() > 0));
					boolean haveYear = ((year != null) &&
							(year.length() > 0));
					if (haveArtist ||
							haveAlbum ||
							haveYear) {
						title += " (";
						if (haveArtist) {
							title += artist;
							if (haveAlbum) {
								title += ", " + album;
							}
							if (haveYear) {
								title += ", " + year;
							}
						}
						else if (haveAlbum) {
							title += album;
							if (haveYear) {
								title += ", " + year;
							}
						}
						else if (haveYear) {
							title += year;
						}
						title += ")";
					}
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			}
			else if ((item.url != null) &&
					(item.url.length() > 0)) {
				title = item.url;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Preferences decide, with OFF as the default. Enum.valueOf throws if a stored name matches no
	 * constant. The playlist and service fallbacks only apply when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The mode goes to the service, the playlist, the icon and preferences. commit() writes
	 * synchronously, so the next getRepeatMode sees it. Menu items pass null, so they show no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * One named file holds both modes. refreshPlaylistView and savePlaybackState use
	 * getPreferences, which is a separate file named after the activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.example.oumkaltoum.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the title survives into
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause is shown only when playing is true and the
	 * service is on this list.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean mightPlay = false;
		if (playing &&
				isPlayingCurrentPlaylist()) {
			mightPlay = true;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (mightPlay) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (mightPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The local current index moves first, and the item comes from the adapter. Playback starts
	 * only if the adapter has an item at index and the service is available.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				item = (AudioItem)adapter.getItem(index);
			}
		}
		if ((item != null) &&
				(audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", index);
			startService(intent);
			// titleView is cleared so that refreshPlayerUi takes the new track's title.
			titleView = null;

			// If the service is not bound yet, the play intent is also used to bind it, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * SEQUENTIAL gets the inactive tint and SHUFFLE the active icon color on the same drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int useColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					useColor = tintColor;
					break;

				case SHUFFLE:
					useColor = iconColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(useColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. OFF is drawn in the inactive tint and both repeat
	 * modes in the icon color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local list is reshuffled when shuffle is turned on. The service's list is shuffled only
	 * when hasSameOrder reports a different order from the local list. The mode is stored under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist localPlaylist = null;
		if (audioService != null) {
			localPlaylist = audioService.getPlaylist();
		}
		if (localPlaylist != null) {
			localPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !localPlaylist.hasSameOrder(playlist)) {
					localPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * With the service on this list, the bar is enabled and its maximum, position and both times
	 * come from the service, and progressUpdater is posted while playing. Otherwise everything is
	 * reset to 0:00 and no_track, and the list is redrawn.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlaying = false;
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				isPlaying = true;
			}

			if (isPlaying) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					{
						// The title is replaced only when no view has been cached yet, no text is
						// set, or the text is no_track, so an error message stays until playback
						// changes it.
						if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
					}
					String time = "0:00";
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(time);
					time = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormat.format(duration);
					}
					setTotalTimeText(time);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service is on this list; a drag always
				// updates the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormat.format(progress);
							setCurrentTimeText(time);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Requires a bound service and a local list that matches the service's list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.matches(audioService.getPlaylist()));
	}

	// brings the playlist held by the audio service in line with a newly loaded one
	private void mergePlaylist(Playlist plist) {
		// If the service's list differs from the screen's list and does not match plist, it is
		// left alone. Otherwise plist gets the service's current track and player state and is
		// handed to the service.
		if ((audioService != null) && (plist != null)) {
			Playlist curPlist = audioService.getPlaylist();
			if (curPlist != null) {
				Playlist.prepare();
				if (!curPlist.isEqualTo(playlist)) {
					if (!curPlist.matches(plist)) {
						return;
					}
					// The service's own index is used when it still points at the service's
					// current item. If it does not, the item is searched for in plist, first as an
					// item and then by URL. For example, a track the service holds at index 4 that
					// is at index 2 in plist makes 2 the current index of plist.
					int index = curPlist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(curPlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = plist.indexOf(item);
							if (index == -1) {
								index = plist.indexOfUrl(item.url);   // fall back to matching by URL
							}
						}
						else {
							index = -1;
						}
					}
					if (plist.isValidIndex(index)) {
						plist.setCurrentIndex(index);
					}
				}
				plist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(plist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The adapter is created once and afterwards only given the new list. The scroll position
	 * saved under listIndex in the activity's preferences is restored.
	 */
	private void refreshPlaylistView()
	{
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio604883));
		}
		else {
			PlaylistAdapter audioList = (PlaylistAdapter)recycler.getAdapter();
			if (audioList != null) {
				audioList.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist; a pause on this playlist is not overridden. autoPlayTrack is consumed
				// either way.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no autoplay request and no pending refresh, nothing is played.
				if (!refreshPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * The manager reads the list from its static current playlist rather than from the intent, so
	 * it is set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.oumkaltoum.Audio604883.PlaylistManager.action.SAVE",
				null,
				this,
				Audio604883_PlaylistManager.class);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604883_playlist.json");
		Audio604883_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The first fully visible row is stored, with -1 stored as 0, together with the list's player
	 * state and current track. playerState must be non-null, since name() is called on it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The expander is built without tracks here; the resource array ids travel in the intent, and
	 * the manager builds the list from them. The manager saves after expanding and replies with
	 * EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.example.oumkaltoum.Audio604883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604883_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio604883/playlist_1044539_841869_604883";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio604883_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604883_track_files);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604883_track_titles);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604883_track_descriptions);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604883_track_types);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604883_playlist.json");
		// Because the manager saves after expanding, the EXPANDED handler has no save of its own.
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgress();
	}

	private void startStatusBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Works only once the time view has been found. It stops the timer and makes the elapsed time
	 * visible, so a pause that stopped mid-blink does not leave it hidden.
	 */
	private void stopTitleBlink() {
		if ((blinker != null) &&
				(currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 no permission is needed to write system settings.
	 */
	private boolean canWriteSettings() {
		return ((Build.VERSION.SDK_INT < 23) ||
			Settings.System.canWrite(this));
	}

	/**
	 * The request is stored, and OK opens the system write-settings screen for this app with
	 * request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		permissionRequestCode = type;
		permissionRequestOption = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								{
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.ixranix.oumkaltoum"));
									startActivityForResult(intent, 50);
								}
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestOption = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestOption = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener resultListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, resultListener)
				.setNegativeButton(android.R.string.cancel, resultListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The fetch fields are cleared at once, and the dialog work is posted to the handler, which
	 * was created on the main thread, so the fetch callback can come from any thread.
	 */
	private void showTrackInfo(final AudioItem detail, final StreamInfo metadata)
	{
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable(){
				@Override
				public final void run()
				{
					removeDialog(3);

					StreamInfo rawInfo = metadata;
					String info = "";
					// The empty info is compared by identity with StreamInfo.empty(). A song title
					// is added below the track title after a blank line, and the status lines are
					// joined with the platform line separator.
					if ((rawInfo != null) && (rawInfo != StreamInfo.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						if (rawInfo.getSongTitle().length() > 0) {
							trackInfoTitle = detail.title + lineSeparator + lineSeparator + rawInfo.getSongTitle();
						}
						else {
							trackInfoTitle = detail.title;
						}
						info += getString((rawInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						info += getString(R.string.metadata_current_listeners, rawInfo.currentListeners, rawInfo.uniqueListeners) + lineSeparator;
						info += getString(R.string.metadata_peak_listeners, rawInfo.peakListeners) + lineSeparator;
						info += getString(R.string.metadata_max_listeners, rawInfo.maxListeners) + lineSeparator;
						info += getString(R.string.metadata_bitrate, rawInfo.bitrate);
					}
					else {
						trackInfoTitle = detail.title;
					}
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = detail.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(detail.url);
				}
			});
		}
	}

	/**
	 * -1 takes the icon color from the toolbar theme's foreground; any other value is used as
	 * given. tintColor is the theme's inactive variant of the icon color, and when there is no
	 * toolbar theme it stays equal to the icon color.
	 */
	private void applyThemeColors(int foreground)
	{
		if (foreground == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int color = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, theme));
				iconColor = color;
			}
		}
		else {
			iconColor = foreground;
		}
		tintColor = iconColor;
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				tintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, theme), iconColor);
			}
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the icon color when a mode is active.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
	}

	/**
	 * If the menu item exists, it shows the spinner layout. Otherwise progressWanted stays true,
	 * so onCreateOptionsMenu starts the spinner later, and the flag is kept in instance state.
	 */
	private void startProgress() {
		boolean needRetry = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		else {
			// menu not created yet; retry once it is
			needRetry = true;
		}

		progressWanted = needRetry;
	}

	/**
	 * Clears the action view and the retry flag together.
	 */
	private void stopProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWanted = false;
	}

}

/*
 * Drives a screen that lists a playlist of audio tracks and controls their playback through a
 * bound AudioService, while a bound AudioCacheService keeps a record of downloaded copies. The
 * playlist is either built at once from resource arrays or, when those arrays name sources that
 * need expanding, loaded and expanded by Audio604892_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver merges with the service's playlist. AudioServiceReceiver
 * and progressUpdater keep the buttons, seek bar, times and title in step with the player, and
 * CacheSyncTask brings cache records in line with the files on disk and the playing track. onStart
 * binds both services and registers the receivers, and onStop saves, cancels and undoes that work;
 * shuffle and repeat modes are kept in shared preferences.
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
 * Listens to its own control buttons and, through PlaylistAdapter, to row clicks and row context
 * menus, so every user action on the list or the player bar reaches a method of this class.
 */
public class Audio604892 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker and the parent class lookup
	 * behind the Up button runs once per process rather than once per screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds the last real toolbar background from onToolbarSwatchReady, which also paints it onto
	 * the music controls bar; a -1 background leaves it unchanged.
	 */
	private int toolbarColor;

	/**
	 * The texts that dialog 2 shows, filled by showTrackInfo or the info callbacks and read back
	 * in onPrepareDialog; onSaveInstanceState and onCreate carry them across recreation so a
	 * dialog that was open reappears with the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description in dialog 2; captured in onSaveInstanceState only while
	 * the dialog shows, and applied by a posted scrollTo once the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The URL hasNewHtml compares against; a live track whose URL equals it gets an empty
	 * StreamInfo instead of a new metadata fetch. Being volatile, a write from a background thread
	 * is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info lookup is pending, set by context item 6 and onPrepareDialog and
	 * cleared when the lookup ends or is cancelled. It is saved as a Parcelable, and its presence
	 * on restore makes onCreate ask the playlist manager for a load with a max age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel and onDestroy can call
	 * cancel(true) on it.
	 */
	InfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * True while dialog 2 is up; its OK button and cancel listener reset it, and onPrepareDialog
	 * fills the views only when it is set.
	 */
	boolean showingTrackInfo;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager; it decides whether
	 * onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for playlists the
	 * manager expands, since a resource-built list has nothing to refresh.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate fills it from AppNameHelper.getAppNameResId; after that it is passed as a
	 * string resource id to AppNameHelper.getAppName when share text falls back to the app's name.
	 */
	int themeColor = -1;
	/**
	 * The ringtone request kept while permission dialogs or the system settings screen are open:
	 * type 1, 2 or 3 and a playlist position. -1 in either means nothing is pending, and every
	 * path that ends the request resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The text last put in the track title view; it is saved across recreation, and several checks
	 * compare it with the no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; together they keep onStart from binding a second time and tell onStop that
	 * unbindService is needed.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Read from PodcastPreferences in onStart; the intents built here still send player type 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheApi cacheRequest;
	/**
	 * At most one sync runs: startCacheSyncTask cancels the previous one before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The refresh menu item while the menu keeps it, else null; startRefreshAnimation and
	 * stopRefreshAnimation swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Asks for the refresh spinner before the menu exists; onCreateOptionsMenu starts it once the
	 * item is found, and it is saved across recreation.
	 */
	private boolean refreshSpinning;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;
	/**
	 * Colour of active controls and of the on state of the repeat and shuffle icons; applyTheme
	 * replaces it from the toolbar theme, and inactiveColor is derived from it there.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Switches for the context menu entries; each is checked both when the menu is built and again
	 * when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	/**
	 * autoPlayTrack comes from the launch intent's AutoPlayTrack extra, -1 when absent. Whichever
	 * of onServiceConnected and refreshPlaylistView first sees both a playlist and the service
	 * uses it and resets it, so the track is started at most once.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;

	private boolean blinkState = false;
	/**
	 * Each tick flips the current time view between visible and invisible, which makes the time
	 * blink while playback is paused; stopBlinking stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as those from
	 * showTrackInfo, run on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * screen's list and is reconciled with the service's playlist, a missing saved file triggers
	 * an expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced: true when the service has no playlist or
				// one that matches the list shown until now, so the service may be handed the new
				// list further down.
				boolean playerMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes are read from preferences before adopting the loaded list, so the
				// user's saved shuffle and repeat settings override whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist providerPlaylist = Audio604892_PlaylistManager.getLoadedPlaylist();

				if (providerPlaylist != null)
				{
					playlist = providerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Playlist loadedPlaylist = playlist;

					if (audioService != null && loadedPlaylist != null)
					{
						Playlist activePlaylist = audioService.getPlaylist();
						// The service keeps its own playlist when it is a different one
						boolean attachPlaylist = true;

						if (activePlaylist != null)
						{
							Playlist.prepare();

							// An equal playlist needs nothing; a matching but unequal one is the
							// same list in another copy, so the service's current track is carried
							// into the loaded copy; a playlist that does not match keeps the
							// service as it is.
							if (!activePlaylist.isEqualTo(loadedPlaylist))
							{
								if (activePlaylist.matches(loadedPlaylist))
								{
									int activeTrackIndex = activePlaylist.getCurrentIndex();

									// The service's own index is trusted only while it still
									// points at the item the service is playing. Otherwise the
									// item is looked up in the loaded list, first as an item and
									// then by URL; for example a track at index 4 that is found at
									// 4 by URL gives index 4, while -1 fails isValidIndex and
									// leaves the loaded index alone.
									if (activeTrackIndex == -1 || !(AudioItem.areSame(activePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())))
									{
										AudioItem currentItem = audioService.getCurrentItem();

										if (currentItem != null)
										{
											activeTrackIndex = loadedPlaylist.indexOf(currentItem);

											if (activeTrackIndex == -1)
												activeTrackIndex = loadedPlaylist.indexOfUrl(currentItem.url);
										}
										else
											activeTrackIndex = -1;
									}

									if (loadedPlaylist.isValidIndex(activeTrackIndex))
										loadedPlaylist.setCurrentIndex(activeTrackIndex);
								}
								else
									attachPlaylist = false;
							}

							// Copying the player state lets the rows show whether the current
							// track is playing, paused or stopped.
							if (attachPlaylist)
								loadedPlaylist.playerState = audioService.getPlayerState();
						}

						if (attachPlaylist)
						{
							audioService.setPlaylist(loadedPlaylist);
							audioService.startIndex = 0;
						}
					}

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only this branch saves: the expanded branch below skips it because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					// Hands the list to the service whenever it had none or matched the old list
					// before the swap, even if the reconciliation above kept the service's own
					// playlist.
					if (playerMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// Restarts the blinking time when the service is paused on this playlist,
					// since the UI refresh just before does not.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the tracks are expanded from their sources, which
				// also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same reconciliation as for a loaded playlist, without the save and without the
				// UI refresh; the spinner is stopped even when the manager has no playlist to
				// give.
				boolean playerMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist providerPlaylist = Audio604892_PlaylistManager.getLoadedPlaylist();

				if (providerPlaylist != null)
				{
					playlist = providerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Playlist loadedPlaylist = playlist;

					if (audioService != null && loadedPlaylist != null)
					{
						Playlist activePlaylist = audioService.getPlaylist();
						// The service keeps its own playlist when it is a different one
						boolean attachPlaylist = true;

						if (activePlaylist != null)
						{
							Playlist.prepare();

							if (!activePlaylist.isEqualTo(loadedPlaylist))
							{
								if (activePlaylist.matches(loadedPlaylist))
								{
									int activeTrackIndex = activePlaylist.getCurrentIndex();

									if (activeTrackIndex == -1 || !(AudioItem.areSame(activePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())))
									{
										AudioItem currentItem = audioService.getCurrentItem();

										if (currentItem != null)
										{
											activeTrackIndex = loadedPlaylist.indexOf(currentItem);

											if (activeTrackIndex == -1)
												activeTrackIndex = loadedPlaylist.indexOfUrl(currentItem.url);
										}
										else
											activeTrackIndex = -1;
									}

									if (loadedPlaylist.isValidIndex(activeTrackIndex))
										loadedPlaylist.setCurrentIndex(activeTrackIndex);
								}
								else
									attachPlaylist = false;
							}

							if (attachPlaylist)
								loadedPlaylist.playerState = audioService.getPlayerState();
						}

						if (attachPlaylist)
						{
							audioService.setPlaylist(loadedPlaylist);
							audioService.startIndex = 0;
						}
					}

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playerMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant; only a failed expansion needs
				// action here, because it is the only case with a spinner running.
				String status = intent.getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.example.oumkaltoum.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The cache index is loaded: its records are brought in line with the playlist.
			startCacheSyncTask();
		}
	}

	/**
	 * Reacts to the player's broadcasts by updating the buttons, seek bar, times, title and list
	 * rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist, or with no service or playlist, are ignored so
			// this screen never shows another screen's track.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.example.oumkaltoum.extra.STATE");
				intent.getIntExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(state))
				{
				// A new track is starting: the title comes from the service, the pause button
				// shows, blinking stops and the time starts over at 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					break;

				// The seek bar may have been dropped by onStop, so it is looked up again; the
				// title is blanked unless it already reads no_track, which then stays.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;

				// refreshPlaybackUi reads duration and position from the service and restarts
				// progressUpdater, so the seek bar moves again.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null)
						blinkTimer.start();

					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so the adapter can show the current
				// track's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action))
			{
				// The extra carries the player position in the same units as the seek bar's max,
				// which refreshPlaybackUi sets from getDuration.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a non-empty one is blanked when the service is
				// stopped and the title does not already read no_track, so a stopped player shows
				// no stale title.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);

				setTrackTitle(nowPlayingText);
			}
			else if ("com.example.oumkaltoum.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.example.oumkaltoum.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Runs off the main thread over every track of one playlist, comparing each cache record with
	 * the file on disk, the cache settings and the player, and returns whether any record changed
	 * so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio604892 activity;
		Playlist playlist;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean needRefresh = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				// When caching is disabled, cacheExists is false for every record, so every record
				// flagged downloaded is reset to not downloaded.
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Only on the service's own playlist can a track be the current one; for any
					// other playlist isCurrentTrack compares each item with AudioItem.empty()
					// instead of the service's item.
					boolean isCurrentPlaylist = playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nTracks = playlist.size();

					for (int i = 0; i < nTracks; i++)
					{
						// Checked before each track so cancel(true) from startCacheSyncTask or
						// onStop ends the run partway through the list.
						if (isCancelled())
							break;

						AudioItem audio = playlist.getItem(i);

						if (audio != null)
						{
							String uri = audio.url;
							boolean isCurrentTrack = audio.isSameAs(currentTrack);

							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// Example: a record flagged downloaded whose file path is empty,
								// or whose file is gone, is reset with setDownloaded(uri, false)
								// and the list is redrawn; one whose file exists is left alone.
								if (cacheItem.downloaded)
								{
									boolean cacheExists = autoCache && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists();

									if (!cacheExists)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = autoCache && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists();

									if (cacheExists)
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

									needRefresh = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto download on, a queued remote track that is not a live
								// stream is handed back to the download queue.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audio.isRemote() && !(audio.source.isLive()))
										activity.audioCacheService.enqueueDownload(audio.url);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}

							// The service's current track is marked STREAMING or PLAYING while it
							// plays, and PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									needRefresh = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// startCacheSyncTask starts a run only with the service present, so this
					// branch runs when audioService has been set to null before the run reads it,
					// as onDestroy does; it applies only the two file checks.
					int nTracks = playlist.size();

					for (int i = 0; i < nTracks; i++)
					{
						if (isCancelled())
							break;

						AudioItem audio = playlist.getItem(i);

						if (audio != null)
						{
							String uri = audio.url;

							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									boolean cacheExists = autoCache && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists();

									// continue skips the needRefresh below for a record that is
									// still correct; every record that reaches it was changed.
									if (!cacheExists)
										activity.audioCacheService.setDownloaded(uri, false);
									else
										continue;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = autoCache && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists();

									if (cacheExists)
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								else
									continue;

								needRefresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so it can pass through the untyped AsyncTask result into onPostExecute.
			return new Boolean(needRefresh);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean)result;

			// A cancelled run changes nothing on screen, even if it altered records before it
			// stopped.
			if (!isCancelled() && refresh.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Connection to AudioService, used by the binds in onStart and playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; the checks below allow for audioService
			// being null after this line.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
				AudioService.PlayerState playerState = audioService.getPlayerState();

				// A service connected while paused on this playlist resumes the blinking time that
				// onStop had stopped.
				if (playerState == AudioService.PlayerState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// A matching service playlist replaces the screen's own, so the current index,
					// order and state of the running playback show here, and the adapter is
					// switched to it.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// Example: launched with AutoPlayTrack 2, track 2 starts if the service is stopped
				// or paused on another playlist; if it is paused on this playlist, playback stays
				// paused. The request is dropped either way.
				if (autoPlayTrack >= 0)
				{
					if ((audioService.isStopped()) || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// The service is now known, so a cache sync can run if the cache service and playlist
			// are also here.
			startCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService, bound in each onStart and unbound in each onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first, and this screen's own cache file is merged
			// into it after that.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio604892_cache.dat");
			startCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Drops the pending cache request together with the binding.
			cacheRequest = null;
		}
	};

	/**
	 * Runs once the playlist, the playback service and the cache service are all here. A run still
	 * going is cancelled first, as onStop does.
	 */
	private void startCacheSyncTask()
	{
		if (playlist != null && audioService != null && audioCacheService != null)
		{
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);

			// Each run gets the playlist as it is now; a later change to the playlist field does
			// not affect a run already started.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.playlist = playlist;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Moves the seek bar and current time from the service's position and reposts itself every
	 * 1000 ms while playing; the loop ends once the service is not playing, and refreshPlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();

				// A position of -1 means the service has none to report, so the time reads 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Second step of setting a ringtone, after write settings access: checks the storage
	 * permission and then calls setRingtone. Types 1, 2 and 3 also serve as the permission request
	 * codes that onRequestPermissionsResult switches on.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		// Stored before any dialog so the rationale dialog and onRequestPermissionsResult can find
		// the request.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal the rationale is shown first; OK asks for the permission,
			// and Cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String prompt = getString(R.string.file_save_permission_request);

				showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio604892.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}});
			}
			else
			{
				// Asks without a rationale; onRequestPermissionsResult continues with the stored
				// track index.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Request types 1, 2 and 3 stand for ringtone, notification and alarm
			switch (type)
			{
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// The request is done once setRingtone has been called, so the pending values are
			// reset.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Tapping a row plays that track; a negative position does nothing.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		String analyticsEventName = getAnalyticsEventName();
		String analyticsActivityTitle = getActivityTitleForAnalytics();

	}

	/**
	 * Builds the row menu; each entry's group id names the action and its item id carries the row
	 * position, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs a phone radio, and setRingtone refuses a ringtone without
			// one.
			if (ringtoneMenuEnabled && hasPhoneRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);

			// The download actions of onContextItemSelected, for a remote track that is not live.
			if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
			{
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
		return getString(R.string.Audio604892_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getAnalyticsEventName()
	{
		return ("Audio_event".toLowerCase());
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Read by findParentClassName in AndromoActivity; the first name that loads as a class is the
	 * Up target.
	 */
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

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker keeps its first answer, and the theme name plays no part in it.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettingsPermission uses for the system write settings
		// screen. On return with access granted, a pending request moves on to the storage
		// permission step; without access it is dropped.
		if (requestCode == 50 && canWriteSettings())
		{
			if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
		}
		else if (requestCode == 50 && !canWriteSettings())
		{
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons; the play, pause and stop actions are sent to the service as
	 * intents through startService.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play first hands this screen's playlist to the service and then sends the
					// playlist's current index; without a playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;

					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();

					intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
					startService(intent);

					String analyticsEventName = Audio604892.getAnalyticsEventName();
					String analyticsActivityTitle = getActivityTitleForAnalytics();

				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this playlist, Previous goes to the service; otherwise
				// only the playlist's own current index moves and the rows are redrawn to show it.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode currentMode = getShuffleMode();

				// Tapping toggles between sequential and shuffle and shows a toast naming the new
				// mode.
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode currentMode = getRepeatMode();

				// Each tap goes one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (currentMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Runs the action a row menu entry stands for, using the group id as the action and the item
	 * id as the row position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		// An item id of -1 carries no row position, so the item goes to the base class.
		if (position != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
			case 1:
				if (ringtoneMenuEnabled)
				{
					// Setting a sound takes two grants: write settings access first, through the
					// settings screen and onActivityResult, then the storage permission in
					// setRingtoneWithPermission. Example: with no write access the flow runs
					// dialog, settings screen, onActivityResult(50), then
					// setRingtoneWithPermission(1, position).
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);

					return true;
				}

				break;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);

					return true;
				}

				break;

			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);

					return true;
				}

				break;

			// Shares a line about the chosen row as plain text; a missing playlist or item shows a
			// toast instead.
			case 4:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);

							// With no text from the item, the share names the app, using the
							// resource id kept in themeColor.
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}

				break;

			// Opening dialog 3 starts the lookup, since onPrepareDialog reads
			// gettingTrackInfoItem; the entry counts as handled even without a playlist.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.source.isLive();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}

				return true;

			// Download only: with the cache service bound the URL is queued directly, otherwise a
			// DOWNLOAD intent with AUTOPLAY false starts the cache service.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isRemote() && !(audioItem.source.isLive()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(audioItem.url);
						}
						else
						{
							Intent intent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
							startService(intent);
						}

						return true;
					}
				}

				break;

			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}

				break;

			// Stop and pause act only when the row is the service's current track on this
			// playlist; both switch off auto resume first.
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				break;

			case 16:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				break;

			// Restarts the row from its beginning: on the current track the player seeks to 0, and
			// in both cases the cached progress for the row's URL is reset to 0 when the cache
			// service is bound.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean refreshPlaylistDisplay;

					if (currentTrack)
					{
						refreshPlaylistDisplay = true;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.urlAt(position), 0);
					}
					else
					{
						refreshPlaylistDisplay = audioCacheService != null;

						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.urlAt(position), 0);
					}

					if (refreshPlaylistDisplay)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;

			// Deletes the downloaded copy, directly through the bound cache service or through a
			// DELETE intent to it.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.url);
						}
						else
						{
							Intent intent = new Intent("com.example.oumkaltoum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
							startService(intent);
						}

						return true;
					}
				}

				break;

			// Download and play: the play intent for this row is wrapped in a PendingIntent and
			// given to the cache service, which can start it once the download is done; live
			// streams and local tracks are not offered this.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isRemote() && !(audioItem.source.isLive()))
					{
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one and overwrite each other.
						int requestCode = IdGenerator.next();
						// Copied before the extras are filled; the null check on it keeps the
						// playlist id extra optional.
						Playlist finalPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.example.oumkaltoum.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", position);
						intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

						if (finalPlaylist != null)
							intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", finalPlaylist.id);

						intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX", Audio604892_PlaylistManager.getActionPrefix());

						if (title != null && !(title.isEmpty()))
							intent.putExtra("com.example.oumkaltoum.extra.TITLE", title);

						// A second PendingIntent lets the service load this screen's saved
						// playlist file by itself when it starts the track.
						Intent loadIntent = Audio604892_PlaylistManager.createLoadIntent(this, "Audio604892_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						// A null PendingIntent shows an error toast, and the entry still counts as
						// handled.
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();

						return true;
					}
				}

				break;

			// Both groups play the row.
			case 15:
			case 14:
				playTrack(position);

				String analyticsEventName = getAnalyticsEventName();
				String analyticsActivityTitle = getActivityTitleForAnalytics();

				return true;

			default:
				return super.onContextItemSelected(item);
			}

			// A case that breaks without acting, such as a disabled ringtone entry, still reaches
			// this return, so the item counts as handled; only unknown groups and id -1 go to the
			// base class.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * setContentView and the toolbar are set by the base onCreate, so the views looked up here
	 * already exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio604892_activity_title);
		// The player bar is a stub in the main layout and is inflated here, before the buttons
		// inside it are looked up.
		ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);

		if (stubView != null)
		{
			stubView.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated bar keeps the id its own layout gives it.
			stubView.setInflatedId(-1);

			View view = stubView.inflate();

			if (view == null)
				stubView.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The list view is required: it is used without a null check here and in several handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppNameHelper.getAppNameResId(this);

		boolean loadPlaylist = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running before recreation makes the load below ask for a max age
			// of 0.
			loadPlaylist = gettingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();

		if (intent != null)
		{
			// -1 when the launch intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// A busy manager is already loading, expanding or saving, so no new load starts; its
		// broadcasts will deliver the playlist.
		if (!(Audio604892_PlaylistManager.isBusy(this)))
		{
			boolean onlyExternal = Playlist.isExpandable(this, R.array.Audio604892_track_types, R.array.Audio604892_track_files);
			playlistExpandable = onlyExternal;

			if (onlyExternal)
			{
				needRefreshAction = true;
				// The max age goes to the manager with the load; it is 0 when a track info lookup
				// or dialog is being restored, else one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
				loadPlaylist(loadPlaylist || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// Tracks that need no expansion are built right here from the resource arrays with
				// the saved modes, and the list shows at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio604892/playlist_1044539_841869_604892";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio604892_track_files, R.array.Audio604892_track_titles, R.array.Audio604892_track_descriptions, R.array.Audio604892_track_types);
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.activityClassName = this.getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On first creation the flags are worked out from the resources; after recreation the
			// restored values stand. The spinner shows only while the manager is expanding.
			if (savedInstanceState == null)
			{
				boolean onlyExternal = Playlist.isExpandable(this, R.array.Audio604892_track_types, R.array.Audio604892_track_files);
				needRefreshAction = onlyExternal;
				playlistExpandable = onlyExternal;
			}

			if (Audio604892_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes the controls' colours from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 a progress spinner during the lookup; both are
	 * managed dialogs, so onPrepareDialog fills or starts them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).
				create();
			break;

		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			// Cancelling the spinner cancels the lookup task, forgets the item and removes the
			// dialog so it is built anew next time.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface arg)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Sets the share item as an action in the bar and keeps or removes the refresh item; then
	 * passes the menu to the base method that takes an inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A spinner asked for before the menu existed starts now that the refresh item is
			// known.
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a lookup still running so it does not report to a screen being destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu; items it leaves unhandled go to the base class, which handles Up.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;

		// The shuffle items leave handled false, so after the mode changes the item still goes on
		// to the base class.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;

		// The scroll position is saved first so refreshPlaylistView can scroll back to it once the
		// expanded list arrives.
		case R.id.refresh:
			{
				savePlaylistPosition();
				expandPlaylist();
				String analyticsEventName = getAnalyticsEventName();
				String analyticsActivityTitle = getActivityTitleForAnalytics();

				handled = true;
				break;
			}

		// Example: the service plays a remote track reported as S, giving the listening_to text
		// for S followed by a space and the URL. Without a track in the service, the text is built
		// from the playlist's current item, and with nothing at all it names the app.
		case R.id.share:
			{
				String nowPlayingText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !(title.equals(getString(R.string.no_track))))
						nowPlayingText = getString(R.string.listening_to, title);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";

						nowPlayingText += audioItem.url;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}

		case R.id.goto_current_track:
			// The list scrolls to the current track; only without one does the toast show.
			if (playlist != null && playlist.getCurrentIndex() != -1)
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
			return true;

		return false;
	}

	/**
	 * The list's scroll position, current track and player state are written each time the screen
	 * leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills the track info views from the fields; for dialog 3, starts the lookup
	 * whose result later replaces it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv;
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (tv != null)
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, stream info and description each have a heading, a divider
				// and a text; all three show when the text is non-empty and are gone otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog is laid out, when the
						// description has its full height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			if (gettingTrackInfoItem != null)
			{
				final AudioItem item = gettingTrackInfoItem;

				// A live stream gets a metadata fetch unless its URL equals lastBadHtml, in which
				// case the dialog opens at once with empty stream info.
				if (item.source.isLive())
				{
					if (hasNewHtml(item.url))
					{
						gettingTrackInfoItem = item;

						final MetadataLoadCallback resultListener = new MetadataLoadCallback(this, item);
						final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(resultListener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { item.url });
					}
					else
						showTrackInfo(this, item, StreamInfo.empty());
				}
				else
				{
					gettingTrackInfoItem = item;

					final TrackInfoResultCallback infoCallback = new TrackInfoResultCallback(this, item);
					// A packaged asset is read through a file descriptor, its name placed under
					// the playlist's folder when one is set; other tracks are read from their URL.
					final boolean isAsset = item.isAsset();

					if (isAsset)
					{
						final AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
						trackInfoTask = assetInfoTask;

						try
						{
							String folder = playlist.folder;
							String filename = item.url;

							if (folder != null && !("".equals(folder)))
								filename = folder + "/" + filename;

							// If the asset cannot be opened, the lookup is cleared and
							// ShowTrackInfoRunnable is posted so a dialog still appears.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (mainHandler != null)
								mainHandler.post(new ShowTrackInfoRunnable(this, item));
						}
					}
					else
					{
						final StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.url });
					}
				}
			}
			else if (mainHandler != null)
				mainHandler.post(new TrackInfoErrorRunnable(this));
		}
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = R.id.shuffle_mode_off;

				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
					shuffleModeId = R.id.shuffle_mode_on;

				item = subMenu.findItem(shuffleModeId);

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				}

				item = subMenu.findItem(repeatModeId);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ringtone types used as request codes in setRingtoneWithPermission; a
	 * grant sets that kind of sound for the pending track, and a refusal does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reached after every result, other codes included, so a pending request never outlives
		// one permission answer.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, returning to the screen repeats what the manager last finished:
	 * EXPANDED expands again, SAVED loads the file with a one day max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			boolean doExpand = false;
			boolean doLoad = false;

			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio604892_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				doExpand = true;
			else if (status == PlaylistStatus.SAVED)
				doLoad = true;

			if (doExpand)
				expandPlaylist();
			else if (doLoad)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// onPause resets this flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state and UI flags under the keys onCreate reads back, so the two must
	 * change together.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Left out when no lookup is pending, so onCreate restores null.
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once while no binding exists or is in progress, binds the cache
	 * service each time, and registers the four local receivers; onStop reverses each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The binding intent uses the START action and player type 0.
			Intent intent = new Intent("com.example.oumkaltoum.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// bindService for the cache service is called on every start, matching the unbindService
		// that every onStop calls.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// A receiver field is null after onStop, so each receiver is created and registered once
		// per start.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604892.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Shows the player state known so far; the service may not be connected yet, in which case
		// onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already writing, then stops syncing,
	 * unbinds both services, unregisters the receivers and stops animations.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio604892_PlaylistManager.isWriting(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		unbindService(cacheConnection);

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the screen returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		stopBlinking();

		if (blinkTimer != null)
			blinkTimer.stop();
	}

	/**
	 * A -1 background keeps the bar colour; applyTheme runs either way with the given controls'
	 * colour, and AndromoActivity calls this with (-1, -1) after creation.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
		}

		applyTheme(textColor);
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
	 * Shows dialog 2 for a live stream. The lookup is cleared at once, and the dialog work is
	 * posted to the main thread because callers may run elsewhere.
	 */
	static void showTrackInfo(final Audio604892 audio, final AudioItem item, final StreamInfo streamInfo)
	{
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTask = null;

		if (audio.mainHandler != null)
		{
			audio.mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					audio.removeDialog(3);

					String shoutCastString = "";

					// StreamInfo.empty() is compared by identity, so only a real result adds the
					// stream lines. Example: status 0 gives the offline line, then lines for
					// current and unique listeners, the peak, the maximum and the bitrate, one per
					// line separator.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						audio.trackInfoTitle = item.title;

						if (streamInfo.getSongTitle().length() > 0)
							audio.trackInfoTitle += lineSeparator + lineSeparator + streamInfo.getSongTitle();

						shoutCastString = audio.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutCastString += lineSeparator;
						shoutCastString += audio.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						shoutCastString += lineSeparator;
						shoutCastString += audio.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						shoutCastString += lineSeparator;
						shoutCastString += audio.getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						shoutCastString += lineSeparator;
						shoutCastString += audio.getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
						audio.trackInfoTitle = item.title;

					audio.trackInfoShoutcast = shoutCastString;
					audio.trackInfoArtist = "";
					audio.trackInfoAlbum = "";
					audio.trackInfoYear = "";
					audio.trackInfoDescription = item.description;
					audio.trackInfoScrollY = 0;
					audio.showingTrackInfo = true;
					audio.showDialog(2);
					audio.hasNewHtml(item.url);
				}
			});
		}
	}

	// The steps TrackInfoResultCallback and ShowTrackInfoRunnable take around the track info
	// fields, as showTrackInfo does them inline: clear the lookup, then reset the scroll position.
	static void clearTrackInfoLookup(Audio604892 audio)
	{
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTask = null;
	}

	static void resetTrackInfoScroll(Audio604892 audio)
	{
		audio.trackInfoScrollY = 0;
	}

	// onPrepareDialog fills the views from the fields when dialog 2 shows.
	static void updateTrackInfoViews(Audio604892 audio)
	{
	}

	/**
	 * Sets the mode on this screen's playlist and on the service's playlist, shuffling each when
	 * the mode is SHUFFLE, then saves it under PLAYLIST_MODE, which getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service holds this same list, the shuffle above already reordered it,
				// so hasSameOrder skips a second shuffle; a list in another order is shuffled on
				// its own.
				boolean identical = playlist == null ? false : servicePlaylist.hasSameOrder(playlist);

				if (!identical)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0)
			showToast(messageText);
	}

	/**
	 * Sets the repeat mode on the service and the playlist and saves it under REPEAT_MODE, which
	 * getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0)
			showToast(messageText);
	}

	/**
	 * Makes the index current, hands the playlist to the service and sends play with that index.
	 * Nothing is sent when the adapter has no item there or the service is not connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropped so the next title update looks the view up again.
			trackTitleView = null;

			// When the service is not bound yet, it is bound with the same play intent and
			// refreshPlaybackUi waits for the connection.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * Records the text in statusText before showing it, so it survives recreation even when the
	 * view is not found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String string)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(string);
	}

	private void setTotalTime(String string)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(string);
	}

	/**
	 * Asks the manager to expand the tracks named by the resource arrays, save the result to the
	 * playlist file and broadcast PLAYLIST_EXPANDED. The manager is first given a playlist built
	 * with the key and the current modes.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.example.oumkaltoum.Audio604892.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604892_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio604892/playlist_1044539_841869_604892";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = this.getClass().getName();

		Audio604892_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604892_track_files);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604892_track_titles);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604892_track_descriptions);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604892_track_types);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604892_playlist.json");
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, scrolls to the saved
	 * listIndex, and starts a requested autoplay when the service is already connected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604892));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				// Example: AutoPlayTrack 3 plays track 3 when the service is stopped or paused on
				// another playlist; it is dropped either way.
				if ((audioService.isStopped()) || (audioService.isPaused() && !isPlayingCurrentPlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				if ((audioService.isStopped()) || (audioService.isPaused() && !isPlayingCurrentPlaylist))
					playTrack(0);
			}
			else
				return;

			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.example.oumkaltoum.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Preferences hold the mode, defaulting to OFF; the playlist and service are asked only when
	 * getAppPreferences returns null, since valueOf never returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			String type = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(type);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			String type = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(type);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * The first fully visible row is saved as listIndex; when no row is fully visible, 0 is saved.
	 * The playlist's player state and current index are saved with it.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						String playerState = playlist.playerState.name();
						editor.putString("playerState", playerState);

						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager is given the playlist through setLoadedPlaylist before the SAVE intent starts,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.oumkaltoum.Audio604892.PlaylistManager.action.SAVE", null, this, Audio604892_PlaylistManager.class);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604892_playlist.json");
		Audio604892_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service is connected and plays a playlist that matches this screen's.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.example.oumkaltoum.Audio604892.PlaylistManager.action.LOAD", null, this, Audio604892_PlaylistManager.class);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604892_playlist.json");
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Without the service or with another playlist playing, the bar is reset: seek bar off, times
	 * 0:00, title no_track. Otherwise the seek bar takes the track's duration and position, the
	 * title is filled when it reads no_track, and progressUpdater starts while playing.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// A title set by a broadcast is kept; it is replaced only when none has been
					// shown or it reads no_track.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String time = "0:00";

					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					}
					else
						seekBar.setProgress(0);

					setCurrentTime(time);

					int duration = audioService.getDuration();
					time = "0:00";

					if (duration != -1)
						time = TimeFormat.format(duration);

					setTotalTime(time);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// The listener is installed on each refresh. A drag seeks only if the service
				// still plays this playlist when the change happens, while the time label follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormat.format(progress));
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * When playButtonVisible is true the pause button shows and play hides, otherwise the reverse,
	 * so exactly one of the two shows whenever both are found; it is true only while playing this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		final boolean playButtonVisible = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (!playButtonVisible)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playButtonVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: title T, artist A, album B, no year gives the listening_to text for "T (A, B)"; a
	 * remote track adds a space and its URL. An item without a title uses its URL, and with
	 * neither the text is empty inside the wrapper.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the known details as "title (artist, album, year)"
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details += artist;

						if (hasAlbum)
							details += ", " + album;

						if (hasYear)
							details += ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details += year;
					}
					else
					{
						details += album;

						if (hasYear)
							details += ", " + year;
					}

					title = details + ")";
				}

				text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
			}
			else if (audioItem.url != null && audioItem.url.length() > 0)
				text = audioItem.url;
		}

		return getString(R.string.listening_to, text);
	}

	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

		// Without a menu item yet, the animation starts once the menu is created
		refreshSpinning = refreshMenuItem == null;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

		refreshSpinning = false;
	}

	/**
	 * Without a TelephonyManager the device is taken to have a radio; otherwise any phone type
	 * other than NONE counts.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager != null ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the plain icon in the active colour.
	 */
	private void applyRepeatIcon(ImageView view, Playlist.RepeatMode repeatMode)
	{
		switch (repeatMode)
		{
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;

		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * SHUFFLE only recolours the icon the view already holds; every other mode sets the shuffle
	 * icon in the inactive colour.
	 */
	private void applyShuffleIcon(ImageView view, Playlist.ShuffleMode shuffleMode)
	{
		switch (shuffleMode)
		{
		case SEQUENTIAL:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;

		case SHUFFLE:
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Needs mounted external storage, a valid row and a track that is not a live stream, and a
	 * phone radio for ringtones; SetRingtoneService does the work. Each failed check shows its own
	 * toast.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		boolean canSetRingtone = true;

		if (!("mounted".equals(Environment.getExternalStorageState())))
		{
			canSetRingtone = false;
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}

		if (canSetRingtone)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(trackIndex))
					selectedItem = playlist.getItem(trackIndex);

				if (selectedItem != null)
				{
					if (!(selectedItem.source.isLive()))
					{
						if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace the shown text instead of queueing
	 * toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Gives the name used in the storage and live stream error toasts; a type other than the three
	 * RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resIdentifier = 0;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resIdentifier = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resIdentifier = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resIdentifier = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resIdentifier);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);

		android.support.v7.app.AlertDialog dialog = b.create();

		dialog.show();
	}

	/**
	 * Before Android M no special access is needed to write system settings, so the check returns
	 * true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Keeps the request, then asks through a dialog to open the system screen for this package's
	 * write settings access; the answer arrives in onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		String prompt = getString(R.string.write_settings_permission_request);

		showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
						startActivityForResult(intent, 50);
					}

					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}});
	}

	/**
	 * -1 takes the active colour from the toolbar theme's foreground when the theme attribute
	 * resolves, else the current colour stays. The inactive colour is derived from the active one;
	 * buttons, times and title get the active colour and the shuffle and repeat icons the inactive
	 * one.
	 */
	private void applyTheme(int repeatShuffleColor)
	{
		int defaultSwatch = 0;

		if (repeatShuffleColor == -1)
		{
			defaultSwatch = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (defaultSwatch != 0)
			{
				Context themeId = ThemeUtils.obtainStyle(this, defaultSwatch);
				repeatShuffleColor = ThemeUtils.getForegroundColor(themeId);
				activeColor = repeatShuffleColor;
			}
		}
		else
		{
			activeColor = repeatShuffleColor;
		}

		inactiveColor = activeColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			Context toolbarTheme = ThemeUtils.obtainStyle(this, themeId);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme, activeColor);
		}

		ImageView controlView = (ImageView)findViewById(R.id.play);

		if (controlView != null)
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		controlView = (ImageView)findViewById(R.id.pause);

		if (controlView != null)
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(activeColor);

		controlView = (ImageView)findViewById(R.id.prev);

		if (controlView != null)
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		controlView = (ImageView)findViewById(R.id.next);

		if (controlView != null)
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		controlView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (controlView != null)
			controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		controlView = (ImageView)findViewById(R.id.indicator_repeat);

		if (controlView != null)
			controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Only repaints the icon; the mode itself is read and stored by the callers.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
			applyShuffleIcon(shuffleIndicator, shuffleMode);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
			applyRepeatIcon(repeatIndicator, repeatMode);
	}

	/**
	 * Does nothing until the current time view has been found, so the time is never left hidden by
	 * a stopped timer.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True for a non-null URL other than lastBadHtml; onPrepareDialog fetches live stream metadata
	 * only then.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !(html.equals(lastBadHtml));
	}
}

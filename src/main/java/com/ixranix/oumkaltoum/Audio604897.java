/*
 * Shows a list of audio tracks with player controls and keeps the list, the player service and the
 * screen in step. onCreate builds the list from resource arrays, or asks a playlist manager
 * service to load or expand a saved one. onStart binds a player service and a cache service and
 * registers four local broadcast receivers, and onStop undoes all of this. Player broadcasts drive
 * the seek bar, title and play/pause buttons, while manager broadcasts swap in a new list and pass
 * it to the player through syncServicePlaylist. Shuffle and repeat modes live in shared
 * preferences and are mirrored onto both this list and the service's list. Each row's context menu
 * opens a track info dialog, sets the track as a ringtone, notification or alarm sound after
 * permission checks, shares it, or drives cache downloads.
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

public class Audio604897
	extends AndromoActivity
	implements View.OnClickListener,
						PlaylistAdapter.ItemClickListener,
						PlaylistAdapter.ContextMenuListener
{
	/**
	 * Registered in onStart for the cache service's LOADED broadcast and unregistered in onStop.
	 * Each delivery calls startCacheSyncTask, which does nothing until the list and both services
	 * are present.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The cache index is loaded: its records are brought in line with the list.
			startCacheSyncTask();
		}
	}
	
	/**
	 * Copies the player service's broadcasts into the controls. It acts only while the bound
	 * service is playing a list that matches this screen's list.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// When no service is bound, the field playlist is null, or the lists don't match,
			// every action below is ignored, errors included.
			if(!isPlayingCurrentPlaylist())
				return;
			
			if("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.example.oumkaltoum.extra.STATE");
				intent.getIntExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
				
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState and
				// NullPointerException when the STATE extra is missing, so the sender has to
				// include a valid name.
				switch(AudioService.PlayerState.valueOf(stateString))
				{
					// A new track is preparing, so the title is taken from the service at once and
					// the position goes back to 0:00. updatePlayPauseButtons(true) shows the pause
					// button while it loads.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime(FORMAT_ZERO);
						break;
						
					// onStop clears the seek bar field, so it is looked up again before the reset.
					// The title is blanked only when it isn't already showing the no-track string.
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						
						if(seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime(FORMAT_ZERO);
						updatePlayPauseButtons(false);
						stopBlinking();
						
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
						
					// updatePlayerUi reads the duration and position again from the service and
					// restarts the one-second progressUpdater loop.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// Pause keeps the position where it is and starts the blinker, which toggles
					// the current-time view until a later Preparing, Stopped or Playing state
					// calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						
						if(blinker != null)
							blinker.start();
						break;
						
					default:
						break;
				}
				
				// Every row is rebound after any state change, whatever the new state is.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position defaults to 0 when the extra is absent. It is in the same units
					// as the duration that updatePlayerUi sets as the seek bar maximum, and
					// TimeFormat turns it into the current-time text.
					final int position = intent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string. A non-empty text
				// becomes an empty title while the service is stopped and the title shows
				// something other than no-track, the same rule as the Stopped branch above.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if("com.example.oumkaltoum.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.example.oumkaltoum.broadcast.ERROR".equals(action))
			{
				// An error only replaces the title. A null message leaves the title as it was.
				final String message = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Registered in onStart and unregistered in onStop for the two result actions of
	 * SetRingtoneService, which it tells apart by action name.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else if("com.example.oumkaltoum.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces this screen's
	 * list, takes the shuffle and repeat modes stored in preferences, and is passed to the player.
	 * A failed load starts an expand.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced. It is true when the service has no list,
				// or when its list matches the list this screen is about to drop, and in those
				// cases the new list is pushed to the service below.
				boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes come from preferences, so whatever modes the loaded list carried are
				// overwritten with the user's current choice.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager hands the list over through its static slot, not through the
				// broadcast intent.
				Playlist thisPlaylist = Audio604897_PlaylistManager.getCurrentPlaylist();
				if(thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist runs before the adapter refresh so the new list takes on
					// the service's current track index and player state.
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save it
					savePlaylist();
					
					// playlistWasPlaying can only be true when audioService is non-null, so this
					// dereference is covered by the flag.
					if(playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlayerUi();
					
					// A paused track on this list gets the blinking time display, the same as
					// after a Paused broadcast.
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if(blinker != null)
							blinker.start();
					}
				}
			}
			else if("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so the manager rebuilds it from the resource
				// arrays. The result comes back as PLAYLIST_EXPANDED or as an ERROR with
				// ERROR_EXPANDING.
				expandPlaylist();
			}
			else if("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same swap as PLAYLIST_LOADED but with no save here, because expandPlaylist
				// already asks the manager to save after expanding.
				boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist thisPlaylist = Audio604897_PlaylistManager.getCurrentPlaylist();
				if(thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if(playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner that expandPlaylist started is stopped even when the manager
				// returned no list.
				stopRefreshAnimation();
			}
			else if("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// valueOf throws when the status string is not a PlaylistStatus name. Of the
					// three statuses, only an expand error changes the screen, by stopping the
					// refresh spinner.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch(statusEnum)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Gives newPlaylist to the bound player. When the player already holds a list that matches,
	 * the index of the track the player is on and the player state are first copied onto
	 * newPlaylist. If the player's list differs from the field playlist and doesn't match
	 * newPlaylist, the method returns without touching the service. Nothing happens when no
	 * service is bound or newPlaylist is null.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null)
			{
				Playlist.prepare();
				// The comparison uses the field playlist, not the parameter. Both receiver
				// branches assign the field before calling, so there the two are the same list.
				if(!currentPlaylist.isEqualTo(playlist))
				{
					if(!currentPlaylist.matches(newPlaylist))
						return;
					
					// Reset track index if any of the following is true:
					// 1. current item in updated playlist isn't the same as last playlist
					// 2. current item isn't the same as item in current playlist
					int trackIndex = currentPlaylist.getCurrentIndex();
					
					// Example: the service is on its item 3, and the new list holds that item at
					// 5, so indexOf gives 5. When indexOf finds nothing, indexOfUrl matches by URL
					// instead. When neither finds it, or the service has no current item, the
					// index stays -1.
					if(trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							trackIndex = newPlaylist.indexOf(item);
							if(trackIndex == -1)
								trackIndex = newPlaylist.indexOfUrl(item.url);
						}
						else
							trackIndex = -1;
					}
					
					// An index of -1, or any index out of range, leaves the new list's own current
					// index unchanged.
					if(newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service has any list, even when the
				// index step above was skipped.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			
			// startIndex is reset to 0 each time this screen gives the service a list. The same
			// pair of steps appears in playTrack, onClick and the receivers.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Set by showTrackInfo and by the tag listener, cleared by the dialog's OK button or by
	 * cancelling, and saved with the instance state. onPrepareDialog fills the info dialog only
	 * while this is true.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated dialog content, kept so that onPrepareDialog can fill its sections and
	 * onSaveInstanceState can read its scroll offset.
	 */
	View trackInfoView;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;
	/**
	 * The item whose info is being fetched behind the progress dialog. It is parceled into the
	 * saved state and read back in onCreate, where its presence marks a restore of the track info.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	InfoTask pendingTask;
	/**
	 * URL of the last live stream whose metadata came back empty. Another request for that URL
	 * skips the network fetch. It is written from the fetch callback and saved with the instance
	 * state.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Scroll offset of the info dialog. It is restored after the description is set and is read
	 * from the scroll view in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	/**
	 * Completes a live-stream info request. It clears the pending state, then on the main thread
	 * removes the progress dialog, fills the track fields from the item and the stream metadata,
	 * and shows the info dialog. Artist, album and year are always blank on this path.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		pendingTask = null;
		pendingTrackItem = null;
		
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					
					String statusText = "";
					// StreamInfo.empty() is compared by identity, so only that shared instance
					// counts as no data.
					if(streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						
						// A non-empty song title is added after a blank line. For example, station
						// title S and song X give S, two line separators, then X.
						if(streamInfo.getSongTitle().length() > 0)
							trackTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
						else
							trackTitle = item.title;
						
						// A non-zero status picks the online text. The listener counts, peak,
						// maximum and bitrate are formatted into their string resources, one per
						// line.
						statusText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
						trackTitle = item.title;
					
					String artist = "";
					String album = "";
					String year = "";
					
					trackShoutcast = statusText;
					trackArtist = artist;
					trackAlbum = album;
					trackYear = year;
					trackDescription = item.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * True for any non-null URL other than the last one that returned no metadata. While
	 * lastBadHtml is null, every non-null URL counts as different.
	 */
	private boolean isDifferentFromLastHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * A single Toast is created on first use, and its text is replaced for each new message. Null
	 * or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * The text last passed to setTrackTitle. The receivers and updatePlayerUi compare it with the
	 * no-track string, and it is saved with the instance state.
	 */
	private String statusText;
	
	/**
	 * titleView is looked up again when it is null, because onStop and playTrack clear it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		
		if(titleView != null)
			titleView.setText(text);
	}
	
	/**
	 * SEQUENTIAL resets the icon and tints it with the secondary color, and SHUFFLE tints it with
	 * the accent color. The default branch sets the icon and the secondary tint itself and returns
	 * early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if(shuffleIndicator != null)
		{
			int color;
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryColor;
					break;
					
				case SHUFFLE:
					color = this.accentColor;
					break;
					
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to this screen's list and to the service's list, refreshes the indicator,
	 * stores the mode under Extra_PlaylistShuffleMode, and shows the toast if one is given.
	 * getShuffleMode reads that preference back, so later code sees the stored mode, not the
	 * list's field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		boolean isSameList = true;
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();	
			}
		}
		
		Playlist servicePlaylist = null;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// After this list has been shuffled, the service's list is shuffled only when
				// hasSameOrder says its order differs. When the orders already agree, the one
				// shuffle is enough.
				isSameList = playlist != null && servicePlaylist.hasSameOrder(playlist);
				if(!isSameList)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(Extra_PlaylistShuffleMode, mode.name());
				// commit writes the preferences synchronously before returning.
				editor.commit();
			}
		}
		
		if(toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * OFF uses the plain repeat icon with the secondary tint. ONE_TRACK uses the repeat-one icon
	 * and ALL_TRACKS the plain icon, both with the accent tint. The primary-color filter set for
	 * ALL_TRACKS is then replaced by the accent filter after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if(repeatIndicator != null)
		{
			int color;
			switch(mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryColor;
					break;
					
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
					
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = this.accentColor;
					break;
					
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Unlike shuffle, the service is told through its own setRepeatMode call instead of through
	 * its list's field. This list's field and the preference are updated as well.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(Extra_PlaylistRepeatMode, mode.name());
				editor.commit();
			}
		}
		
		if(toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Formats an item as its title, then artist, album and year in parentheses separated by
	 * commas, then the URL for a remote item, all inside the listening_to string. Example: title
	 * A, artist B, no album, year 1970 and a remote URL u give "A (B, 1970) u". An item without a
	 * title uses only its URL, and a null item gives an empty text inside the string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		
		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					
					if(hasArtist)
					{
						title += artist;
						if(hasAlbum)
						{
							title += ", " + album;
						}
						if(hasYear)
							title += ", " + year;
					}
					else if(hasAlbum)
					{
						title += album;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasYear)
					{
						title += year;
					}
					
					title += ")";
				}
				
				if(item.isRemote())
				{
					if(title.length() > 0)
						title += " ";
					title += item.url;
				}
				text = title;
			}
			else if(item.url != null && item.url.length() > 0)
			{
				text = item.url;
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Both buttons go to okListener, which tells them apart by its which argument, as both callers
	 * do. Back or a touch outside the dialog runs cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
						.setPositiveButton(android.R.string.ok, okListener)
						.setNegativeButton(android.R.string.cancel, okListener)
						.setOnCancelListener(cancelListener)
						.create().show();
	}
	
	/**
	 * True only when a service is bound and its list matches this screen's list. Seeking,
	 * prev/next routing and most player broadcasts depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Polls the service once a second while it plays. It copies the position into the seek bar and
	 * the time text and reposts itself only while isPlaying is true, so a pause or stop ends the
	 * loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public void run()
		{
			if(audioService == null)
				return;
			
			if(seekBar != null)
			{
				int position = audioService.getPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime(FORMAT_ZERO);
				}
				
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * The options menu's refresh item. It exists only when needRefreshAction is true, and the two
	 * refresh-animation methods swap its action view for a progress spinner.
	 */
	MenuItem refreshItem;
	/**
	 * Set when a spinner was requested before the menu existed. onCreateOptionsMenu starts the
	 * spinner then. The flag is also saved with the instance state.
	 */
	boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable lists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Intent extra holding a track index to play once both the list and the service are ready. It
	 * is read as -1 when absent.
	 */
	static final String Extra_AutoPlayTrack = "AutoPlayTrack";
	
	/**
	 * Sets accentColor to the given color, or, when given -1, to the foreground color of the
	 * toolbar theme. secondaryColor becomes that theme's inactive form of the accent, and both
	 * colors tint the player controls. With -1 and no toolbar theme, accentColor keeps its
	 * previous value.
	 */
	private void applyToolbarColors(int primaryColor)
	{
		if(primaryColor == -1)
		{
			int toolbarRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarRes != 0)
			{
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, toolbarRes));
				accentColor = primaryColor;
			}
		}
		else
			accentColor = primaryColor;
		
		// Get default secondary color
		secondaryColor = accentColor;
		// secondaryColor stays equal to accentColor unless the toolbar theme attribute resolves.
		int toolbarRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarRes != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, toolbarRes), accentColor);
		}
		
		// Set play button tint
		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null)
		{
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Set pause button tint
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null)
		{
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Set track title text color
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
		{
			trackTitleView.setTextColor(accentColor);
		}
		
		// Set current time color
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if(currentView != null)
		{
			currentView.setTextColor(accentColor);
		}
		
		// Set prev button tint
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(prevView != null)
		{
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Set next button tint
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(nextView != null)
		{
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set shuffle indicator tint
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set repeat indicator tint
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Set total time color
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if(totalView != null)
		{
			totalView.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen. If the permission is now held, the
		// stored request goes on to the storage-permission step; otherwise the pending request is
		// dropped.
		if(requestCode == REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				// requestWriteSettingsThenSetSound stores both pending values before it opens the
				// settings screen.
				if(pendingPermissionCode != -1 && pendingRingtoneType != -1)
					requestStorageThenSetSound(pendingPermissionCode, pendingRingtoneType);
			}
			else
			{
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio604897_activity_title);
		
		// The control bar is inflated from a stub. NO_ID keeps whatever id the inflated layout's
		// root declares.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			
			if(inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if(button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.next);
		if(button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null)
			button.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that changes to the adapter's content don't change
		// the size of the view itself.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(defaultAppNameId == -1)
			defaultAppNameId = AppNameHelper.getAppNameResId(this);
		
		// True when the saved state shows that the info dialog was open or a fetch was pending. It
		// sets the maximum age passed to loadPlaylist below.
		boolean restoringTrackInfo = false;
		
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(StateKey_ShowingTrackInfo);
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(StateKey_LastBadHtml);
			
			pendingTrackItem = savedInstanceState.getParcelable(StateKey_GettingTrackInfo);
			if(pendingTrackItem != null)
				restoringTrackInfo = true;
			
			trackTitle = savedInstanceState.getString(StateKey_TrackInfoTitle);
			trackAlbum = savedInstanceState.getString(StateKey_TrackInfoAlbum);
			trackArtist = savedInstanceState.getString(StateKey_TrackInfoArtist);
			trackYear = savedInstanceState.getString(StateKey_TrackInfoYear);
			trackShoutcast = savedInstanceState.getString(StateKey_TrackInfoShoutcast);
			trackDescription = savedInstanceState.getString(StateKey_TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(StateKey_TrackInfoScrollY, 0);
			
			statusText = savedInstanceState.getString(StateKey_StatusText);
			if(statusText != null)
				setTrackTitle(statusText);
			
			// refreshAnimating restored from the bundle lets onCreateOptionsMenu start the spinner
			// again once the menu exists.
			refreshAnimating = savedInstanceState.getBoolean(StateKey_StartProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean(StateKey_NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(StateKey_PlaylistIsExpandable);
		}
		
		
		Intent intent = getIntent();
		if(intent != null)
		{
			// autoPlayTrack is used up either in refreshAdapter or when the player connects,
			// whichever first finds both the list and the service.
			autoPlayTrack = intent.getIntExtra(Extra_AutoPlayTrack, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		needsAutoPlay = false;
		
		// While the manager is already loading or expanding, no new request is sent, because its
		// broadcast will deliver the list. Only on a fresh start is the expandable flag computed
		// from the track-type and file arrays.
		if(Audio604897_PlaylistManager.isLoadingOrExpanding(this))
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio604897_track_types, R.array.Audio604897_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if(Audio604897_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			// Not loading or expanding right now
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604897_track_types, R.array.Audio604897_track_files);
			// An expandable list is loaded from the saved file with a maximum age of one day (24 ×
			// 60 × 60000 ms = 86,400,000 ms). While track info is being restored, 0 is passed
			// instead.
			if(playlistExpandable)
			{
				needRefreshAction = true;
				
				// Load any previously saved list first; it may need to be expanded
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60000L : 0L);
			}
			else
			{
				// A list that can't be expanded is built at once from the four resource arrays.
				// Its key must match the one in expandPlaylist.
				Playlist.PlaylistExpander pbe = new Playlist.PlaylistExpander(this);
				pbe.key = "Audio604897/playlist_1044539_841869_604897";
				Playlist.PlaylistExpander expander = pbe.fromResources(this, 	R.array.Audio604897_track_files, 
														R.array.Audio604897_track_titles, 
														R.array.Audio604897_track_descriptions, 
														R.array.Audio604897_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		
		// Volume Control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		
		// Passing -1 makes applyToolbarColors take its colors from the toolbar theme.
		// onToolbarSwatchReady calls it again later with the swatch's muted color.
		applyToolbarColors(-1);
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
		// Stops the blinker, cancels any pending info fetch and drops the service reference.
		// Unbinding has already happened in onStop.
		if(blinker != null)
			blinker.stop();
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// Only an expandable list keeps the refresh item. A spinner requested before the menu
		// existed is started now that the item is there.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the info dialog's contents, the pending fetch item, the refresh flags and the
		// title text. onCreate reads them back under the same keys.
		super.onSaveInstanceState(outState);
		
		if(pendingTrackItem != null)
			outState.putParcelable(StateKey_GettingTrackInfo, pendingTrackItem);
		outState.putString(StateKey_LastBadHtml, lastBadHtml);
		
		outState.putBoolean(StateKey_ShowingTrackInfo, showingTrackInfo);
		
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no offset is written, and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(StateKey_TrackInfoScrollY, trackInfoScrollY);
			}
		}
		
		outState.putString(StateKey_TrackInfoTitle, trackTitle);
		outState.putString(StateKey_TrackInfoAlbum, trackAlbum);
		outState.putString(StateKey_TrackInfoArtist, trackArtist);
		outState.putString(StateKey_TrackInfoYear, trackYear);
		outState.putString(StateKey_TrackInfoShoutcast, trackShoutcast);
		outState.putString(StateKey_TrackInfoDescription, trackDescription);
		
		outState.putBoolean(StateKey_StartProgressWhenActionReady, refreshAnimating);
		outState.putBoolean(StateKey_NeedRefreshAction, needRefreshAction);
		outState.putBoolean(StateKey_PlaylistIsExpandable, playlistExpandable);
		outState.putString(StateKey_StatusText, statusText);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the two managed dialogs. The info dialog wraps a freshly inflated trackInfoView,
		// and the progress dialog's cancel handler stops the pending fetch.
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear the flag, so onPrepareDialog and the saved
						// state stop treating the dialog as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
				
			case DIALOG_PROGRESS:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// The user cancelled; destroy dialog, nullify pending item,
						//  and cancel any pending task
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							
							// removeDialog discards the managed dialog, so the next showDialog
							// builds a new one instead of reusing this one. This runs only when a
							// task was pending.
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return dialog;
			}
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For the info dialog, each of the five optional sections (artist, album, year, stream
		// info, description) shows its heading, divider and text when its text is non-empty and
		// hides all three otherwise. For the progress dialog, it starts the fetch for
		// pendingTrackItem.
		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				// Dialog header/title
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					String header = "";
					// A null or empty title shows the track_has_no_title string instead.
					if(trackTitle != null && trackTitle.length() > 0)
						header = trackTitle;
					else
						header = getString(R.string.track_has_no_title);
					titleText.setText(header);
				}
					
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackArtist != null && trackArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				// Shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is posted so that it runs after the new description has
							// been laid out, at the offset saved or reset earlier.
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
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_PROGRESS)
		{
			// The context menu's track info entry sets pendingTrackItem before it calls
			// showDialog. A null item just removes the dialog.
			final AudioItem item = pendingTrackItem;
			
			if(item != null)
			{
				// Live streams fetch stream metadata through MetadataFetchTask. Asset files use
				// AssetInfoTask, and other files use StreamInfoTask, both reporting to the same
				// TrackInfoListener.
				if(item.source.isLive())
				{
					// A URL that last returned no metadata skips the network and shows the dialog
					// with empty stream info.
					if(isDifferentFromLastHtml(item.url))
					{
						pendingTrackItem = item;
						
						MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback()
						{
							@Override
							public void onResult(StreamInfo streamInfo)
							{
								// An empty result records the URL so the next request for it skips
								// the fetch, and a real result clears that record. Either way the
								// dialog is shown through showTrackInfo.
								if(streamInfo == null || streamInfo == StreamInfo.empty())
									lastBadHtml = item.url;
								else
									lastBadHtml = null;
								
								showTrackInfo(item, streamInfo);
							}
							
							@Override
							public void onError(String url, int code)
							{
							}
						};
						
						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingTask = task;
						task.execute(item.url);
					}
					else
						showTrackInfo(item, StreamInfo.empty());
				}
				else
				{
					this.pendingTrackItem = item;
					
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// The file's tags fill artist, album and year; a file without tags
							// blanks them.
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
							trackTitle = item.title;
							trackShoutcast = "";
							trackArtist = (info != null) ? info.artist : "";
							trackAlbum = (info != null) ? info.album : "";
							trackYear = (info != null) ? info.year : "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					
					// Asset items are opened through the AssetManager under playlist.folder when
					// the folder is non-empty. For example, folder audio and url a.mp3 open
					// audio/a.mp3.
					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try
						{
							String uri = item.url;
							String folder = playlist.folder;
							
							// Prefix Assets folder if needed
							if(folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							
							task.execute(getAssets().openFd(uri));
						}
						catch(IOException ex)
						{
							// If the asset can't be opened, the pending state is cleared and
							// removing the progress dialog is posted to a later main-thread turn,
							// not done here inside onPrepareDialog.
							ex.printStackTrace();
							
							pendingTask = null;
							pendingTrackItem = null;
							
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// With no item to fetch, the progress dialog is removed on a later main-thread
				// turn.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when there is none), the list's player state and its
	 * current track index in this activity's private preferences. These are separate from the
	 * getPrefs file that holds the modes. refreshAdapter reads the row back to restore the scroll
	 * position.
	 */
	private void savePreferences()
	{
		if(layoutManager != null)
		{
			// Save the scroll position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putInt(Extra_ListIndex, listIndex);
					if(playlist != null)
					{
						prefsEditor.putString(Extra_PlayerState, playlist.playerState.name());
						prefsEditor.putInt(Extra_TrackIndex, playlist.getCurrentIndex());
						
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Scroll position and track index are saved each time the screen leaves the foreground.
		savePreferences();
		
		retainingInstance = false;
	}

	/**
	 * Set when the framework asks for a retained non-configuration instance, and cleared in the
	 * next onPause.
	 */
	boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * A named preferences file, separate from getPreferences, that holds the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.example.oumkaltoum.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored mode, with SEQUENTIAL as the default. valueOf never returns null and throws
	 * on an unknown stored name, so the fallbacks to the list, the service or SEQUENTIAL apply
	 * only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(Extra_PlaylistShuffleMode, Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * The same lookup for the repeat mode, with OFF as the default and the same valueOf behavior.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(Extra_PlaylistRepeatMode, Playlist.RepeatMode.OFF.name()));
		
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.repeatMode;
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * The manager reads its starting list from the static slot, so the slot is filled before the
	 * EXPAND request is started. key and the filename must match the ones used in onCreate,
	 * savePlaylist and loadPlaylist.
	 */
	private void expandPlaylist()
	{
		// The manager runs the EXPAND action and answers with PLAYLIST_EXPANDED, or with ERROR
		// carrying ERROR_EXPANDING.
		Intent intent = new Intent("com.example.oumkaltoum.Audio604897.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604897_PlaylistManager.class);
		
		Playlist.PlaylistExpander pbe = new Playlist.PlaylistExpander(this);
		pbe.key = "Audio604897/playlist_1044539_841869_604897";
		pbe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pbe.shuffleMode = getShuffleMode();
		pbe.repeatMode = getRepeatMode();
		pbe.activityClassName = getClass().getName();
		
		Audio604897_PlaylistManager.setCurrentPlaylist(pbe.build());
		
		// The four array resource ids and the file to save into travel as extras.
		// SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED branch does not save again.
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604897_track_files);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604897_track_titles);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604897_track_descriptions);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604897_track_types);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604897_playlist.json");
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The spinner runs until an expanded or expand-error broadcast, or onStop, stops it.
		startRefreshAnimation();
	}
	
	private void savePlaylist()
	{
		// Puts the current list into the manager's static slot, then asks the manager to write it
		// to the same file name that loadPlaylist reads.
		Intent intent = new Intent("com.example.oumkaltoum.Audio604897.PlaylistManager.action.SAVE", null, this, Audio604897_PlaylistManager.class);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604897_playlist.json");
		
		Audio604897_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to read the saved file, passing the maximum age in milliseconds. The
		// answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
		Intent intent = new Intent("com.example.oumkaltoum.Audio604897.PlaylistManager.action.LOAD", null, this, Audio604897_PlaylistManager.class);
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604897_playlist.json");
		intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void stopRefreshAnimation()
	{
		// Removing the action view restores the plain refresh icon. The pending flag is cleared
		// even when the menu does not exist yet.
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

		refreshAnimating = false;
	}

	private void startRefreshAnimation()
	{
		// Without the menu item yet, remember to animate once the menu is created
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			// The flag is cleared once the spinner is attached, so onCreateOptionsMenu doesn't
			// attach it a second time.
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle entries change the mode but stay unconsumed, so the base class sees them too.
		// Repeat entries are consumed only when a list exists.
		boolean consumed = true;
		
		switch(item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
					consumed = false;
				break;
			
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
					consumed = false;
				break;
				
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
					consumed = false;
				break;
				
			case R.id.share:
			{
				// With a track in the service, the message is its now-playing text plus the URL
				// for a remote item. Otherwise it comes from the list's current item through
				// buildNowPlayingText, and failing both it falls back to the app name.
				String message = "";
				
				// Get message to share
				if(audioService != null && audioService.hasTrack())
				{
					final String trackTitle = audioService.getNowPlayingText();
					// The no-track placeholder is never shared as a title.
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, trackTitle);
					
					// Add track URL if streaming
					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null && item2.isRemote())
					{
						if(message.length() > 0)
							message += " ";
						message += item2.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item2 = playlist.getCurrentItem();
					message = buildNowPlayingText(item2);
				}
				
				if(message.length() == 0)
					message = getString(R.string.listening_to,
							AppNameHelper.getAppName(Audio604897.this, defaultAppNameId));
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				
				startActivity(intent);
			}
			break;
			
			
			case R.id.goto_current_track:
				// The list scrolls to the current track; only without one does the toast show.
				if(playlist != null && playlist.getCurrentIndex() != -1)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.stop:
				if(audioService != null)
				{
					// Start service to stop playback
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			
			case R.id.refresh:
				// Refresh saves the scroll position first, then rebuilds the list through the
				// manager.
				savePreferences();
				
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
				
			default:
				consumed = false;
		}
				
		// Unconsumed items go to the base class, and false is returned only when the base class
		// also declines them.
		if(!consumed)
			if(!super.onOptionsItemSelected(item))
				return false;
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
		// entry.
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if(shuffleSubMenu != null)
			{
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = shuffleSubMenu.findItem(itemId);
				if(subItem != null)
					subItem.setChecked(true);
			}
		}
		
		Playlist.RepeatMode repeatMode = getRepeatMode();
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if(repeatSubMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
						
					default:
						break;
				}
				MenuItem subItem = repeatSubMenu.findItem(itemId);
				if(subItem != null)
					subItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code says which sound type was asked for, and the track index comes from
		// pendingRingtoneType stored with the request. Both pending values are cleared afterwards,
		// granted or not.
		switch(requestCode)
		{
			case REQUEST_RINGTONE_PERMISSIONS:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRingtoneType, SOUND_TYPE_RINGTONE);
				break;
				
			case REQUEST_NOTIFICATION_PERMISSIONS:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRingtoneType, SOUND_TYPE_NOTIFICATION);
				break;
				
			case REQUEST_ALARM_PERMISSIONS:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRingtoneType, SOUND_TYPE_ALARM);
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Back from the background, the manager's stored status decides what to redo. An EXPANDED
		// status runs expandPlaylist again, and a SAVED status loads the file if it is less than
		// one day old.
		if(playlistExpandable)
		{
			// Check for load or expand event
			
			AdHelper.onActivityRestart();
			
			PlaylistStatus status = Audio604897_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60000L);
			}
		}
	}
	
	private boolean canWriteSettings()
	{
		// Below API 23 there is no runtime check for writing system settings, so true is returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * CACHE_KEY names the index merged into the cache, and CACHE_FILENAME the cache selected, both
	 * in cacheConnection.
	 */
	static final String CACHE_KEY = "Audio604897_cache.dat";
	static final String CACHE_FILENAME = "audio_cache.dat";
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Binds the player unless a bind is done or pending, binds the cache service, registers
		// each of the four receivers once, and refreshes the controls. onStop reverses every step.
		playerType = PodcastPreferences.getPlayerType(this);
			
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			Intent intent = new Intent("com.example.oumkaltoum.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the start intent.
			intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound on each start without a flag check, and onStop unbinds it
		// each time.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver field is null again after onStop, so each receiver is registered once per
		// start.
		if(audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.oumkaltoum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.oumkaltoum.Audio604897.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		if(cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		
		updatePlayerUi();
	}
	
	private void stopBlinking()
	{
		// The blinker is stopped only when the time view exists. The view is left visible
		// whichever phase the blink was in.
		if(blinker != null)
		{
			if(currentTimeView != null)
			{
				blinker.stop();

				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Set when the cache service connects and cleared when it disconnects.
	 */
	boolean cacheBound;
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			
			// On connect, the cache file is selected before this screen's key is merged into it,
			// and then a sync starts.
			cacheService.selectCache(CACHE_FILENAME);
			cacheService.mergeCache(CACHE_KEY);
			startCacheSyncTask();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// loader is cleared together with the bound flag.
			loader = null;
		}
	};
	
	/**
	 * Runs once the list and both services are here. A task still running is cancelled first, as
	 * onStop does.
	 */
	private void startCacheSyncTask()
	{
		if(playlist != null && audioService != null && cacheService != null)
		{
			if(cacheTask != null)
				cacheTask.cancel(true);
			
			cacheTask = new CacheSyncTask();
			// The task keeps the list it started with for its loop, and reads the services through
			// the activity.
			cacheTask.activity = this;
			cacheTask.playlist = playlist;
			cacheTask.execute();
		}
	}
	
	/**
	 * True when the cache service maps the path to a file that exists on disk. Null or empty paths
	 * and an unbound service give false.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Walks the list in the background and brings each cached entry's downloaded flag and state in
	 * line with the files on disk and with what the player is doing. It returns whether anything
	 * changed, so onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio604897 activity;
		Playlist playlist;
		
		@Override
		protected Object doInBackground(Object... params)
		{
			boolean changed = false;
			
			if(activity.playlist != null && activity.cacheService != null)
			{
				// With caching turned off, keepDownloads is false, so every downloaded entry is
				// cleared even if its file still exists.
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
				
				if(activity.audioService != null)
				{
					boolean playingSameList = playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() takes the place of
					// the current item, so no row counts as the one playing.
					AudioItem serviceItem = playingSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					for(int i = 0, n = playlist.size(); i < n; i++)
					{
						// Cancellation is checked before each item. A cancelled task stops partway
						// through, and onPostExecute ignores its result.
						if(isCancelled())
							break;
						
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.url;
							boolean sameItem = item.isSameAs(serviceItem);

							if(activity.cacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								// If the downloaded flag is set but the file is missing or caching
								// is off, the flag is cleared. If the state is DOWNLOADED without
								// the flag, the flag is set when the file is there; otherwise the
								// state becomes NONE.
								if(cacheItem.downloaded)
								{
									boolean mustClear = !(keepDownloads && activity.isCachedFilePresent(cacheItem.filePath));

									if(mustClear)
									{
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(keepDownloads && activity.isCachedFilePresent(cacheItem.filePath))
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// With auto-download on, a QUEUED remote item that is not live is
								// enqueued again. A PLAYING or STREAMING entry that is not the
								// service's current item on this list is set to STOPPED.
								if(autoQueue && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isRemote() && !item.source.isLive())
										activity.cacheService.enqueueDownload(item.url);
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if(!playingSameList || !sameItem)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused. In any other service state it is left
							// alone, and continue skips marking a change.
							if(playingSameList && sameItem)
							{
								if(activity.audioService.isPlaying())
									activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								else if(activity.audioService.isPaused())
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;
								
								changed = true;
							}
						}
					}
				}
				else
				{
					// Check each item in list to see
					//  if item is cached
					for(int i = 0, n = playlist.size(); i < n; i++)
					{
						if(isCancelled())
							break;
						
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.url;
							
							if(activity.cacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// With no player bound, only the downloaded flag and the
								// DOWNLOADED state are reconciled, and play states are left
								// untouched.
								boolean fileExists = keepDownloads && activity.isCachedFilePresent(cacheItem.filePath);
								
								if(cacheItem.downloaded)
								{
									if(!fileExists)
									{
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(fileExists)
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									
									changed = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			
			// A cancelled task's result is dropped even if its loop had finished.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * Context-menu group ids for cache and playback actions. They start at 11, so they don't clash
	 * with groups 1 to 4 and 6, used for sound, share and track info.
	 */
	static final int DOWNLOAD_AND_PLAY = 11;
	static final int DOWNLOAD = 12;
	static final int REMOVE_CACHE_FILE = 13;
	static final int PLAY_FROM_START_PLAY = 14;
	static final int PLAY_FROM_START_PAUSE = 15;
	static final int ABORT_TRACK_AND_PAUSE = 16;
	static final int ABORT_TRACK_AND_STOP = 17;
	static final int RESET_TRACK = 18;
	static final int DELETE_PHYSICAL_FILE = 19;
	
	@Override
	public void onItemClick(int i)
	{
		// Negative positions are ignored; any other tap plays that row through playTrack.
		if(i < 0)
		{
			return;
		}
		
		// Start service to start playback
		playTrack(i);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int id)
	{
		// The group id picks the action in onContextItemSelected, and the item id carries the row
		// position. The ringtone entry needs a phone radio, and the download entries need a remote
		// item that is not live.
		if(playlist == null)
			return;
		
		if(!playlist.isValidIndex(id))
			return;
		
		AudioItem item = playlist.getItem(id);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			// The track info entry is offered only when the row has an item.
			menu.add(6, id, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if(ringtoneEnabled && hasTelephony())
			menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
		if(notificationEnabled)
			menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
		if(alarmEnabled)
			menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
		if(shareEnabled)
			menu.add(4, id, 0, R.string.audio_context_menu_share);
		
		// The download actions of onContextItemSelected, for a remote track that is not live.
		if(item != null && item.isRemote() && !item.source.isLive())
		{
			menu.add(DOWNLOAD_AND_PLAY, id, 0, R.string.audio_context_menu_download_and_play);
			menu.add(DOWNLOAD, id, 0, R.string.audio_context_menu_download);
			menu.add(REMOVE_CACHE_FILE, id, 0, R.string.audio_context_menu_cancel_download);
			menu.add(DELETE_PHYSICAL_FILE, id, 0, R.string.audio_context_menu_delete_download);
		}
	}
	
	private boolean hasTelephony()
	{
		// A device reporting PHONE_TYPE_NONE counts as having no phone radio. A missing
		// TelephonyManager counts as having one.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null)
			return true;
		int type = tm.getPhoneType();
		return type != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateContextMenu, and the group id picks the
		// action. An id of -1 and unknown groups go to the base class.
		int position = item.getItemId();
		if(position == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		
		switch(item.getGroupId())
		{
			case 1:
				// Sound requests check write-settings first. If it is held, the storage-permission
				// flow runs at once; if not, the user is sent to the system screen and
				// onActivityResult takes over.
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						requestStorageThenSetSound(REQUEST_RINGTONE_PERMISSIONS, position);
					else
						requestWriteSettingsThenSetSound(REQUEST_RINGTONE_PERMISSIONS, position);
				}
				break;
				
			case 2:
				if(notificationEnabled)
				{
					if(canWriteSettings())
						requestStorageThenSetSound(REQUEST_NOTIFICATION_PERMISSIONS, position);
					else
						requestWriteSettingsThenSetSound(REQUEST_NOTIFICATION_PERMISSIONS, position);
				}
				break;
				
			case 3:
				if(alarmEnabled)
				{
					if(canWriteSettings())
						requestStorageThenSetSound(REQUEST_ALARM_PERMISSIONS, position);
					else
						requestWriteSettingsThenSetSound(REQUEST_ALARM_PERMISSIONS, position);
				}
				break;
                        
			case 4:
                if(shareEnabled)
                {
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if(item2 != null)
						{
							// buildNowPlayingText always wraps its text in listening_to, so the
							// app-name fallback applies only if that formatted string is empty.
							String message = buildNowPlayingText(item2);
							
							if(message.length() == 0)
								message = getString(R.string.listening_to,
										AppNameHelper.getAppName(Audio604897.this, defaultAppNameId));
							
			                intent = new Intent(Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
	                if(intent != null)
	                {
	                    startActivity(intent);
	                }
                }
				break;
				
			case 6:
				if(playlist != null)
				{
					final AudioItem item2 = playlist.getItem(position);
					if(item2 != null)
					{
						item2.source.isLive();
						// The progress dialog starts the fetch from pendingTrackItem in
						// onPrepareDialog.
						pendingTrackItem = item2;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
				
			case DOWNLOAD_AND_PLAY:
			{
				if(playlist == null)
					break;
				
				AudioItem item3 = playlist.getItem(position);
				if(item3 == null || !item3.isRemote())
					break;
				
				if(item3.source.isLive())
					break;
				
				// The PLAY intent is wrapped in a PendingIntent that the cache fires after the
				// download, and it carries a second PendingIntent that reloads the saved list.
				// Each gets a fresh request code from IdGenerator, so PendingIntents for different
				// rows stay distinct and don't share one set of extras.
				int notificationId = IdGenerator.next();
				Playlist list = playlist;
				String itemTitle = item3.title;
				
				intent = new Intent("com.example.oumkaltoum.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", position);
				intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
				
				if(list != null)
					intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", list.id);
				intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX", Audio604897_PlaylistManager.getActionPrefix());
				
				if(itemTitle != null && !itemTitle.isEmpty())
					intent.putExtra("com.example.oumkaltoum.extra.TITLE", itemTitle);
				
				// Intent to reload the playlist when playback starts
				Intent loadIntent = Audio604897_PlaylistManager.buildLoadIntent(this, "Audio604897_playlist.json");
				
				intent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				PendingIntent pendingPlayIntent = PendingIntent.getService(this, notificationId, intent, 0);
				
				if(pendingPlayIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				
				// With the cache service bound, the download starts directly. Otherwise the
				// DOWNLOAD action is sent to the service with the same autoplay PendingIntent.
				if(cacheService != null)
				{
					cacheService.download(item3.url, false, true, pendingPlayIntent);
				}
				else
				{
					Intent downloadIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", item3.url);
					downloadIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT", pendingPlayIntent);
					startService(downloadIntent);
				}

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			
			case DOWNLOAD:
			{
				if(playlist == null)
					break;
				
				AudioItem item3 = playlist.getItem(position);
				if(item3 == null || !item3.isRemote())
					break;
				
				if(item3.source.isLive())
					break;
				
				// Queues the download without playing it. The unbound path sends AUTOPLAY false.
				if(cacheService != null)
				{
					cacheService.enqueueDownload(item3.url);
				}
				else
				{
					intent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", item3.url);
					intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			
			case DELETE_PHYSICAL_FILE:
			{
				if(playlist == null)
					break;
				
				AudioItem item3 = playlist.getItem(position);
				if(item3 == null)
					break;
				
				// Deletes the downloaded file for the row's item, through the bound service or by
				// sending its DELETE action.
				if(cacheService != null)
				{
					cacheService.deleteCachedFile(item3.url);
				}
				else
				{
					Intent removeIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					removeIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", item3.url);
					startService(removeIntent);
				}
				break;
			}
				
			case REMOVE_CACHE_FILE:
			{
				// Cancelling a download needs the bound service, and there is no intent fallback.
				if(playlist == null || cacheService == null)
					break;
				
				AudioItem item3 = playlist.getItem(position);
				if(item3 == null)
					break;
				
				cacheService.cancelDownload(item3.url);
				break;
			}
			
			case PLAY_FROM_START_PLAY:
			case PLAY_FROM_START_PAUSE:
				// Both play-from-start groups simply play the row.
				playTrack(position);

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
				
			case ABORT_TRACK_AND_PAUSE:
			case ABORT_TRACK_AND_STOP:
			{
				if(audioService == null || playlist == null)
					break;
				
				boolean listIsPlaying = playlist.matches(audioService.getPlaylist());
				// Acts only on the track list the service is playing, and only where isCurrentIndex
				// allows the position; otherwise nothing is sent.
				boolean playFromStart = listIsPlaying && playlist.isCurrentIndex(position);
				if(playFromStart)
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else
					break;
				
				intent = null;
				// The inner switch on the same group id picks the pause or stop action.
				switch(item.getGroupId())
				{
					case ABORT_TRACK_AND_PAUSE:
					{
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						break;
					}
					
					case ABORT_TRACK_AND_STOP:
					{
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						break;
					}
				}
				
				if(intent != null)
					startService(intent);
				break;
			}
				
			case RESET_TRACK:
			{
				// On the row being played, the player seeks to 0 and the cached progress is set to
				// 0. For any other row only the cached progress is reset. Rows are redrawn only
				// when something was reset.
				boolean reset = false;
				
				if(playlist != null && audioService != null)
				{
					boolean listIsPlaying = playlist.matches(audioService.getPlaylist());
					
					// If playing, reset the player to the beginning
					if(listIsPlaying && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						
						// Set position to zero
						if(cacheService != null)
							cacheService.setProgress2(playlist.urlAt(position), 0);
						reset = true;
					}
					else if(cacheService != null)
					{
						// Set position to zero
						cacheService.setProgress2(playlist.urlAt(position), 0);
						reset = true;
					}
				}

				if(reset)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * The sound types are RingtoneManager's TYPE_ constants and are passed on to
	 * SetRingtoneService as they are. The request codes 1 to 3 double as permission request codes.
	 */
	static final int SOUND_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	static final int SOUND_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	static final int SOUND_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
	static final int REQUEST_RINGTONE_PERMISSIONS = 1;
	static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
	static final int REQUEST_ALARM_PERMISSIONS = 3;
	static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Request code and track index of a sound request in progress, kept across the permission and
	 * settings round trips. -1 means there is none.
	 */
	private int pendingPermissionCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * Needs WRITE_EXTERNAL_STORAGE before setting the sound. If it is held, the sound is set at
	 * once and the pending values are cleared. If not, the system prompt is shown, after a confirm
	 * dialog when a rationale is due, and onRequestPermissionsResult finishes the job.
	 */
	private void requestStorageThenSetSound(int requestCode, final int trackIndex)
	{
		final String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingPermissionCode = requestCode;
        pendingRingtoneType = trackIndex;

        if(ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED)
        {
           if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName))
           {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener()
                		{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionCode = -1;
									pendingRingtoneType = -1;
									break;
									
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio604897.this,
											new String[] { permissionName },
											pendingPermissionCode);
									break;
									
								default:
									pendingPermissionCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
                		},
                		new DialogInterface.OnCancelListener()
                		{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingRingtoneType = -1;
							}
                		});
           }
           else
           {
               // No explanation needed; request the permission directly
               ActivityCompat.requestPermissions(this, new String[] { permissionName }, requestCode);
           }
       }
       else
       {
           // Permission has already been granted
           switch(requestCode)
           {
	           case REQUEST_RINGTONE_PERMISSIONS:
	           	setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
	           	break;
	           	
	           case REQUEST_NOTIFICATION_PERMISSIONS:
	           	setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
	           	break;
	           	
	           case REQUEST_ALARM_PERMISSIONS:
	           	setAsSound(trackIndex, SOUND_TYPE_ALARM);
	           	break;
           }
           
           pendingPermissionCode = -1;
           pendingRingtoneType = -1;
       }
	}
	
	private void requestWriteSettingsThenSetSound(int requestCode, final int trackIndex)
	{
        // Shows a confirm dialog, then opens the system write-settings screen for this package.
        // onActivityResult picks up the stored request when the user returns.
        pendingPermissionCode = requestCode;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener()
    		{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
						break;
						
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
						
					default:
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
    		},
    		new DialogInterface.OnCancelListener()
    		{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionCode = -1;
					pendingRingtoneType = -1;
				}
    		});
	}
	
    private void setAsSound(final int trackIndex, final int type) 
    {
    	// Checks for mounted external storage, a valid index, a non-live item and, for ringtones,
    	// a phone radio. It then hands the item, the list's folder and the type to
    	// SetRingtoneService. Each failed check shows a toast instead.
    	String storageState = Environment.getExternalStorageState();
    	
		if(Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				
				if(item != null)
				{
					AudioStreamSource source = item.source;
					
					if(source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if(!hasTelephony() && type == SOUND_TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
    }

	private String getSoundTypeName(int type)
	{
		// Maps a sound type to its display name. Any other value throws IllegalArgumentException.
		int resId = 0;
		switch(type)
		{
			case SOUND_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
				
			case SOUND_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
				
			case SOUND_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}
	
	@Override
    public void onClick(View v) 
	{
		// Play gives this list to the service and plays its current index. Prev and next go to the
		// service only when it plays this list; otherwise they just move this list's current index
		// and redraw the rows.
		if(v != null)
		{
	        switch(v.getId()) 
	        {
		        case R.id.play:
		        	if(audioService != null)
		        	{
		        		audioService.setPlaylist(playlist);
			        	audioService.startIndex = 0;
			        	
			        	// Start service to start playback
				        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				        // With no list, index 0 is sent.
				        intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				        intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
				        startService(intent);

				        getEventPrefix();
				        getActivityTitleForAnalytics();
		        	}
			        break;
			            
		        case R.id.pause:
		        	if(audioService != null)
		        	{
			        	// Start service to pause playback
				        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		        	}
		        	break;
		
		        case R.id.stop:
		        	if(audioService != null)
		        	{
			        	// Start service to stop playback
				        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		        	}
		        	break;

		        case R.id.prev:
					if(isPlayingCurrentPlaylist())
					{
						// Start service to skip to previous track
				        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					}
					else
					{
						if(playlist != null)
						{
							playlist.previous();
							
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		        	break;
	        	
		        case R.id.next:
					if(isPlayingCurrentPlaylist())
					{
						// Start service to skip to next track
				        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else
					{
						if(playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		        	break;
		        	
		        case R.id.indicator_shuffle:
		        {
					// Shuffle switches between SEQUENTIAL and SHUFFLE, based on the stored mode.
					if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		        	break;
		        }
		        
		        case R.id.indicator_repeat:
		        {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
					// its own toast.
					Playlist.RepeatMode mode = getRepeatMode();
					switch(mode)
					{
						case ALL_TRACKS:
						{
							mode = Playlist.RepeatMode.OFF;
							setRepeatMode(mode, getString(R.string.repeat_is_off));
							break;
						}
						
						case ONE_TRACK:
						{
							mode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(mode, getString(R.string.repeating_all_songs));
							break;
						}
						
						case OFF:
						{
							mode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(mode, getString(R.string.repeating_current_song));
							break;
						}
					}
		        	break;
		        }
	        }
		}
    }
   
	/**
	 * Extra_TrackIndex, Extra_PlayerState and Extra_ListIndex are keys in the activity's private
	 * preferences written by savePreferences. The two mode keys live in the getPrefs file.
	 */
	static final String Extra_TrackIndex = "currentTrack";
	static final String Extra_PlaylistShuffleMode = "PLAYLIST_MODE";
	static final String Extra_PlaylistRepeatMode = "REPEAT_MODE";
	static final String Extra_PlayerState = "playerState";
	static final String Extra_ListIndex = "listIndex";

	/**
	 * Keys written in onSaveInstanceState and read back in onCreate.
	 */
	static final String StateKey_StatusText = "StatusText";
	static final String StateKey_LastBadHtml = "LastBad7Html";
	static final String StateKey_GettingTrackInfo = "GettingTrackInfo";
	static final String StateKey_ShowingTrackInfo = "ShowingTrackInfo";
	static final String StateKey_TrackInfoScrollY = "TrackInfoScrollY";
	static final String StateKey_TrackInfoTitle = "TrackInfoTitle";
	static final String StateKey_TrackInfoAlbum = "TrackInfoAlbum";
	static final String StateKey_TrackInfoArtist = "TrackInfoArtist";
	static final String StateKey_TrackInfoYear = "TrackInfoYear";
	static final String StateKey_TrackInfoShoutcast = "TrackInfoShoutcast";
	static final String StateKey_TrackInfoDescription = "TrackInfoDescription";

	static final String StateKey_StartProgressWhenActionReady = "StartProgressWhenActionReady";
	static final String StateKey_NeedRefreshAction = "NeedRefreshAction";
	static final String StateKey_PlaylistIsExpandable = "PlaylistIsExpandable";
	
	/**
	 * Starting values that last until applyToolbarColors runs in onCreate.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Flags that decide which sound and share entries the context menu offers.
	 * onContextItemSelected checks them again.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	/**
	 * Shown in the time fields when no position or duration is known.
	 */
	private static final String FORMAT_ZERO = "0:00";
	
	/**
	 * When true, share stays in the options menu as an always-shown action; otherwise the entry is
	 * removed.
	 */
	private boolean shareVisible = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * This screen's list. The manager's broadcasts replace it whole, and on connect it is swapped
	 * for the service's list when the two match.
	 */
	private Playlist playlist;
	
	private LocalBroadcastManager broadcastManager;
	
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	// Track player service
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBinding is set while bindService is pending and serviceBound once connected. onStart
	 * and playTrack check them before binding, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	// Download manager
	private AudioCacheService cacheService;
	private AudioCacheApi loader;
	
	private boolean blinkOn = false;
	
	private CacheSyncTask cacheTask;
	
	/**
	 * Each tick flips the current-time view between visible and invisible, and blinkOn holds the
	 * next phase.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	
	private Toast toast = null;
	
	private int toolbarColor;
	
	/**
	 * Resolved once in onCreate and used as the fallback text for sharing.
	 */
	int defaultAppNameId = -1;
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * When true, the first moment both the list and the service exist plays track 0. onCreate sets
	 * it to false.
	 */
	private boolean needsAutoPlay;
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private boolean playlistExpandable;

	private static boolean enabled = true;
	
	/**
	 * Created while the activity is being constructed, on the main thread, so the runnables posted
	 * to it run on that thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio604897_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
	{
		// A vibrant color other than -1 becomes the control bar's background. The muted color,
		// which may be -1, drives applyToolbarColors.
		if(vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColors(mutedColor);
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
	 * On connect, refreshes the controls, then either gives an empty service this list or adopts
	 * the service's list when it matches. It then runs any pending autoplay and starts a cache
	 * sync.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			updatePlayerUi();
			
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if(blinker != null)
					blinker.start();
			}
			
			if(playlist != null && audioService != null)
			{
				Playlist list = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this screen's list with
				// auto-resume off.
				if(list == null || list.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if(playlist.matches(list))
					{
						// Taking the service's object means this screen and the service share one
						// list, with one current index and one state.
						playlist = list;
						
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(list);
					}
				}
				
				// A requested track plays only on a stopped service, or one paused on another list,
				// and is then forgotten, so a reconnect does not replay it.
				if(autoPlayTrack >= 0)
				{
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else if(needsAutoPlay)
				{
					playTrack(0);
					needsAutoPlay = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			startCacheSyncTask();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared, and audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private void updatePlayerUi()
	{
		// Redraws the seek bar, times, title and buttons from the service. When the service isn't
		// playing this list, everything resets to 0:00 and no-track. Otherwise the bar takes the
		// duration as its maximum and the current position, and gets a listener that seeks only
		// while this list plays.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTime(FORMAT_ZERO);
				setTotalTime(FORMAT_ZERO);
				setTrackTitle(getString(R.string.no_track));
				
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The service's text replaces the title only when no title view is cached, no
					// title has been set, or the title shows no-track. An error or stream text set
					// by a broadcast therefore stays.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime(FORMAT_ZERO);
					}
					
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : FORMAT_ZERO);
					
					// Starts the one-second polling loop, which ends by itself once playback
					// stops.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener is set on each call. Only drags made by the user move the player.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							// Only seek if playing the selected list
							if(isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows and play hides only when playing is true and the service is on this list.
		// Every other case shows play.
		final boolean isPlayingList = playing && isPlayingCurrentPlaylist();
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if(playButton != null)
		{
			if(isPlayingList)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if(pauseButton != null)
		{
			if(isPlayingList)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void setCurrentTime(String text)
	{
		// The view is looked up again when null, since onStop and playTrack can clear the cached
		// fields.
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTime(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void playTrack(int index)
	{
		// Marks index as current in the list. If the adapter has an item there and the service is
		// bound, the service gets this list and a PLAY intent for that index. When the bind isn't
		// finished yet, the method binds with that same intent and leaves the UI refresh to the
		// connection callback.
		if(playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// Start service to start playback
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", index);

			startService(intent);

			// null out player title so "Stopped" status isn't prematurely displayed
			titleView = null;
			
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			updatePlayerUi();
		}
	}

	private static String getEventPrefix()
	{
		// Lowercasing Audio gives the fixed result audio_event.
		String eventPrefix = "Audio".toLowerCase() + "_event";
		return eventPrefix;
	}

	private void refreshAdapter()
	{
		// Creates the adapter on first use or passes it the new list, then restores the saved
		// scroll row. After that it handles autoplay: a requested track plays only on a stopped
		// service, or one paused on another list, and the request is cleared either way.
		if(recyclerView == null)
			return;
		
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
															this,
															this,
															playlist,
															R.layout.audio_list_row_audio604897));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Restore scroll position
			int listIndex = prefs.getInt(Extra_ListIndex, 0);
			
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				
				// An autoplay request starts playback only while the service is stopped, or is
				// paused on another list. The request is cleared either way.
				if(audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					playTrack(autoPlayTrack);
				
				autoPlayTrack = -1;
			}
			else
			{
				// With no autoplay request and needsAutoPlay false, the method returns before
				// clearing anything.
				if(!needsAutoPlay)
					return;
				
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				
				if(audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					playTrack(0);
			}
			
			needsAutoPlay = false;
		}
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable list unless the manager is already saving or expanding. It then
		// cancels the cache sync, unbinds both services, unregisters the four receivers and drops
		// cached views, so onStart rebuilds all of it.
		super.onStop();
		
		if(playlistExpandable && !Audio604897_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if(serviceBound || serviceBinding)
		{
			// The player is unbound even while its bind is still pending.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// titleView and seekBar are looked up again on their next use.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
}

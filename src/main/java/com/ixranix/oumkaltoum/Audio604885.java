/*
 * Shows one playlist in a list under a bar of playback controls, and keeps both in step with a
 * bound playback service and a bound download-cache service. The playlist is built right away from
 * resource arrays, or it is loaded or expanded by a playlist manager service that reports back
 * through local broadcasts. Each finished playlist goes to updateServicePlaylist and
 * refreshPlaylistAdapter, and the manager can be asked to save it. Broadcasts from the playback
 * service about state, position and now-playing text drive the seek bar, times, title and
 * play/pause buttons. A background CacheUpdateTask, started once the playlist and both services
 * exist, matches each row's cache state against files on disk and the service's current track.
 * onStart binds the services and registers the receivers, and onStop undoes both, so this work
 * happens only while the screen is started.
 */
package com.ixranix.oumkaltoum;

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
 * Audio player activity showing the Audio604885 playlist.
 */
public class Audio604885 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the fixed key "material".
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    /**
     * Tint for the play, pause, previous and next icons, both time texts, the title and any
     * shuffle or repeat indicator that is switched on. It starts at a fixed value and
     * applyToolbarColors replaces it, either from the theme's toolbar foreground or from the icon
     * colour handed to onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators that are switched off. applyToolbarColors derives it
     * from primaryColor, giving the theme's inactive variant when a toolbar theme attribute exists
     * and the same colour as primaryColor otherwise.
     */
    private int secondaryColor = -536870913;

    /**
     * Turns the playback service's local broadcasts into updates of the control bar and list. It
     * is registered in onStart for five actions and unregistered in onStop, so nothing on screen
     * moves while the activity is stopped. Since LocalBroadcastManager delivers on the main
     * thread, the views can be touched here directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = null;
            // The service may be playing a playlist from another screen. Without this guard, that
            // other playlist's position and title would show up in this control bar, so every
            // action is dropped unless the service's playlist matches this one.
            if (!Audio604885.this.isPlayingCurrentPlaylist())
                return;
            if ("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action)) {
                // Audio player state change
                String stateName = intent.getStringExtra("com.example.oumkaltoum.extra.STATE");
                intent.getIntExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                // Each branch passes the STATE extra to PlayerState.valueOf, so the extra must
                // carry the exact name of one of the enum constants. Stopped resets the bar to
                // zero, Preparing shows the track being opened, Playing rereads everything through
                // updateControls, and Paused makes the time blink.
                if (AudioService.PlayerState.Stopped.equals(AudioService.PlayerState.valueOf(stateName))) {
                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                    // updateControls has run again looks the bar up here first. Otherwise the
                    // reset to zero would be skipped.
                    if (Audio604885.this.seekBar == null)
                        Audio604885.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (Audio604885.this.seekBar != null)
                        Audio604885.this.seekBar.setProgress(0);
                    Audio604885.this.setCurrentTime("0:00");
                    Audio604885.this.updatePlayPauseButtons(false);
                    Audio604885.this.resetTimeBlink();
                    // The title is cleared only when a status other than the "no track" text is
                    // shown. A null status, or one that already reads "no track", is left as it
                    // is, so the "no track" wording survives a stop.
                    if (Audio604885.this.statusText != null && !Audio604885.this.statusText.equals(getString(R.string.no_track))) {
                        Audio604885.this.setTrackTitle("");
                    }
                } else if (AudioService.PlayerState.Preparing.equals(AudioService.PlayerState.valueOf(stateName))) {
                    // Opening stream...
                    if (Audio604885.this.audioService != null)
                        Audio604885.this.setTrackTitle(Audio604885.this.audioService.getNowPlayingText());
                    // While the stream opens, the pause button is already shown, the blink is
                    // stopped and the bar and time go back to zero. The title comes from the
                    // service because the track's length and position are not known yet.
                    Audio604885.this.updatePlayPauseButtons(true);
                    Audio604885.this.resetTimeBlink();
                    if (Audio604885.this.seekBar != null)
                        Audio604885.this.seekBar.setProgress(0);
                    Audio604885.this.setCurrentTime("0:00");
                } else if (AudioService.PlayerState.Playing.equals(AudioService.PlayerState.valueOf(stateName))) {
                    // Now playing...
                    updateControls();
                    // updateControls has already set the max, the position and the progress
                    // updater. Setting the buttons again and stopping the blink here covers a
                    // resume from Paused, where the time was blinking.
                    Audio604885.this.updatePlayPauseButtons(true);
                    Audio604885.this.resetTimeBlink();
                } else if (AudioService.PlayerState.Paused.equals(AudioService.PlayerState.valueOf(stateName))) {
                    // Paused
                    Audio604885.this.updatePlayPauseButtons(false);
                    // A paused track is marked by the current time blinking on and off. The blink
                    // stops again through resetTimeBlink on the next Stopped, Preparing or Playing
                    // broadcast.
                    if (Audio604885.this.blinkTimer != null)
                        Audio604885.this.blinkTimer.start();
                }
                // Rows show per-track state, so every state change redraws the list. recyclerView
                // is assumed to be non-null here; onCreate sets it.
                RecyclerView.Adapter adapter = Audio604885.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action)) {
                // Playback position changed
                if (Audio604885.this.seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // updateControls takes from getDuration. A missing extra shows as 0.
                    int seekPosition = intent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);
                    // This bar update does not send a seek back to the service. The seek bar
                    // listener set in updateControls acts only when fromUser is true.
                    Audio604885.this.seekBar.setProgress(seekPosition);
                    // TimeFormat.format turns the position into the text shown next to the bar;
                    // the fixed reset value elsewhere in this class is "0:00".
                    Audio604885.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The "now playing" text changed
                message = intent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the "no track" string, so the title line is never
                // left blank by this broadcast.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (Audio604885.this.audioService != null) {
                        AudioService.PlayerState playerState;
                        playerState = Audio604885.this.audioService.getPlayerState();
                        // While the service is stopped, a real text is blanked when a status other
                        // than "no track" is already on screen. This matches the Stopped branch of
                        // STATE_CHANGED, so a stopped player shows no leftover title.
                        if (playerState == AudioService.PlayerState.Stopped) {
                            if (Audio604885.this.statusText != null &&
                                    !Audio604885.this.statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                }
                Audio604885.this.setTrackTitle(message);
            } else if ("com.example.oumkaltoum.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed - not used for anything
            } else if ("com.example.oumkaltoum.broadcast.ERROR".equals(action)) {
                // An error occurred
                message = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the current title in place rather
                // than blanking it.
                if (message != null) {
                    Audio604885.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to the cache service's LOADED broadcast, which is registered in onStart. The cache
     * index has to be loaded before cache states mean anything, so the reconciliation runs again.
     * startCacheUpdateTask returns without doing anything unless the playlist and both services
     * are present.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        public void onReceive(Context context, Intent intent) {
            // The cache index is loaded: the playlist items' cache states are updated.
            startCacheUpdateTask();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Asynchronous completion of set ringtone operation
            } else if ("com.example.oumkaltoum.SetRingtoneService.ERROR".equals(action)) {
                // An error occurred setting the ringtone
            }
        }
    }

    /**
     * Handles the replies of the playlist manager service to the LOAD, EXPAND and SAVE requests
     * sent by loadPlaylist, expandPlaylist and savePlaylist. LOADED and EXPANDED both replace the
     * playlist, NOT_LOADED starts an expansion, and an expansion error stops the toolbar spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded - refresh the playlist adapter to display it
                boolean insertPlaylist;

                // This is computed before the playlist field is replaced below, so the service's
                // playlist is compared with the old list. It is true when the service has no
                // playlist or plays one that matches what this screen showed, and in that case the
                // new list is handed to the service afterwards.
                insertPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // The modes come from preferences before the list is swapped, so the user's last
                // choice overrides whatever modes the stored or expanded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static current-playlist slot instead
                // of through the intent. A null there leaves the screen unchanged.
                Playlist retrievedPlaylist = Audio604885_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This is called after the field is assigned, so the equality check inside
                    // updateServicePlaylist compares the service's list with the new one. It may
                    // already set the service's playlist; the insertPlaylist block below may set
                    // it again.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the modes from preferences, is written back
                    // through the manager. The manager answers with PLAYLIST_SAVED, which needs no
                    // action here.
                    savePlaylist();
                    if (insertPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the controls are redrawn the blink is restarted when the service is
                    // paused on this list, the same step onServiceConnected takes. updateControls
                    // itself never starts the blink.
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlayerState playerState = audioService.getPlayerState();
                            if (playerState == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded - expand it
                expandPlaylist();
            } else if ("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded - update the playlist adapter
                boolean insertPlaylist;

                // Same order as in the LOADED branch: the match is checked against the old list
                // before the field changes.
                insertPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));


                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Unlike LOADED, the expanded list is not saved here. expandPlaylist asks the
                // manager to save after expanding through the SAVE_AFTER_EXPANDING extra.
                Playlist retrievedPlaylist = Audio604885_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (insertPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion never leaves it running.
                stopRefreshAnimation();
            } else if ("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved - nothing to do
            } else if ("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred loading, saving, or expanding the playlist
                String statusString = intent.getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra has to hold a PlaylistStatus name. Only ERROR_EXPANDING
                    // changes the screen, because only an expansion starts the spinner; load and
                    // save errors are absorbed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and with what the
     * playback service is doing, off the main thread. startCacheUpdateTask sets activity before
     * calling execute, since doInBackground reads the playlist and both services through it. The
     * result is a Boolean saying whether any record changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheUpdateTask extends AsyncTask {
        // The activity whose playlist is checked
        Audio604885 activity;

        @Override
        protected void onPostExecute(Object obj) {
            // doInBackground always returns a Boolean, so this cast always succeeds.
            Boolean boolResult = (Boolean)obj;
            boolean changed = boolResult.booleanValue();

            // A task that was cancelled, because a newer run replaced it or onStop stopped it,
            // must not touch the list. The recycler view is checked because this runs after the
            // background work, when the view may be gone.
            if (!isCancelled())
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter plistAdapter = activity.recyclerView.getAdapter();
                    if (plistAdapter != null)
                        plistAdapter.notifyDataSetChanged();
                }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Example: cache enabled, one row with downloaded true but a missing file, so
         * setDownloaded(false) is called. Another row is the service's current item and the
         * service is playing a stream, so it is set to STREAMING. Both set changed, and the list
         * is redrawn.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist is captured once; items are then read by index, up to the size found
            // when the loop starts.
            Playlist playlist = activity.playlist;
            int i, count;
            boolean changed = false;

            if (playlist != null) {
                if (activity.audioCacheService != null) {
                    // Both settings are read once per run. With caching off, every file check
                    // below is skipped, so no row counts as having a file on disk.
                    final boolean keepCached = CacheSettings.isCacheEnabled();
                    final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        AudioItem audioItem;
                        // When the service plays another playlist, a placeholder empty item is
                        // compared instead of the service's current item. trackMatches is then
                        // false anyway, so rows of this list are only demoted from PLAYING or
                        // STREAMING, never promoted.
                        boolean trackMatches = playlist.matches(activity.audioService.getPlaylist());
                        AudioItem item = null;
                        if (trackMatches)
                            item = activity.audioService.getCurrentItem();
                        else
                            item = AudioItem.empty();
                        count = playlist.size();
                        for (i = 0; i < count; i++) {
                            // Cancellation is checked for each row, so a cancelled run skips the
                            // remaining rows quickly but still returns whatever it changed so far.
                            if (!isCancelled()) {
                                audioItem = playlist.getItem(i);
                                if (audioItem != null) {
                                    String url = audioItem.url;
                                    boolean trackMatchesItem = audioItem.isSameAs(item);
                                    if (activity.audioCacheService.isCached(url)) {
                                        CacheItem cacheItem = null;
                                        cacheItem = activity.audioCacheService.getItem(url);
                                        // A record flagged as downloaded must have its file
                                        // present with caching on. Example: caching off means
                                        // fileExists stays false, so the flag is cleared and the
                                        // row redraws as not downloaded.
                                        if (cacheItem.downloaded) {
                                            boolean fileExists = false;
                                            if (keepCached) {
                                                if (activity.audioCacheService != null) {
                                                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                                        fileExists = new File(filePath).exists();
                                                    }
                                                }
                                            }
                                            if (!fileExists) {
                                                activity.audioCacheService.setDownloaded(url, false);
                                                changed = true;
                                            }
                                        } else {
                                            // A record in DOWNLOADED state whose downloaded flag
                                            // is false gets one of two repairs. It is flagged as
                                            // downloaded again when the file is present, or reset
                                            // to NONE when it is not. Either way the row counts as
                                            // changed.
                                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                boolean fileExists = false;
                                                if (keepCached) {
                                                    if (activity.audioCacheService != null) {
                                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                            String filePath = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                                            fileExists = new File(filePath).exists();
                                                        }
                                                    }
                                                }
                                                if (fileExists) {
                                                    activity.audioCacheService.setDownloaded(url, true);
                                                } else {
                                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                                }
                                                changed = true;
                                            }
                                        }
                                        // The state is read from the item fetched above, after any
                                        // setDownloaded or setStatus calls on the service in this
                                        // iteration.
                                        CacheItem.CacheState cacheState = cacheItem.state;
                                        // With auto-download on, a queued remote track is handed
                                        // to the download queue. Live sources are skipped, since a
                                        // stream has no end to download.
                                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                            if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                                activity.audioCacheService.enqueueDownload(audioItem.url);
                                            }
                                        } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                            // A row still marked as playing or streaming that is
                                            // not the service's current item of this list is set
                                            // to STOPPED. This way at most the current track keeps
                                            // a live state.
                                            if (!trackMatches || !trackMatchesItem) {
                                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                                changed = true;
                                            }
                                        }
                                    }
                                    // The service's current track in this list always takes its
                                    // state from the service. STREAMING versus PLAYING depends on
                                    // isStreaming, and a paused player gives PAUSED. A player that
                                    // is neither playing nor paused leaves the record untouched.
                                    if (trackMatches && trackMatchesItem) {
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming())
                                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            else
                                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        } else if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Runs when the playback service is gone while the cache service is still
                        // bound. Only the file checks run, and playing states are left as they
                        // are.
                        AudioItem audioItem;
                        count = playlist.size();
                        for (i = 0; i < count; i++) {
                            if (!isCancelled()) {
                                audioItem = playlist.getItem(i);
                                if (audioItem != null) {
                                    String url = audioItem.url;
                                    if (activity.audioCacheService.isCached(url)) {
                                        CacheItem cacheItem = null;
                                        cacheItem = activity.audioCacheService.getItem(url);
                                        if (cacheItem.downloaded) {
                                            boolean fileExists = false;
                                            if (keepCached) {
                                                if (activity.audioCacheService != null) {
                                                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                                        fileExists = new File(filePath).exists();
                                                    }
                                                }
                                            }
                                            if (!fileExists) {
                                                activity.audioCacheService.setDownloaded(url, false);
                                                changed = true;
                                            }
                                        } else {
                                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                boolean fileExists = false;
                                                if (keepCached) {
                                                    if (activity.audioCacheService != null) {
                                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                            String filePath = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                                            fileExists = new File(filePath).exists();
                                                        }
                                                    }
                                                }
                                                if (fileExists) {
                                                    activity.audioCacheService.setDownloaded(url, true);
                                                } else {
                                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                                }
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // False means no row changed, so onPostExecute skips the redraw.
            return new Boolean(changed);
        }
    }

    /**
     * Gets the "now playing" text for the specified track.
     * @param audioItem the track to check
     * @return a string indicating the track being played
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Builds the share text for one track. Example: title "Song", artist "A", no album, year
        // "1970" gives "Song (A, 1970)". A remote track adds a space and its URL. A track with no
        // title falls back to its URL alone, and a null item to an empty string. The result is
        // always wrapped in the listening_to format string.
        String nowPlayingText = "";
        String title, artist, album, year, detail;

        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            title = audioItem.title;
            artist = audioItem.artist;
            album = audioItem.album;
            year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            detail = "";

            // The parenthesised part appears only when at least one of artist, album or year is
            // non-empty, and lists them in that order separated by ", ".
            if (hasArtist || hasAlbum || hasYear) {
                detail += " (";
                if (hasArtist) {
                    detail += artist;
                    if (hasAlbum)
                        detail += ", " + album;
                    if (hasYear)
                        detail += ", " + year;
                } else if (hasAlbum) {
                    detail += album;
                    if (hasYear)
                        detail += ", " + year;
                } else if (hasYear) {
                    detail += year;
                }
                detail += ")";
            }

            nowPlayingText = title + detail;
            // The URL is appended only for remote tracks, so a bundled asset's path never appears
            // in shared text.
            if (audioItem.isRemote()) {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += " ";
                nowPlayingText += audioItem.url;
            }
        } else if ((audioItem != null) && (audioItem.url != null) && (audioItem.url.length() > 0)) {
            nowPlayingText = audioItem.url;
        }
        // Even an empty text is passed through listening_to, so callers get the format's own
        // wording around it rather than an empty string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets the track as a sound if storage may be written; otherwise asks for the storage
     * permission, showing a rationale first if one should be shown.
     * @param requestCode an identifier for this permission request
     * @param track the index of the track to be set
     */
    private void requestStorageAndSet(final int requestCode, int track) {
        // The request code and track are stored before anything else, because the answer can come
        // later: in a dialog listener, in onRequestPermissionsResult or through onActivityResult.
        // All of these read these two fields. Codes 1, 2 and 3 match PLAYLIST_, NOTIFICATION_ and
        // ALARM_EXTERNAL_STORAGE_PERMISSION, so the permission result maps back to the same sound
        // type.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = track;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the write-storage permission the method returns early and keeps the pending
        // fields. onRequestPermissionsResult then calls setAsSound with pendingPermissionTrack
        // once the user answers.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says so, which is typically
            // after an earlier refusal. OK requests the permission; Cancel, the back key or a tap
            // outside clears the pending request so nothing runs later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is passed as the request code, so
                                        // onRequestPermissionsResult picks the sound type from it.
                                        ActivityCompat.requestPermissions(Audio604885.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio604885.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
            return;
        }
        // With the permission already granted the sound is set at once. Example: requestCode 2
        // with track 5 calls setAsSound(5, TYPE_NOTIFICATION). Any other code does nothing, and
        // then the pending fields are cleared.
        switch (requestCode) {
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Loads the playlist.
     * @param maxAgeMillisecs the maximum age in milliseconds before the playlist is refreshed
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager to load the stored JSON playlist. The max age is passed
        // through for the manager to judge; the outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.example.oumkaltoum.Audio604885.PlaylistManager.action.LOAD", null, this, Audio604885_PlaylistManager.class);
        // The same file name is used by expandPlaylist, savePlaylist and the load intent built for
        // download-and-play, so all of them refer to one stored playlist.
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604885_playlist.json");
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The details of a track being displayed in a dialog.
     */
    String trackTitle;
    /**
     * These detail fields are filled either by showTrackInfo or by the onTrackInfo callback.
     * onSaveInstanceState stores them, and onPrepareDialog hides each section whose text is null
     * or empty.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item for which track information is being retrieved.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The last bad-HTML marker, kept with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * The task that is retrieving track information.
     */
    InfoTask currentTask;

    /**
     * The view for track info.
     */
    private View trackInfoView;

    /**
     * Indicates that track info is being displayed in a dialog.
     */
    boolean showingTrackInfo;

    /**
     * The vertical scroll position for track info.
     */
    int trackInfoScrollY;

    /**
     * Displays the track info dialog with data from the specified item.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once so that a later onSaveInstanceState does
        // not store a finished request and restart it.
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Dialog calls go through the main-thread handler because this method is called from
            // fetch-task callbacks. Without a handler nothing is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String metadata = "";
                    String LS = System.getProperty("line.separator");
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one for the next request.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // StreamInfo.empty() is compared by reference, so only that exact placeholder
                    // means "no stream data". Both it and null fall back to the item's own title
                    // with no metadata lines.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune" as the dialog title.
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + LS + LS + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status shows the online text, zero the offline text. Listener
                        // counts, peak, maximum and bitrate follow, one per line, with no
                        // separator after the last.
                        metadata += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS;
                        metadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LS;
                        metadata += getString(R.string.metadata_peak_listeners, info.peakListeners) + LS;
                        metadata += getString(R.string.metadata_max_listeners, info.maxListeners) + LS;
                        metadata += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    // Artist, album and year are blanked, so those sections are hidden for a
                    // stream and only the metadata block and the description show.
                    trackShoutcast = metadata;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Compares a URL with the last bad-HTML marker.
     * @param host the URL to check
     * @return true if the URL is not null and differs from the last bad-HTML marker
     */
    private boolean isNewBadHtml(String host) {
        // Returns false for a null URL, and true for any URL that differs from lastBadHtml. When
        // onPrepareDialog finds no difference it skips the metadata fetch and shows the dialog
        // with empty stream info straight away.
        boolean isNew = false;
        if (host != null) {
            isNew = !host.equals(lastBadHtml);
        }
        return isNew;
    }

    /*
     * Request code for the write settings screen.
     */
    static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * The type of permission that is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * The track associated with the pending permission request.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Asks the user to allow modifying system settings, opening the system screen for it
     * when the user agrees.
     * @param requestCode an identifier for this permission request
     * @param track the index of the track to be set
     */
    private void requestWriteSettingsAndSet(int requestCode, int track) {
        // Used from Android 6 on, when canWriteSettings says the app may not change system
        // settings. The request and track are stored first because the system screen reports back
        // through onActivityResult. If writing is then allowed, onActivityResult continues with
        // requestStorageAndSet using these same stored values.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the system write-settings page for this app
                            // itself instead of the general list.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // REQUEST_WRITE_SETTINGS_PERMISSION is the code onActivityResult
                            // checks. The result code is ignored there; canWriteSettings is asked
                            // again instead.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel and any other button clear the pending request, so a later
                            // onActivityResult never acts on a stale choice.
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Top-level Toast used for messages.
     */
    private Toast toast = null;

    /**
     * Shows a Toast message.
     *
     * @param message the message to show
     */
    private void showToast(String message) {
        // A null or empty message shows nothing. One Toast is created lazily and reused, so quick
        // successive messages, such as repeated shuffle toggles, replace the text instead of
        // queueing several toasts.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply toolbar colors.
     * @param color the toolbar color
     */
    private void applyToolbarColors(int color) {
        // A color of -1 means that no colour was supplied, and the toolbar theme's foreground is
        // used. If the theme has no toolbar attribute, primaryColor keeps its previous value. Any
        // other value becomes primaryColor directly. Every control that exists is then tinted, and
        // missing views are skipped.
        int themeColor;

        if (color == -1) {
            themeColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, themeColor));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor is reset to primaryColor before the theme lookup, so it is never left
        // from an earlier call. It gets the theme's inactive shade when the toolbar theme exists.
        secondaryColor = primaryColor;
        themeColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeColor != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, themeColor), primaryColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Sets the track as a sound.
     * @param track the position of the track in the playlist
     * @param type one of the RingtoneManager TYPE_ values
     */
    private void setAsSound(int track, int type) {
        // Each check fails with its own long toast, in this order: external storage mounted,
        // playlist present, valid index and item, not a live stream, and a phone radio for
        // ringtones. Only when all pass is the item, the playlist folder and the RingtoneManager
        // type sent to SetRingtoneService, which reports back with broadcasts.
        AudioItem item = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index leaves item null and gives the "could not get selected item"
                // toast, just like a null entry in the playlist.
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony cannot use a ringtone, so that type is
                        // refused. Notification and alarm sounds are still allowed on such
                        // devices.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Let SetRingtoneService set the sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item travels in the intent, so the service gets its own copy and
                            // the activity may change or finish meanwhile.
                            intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the display name of a sound type.
     * @param type one of the RingtoneManager TYPE_ values
     * @return the name of the sound type
     */
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display names for toast messages. Any other type
        // throws, and the callers in this class pass only these three.
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * Player control views.
     */
    private SeekBar seekBar;
    /**
     * These views are found lazily by the setters and the receiver. onStop sets trackTitleView and
     * seekBar to null so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Only one of these two buttons is visible at a time; updatePlayPauseButtons swaps them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The resource ID used for the fallback share text.
     */
    int defaultArtRes = -1;

    /**
     * Sets the total time for the current track.
     * @param time the time for the total track
     */
    private void setTotalTime(String time) {
        // Finds the view on first use. If the layout has no total-time view, the call does
        // nothing.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The RecyclerView that displays the playlist items.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Indicates that the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Indicates that the first track should be played when the playlist and service are ready.
     */
    private boolean playOnStart;

    /**
     * Indicates that the activity is retaining its configuration.
     */
    private boolean retainingConfig;

    /**
     * Starts the refresh animation.
     */
    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has run there is no menu item to animate. The request is then
        // remembered in startProgressWhenReady, and onCreateOptionsMenu starts the spinner once
        // the item exists. The flag is also saved across rotation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a spinner requested before the menu
        // existed does not start after the work has ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Indicates that the refresh animation should start when the action is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Indicates that the refresh action is shown.
     */
    private boolean refreshNeeded;

    /**
     * The currently displayed status message.
     */
    private String statusText;

    /**
     * Starts the playlist manager service to expand the playlist.
     */
    private void expandPlaylist() {
        // Starts a rebuild of the playlist from the resource arrays through the manager service.
        // The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started
        // here.
        Intent intent = new Intent("com.example.oumkaltoum.Audio604885.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604885_PlaylistManager.class);
        // The expander carries the current modes from preferences and this activity's class name.
        // The playlist it builds is placed in the manager's current slot before the intent goes
        // out.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio604885/playlist_1044539_841869_604885";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio604885_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource array IDs are passed instead of contents. The four arrays are meant to line up
        // by index: track file, title, description and type.
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604885_track_files);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604885_track_titles);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604885_track_descriptions);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604885_track_types);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604885_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * Cache handle, cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheHandle;

    /**
     * An asynchronous task for updating the cache states of the playlist items.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track where possible.
     * @param newPlaylist the loaded playlist
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the playback service while keeping its current track. If the
        // service has no list, the new one is set directly. If the service's list is neither equal
        // to nor matching the new one, the method returns without touching the service. Otherwise
        // the index of the service's current item is carried over, the player state is copied and
        // the new list is set, with startIndex reset to 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the comparisons below, once the service is known to hold a playlist.
                Playlist.prepare();
                // This compares with the playlist field, which both callers in
                // PlaylistManagerReceiver have already set to newPlaylist. An equal list skips the
                // index remapping.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's own index is kept when it still points at the item the service
                    // reports as current.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service plays the item stored at index 4, but in the new list
                    // that item sits at 2. indexOf finds 2, or indexOfUrl does when only the URL
                    // matches. No current item gives -1, and an index of -1 or out of range leaves
                    // the new list's own index unchanged.
                    if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // The state is copied only when the service had a playlist, so the list row for
                // the current track can show playing or paused right away.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Refreshes the playlist adapter.
     */
    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to
        // the position saved by savePlaylistState and starts any playback deferred until both the
        // list and the service exist. Without a recycler view nothing happens.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604885));
        } else {
            PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (plistAdapter != null)
                plistAdapter.setPlaylist(playlist);
        }
        // getPreferences is private to this activity class, unlike getPrefs, which holds the
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = 0;

            // This is the first fully visible row stored in onPause; 0 is used on the first
            // launch.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // If the playlist was just loaded, and playback has been deferred,
        // update the service and play the desired track.
        if (playlist != null && audioService != null) {
            // The play was deferred until both the playlist and the service exist. It only starts
            // if the service reports isStopped(), or is paused on a different list. Both flags are
            // cleared either way, so a skipped auto-play is not retried.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playOnStart = false;
            } else if (playOnStart) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    // Play the first track
                    playTrackAt(0);
                }
                playOnStart = false;
            }
        }
    }

    /**
     * Gets the currently selected shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // When getPrefs returns a file, the stored name decides, with SEQUENTIAL as the default.
        // valueOf never yields null, so the fallback below runs only when getPrefs returns null. A
        // stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode selectedMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            selectedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (selectedMode == null) {
            if (playlist != null)
                selectedMode = playlist.shuffleMode;
            else if (audioService != null)
                selectedMode = audioService.getShuffleMode();
            else
                selectedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return selectedMode;
    }

    /**
     * Sets the shuffle mode.
     * @param shuffleMode the mode to apply
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is shuffled every time SHUFFLE is chosen. Choosing SEQUENTIAL only sets
        // the mode here, so Playlist decides how the order is restored.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when its order differs from the local
                // list's. When the service already has the same order it is left alone; without a
                // local playlist it is always reshuffled.
                boolean playlistsMatch = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!playlistsMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode right after sees the new value,
                // for example in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle indicator state.
     * @param shuffleMode the mode to show the state for
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE only switches to the
        // active tint and keeps the same icon. Any unlisted mode is treated like SEQUENTIAL.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gets the currently selected repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode under the key REPEAT_MODE, with OFF as the default. Again
        // the fallback chain runs only without a preferences file.
        Playlist.RepeatMode selectedMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            selectedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (selectedMode == null) {
            if (playlist != null)
                selectedMode = playlist.repeatMode;
            else if (audioService != null)
                selectedMode = audioService.getRepeatMode();
            else
                selectedMode = Playlist.RepeatMode.OFF;
        }
        return selectedMode;
    }

    /**
     * Sets the repeat mode.
     * @param repeatMode the mode to apply
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first so the track that is playing now follows the new mode. The
        // local copy and the indicator follow, and the choice is committed under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat indicator state.
     * @param repeatMode the mode to show the state for
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS share the plain repeat icon and differ only by tint, inactive versus
        // active. ONE_TRACK switches to the repeat-one icon with the active tint.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Receives set ringtone intents.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives playlist manager intents.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives audio service intents.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives audio cache service intents.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Indicates that the service is bound.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. onStart and playTrackAt check it
     * together with serviceBound so a second bind is not requested before the connection callback
     * arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Holds bindService's return value from onStart, so onStop unbinds only when the bind was
     * accepted. onServiceDisconnected clears it.
     */
    private boolean cacheServiceBound;

    /**
     * Indicates if the "use as ringtone" item should be shown.
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * A device whose phone type is NONE has no radio, so ringtones are refused in setAsSound and
     * hidden in the context menu. If no telephony manager is returned, the device is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Indicates that the "use as notification sound" item should be shown.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Indicates that the "use as alarm" item should be shown.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Indicates that the "share" context menu item should be shown.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Indicates that the "share" option should be shown in the options menu.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Determines whether the app can write to the system settings.
     *
     * @return true if the application can write directly to the settings
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * The time blink timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible, producing the
            // blink that marks a paused track. The state flips only while the view exists, so the
            // phase does not drift before the view is found.
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * The state of the blink timer's blink.
     */
    private boolean blinkState = false;

    /**
     * Stops the time display blink and shows the current time.
     */
    private void resetTimeBlink() {
        // Does nothing until setCurrentTime has looked up the time view. Otherwise it stops the
        // timer and leaves the time visible, so a blink cannot end on the invisible phase.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The handler used to post dialog updates.
     */
    private final Handler handler = new Handler();

    /**
     * Sets the current time for the current track.
     *
     * @param time the time to set
     */
    private void setCurrentTime(String time) {
        // Finds the view on first use. onStop does not clear this field, so the same view is
        // reused after a restart.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the displayed text for the currently playing track.
     *
     * @param title the title of the track
     */
    private void setTrackTitle(String title) {
        // statusText records the last title shown, even when the view is missing. The receivers
        // and updateControls compare it with the "no track" string, and it is saved across
        // rotation.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Gets the shared preferences.
     */
    private SharedPreferences getPrefs() {
        // A fixed preferences file name rather than this activity's own file, so the shuffle and
        // repeat choices are kept there, apart from the list position.
        return this.getSharedPreferences("com.example.oumkaltoum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The main service API.
     */
    private AudioService audioService;

    /**
     * The cache service API.
     */
    private AudioCacheService audioCacheService;

    /**
     * The index of the track to auto-play when the playlist is ready.
     */
    private int autoPlayTrack = -1;

    /**
     * The player type read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Class for service binding.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Order matters here. The service field is set and the controls redrawn first. Then the
        // local and service playlists are reconciled, deferred playback runs, the indicators are
        // updated, and last the cache task starts, once both the playlist and the service can be
        // read.
        public void onServiceConnected(ComponentName className, IBinder localService) {
            // The binder holds a reference to the service, which is unwrapped here. A null result
            // leaves audioService null, and the later steps that need it are skipped.
            audioService = (AudioService) ((LocalBinder) localService).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlayerState playerState = audioService.getPlayerState();
                    if (playerState == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply takes this screen's list,
                // starting from index 0 and with auto-resume off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (plistAdapter != null)
                        plistAdapter.setPlaylist(servicePlaylist);
                }
                // A track asked for through the AutoPlayTrack extra plays only if the service is
                // stopped, or paused on another list. Both flags are cleared either way.
                // playOnStart instead plays track 0 without that check.
                if (autoPlayTrack >= 0) {
                    // If the playlist was just loaded, and playback has been deferred,
                    // select the desired item.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    // Playlist already loaded - start playing
                    playTrackAt(0);
                    playOnStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheUpdateTask();
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy clears
        // it.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            // Activity disconnected from service
        }
    };

    /**
     * Class for cache service binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder localService) {
            // The cache service is obtained the same way as the playback service. The shared cache
            // file is selected first and this playlist's own cache file is then merged into it,
            // before the states are reconciled.
            audioCacheService = (AudioCacheService) ((LocalBinder) localService).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio604885_cache.dat");
            startCacheUpdateTask();
        }

        // cacheHandle is cleared here, but audioCacheService keeps its reference.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Starts the cache update once the playlist and both services are here. A task still running is
     * cancelled first, as onStop does.
     */
    private void startCacheUpdateTask() {
        if ((playlist != null) && (audioService != null) && (audioCacheService != null)) {
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads the activity from its field, so it must be set before execute starts
            // doInBackground on another thread.
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Plays the selected track.
     * @param trackIndex the zero-based index of the track to play
     */
    private void playTrackAt(int trackIndex) {
            // The local current index moves first, so the list highlights the row and the play
            // button later resumes this track.
            if (playlist != null)
                playlist.setCurrentIndex(trackIndex);
            // The item is taken from the adapter by the same index. A missing adapter or item
            // means nothing is sent to the service. recyclerView is assumed set, as in onCreate.
            PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            AudioItem item = null;
            if (plistAdapter != null)
                item = (AudioItem) plistAdapter.getItem(trackIndex);
            // The service always gets this screen's playlist before the play intent, so a service
            // that was playing another list switches over to this one.
            if ((audioService != null) && (item != null)) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                // The action comes from the service and the intent targets its class. TRACK_INDEX
                // tells it which item to start.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // This forces the title view to be looked up again on the next setTrackTitle.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind.
                // onServiceConnected then redraws the controls, so updateControls is only called
                // directly when already bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
    }

    /**
     * Updates the play and pause button state.
     * @param playing if true and the current playlist is playing, the pause button is shown; otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons ends up visible. The pause button shows only when playing
        // is true and the service is playing this list. Example: playing true but the service is
        // on another playlist shows the play button.
        boolean isCurrentPlaylist = false;

        if (playing) {
            isCurrentPlaylist = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines whether the audio service is running the current playlist instead of some other playlist
     *
     * @return true if the audio service is running the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing. Otherwise true when this list matches the service's
        // list, as decided by Playlist.matches.
        boolean isCurrentPlaylist = (audioService != null && playlist != null) &&
            (playlist.matches(audioService.getPlaylist()));
        return isCurrentPlaylist;
    }

    /**
     * The periodic progress updater.
     */
    private Runnable progressRunnable = new Runnable() {
        // Moves the seek bar and time once a second. It posts itself again only while the service
        // plays, so a pause or stop ends the loop until updateControls starts it again.
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means none is known, and the time shows "0:00" instead of a
                // formatted value.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Updates the various UI controls.
     */
    private void updateControls() {
        // The bar is looked up every call because onStop clears it. Without a seek bar in the
        // layout nothing else is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only while the service plays this list. Otherwise the else branch
            // resets every control to the "no track" state.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With a loaded track the max is set to the duration, so POSITION_CHANGED
                // broadcasts and the updater use the same scale.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A status other than "no track", such as an error message, is kept instead of
                    // being overwritten with the service's now-playing text. The text is also
                    // refreshed when the title view has not been found yet.
                    if ((trackTitleView != null) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // The status text may have been set by a message already.
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentPositionText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentPositionText = "0:00";
                    }
                    setCurrentTime(currentPositionText);
                    int total = audioService.getDuration();
                    String totalText;
                    if (total != -1) {
                        totalText = TimeFormat.format(total);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only drags by the user seek, and only
                // while this list is playing; the time text follows the drag whenever the service
                // is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null in this branch, so the buttons follow the service's
                // playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabling the bar blocks seeks on a list that the service is not playing. The
                // list is redrawn too, so no row keeps a playing mark from an earlier state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter plistAdapter = recyclerView.getAdapter();
                if (plistAdapter != null)
                    plistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Displays the confirmation dialog with the specified message and listeners.
     * @param message the message to display
     * @param onClickListener the listener for positive and negative responses
     * @param onCancelListener the listener for a cancel response
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and decides by the button id it receives,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE. Cancelling with back or outside taps goes to the
        // separate cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * A pending track-info request is saved so onCreate can restart it after rotation. The detail
     * text is saved so a dialog that was showing is filled again.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is open. It
        // is stored and later restored in onPrepareDialog.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View trackInfoView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoView != null) {
                trackInfoScrollY = trackInfoView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist state.
     */
    private void savePlaylistState() {
        // Without a layout manager nothing is saved. NO_POSITION, when no row is fully visible, is
        // stored as 0. refreshPlaylistAdapter reads listIndex back.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Assumes the playlist's playerState is never null, since its name is
                        // written directly.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        // The current playlist is published through the manager's static slot and a SAVE request
        // is sent. The manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.example.oumkaltoum.Audio604885.PlaylistManager.action.SAVE", null, this, Audio604885_PlaylistManager.class);
        intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604885_playlist.json");
        Audio604885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public Audio604885() {
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * IDs for the legacy managed dialogs. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it each time showDialog is called. removeDialog discards it so the
     * next showDialog builds a new one.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        android.support.v7.app.AlertDialog.Builder builder;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recreating the
                                // dialog after rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                // An indeterminate progress dialog is shown while a fetch task runs.
                // onPrepareDialog starts that task.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the fetch and clears the pending item. A
                        // showDialog call made later does not resume the old request.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each of the five sections — artist, album, year, stream metadata and description — has a
        // heading, a line and a text. All three are shown when the text is non-empty and hidden
        // otherwise, so absent fields leave no empty headings.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the "no title" string instead.
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                        titleText.setText(trackTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied in a posted runnable, after the
                        // dialog lays out its content, so the restored offset is not lost.
                        final ScrollView trackInfoView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoView != null) {
                            trackInfoView.post(new Runnable() {
                                public void run() {
                                    trackInfoView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for the pending item. A live source
            // gets stream metadata, an asset gets its tags read through a file descriptor, and any
            // other track is read as a stream.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                if (item.source.isLive()) {
                    // Get stream metadata
                    if (!isNewBadHtml(item.url)) {
                        // The URL equals lastBadHtml, so no request is made and the dialog opens
                        // at once with empty stream info.
                        showTrackInfo(item, StreamInfo.empty());
                    } else {
                        // The item stays pending so a rotation during the fetch can restart it.
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback() {
                            @Override
                            public void onResult(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        };
                        // The task is kept in currentTask so cancelling the progress dialog or
                        // onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.url});
                    }
                } else {
                    // Save the item for later
                    pendingTrackInfoItem = item;

                    // Shared by the asset and stream tasks. The stream metadata section is left
                    // empty for these files.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags fill artist, album and year; a file without tags
                            // blanks them.
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackTitle = item.title;
                            trackArtist = (info != null) ? info.artist : "";
                            trackAlbum = (info != null) ? info.album : "";
                            trackYear = (info != null) ? info.year : "";
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // An asset's path is the item URL, prefixed by the playlist folder when one is
                    // set. Example: folder "music" and URL "a.mp3" open "music/a.mp3". If playlist
                    // is null here, dereferencing its folder throws.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        String filePath = null;
                        try {
                            filePath = item.url;
                            if ((playlist.folder != null) && (!"".equals(playlist.folder))) {
                                filePath = playlist.folder + "/" + filePath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the failure is shown as the dialog
                            // title with the item's description. This is posted so that
                            // onPrepareDialog finishes before the dialogs change.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackTitle = getString(R.string.get_metadata_failed);
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        showingTrackInfo = true;
                                        trackInfoScrollY = 0;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks are read from their URL.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Without a pending item, for example after a cancelled request, the progress
                // dialog is removed on the next turn of the main loop instead of from inside
                // onPrepareDialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The toolbar color when active.
     */
    private int toolbarColor;

    /**
     * Gets the string to be applied as the activity title when reporting to analytics.
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics report this screen under its resource title.
        return getString(R.string.Audio604885_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Permission requests.
     */
    private static final int PLAYLIST_EXTERNAL_STORAGE_PERMISSION = 1;
    /**
     * These values match the request codes passed to requestStorageAndSet from the context menu: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private static final int NOTIFICATION_EXTERNAL_STORAGE_PERMISSION = 2;
    private static final int ALARM_EXTERNAL_STORAGE_PERMISSION = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type, and the track comes from
        // pendingPermissionTrack. A refusal or an empty result array sets nothing. Other codes go
        // to the base class.
        switch (requestCode) {
            case PLAYLIST_EXTERNAL_STORAGE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case NOTIFICATION_EXTERNAL_STORAGE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case ALARM_EXTERNAL_STORAGE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, so a later result
        // cannot reuse an old track.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Order matters here. The controls stub is inflated before any button is looked up, and the
     * list is set up before playlist work can call refreshPlaylistAdapter. Saved state is restored
     * before deciding how to get the playlist, because showingTrackInfo changes the load age.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Audio604885_activity_title);

        // The music controls come from a stub. If inflation yields nothing, the stub is hidden and
        // the later lookups simply return null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button sends clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // This view is assumed to exist in the layout. Several methods use recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved when no value was set, -1 meaning unset. The app name it refers to is the
        // fallback share text.
        if (defaultArtRes == -1)
            defaultArtRes = AppNameHelper.getAppNameResId(this);

        boolean reopeningTrackInfo = false;
        // Restores the track-info dialog state, the status line and the menu flags. A saved
        // pending item means a fetch was running, and it is marked to be reopened.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = (String)savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                reopeningTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status is put back on the title line at once, before any broadcast
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. refreshPlaylistAdapter or onServiceConnected plays
            // the requested track once both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnStart = false;
        // When the manager is idle, an expandable playlist is loaded from storage and reported by
        // broadcast. A fixed one is built from the resource arrays and shown at once. When the
        // manager is already busy, its broadcast will deliver the playlist, so no request is sent.
        if (!Audio604885_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604885_track_types, R.array.Audio604885_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at once when restoring track info, otherwise allow a playlist up to one day old
                loadPlaylist((showingTrackInfo || reopeningTrackInfo) ? 0 : 86400000L);
            } else {
                // A fixed playlist never goes through the manager, so refreshNeeded stays false
                // and the refresh menu item is removed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio604885/playlist_1044539_841869_604885";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio604885_track_files, R.array.Audio604885_track_titles, R.array.Audio604885_track_descriptions, R.array.Audio604885_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here. After rotation the saved values from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604885_track_types, R.array.Audio604885_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is started only if the manager is expanding. If the menu does not exist
            // yet, startRefreshAnimation defers it.
            if (Audio604885_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means that no colour was supplied, so the theme's toolbar colours are used until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause, so refreshPlaylistAdapter can return to it
        // after a reload.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an icon in the toolbar when enabled. Refresh is kept only for
        // expandable playlists. A spinner requested before the menu existed is started now that
        // refreshMenuItem is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set only here, so startRefreshAnimation can show a spinner only after
        // the menu has been created.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set processed. The rest, including both shuffle entries, which leave
        // it false, are passed to the base class.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                // Share text, first case: when the service has a track, its now-playing text is
                // used unless it is empty or reads "no track", and a remote track adds its URL.
                // Example: "Song" at a remote URL gives the listening_to text for "Song", a space
                // and the URL.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else if (playlist != null) {
                    // Without a track in the service, the local current item is described, if
                    // there is one.
                    if (playlist.getCurrentIndex() != -1)
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // If nothing was found, the share text names the app instead of being empty.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, defaultArtRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                processed = true;
            } break;
            // Shuffle choices save the mode without a toast. processed stays false, so the base
            // class sees the item too.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
            } break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
            } break;
            // The repeat choices are applied only when a playlist exists; otherwise the item falls
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);

                    processed = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);

                    processed = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);

                    processed = true;
                }
            } break;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistAdapter
            // returns to it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
            } break;
            case R.id.goto_current_track: {
                // The list scrolls to the current track; only without one does the toast show.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
            } break;
            // Stop asks the service to stop, whatever playlist it is on. Without a bound service
            // the item is still consumed.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
            } break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                processed = true;
            }
        }
        return processed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries of both submenus follow the stored modes each time the menu opens,
        // so changes made with the indicator buttons show here too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // Play resumes this list at its current index. Previous and next go through the service
        // when it plays this list, and otherwise only move the local index. The indicators cycle
        // the shuffle and repeat modes.
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent as the track; without a playlist, 0 is sent.
                    intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // Only the service can skip a track it is playing. When the service is on another
                // list, only the highlighted row moves, so the play button starts from there.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // previous and advance change the local playlist's current index, and the list
                    // is redrawn so the highlight follows.
                    playlist.previous();
                    RecyclerView.Adapter plistAdapter = recyclerView.getAdapter();
                    if (plistAdapter != null)
                        plistAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter plistAdapter = recyclerView.getAdapter();
                    if (plistAdapter != null)
                        plistAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF. Example:
                // from ONE_TRACK a tap gives ALL_TRACKS and the "repeating all songs" toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the playlist position,
        // which onContextItemSelected reads back. The mapping is: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download, 19
        // delete download. Positions outside the playlist give no entries.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists; a null item gets the
                // generic header.
                menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The download actions of onContextItemSelected, for a remote track that is not live.
            if ((item != null) && item.isRemote() && !item.source.isLive()) {
                menu.add(Menu.NONE + 11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(Menu.NONE + 12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(Menu.NONE + 13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(Menu.NONE + 19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position, and -1 goes straight to the base class. Handled
        // groups return true; unknown groups go to the base class.
        AudioItem audioItem = null;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case Menu.NONE + 1:
                    if (ringtoneMenuEnabled) {
                        // For the three sound types, system-settings access is needed first. When
                        // it is granted, requestStorageAndSet checks storage next. Otherwise
                        // requestWriteSettingsAndSet sends the user to the system screen, and
                        // onActivityResult later resumes with requestStorageAndSet.
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, itemId);
                        } else {
                            requestWriteSettingsAndSet(1, itemId);
                            break;
                        }
                    }
                    break;
                case Menu.NONE + 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, itemId);
                        } else {
                            requestWriteSettingsAndSet(2, itemId);
                            break;
                        }
                    }
                    break;
                case Menu.NONE + 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, itemId);
                        } else {
                            requestWriteSettingsAndSet(3, itemId);
                            break;
                        }
                    }
                    break;
                // Shares the chosen row's description rather than the current track's. A null
                // playlist or item shows an error toast and no share sheet.
                case Menu.NONE + 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        String nowPlayingText = null;
                        if (playlist != null) {
                            AudioItem requestedItem = playlist.getItem(itemId);
                            if (requestedItem != null) {
                                nowPlayingText = getNowPlayingText(requestedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, defaultArtRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Storing the item before showDialog matters, because onPrepareDialog reads
                // pendingTrackInfoItem to start the fetch.
                case Menu.NONE + 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case Menu.NONE + 14:
                case Menu.NONE + 15:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the service plays this list and the row is the current
                // track, so pausing from a stale row does nothing.
                case Menu.NONE + 16:
                    // Pause
                    boolean actualPause = false;
                    if ((audioService != null) && (playlist != null)) {
                        actualPause = playlist.matches(audioService.getPlaylist());
                        actualPause = actualPause && playlist.isCurrentIndex(itemId);
                        if (actualPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                case Menu.NONE + 17:
                    // Stop
                    boolean actualStop = false;
                    if ((audioService != null) && (playlist != null)) {
                        actualStop = playlist.matches(audioService.getPlaylist());
                        actualStop = actualStop && playlist.isCurrentIndex(itemId);
                        if (actualStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                // For the current track of the playing list, playback seeks to 0 and the cached
                // progress is reset. For any other row only the cached progress is reset, and only
                // when the cache service is bound. The list is redrawn when either happened.
                case Menu.NONE + 18:
                    // Reset the progress of the item
                    boolean actualProgress = false;
                    if ((audioService != null) && (playlist != null)) {
                        actualProgress = playlist.matches(audioService.getPlaylist());
                        actualProgress = actualProgress && playlist.isCurrentIndex(itemId);
                        if (actualProgress) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
                            }
                        } else if (audioCacheService != null){
                            audioCacheService.setProgress2(playlist.urlAt(itemId), 0);
                            actualProgress = true;
                        }
                        if (actualProgress) {
                            RecyclerView.Adapter plistAdapter = recyclerView.getAdapter();
                            if (plistAdapter != null)
                                plistAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Download and play passes a PendingIntent to the cache service, which holds a
                // play intent for this row. That intent carries a further PendingIntent that loads
                // the stored playlist, along with the playlist id and manager prefix, so playback
                // can start after the download even if this screen is gone.
                case Menu.NONE + 11:
                    if (playlist != null) {
                        AudioItem requestedItem = playlist.getItem(itemId);
                        if ((requestedItem != null) && requestedItem.isRemote() && !requestedItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one, and an earlier row's play intent would be reused.
                            int notificationId = IdGenerator.next();
                            String title = requestedItem.title;
                            Intent playIntent = new Intent("com.example.oumkaltoum.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX", Audio604885_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.example.oumkaltoum.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio604885_PlaylistManager.createLoadIntent(this, "Audio604885_playlist.json");
                            playIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // When bound, the cache service is called directly. Otherwise
                                    // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                    // true, which also starts the service.
                                    audioCacheService.download(requestedItem.url, false, true, autoPlayIntent);
                                } else {
                                    // Ask the cache service to download the item and start playback
                                    Intent intent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", requestedItem.url);
                                    intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // If no PendingIntent could be created, nothing is downloaded and
                                // an error toast is shown.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only queues the remote, non-live track, directly when the cache service
                // is bound or by a DOWNLOAD intent with AUTOPLAY false.
                case Menu.NONE + 12:
                    if (playlist != null) {
                        AudioItem requestedItem = playlist.getItem(itemId);
                        if ((requestedItem != null) && requestedItem.isRemote() && !requestedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(requestedItem.url);
                            } else {
                                // Ask the cache service to enqueue the download
                                Intent intent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", requestedItem.url);
                                intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the menu choice does
                // nothing.
                case Menu.NONE + 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem requestedItem = playlist.getItem(itemId);
                        if (requestedItem != null) {
                            audioCacheService.cancelDownload(requestedItem.url);
                        }
                    }
                    break;
                // Deleting works with or without a bound cache service, falling back to a DELETE
                // intent that starts it.
                case Menu.NONE + 19:
                    if (playlist != null) {
                        AudioItem requestedItem = playlist.getItem(itemId);
                        if (requestedItem != null) {
                            // Delete the item from the cache
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(requestedItem.url);
                            } else {
                                Intent intent = new Intent("com.example.oumkaltoum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", requestedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case Menu.NONE:
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The display rotation.
     */
    private int displayRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on a restart. An expanded list is expanded
        // again, a saved list is reloaded within the one-day limit, and other manager states cause
        // no request.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio604885_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start so a change made elsewhere
        // applies.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is bound or still in progress. The START action with
        // player type 0 is used for binding.
        if (!serviceBound && (serviceBinding == false)) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.oumkaltoum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started, as the playback service is.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters and clears
        // all four, so a start–stop cycle never registers a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.oumkaltoum.Audio604885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Only the cache LOADED broadcast is handled, and it reruns the cache reconciliation.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The controls are redrawn from the current service state, since broadcasts sent while
        // stopped were not received.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding. In that case the manager's own save covers it.
        if (playlistExpandable) {
            if (!Audio604885_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The reconciliation is cancelled before the cache service is unbound, so it does not keep
        // working against a service that this screen no longer holds.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // serviceBinding is included so a bind still waiting for its callback is also released.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are looked up again after a restart. The spinner is stopped so it does not
        // resume on the next menu creation.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops the blink and any running track-info fetch. The pending item and the service
        // reference are cleared so nothing acts on this activity after it is destroyed.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no useful result code, so canWriteSettings is checked again.
        // When writing is now allowed and a request is still pending, it continues with the
        // storage check; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both fields must be set. A request cleared by the dialog's cancel path is not
                // resumed.
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStorageAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // This screen uses the audio_main layout, which includes the controls stub, the recycler
        // and the ad container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int requestedColor, int iconColor) {
        // A requested colour of -1 leaves the controls' background unchanged. The icon colour is
        // always applied, and -1 there falls back to the theme's colours in applyToolbarColors.
        if (requestedColor != -1) {
            toolbarColor = requestedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(iconColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the screens treated as this activity's parents come from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared navigation helper with the
        // fixed key "material".
        return navigationHelper.isReachable(this, "material");
    }

}

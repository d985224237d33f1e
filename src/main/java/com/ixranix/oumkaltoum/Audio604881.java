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
import android.content.res.Resources;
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
 * A class that displays the list of tracks for an audio app.
 * @see AudioService
 */
public class Audio604881 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    // The helper object that is used to determine if the parent activity is
    // reachable.
    private static AndromoActivity.ParentChecker sharedActivityHelper = new AndromoActivity.ParentChecker();

    // Defines a receiver to receive broadcasts from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Constructor.
        public AudioServiceReceiver() {

        }

        // Called when a broadcast is received.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action from the intent.
            final String action = intent.getAction();

            // If the items in the track list are being played.
            if (isPlayingThisPlaylist()) {

                // If an audio service state change occurred.
                if ("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action)) {

                    // Get the player state and player type from the intent
                    // extras, if available.
                    final String stateName = intent.getStringExtra("com.example.oumkaltoum.extra.STATE");
                    intent.getIntExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                    // Convert the state string to a state value.
                    final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

                    // Based on the player state.
                    switch (playerState) {

                        // The receiver acts only while the service plays this activity's playlist;
                        // state, position and text broadcasts about another list are dropped.
                        // Preparing resets the position display to 0:00 and shows the new title.
                        case Preparing:
                            if (audioService != null) {
                                final String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            stopStatusBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // seekBar may have been set to null by onStop, so it is fetched again.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopStatusBlink();
                            // The title is cleared on stop unless the "no track" text is already
                            // showing.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopStatusBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Pausing starts the blink of the current time. Preparing, Playing and
                            // Stopped all stop it.
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Tell the adapter that the visible rows may have changed in
                    // appearance.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are refreshed after every state change so each row's play state matches
                    // the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // If the audio service reported a playback position change.
                else if ("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {

                        // Get the playback position, and move the seekbar to it.
                        final int position = intent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        // Update the display of the time.
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }

                // If the audio service reported a change in now playing text.
                else if ("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows "no track" instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {

                        // If the player state is "Stopped" and the status isn't the
                        // "No Track" text, clear the "now playing" text.
                        if (audioService != null) {
                            final AudioService.PlayerState playerState = audioService.getPlayerState();
                            // A text arriving while the service is stopped is blanked unless "no
                            // track" is showing.
                            if (playerState == AudioService.PlayerState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    // Set the track title.
                    setTrackTitle(nowPlayingText);
                }

                // If the track has changed, there is nothing to do.
                else if ("com.example.oumkaltoum.broadcast.TRACK_CHANGED".equals(action)) {
                }

                // If an error was broadcast.
                else if ("com.example.oumkaltoum.broadcast.ERROR".equals(action)) {

                    // Get the error message.
                    final String errorMessage2 = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");

                    // If the error message exists.
                    if (errorMessage2 != null) {

                        // Display the error message in place of the track name.
                        setTrackTitle(errorMessage2);
                    }
                }
            }
        }

    }

    // Defines a receiver to receive broadcasts from AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Constructor.
        public AudioCacheServiceReceiver() {

        }

        // Called when a broadcast is received.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache index is loaded: sync its items with the playlist.
            startCacheSyncTask();
        }

    }

    // Defines a sync task that syncs the cache items with the current playlist.
    final class CacheSyncTask extends AsyncTask {

        // The activity to notify.
        Audio604881 activity;

        // Performs the syncing.
        @Override
        protected final Object doInBackground(Object... params) {
            final Playlist currentPlaylist = activity.currentPlaylist;
            // This becomes true when any cache entry's flag or state is written. onPostExecute
            // refreshes the list only in that case.
            boolean changedAny = false;

            // If there is a current playlist, get the flags for whether files are
            // cached and whether queued files should be downloaded.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // The settings are read once, so one pass applies the same caching and
                // auto-download rules to every item.
                final boolean constantlyCached = CacheSettings.isCacheEnabled();
                final boolean download = CacheSettings.isAutoDownloadEnabled();

                // If the audio service is active.
                if (activity.audioService != null) {

                    // Determine if the current playlist is playing. This affects how items are synced.
                    final boolean playingCurrentPlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());

                    // Get the currently playing item, or an empty item if the current playlist is not playing.
                    final AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check each item in the playlist.
                    final int trackCount = currentPlaylist.size();
                    // Checked on every item so that cancel(true) from onStop ends the pass early.
                    // Items not reached yet keep their old cache state.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            // When this playlist is not playing, currentItem is the empty item.
                            // The branches that use current also require playingCurrentPlaylist,
                            // so no item is treated as current.
                            final boolean current = item.isSameAs(currentItem);

                            // If the cache has an item for this item.
                            if (activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // If the cache item is downloading.
                                if (cacheItem.downloaded) {

                                    // Unless caching is on and the cached file exists, clear the flag.
                                    if (!(constantlyCached && activity.cachedFileExists(cacheItem.filePath))) {
                                        // A downloading entry keeps its flag only when caching is
                                        // enabled and its file exists. Otherwise it is marked not
                                        // cached.
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changedAny = true;
                                    }
                                }

                                // Or, if the item was downloaded.
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download stays cached only while caching is
                                    // enabled and the file is still present. Otherwise it drops
                                    // back to NONE, so a deleted file is not shown as downloaded.
                                    // Both paths count as a change.
                                    if (constantlyCached && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedAny = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // If downloading is enabled and the item is in the download queue.
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                }

                                // If the item is playing or streaming, but is not the current item of
                                // the playing playlist, set the item's state to STOPPED.
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && !(playingCurrentPlaylist && current)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedAny = true;
                                }
                            }

                            // If the current playlist is playing and the item is the current one.
                            if (playingCurrentPlaylist && current) {

                                // If the audio service is playing.
                                if (activity.audioService.isPlaying()) {

                                    // If the audio service is streaming, the item state should be STREAMING.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }

                                    // Otherwise, the item state should be PLAYING.
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedAny = true;
                                }

                                // Otherwise, if it's paused, the item state should be PAUSED.
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedAny = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the downloading and downloaded cleanup runs.
                    // Playing and paused states are left as they are.
                    final int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (constantlyCached && activity.cachedFileExists(cacheItem.filePath)) {
                                        // A download whose file exists under enabled caching keeps
                                        // its flag and does not count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries in any other state are skipped and do not count
                                        // as a change.
                                        continue;
                                    }
                                    if (constantlyCached && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every path that reaches here has written the entry, so the
                                // change is counted even if the value written matches the old one.
                                changedAny = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changedAny);
        }

        // Called when the task is cancelled.
        @Override
        protected final void onCancelled() {
        }

        // Called when the task completes.
        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a non-null Boolean, so the cast and unboxing hold.
            final Boolean b = (Boolean)o;

            // If the task was not cancelled, and at least one item was changed.
            if (!isCancelled() && b.booleanValue()) {

                // Tell the adapter that the playlist view may have changed.
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    // The app name identifier.
    int appNameId = -1;

    /**
     * Every receiver in this activity registers through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    // The audio service binder.
    private AudioService audioService;

    // An instance of the audio service receiver.
    private AudioServiceReceiver audioServiceReceiver;

    // An instance of the set ringtone service receiver.
    private SetRingtoneReceiver setRingtoneReceiver;

    // An instance of the playlist manager receiver.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // An instance of the audio cache service receiver.
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // The audio cache service binder.
    private AudioCacheService audioCacheService;

    // Set to true if the audio cache service is bound.
    private boolean cacheServiceBound;

    // The cache sync task.
    private CacheSyncTask cacheSyncTask;

    // The seekbar that shows the current time.
    private SeekBar seekBar;

    // The container for track info.
    private View trackInfoView;

    // The scroll position for the dialog.
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold the info dialog contents. onSaveInstanceState stores them and
     * onCreate restores them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Non-null while dialog 3 is fetching info for this item; it is saved as GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoTask pendingTrackInfoTask;

    // This is used to detect when the same bad HTML is received multiple times
    // when getting track info.
    volatile String lastBadHtml;

    // Set to true if the playlist can be expanded.
    private boolean playlistExpandable;

    // Set to true when the first track should be played once the playlist is shown.
    private boolean pendingPlaylistRefresh;

    // Set to true if the activity is retaining its instance.
    private boolean activityPausedForRetain;

    // The recycler for displaying the items in the layout.
    protected RecyclerView recyclerView;

    // The layout manager that is associated with the recycler.
    protected LinearLayoutManager layoutManager;

    // Keeps track of the refresh action in the action bar.
    private MenuItem refreshItem;

    // If this is true, the refresh animation in the action bar will start as soon
    // as it is available.
    private boolean startProgressWhenReady;

    // Set to true when the refresh action should be created during onCreateOptionsMenu.
    private boolean needRefreshAction;

    // Set to true when showing track info dialog.
    boolean showingTrackInfo;

    // The playlist to list, control, and download.
    private Playlist currentPlaylist;

    private AudioCacheApi cacheApi;

    private ImageButton playButton;

    private ImageButton pauseButton;

    // The state for an operation that requires permissions. These are -1 when
    // no operation is pending.
    private int pendingType = -1;

    /**
     * Set and cleared together with pendingType.
     */
    private int pendingTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    // The color to use for controls in the "on" state.
    private int activeColor = 0xDFFFFFFF;

    // The color to use for controls in the "off" state.
    private int inactiveColor = 0xDFFFFFFF;

    // The toolbar color used for the music controls background.
    private int toolbarColor;

    // Set to true if the audio service is bound.
    private boolean serviceBound = false;

    // Set to true if a bind is in progress.
    private boolean serviceBindRequested = false;

    // If this is true, the menu item for setting the file as the phone ringtone
    // will be enabled, if the item appears at all.
    private boolean ringtoneMenuEnabled = true;

    // If this is true, the menu item for setting the file as the phone
    // notification sound will be enabled, if the item appears at all.
    private boolean notificationMenuEnabled = true;

    // If this is true, the menu item for setting the file as the phone
    // alarm sound will be enabled, if the item appears at all.
    private boolean alarmMenuEnabled = true;

    // If this is true, the menu item for sharing the file will be enabled.
    private boolean shareMenuEnabled = true;

    // If this is true, the share action item will be displayed.
    private boolean shareActionVisible = true;

    // The status label that is updated when the media state changes.
    private TextView trackTitleView;

    // The current status text.
    private String statusText;

    // These are displayed under the status line.
    private TextView currentTimeView;

    // The TextView showing the total time.
    private TextView totalTimeView;

    // The main handler.
    private final Handler uiHandler = new Handler();

    // The display rotation when the activity was created.
    private int displayRotation = -1;

    // The track to play automatically, or -1.
    private int autoPlayTrack = -1;

    // The audio service connection.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // method called when the service gets bound to the activity
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Get the service instance from the binder.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

            // serviceBound must be set before playTrackAt runs below; otherwise playTrackAt would
            // call bindService again.
            serviceBound = true;

            // Get the statuses in the UI.
            refreshPlaybackUi();

            // If the player was paused, put the text into blink mode.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState playerState = audioService.getPlayerState();
                    if (playerState == AudioService.PlayerState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            }

            // At this point, the audio service is bound.
            if (currentPlaylist != null)
            {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // A null or empty service playlist is replaced with ours. A non-empty service
                    // playlist that does not match is left alone, so binding alone does not take
                    // over playback of another list.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                        // If the audio service has the same playlist, use that instead of ours.
                        if (currentPlaylist.matches(servicePlaylist)) {
                            // The service's instance is adopted so that index and state changes
                            // made by the service show in this list. The adapter must be pointed
                            // at the same instance.
                            currentPlaylist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {

                        // Otherwise, tell the audio service to switch to our playlist.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    // An explicit auto-play track wins over the "play first track" request. Both
                    // are cleared so a later reconnect does not start playback again. It starts
                    // only when the service is stopped, or paused on another playlist, as in
                    // refreshPlaylistView; playTrackAt then sets the service playlist itself.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingPlaylistRefresh = false;
                    }
                    else if (pendingPlaylistRefresh) {
                        playTrackAt(0);
                        pendingPlaylistRefresh = false;
                    }
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // Sync the cache items with the playlist.
            startCacheSyncTask();
        }

        // method called when the service is unbound from the activity
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // The cache service connection.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // method called when the service gets bound to the activity
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The item cache file is named after this activity; the metadata file name has no such
            // prefix.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio604881_cache.dat");

            // Sync the cache items with the playlist.
            startCacheSyncTask();
        }

        // method called when the service is unbound from the activity
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    // Starts the cache sync task once the playlist and both services are here. A task still
    // running is cancelled first, as onStop does.
    private void startCacheSyncTask() {
        if (currentPlaylist != null && audioService != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // The visibility state of the current time text while blinking.
    private boolean statusBlinkOn = false;

    // The blink timer.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time between visible and invisible. Nothing flips until
            // currentTimeView has been fetched. stopStatusBlink forces it back to visible.
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    // The runnable called from a Handler after some delay to periodically
    // update the display.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reschedules itself every 1000 ms only while the service is playing. The
            // chain therefore ends on pause or stop, and also ends once onStop sets seekBar to
            // null.
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    // -1 means the service has no position yet; the text then falls back to 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a "now playing" string for an item. It shows the item
     * name followed by metadata text, if available, or the item's URI.
     *
     * @param item The item.
     * @return The "now playing" string for an item.
     */
    private String buildNowPlayingText(final AudioItem item) {
        // A null item still yields the listening_to text, formatted with an empty string.
        String text = "";
        if (item != null) {

            // If the track name exists and has some length.
            final String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                text = trackName;

                // If any metadata tags were found.
                if (hasArtist || hasAlbum || hasYear) {

                    // Start with the track name followed by a space and a paren.
                    text = trackName + " (";

                    // If the artist tag was found.
                    if (hasArtist) {

                        // Add it to text.
                        text = text + artist;

                        // If the album tag was found, add it after a comma and a space.
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        // If the year tag was found, add it after a comma and a space.
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }

                    // If the artist tag was not found, but the album tag was found.
                    else if (hasAlbum) {

                        // Add the album tag to text.
                        text = text + album;

                        // If the year tag was found.
                        if (hasYear) {

                            // Add the year tag to text, preceded by a comma and a
                            // space.
                            text = text + ", " + year;
                        }
                    }

                    // If neither the artist nor the album tags were found.
                    else {

                        // Add the year tag to text.
                        if (hasYear) {
                            text = text + year;
                        }
                    }

                    // Add a closing paren to text.
                    text = text + ")";
                }

                // If the item's URI should be shared.
                if (item.isRemote()) {

                    // If there is already some text in text, then add a space after it.
                    if (text.length() > 0) {
                        // For a web URI the link follows after one space, as in "Song (Ann) "
                        // followed by the URI.
                        text = text + " ";
                    }

                    // Add the URI to the text.
                    text = text + item.url;
                }
            }

            // Otherwise, if the URI exists and has some length.
            else if (item.url != null && item.url.length() > 0)
            {

                // Set the text to the item's URI.
                text = item.url;
            }
        }

        // Add the "Listening to " text to the beginning of text.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Requests the storage permission if needed, then sets the sound.
     *
     * @param type the menu group of the request (1 ringtone, 2 notification, 3 alarm),
     *             also used as the permission request code.
     * @param trackNumber the track number to use.
     */
    private void requestRingtonePermission(final int type, final int trackNumber) {

        // The request is stored before any dialog appears so that the permission result and the
        // write-settings result can resume it. The type doubles as the permission request code and
        // must match the cases 1 to 3 in onRequestPermissionsResult.
        pendingType = type;
        pendingTrack = trackNumber;

        // If the app needs to be granted the WRITE_EXTERNAL_STORAGE permission, request it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the app should explain why it needs the permission, show a rationale dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or cancelling the rationale dialog drops the pending
                                // request, so a later settings or permission result does nothing
                                // with it.
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio604881.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            }

            // Otherwise, just ask for the permission with no rationale.
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {

            // The permission has already been granted.
            switch (type) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other type does
                // nothing, but still clears the pending request.
                case 1:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending request is cleared only on this path. When a permission request is made,
            // it stays set until onRequestPermissionsResult.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the user to allow the app to write system settings.
     *
     * @param type the menu group of the request.
     * @param trackNumber the track number to use.
     */
    private void requestWriteSettingsPermission(final int type, final int trackNumber) {
        pendingType = type;
        pendingTrack = trackNumber;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request code 50 is matched in onActivityResult, which then resumes the
                        // stored type and track.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * maxCacheAge is in milliseconds. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxCacheAge) {

        // Load the existing playlist from the saved file.
        final Intent refreshIntent = new Intent("com.example.oumkaltoum.Audio604881.PlaylistManager.action.LOAD", null, this, Audio604881_PlaylistManager.class);
        refreshIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604881_playlist.json");
        refreshIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(refreshIntent);
    }

    /**
     * Shows track info in the main UI thread.
     * @param item The audio item.
     * @param streamInfo The stream info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        // The pending fields are cleared first so a later state save does not restore a fetch that
        // has already finished.
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {

            // The work is posted to uiHandler, which is created with the activity on the main
            // thread, so this method may be called from a task callback.
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {

                    // Remove the progress dialog if it is showing.
                    removeDialog(3);

                    // If the stream info is available, use it.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {

                        // Get a newline string.
                        final String newline = System.getProperty("line.separator");

                        // If stream info includes a song title, add it to the track title.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
                        // Example: a title of "Station" with song "Tune" becomes "Station", a
                        // blank line, then "Tune". The station block is five lines: status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Otherwise, just use the track title.
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier file tag lookup
                    // do not appear with stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Set the scroll position to the top.
                    trackInfoScrollY = 0;

                    // Indicate that the track info dialog is showing.
                    showingTrackInfo = true;

                    // Show the track info dialog.
                    showDialog(2);

                    isNewBadHtml(item.url);
                }

            });
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            final Resources res = getResources();
            switch (playlistMode) {

                // The SEQUENTIAL state plays tracks in list order.
                case SEQUENTIAL:
                    imageButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The SHUFFLE state will play tracks in random order.
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and changes only the tint.
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param playlistMode The shuffle mode.
     * @param message A message to display, or null for no message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String message) {

        // Set the mode in the current playlist.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            // The local playlist is shuffled first so that the service's playlist can be compared
            // with its new order.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // Get the playlist from the audio service.
        final Playlist playlist;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {

            // Set the mode in the playlist.
            playlist.shuffleMode = playlistMode;

            // If the mode is SHUFFLE, but the playlist doesn't match currentPlaylist, reshuffle the playlist.
            if ((playlistMode == Playlist.ShuffleMode.SHUFFLE) && ((currentPlaylist != null) ? !playlist.hasSameOrder(currentPlaylist) : true)) {
                playlist.shuffle();
            }
        }

        // Update the button with the shuffle mode.
        updateShuffleIndicator(playlistMode);

        // Save the mode.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The mode is stored by name under PLAYLIST_MODE, and getShuffleMode parses it
                // back with valueOf. commit() writes synchronously.
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        // If there is a message, show it in a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode playlistMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            final Resources res = getResources();
            switch (playlistMode) {
                case OFF:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK has its own drawable; OFF and ALL_TRACKS share one and differ in tint.
                case ONE_TRACK:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorPrimary);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode playlistMode, final String message) {

        // Set the mode in the audio service.
        if (audioService != null) {
            audioService.setRepeatMode(playlistMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = playlistMode;
        }

        // Update the button with the repeat mode.
        updateRepeatIndicator(playlistMode);

        // Save the mode.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by name under REPEAT_MODE; getRepeatMode parses it back with valueOf.
                prefsEditor.putString("REPEAT_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        // If there is a message, show it in a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener positiveClickListener, final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel, positiveClickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    // Updates the play and pause buttons based on whether the audio service is playing.
    private void updatePlayPauseButtons(final boolean serviceIsPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while the service plays this
        // activity's playlist.
        final boolean displayPlayer = (serviceIsPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPlayer) {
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
            if (displayPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the given HTML is not null and differs from the last bad HTML.
    private boolean isNewBadHtml(final String html) {
        // A null value is never new. For example, with lastBadHtml null, any non-null string
        // counts as new.
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    // Returns true if the cached file with the given name exists.
    private boolean cachedFileExists(final String fileName) {
        // False without a bound cache service or for a null or empty name. The path comes from the
        // cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the playlist to the audio service, keeping the service's current track if possible.
    private void syncPlaylist(final Playlist playlist) {
        // Hands a newly loaded or expanded playlist to the service. When the service held a
        // different but matching playlist, the current track is carried over to the new one. When
        // the playlists do not match, the method returns early and the service keeps its own list.
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign currentPlaylist = playlist before calling, so this branch runs
                // when the service still holds an older instance.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the
                    // service's current item. For example, index 3 holding another item after a
                    // reload falls through to a lookup in the new playlist, first by item and then
                    // by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service already holds this same
                // instance.
                playlist.playerState = audioService.getPlayerState();
            }
            // This is also reached when the service has no playlist yet; the service then simply
            // receives this one.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    // Shows a message in a reused toast.
    private void showToast(final String message) {
        // One Toast is reused, so a new message replaces the text on screen instead of queueing
        // another toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Applies the control colors. If the color is -1, the color is taken from the toolbar theme.
    private void applyThemeColors(int color) {
        // -1 means the color comes from the toolbar theme. With no toolbar theme, activeColor
        // keeps its previous value.
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor equals activeColor unless a toolbar theme supplies a dimmer variant.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start out with the inactive tint. The indicator updates then retint
        // them for the active mode.
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Starts the service that sets the item as a ringtone, notification sound or alarm sound.
     *
     * @param trackNumber The track number.
     * @param type The ringtone type, e.g. RingtoneManager.TYPE_RINGTONE.
     */
    private void setRingtoneFromItem(final int trackNumber, final int type) {

        // If external storage is mounted.
        final String state = Environment.getExternalStorageState();
        // The checks run in order: external storage mounted, a playlist exists, the index is
        // valid, the item is not a live stream, and a ringtone needs a phone. Each failure shows a
        // toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // If there is a playlist.
            if (currentPlaylist != null) {

                // Get the item.
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackNumber)) {
                    item = currentPlaylist.getItem(trackNumber);
                }

                // If the item exists.
                if (item != null) {

                    // A live stream cannot be set.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone cannot be set on a device with no phone.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes with the item, the same folder onPrepareDialog
                    // prefixes to asset paths.
                    intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }

                // Otherwise, the item does not exist.
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        // Otherwise, external storage is not available.
        else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Updates the total time view with the specified text.
    private void setTotalTimeText(final String text) {

        // If the TextView for display of the total time needs to be fetched.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        // If the TextView was fetched successfully.
        if (totalTimeView != null) {

            // Update the display with the specified text.
            totalTimeView.setText(text);
        }
    }

    // Plays a track at the specified index in the current playlist.
    private void playTrackAt(final int index) {

        // If there is a current playlist, make the index its current track.
        if (currentPlaylist != null) {
            // The index is not range-checked here. The adapter lookup decides whether an item
            // exists, but the playlist's current index is set either way.
            currentPlaylist.setCurrentIndex(index);
        }

        // Get an audio item from the recycler.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // If the item exists and the audio service exists.
        if (item != null && audioService != null) {
            // The service is always switched to this playlist, replacing whatever it was playing.
            audioService.setPlaylist(currentPlaylist);

            audioService.startIndex = 0;

            audioService.setAutoResume(false);

            // Build an intent to use as the start command for the AudioService.
            final Intent serviceStartIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            // Include the index as an extra.
            serviceStartIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", index);

            // The service is started before it is bound, so it keeps running after onStop unbinds
            // it.
            startService(serviceStartIntent);

            // The title view is set to null so that setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is not bound, bind it.
            if (!this.serviceBound) {
                // Binding reuses the start intent. The controls are refreshed later in
                // onServiceConnected instead of here.
                serviceBindRequested = true;
                bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the controls
            refreshPlaybackUi();
        }
    }

    // Updates the current time view with the specified text.
    private void setCurrentTimeText(final String text) {

        // If the TextView for display of the time needs to be fetched.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        // If the TextView was fetched successfully.
        if (currentTimeView != null) {

            // Update the display with the specified text.
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(final int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid. Every caller passes one of them,
                // and any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Updates the status label with the specified text.
     *
     * @param text The text to update the label with.
     */
    private void setTrackTitle(final String text) {
        // statusText is kept even when the view is missing; state saving and the "no track" checks
        // read it.
        this.statusText = text;

        // If the TextView for display of the title needs to be fetched.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        // If the TextView was fetched successfully.
        if (trackTitleView != null) {

            // Update the display with the specified text.
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the playlist from the app resources and asks the playlist manager
     * to expand and save it.
     */
    private void expandPlaylist() {

        // Expand the default playlist that comes with the app.
        final Intent expandIntent = new Intent("com.example.oumkaltoum.Audio604881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604881_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio604881/playlist_1044539_841869_604881";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // The playlist manager reads the playlist from this static field, so it must be set before
        // startService.
        Audio604881_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604881_track_files);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604881_track_titles);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604881_track_descriptions);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604881_track_types);
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604881_playlist.json");

        // Save the playlist after expanding it.
        expandIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh icon keeps animating until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        startRefreshAnimation();
    }

    /**
     * Refreshes the current playlist view, and plays a pending track if needed.
     */
    private void refreshPlaylistView() {

        // If the layout is not valid, return.
        if (recyclerView == null) {
            return;
        }

        // If no adapter exists, create one.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created only once. Later calls swap the playlist into the existing
            // adapter, which may hand it a null playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio604881));
        }

        // Otherwise, give the adapter the current playlist.
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        final SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            // This restores the scroll position stored under "listIndex" by savePlaybackState. The
            // key is 0 on first launch.
            final int listIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If there is a playlist and an audio service.
        if (currentPlaylist != null) {
            if (this.audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. A service already playing is not interrupted. autoPlayTrack is cleared
                // whether or not it played.
                if (autoPlayTrack >= 0) {
                    final boolean playlistMatch = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (pendingPlaylistRefresh) {
                    final boolean playlistMatch = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                        playTrackAt(0);
                    }
                }
                // This is cleared only when the service exists. Without the service,
                // onServiceConnected sees the flag and plays track 0 there.
                pendingPlaylistRefresh = false;
            }
        }
    }

    // Returns the current preferences.
    private SharedPreferences getPrefs() {
        // Modes live in this named preferences file. The list position lives in the activity's own
        // getPreferences store.
        return getSharedPreferences("com.example.oumkaltoum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the saved repeat mode. If there is no saved preference, the mode is
     * taken from the playlist or the audio service.
     *
     * @return The mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            playlistMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getRepeatMode();
            }
            else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }
        return playlistMode;
    }

    /**
     * Gets the saved shuffle mode. If there is no saved preference, the mode is
     * taken from the playlist or the audio service.
     *
     * @return The mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL. A name that is not a ShuffleMode constant makes
            // valueOf throw.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    // Saves the list position and the playback state.
    private void savePlaybackState() {

        // If there is a layout manager.
        if (layoutManager != null) {

            // Get the first completely visible item position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // If the value was not found, start from the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                final SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Returns a value that indicates if the audio service is playing this
    // activity's list.
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * @return true if the app is allowed to write system settings.
     */
    private boolean canWriteSettings() {

        // Before API 23, apps can write system settings.
        final boolean result;
        // Settings.System.canWrite exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean isPhoneCapable() {
        final TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as phone-capable.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item does not exist yet, the start is deferred; onCreateOptionsMenu picks
     * it up through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        // If the action item is not valid, indicate that the animation needs to start as soon as the action item is ready.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Refreshes the track title, current time, total time, play/pause buttons and the seekbar.
    private void refreshPlaybackUi() {

        // seekBar is fetched again on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The seekbar maximum is the duration in milliseconds, so progress values are
                // milliseconds too. For example, a 3:25 track gives a maximum of 205000.
                if (audioService.hasTrack()) {

                    // Update the seekbar maximum.
                    seekBar.setMax(audioService.getDuration());

                    // If the track title view is not fetched, no title is cached, or the no track
                    // title text is currently shown.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        final String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // Reset the seek bar position.
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Show the total time.
                    final int totalTimeMillis = audioService.getDuration();
                    final String totalTimeString = totalTimeMillis != -1 ? TimeFormat.format(totalTimeMillis) : "0:00";
                    setTotalTimeText(totalTimeString);

                    // This starts the once-per-second refresh chain; progressUpdater keeps it
                    // going only while the service is playing.
                    if (audioService.isPlaying()) {
                        final long delayMillis = 1000;
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist. The time text
                // follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // When the service is absent or playing another list, the controls are zeroed and
                // disabled and the title reads "no track".
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Set the status text to "No Track."
                setTrackTitle(getString(R.string.no_track));

                stopStatusBlink();

                // Tell the adapter that the visible rows may have changed in
                // appearance.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {

        // Save the current playlist.
        final Intent saveIntent = new Intent("com.example.oumkaltoum.Audio604881.PlaylistManager.action.SAVE", null, this, Audio604881_PlaylistManager.class);
        saveIntent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604881_playlist.json");
        // The playlist is handed over through the static field before the save command is sent.
        Audio604881_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    // Stops blinking and shows the current time.
    private void stopStatusBlink() {

        // If there is a blinker and a current time label.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Called when the user picks an item in the list.
    @Override
    public final void onItemClick(int position) {

        // Ignore negative positions.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            final AudioItem item = currentPlaylist.getItem(position);

            // Set the context menu title to show the track title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id selects the action and the item id carries the list position.
                // onContextItemSelected reads both back. Group 6 is added only when the item
                // exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Create ringtone menu item
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Create notification sound menu item
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Create alarm sound menu item
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Create share menu item
            if (shareMenuEnabled) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604881_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is not used; canWrite is checked again after the user returns from the
        // settings screen. If permission is granted, the storage permission step runs with the
        // saved type and track. If not, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestRingtonePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {

                // If the audio service is bound.
                if (audioService != null) {

                    // Tell the service to switch to our playlist.
                    audioService.setPlaylist(currentPlaylist);

                    audioService.startIndex = 0;

                    // Build an intent to use as the start command for the AudioService.
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);

                    intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {

                // If the audio service is bound, tell it to pause.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {

                // If the audio service is bound, tell it to stop.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When another playlist is playing, previous and next only move the selection in
                // this list; they do not start playback.
                if (isPlayingThisPlaylist()) {

                    // Tell the service to start playing the previous track.
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    // If there is a current playlist.
                    if (currentPlaylist != null) {

                        // Move to the previous item in the playlist.
                        currentPlaylist.previous();

                        // Notify the adapter that the entire data set may be invalid.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {

                    // Tell the service to start playing the next track.
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    // If there is a current playlist.
                    if (currentPlaylist != null) {

                        // Advance to the next item in the playlist.
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        // Notify the adapter that the entire data set may be invalid.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    // Set the shuffle mode to SHUFFLE.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                // Otherwise, the shuffle mode is SHUFFLE.
                else {

                    // Set the shuffle mode to SEQUENTIAL.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Get the current repeat mode.
                final Playlist.RepeatMode playlistMode = getRepeatMode();
                switch (playlistMode) {
                    case OFF:
                        // Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS,
                        // then back to OFF.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id is the track position, set when the context menu was built.
        final int index = item.getItemId();
        if (index != -1) {

            // Set to true when the action should be reported as an event.
            boolean changed = false;

            final int groupId = item.getGroupId();
            switch (groupId) {

                // Set as ringtone.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // System settings access is checked first. The storage permission is
                            // only requested once settings can be written.
                            this.requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                // Set as notification sound.
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            this.requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                // Set as alarm sound.
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            this.requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Share.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (this.currentPlaylist != null) {
                            final AudioItem selectedItem = this.currentPlaylist.getItem(index);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info.
                case 6:
                    if (currentPlaylist != null) {
                        final AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();

                            // Set the pending track info item before showing the progress dialog.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download the item and play it when done.
                case 11:
                    if (currentPlaylist != null) {
                        final AudioItem selectedItem = currentPlaylist.getItem(index);

                        // If the item can be cached and is not a live stream.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive()) {

                            // Extras are not part of PendingIntent matching, and flag 0 returns an
                            // existing match. A fixed request code would hand back an earlier
                            // download's intent with its old TRACK_INDEX, so each request takes a
                            // fresh id. The nested load intent below gets its own id for the same
                            // reason.
                            final int autoPlayRequestCode = IdGenerator.next();
                            final Playlist itemPlaylist = currentPlaylist;
                            final String txt = selectedItem.title;

                            // Create the intent that plays the item.
                            final Intent autoPlayIntent2 = new Intent("com.example.oumkaltoum.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent2.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", index);
                            autoPlayIntent2.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                autoPlayIntent2.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            autoPlayIntent2.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX", Audio604881_PlaylistManager.getActionPrefix());
                            if (txt != null && !txt.isEmpty()) {
                                autoPlayIntent2.putExtra("com.example.oumkaltoum.extra.TITLE", txt);
                            }

                            // Create the playlist load intent, which is used to reload the playlist
                            // before playback starts.
                            final Intent loadIntent = Audio604881_PlaylistManager.createLoadIntent(this, "Audio604881_playlist.json");
                            // The load intent goes in as a PendingIntent so the playlist can be
                            // reloaded from its saved file before the downloaded track starts.
                            autoPlayIntent2.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            final PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent2, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise the same request is sent as a command
                                    // intent that starts the service.
                                    audioCacheService.download(selectedItem.url, false, true, pendingIntent);
                                }
                                else {
                                    final Intent serviceIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    // Specify the URI.
                                    serviceIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", selectedItem.url);
                                    serviceIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                changed = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download the item.
                case 12:
                    if (currentPlaylist != null) {
                        final AudioItem selectedItem = currentPlaylist.getItem(index);

                        // If the item can be cached and is not a live stream.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.url);
                            }
                            else {
                                final Intent serviceIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                // Specify the URI.
                                serviceIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", selectedItem.url);
                                serviceIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancel the download.
                case 13:
                    if (currentPlaylist != null && audioCacheService != null) {
                        final AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;

                // Play the item.
                case 14:
                case 15:
                    playTrackAt(index);
                    changed = true;
                    break;

                // Pause the item if it is the one being played.
                case 16:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        // Pause, stop and reset act on the playing track only when this row is the
                        // current index of the playlist the service is playing.
                        final boolean playing = this.currentPlaylist.matches(audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index);
                        if (playing) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;

                // Stop the item if it is the one being played.
                case 17:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        final boolean playing = this.currentPlaylist.matches(audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index);
                        if (playing) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;

                // Reset the playback position of the item.
                case 18:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean positionReset = false;
                        final boolean playing = this.currentPlaylist.matches(audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index);
                        if (playing) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            // For the playing item, the player seeks to 0 and the stored position
                            // is cleared. For any other item, only the stored cache position is
                            // reset.
                            this.audioService.seekTo(0);

                            if (audioCacheService != null) {
                                this.audioCacheService.setProgress2(currentPlaylist.urlAt(index), 0);
                            }
                            positionReset = true;
                        }
                        else if (audioCacheService != null) {
                            this.audioCacheService.setProgress2(currentPlaylist.urlAt(index), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the cached file.
                case 19:
                    if (currentPlaylist != null) {
                        final AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.url);
                            }
                            else {
                                final Intent serviceIntent = new Intent("com.example.oumkaltoum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                // Specify the URI.
                                serviceIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", selectedItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Groups not handled here go to the superclass and are not reported as
                    // changed.
                    return super.onContextItemSelected(item);
            }
            // Only download-and-play (11) and play (14, 15) set changed.
            if (changed) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio604881_activity_title);

        // Inflate the music controls
        final ViewStub view = (ViewStub)findViewById(R.id.music_controls);

        // If the layout was found.
        if (view != null) {
            // With NO_ID, the inflated root keeps the id from its own layout.
            view.setLayoutResource(R.layout.music_controls);
            view.setInflatedId(View.NO_ID);

            // If the layout was not inflated, hide it.
            if (view.inflate() == null) {
                view.setVisibility(View.GONE);
            }
        }

        // Fetch the play button and attach a listener to it.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        // Fetch the pause button and attach a listener to it.
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Fetch the previous button and attach a listener to it.
        final ImageButton imageButton1 = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton1 != null) {
            imageButton1.setOnClickListener(this);
        }

        // Fetch the next button and attach a listener to it.
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }

        // Fetch the shuffle indicator button and attach a listener to it.
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }

        // Fetch the repeat indicator button and attach a listener to it.
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }

        // Initialize the recycler and give it a layout manager.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameHelper.getAppNameResId(this);
        }

        // Set to true if the track info was showing or being fetched.
        boolean getTrackInfo = false;

        // Restore UI elements.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // getTrackInfo is true when the info dialog was open or its data was still being
            // fetched; it selects the cache age below.
            getTrackInfo = showingTrackInfo;
            // The bundle keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // True if the track info progress dialog was showing.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the current status text.
            statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the track to play automatically from the intent.
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should be played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingPlaylistRefresh = false;

        // If the playlist manager is not busy with the playlist.
        if (!Audio604881_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio604881_track_types, R.array.Audio604881_track_files);

            // If the playlist can be expanded, load it.
            if (playlistExpandable) {

                // Show the refresh action in the action bar.
                this.needRefreshAction = true;

                // Use the saved playlist if it is less than a day old, unless track info is shown.
                final long maxCacheAge = !showingTrackInfo && !getTrackInfo ? 86400000L : 0L;

                // Load the playlist asynchronously.
                loadPlaylist(maxCacheAge);
            }

            // Otherwise, build the playlist from the resources.
            else {
                // A playlist that cannot be expanded is built from the resources right away, with
                // no broadcast round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio604881/playlist_1044539_841869_604881";

                final Playlist.PlaylistExpander expander2 = expander.fromResources(this, R.array.Audio604881_track_files, R.array.Audio604881_track_titles, R.array.Audio604881_track_descriptions, R.array.Audio604881_track_types);
                expander2.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander2.shuffleMode = this.getShuffleMode();
                expander2.repeatMode = this.getRepeatMode();
                expander2.activityClassName = this.getClass().getName();
                currentPlaylist = expander2.build();

                this.refreshPlaylistView();
            }
        }

        // Otherwise, the playlist manager is loading or expanding the playlist.
        else {

            // If this is the first time the activity is being shown.
            if (savedInstanceState == null) {
                // On a first launch the flag is computed here. After recreation the value restored
                // from the bundle is kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio604881_track_types, R.array.Audio604881_track_files);
            }

            // If the playlist is being expanded, show that the update is happening.
            if (Audio604881_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware volume controls to control audio streams.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {

            // The track info dialog.
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } })
                        .create();

            // The progress dialog shown while getting track info.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch so its listener does not open the
                        // info dialog afterward.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the "Share" action item, or remove it.
        if (this.shareActionVisible) {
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

        // If the "Refresh" action item is needed.
        if (this.needRefreshAction) {

            // Get a reference to the "Refresh" action item.
            refreshItem = menu.findItem(R.id.refresh);

            // If the progress animation is pending.
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        }

        // Otherwise, remove the "Refresh" action item.
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The blink timer holds this activity, so it stops with it.
        if (statusBlinker != null) {
            statusBlinker.stop();
        }

        // If there is an info task, cancel it and clear the reference.
        if (pendingTrackInfoTask != null) {
            // Cancelling the fetch here keeps its listener from opening a dialog on a destroyed
            // activity.
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }

        // Don't hold a reference to an AudioItem.
        pendingTrackInfoItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Get the item ID.
        final int id = item.getItemId();

        // Set to true if the item was consumed.
        boolean handled = true;

        switch (id) {

            // If the item was the "Current Track" action.
            case R.id.goto_current_track:
                // The list scrolls to the current track; only without one does the toast show.
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                break;

            // If the item was the "Repeat All" action.
            case R.id.repeat_mode_all:

                // If there is a current playlist.
                if (currentPlaylist != null) {
                    final Playlist.RepeatMode playlistMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(playlistMode, null);
                }
                else {
                    handled = false;
                }
                break;

            // If the item was the "Repeat Off" action.
            case R.id.repeat_mode_off:

                // If there is a current playlist.
                if (currentPlaylist != null) {
                    final Playlist.RepeatMode playlistMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(playlistMode, null);
                }
                else {
                    handled = false;
                }
                break;

            // If the item was the "Repeat Single" action.
            case R.id.repeat_mode_single:

                // If there is a current playlist.
                if (currentPlaylist != null) {
                    final Playlist.RepeatMode playlistMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(playlistMode, null);
                }
                else {
                    handled = false;
                }
                break;

            // If the item was the "Share" action.
            case R.id.share:
                final String message;
                String nowPlayingText = "";
                // The share text prefers the service's now-playing text, skipping the "no track"
                // text, and appends the current item's web URI. Without a prepared service it
                // falls back to the playlist's current item, then to the app name.
                if (audioService != null && audioService.hasTrack()) {

                    // If the stream's title is available.
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.url;
                        }
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    final String appTitle = AppNameHelper.getAppName(this, appNameId);
                    nowPlayingText = getString(R.string.listening_to, appTitle);
                }
                message = nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            // If the item was the "Shuffle Mode Off" action.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // If the item was the "Shuffle Mode On" action.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:

                // If the audio service is bound, tell it to stop.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            // Otherwise, the item is another menu item.
            default:
                handled = false;
        }

        // If the event was handled.
        boolean returnValue;
        if (handled) {
            returnValue = true;
        }
        else {

            // Allow the super class to try to handle it.
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistView can restore it.
        savePlaybackState();
        activityPausedForRetain = false;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Each section below is hidden when its text is null or empty, so the dialog shows
            // only available fields.
            if (showingTrackInfo && trackInfoView != null) {

                // Set the track title.
                final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    final String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(titleString);
                }

                // Set the artist info. If it is not available, hide it.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set the album info. If it is not available, hide it.
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set the year info. If it is not available, hide it.
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set the Shoutcast station information. If it is not available, hide it.
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set the description. If it is not available, hide it.
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Set the scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // Delay setting the scroll position until the text view is populated.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            // Dialog 3 starts the info fetch each time it is prepared. Each path ends by showing
            // dialog 2 or by removing dialog 3.
            final AudioItem trackItem = this.pendingTrackInfoItem;
            if (trackItem != null) {

                // For a live stream, fetch the stream metadata.
                if (trackItem.source.isLive()) {
                    // Stream metadata is fetched only when the URI differs from lastBadHtml.
                    // Otherwise the dialog opens with empty stream info.
                    if (isNewBadHtml(trackItem.url)) {
                        this.pendingTrackInfoItem = trackItem;
                        final MetadataFetchTask streamInfoTask = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
                            @Override
                            public void onResult(final StreamInfo streamInfo) {
                                showTrackInfo(trackItem, streamInfo);
                            }
                            @Override
                            public void onError(final String url, final int code) {
                            }
                        });
                        pendingTrackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackItem.url });
                        return;
                    }
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = trackItem;

                // Shows the tags read from the file.
                final TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                        pendingTrackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // If the file is an app asset.
                if (trackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
                    pendingTrackInfoTask = assetInfoTask;
                    try {
                        final String filePath = trackItem.url;
                        final String folderPath = currentPlaylist.folder;
                        final String path = (folderPath != null && !"".equals(folderPath)) ? folderPath + "/" + filePath : filePath;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(trackItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(tagListener);
                pendingTrackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { trackItem.url });
                return;
            }
            // With no pending item, as after recreation without a saved item, the progress dialog
            // is dismissed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu subMenu1 = shuffleMenuItem.getSubMenu();
            if (subMenu1 != null) {
                final Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Check the shuffle mode menu item.
                final int itemId;
                // Exactly one shuffle item is checked: off for SEQUENTIAL, on for anything else.
                itemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem subMenuItem = subMenu1.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu subMenu2 = repeatMenuItem.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // Check the repeat mode menu item.
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem subMenuItem = subMenu2.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        // The request code is the menu group of the request.
        switch (requestCode) {

            case 1:
                // An empty grantResults array, which is what an interrupted request returns,
                // leaves the sound unset.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes not handled here.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist can be expanded.
        if (playlistExpandable) {

            AdHelper.onActivityRestart();

            // Get the playlist manager's status.
            final PlaylistStatus managerStatus = Audio604881_PlaylistManager.getStatus(this);

            // If the playlist was expanded, expand it again.
            if (managerStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            // If the playlist was saved, load it.
            if (managerStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only when the activity is retained across a configuration change; onPause clears it
        // again.
        activityPausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; onCreate treats its presence as "fetch
        // again".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is taken from the live dialog view, not the field, which may
                // be out of date.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // If the service is not bound, bind it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.example.oumkaltoum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started, as the playback service is.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // If the audio service receiver does not exist.
        if (audioServiceReceiver == null) {

            // Specify which actions the receiver should receive.
            final IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.oumkaltoum.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // All receivers use LocalBroadcastManager, so only broadcasts from inside this
                // process arrive. Each is unregistered in onStop.
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // If the set ringtone service receiver does not exist.
        if (setRingtoneReceiver == null) {

            // Specify which actions the receiver should receive.
            final IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // If the playlist receiver does not exist.
        if (playlistManagerReceiver == null) {

            // Specify which actions the receiver should receive.
            final IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the audio cache service receiver does not exist.
        if (audioCacheServiceReceiver == null) {

            // Specify which actions the receiver should receive.
            final IntentFilter intentFilter = new IntentFilter("com.example.oumkaltoum.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver.
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Set the UI state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is expandable and not being saved or expanded, save it.
        if (playlistExpandable && !Audio604881_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // If the cache sync task exists.
        if (cacheSyncTask != null) {
            // Cancelling lets the sync loop stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If the service is bound, or its bind is still waiting.
        if (serviceBound || serviceBindRequested) {

            // Release bound services when the activity is no longer visible.
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart always binds the cache service, so the binding is always released here.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // Stop listening to the audio service.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening to the set ringtone service.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening to the playlist manager.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop listening to the audio cache service.
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release references to views.
        trackTitleView = null;
        // Setting seekBar to null also ends the progressUpdater chain, and the views are fetched
        // again on the next refresh.
        seekBar = null;

        // Stop the refresh animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int colorValue, final int themeColorValue) {
        // -1 keeps the current background of the controls, but the theme colors are still applied.
        if (colorValue != -1) {
            toolbarColor = colorValue;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColorValue);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Constructor.
        public PlaylistManagerReceiver() {

        }

        // Called when a broadcast is received.
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Get the action from the intent.
            final String action = intent.getAction();

            // If the playlist has been loaded.
            if ("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check if the audio service has no playlist or the current one.
                boolean autoPlay = false;
                // autoPlay is decided before currentPlaylist is replaced, so it compares the
                // service's playlist with the old one. A service with no playlist also counts.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist))) {
                    autoPlay = true;
                }

                // Keep the existing modes for the received playlist.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Get the playlist from the playlist manager.
                final Playlist receivedPlaylist = Audio604881_PlaylistManager.getCurrentPlaylist();

                // If a playlist was received.
                if (receivedPlaylist != null) {

                    currentPlaylist = receivedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;

                    // currentPlaylist already holds the received playlist here, so syncPlaylist
                    // compares the service's playlist with the new instance and carries the
                    // playing position over to it.
                    syncPlaylist(currentPlaylist);

                    // Display the received playlist.
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // Only the playlist is handed to the service; playback is not started from
                    // here.
                    if (autoPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    // Update the playback UI.
                    refreshPlaybackUi();

                    // If the player was paused, put the text into blink mode.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlayerState playerState = audioService.getPlayerState();
                            if (playerState == AudioService.PlayerState.Paused) {
                                if (statusBlinker != null) {
                                    statusBlinker.start();
                                }
                            }
                        }
                    }

                    // Sync the cache items with the received playlist.
                    startCacheSyncTask();
                }
            }

            // If the playlist could not be loaded.
            else if ("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist from the resources instead.
                expandPlaylist();
            }

            // If the playlist has been expanded.
            else if ("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check if the audio service has no playlist or the current one.
                boolean autoPlay = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist))) {
                    autoPlay = true;
                }

                // Keep the existing modes for the received playlist.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Get the playlist from the playlist manager.
                final Playlist receivedPlaylist = Audio604881_PlaylistManager.getCurrentPlaylist();

                // If a playlist was received.
                if (receivedPlaylist != null) {
                    currentPlaylist = receivedPlaylist;

                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;

                    syncPlaylist(currentPlaylist);

                    // Display the received playlist.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    // Sync the cache items with the received playlist.
                    startCacheSyncTask();
                }

                // Stop the rotating icon in the action bar.
                stopRefreshAnimation();
            }

            // If the playlist has been saved, there is nothing to do.
            else if ("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            // If an error occurred.
            else if ("com.example.oumkaltoum.Audio604881.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Get the status.
                final String statusName = intent.getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");

                // If the status was sent.
                if (statusName != null) {

                    // Convert the status to a value.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Based on the value.
                    switch(status) {

                        // If expanding the playlist failed, stop the animation in the action bar.
                        case ERROR_EXPANDING:
                            // Only an expansion failure needs cleanup, because only expansion
                            // starts the refresh animation.
                            stopRefreshAnimation();
                            break;

                        // If loading or saving failed, there is nothing to do.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Constructor.
        public SetRingtoneReceiver() {

        }

        // Called when a broadcast is received.
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Get the action from the intent.
            final String action = intent.getAction();

            // Neither the success nor the error broadcast needs any handling.
            if (!"com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.oumkaltoum.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

}

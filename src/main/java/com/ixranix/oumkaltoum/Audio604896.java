/*
 * Shows one playlist of audio tracks and drives playback, downloads and ringtone setting through
 * started services and local broadcasts. onStart binds the playback and cache services and
 * registers four broadcast receivers; onStop undoes all of it, so the service fields can be null
 * whenever handlers run. The playlist is either built from packaged resource arrays in onCreate or
 * arrives through PlaylistManagerReceiver once the playlist manager service loads or expands it,
 * and is then handed to the playback service. With the playlist and both services present,
 * PlaylistCacheTask reconciles each track's cache entry in the background. Track details go
 * through progress dialog 3, whose preparation starts a fetch, then info dialog 2, which shows the
 * fetched fields.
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

public class Audio604896 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean debugEnabled = true;
   private int toolbarColor;
   /**
    * Last text given to setTrackTitle, kept even when no title view is found; it is saved across
    * recreation and compared with the no_track string to decide whether the title may be
    * overwritten or blanked.
    */
   private String statusText;
   /**
    * Static, so one instance serves every instance of this screen; isParentReachable asks it
    * whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();

   // Keys for saved instance state
   static final String GETTING_TRACK_KEY = "GettingTrackInfo";
   /**
    * Keys pendingAudioItem, the URL that isNewHtml compares live-stream URLs against.
    */
   static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
   static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   static final String SCROLL_Y_KEY = "TrackInfoScrollY";
   static final String TRACK_TITLE_KEY = "TrackInfoTitle";
   static final String TRACK_ARTIST_KEY = "TrackInfoArtist";
   static final String TRACK_ALBUM_KEY = "TrackInfoAlbum";
   /**
    * Despite its name, this key stores trackGenre, both in onSaveInstanceState and in onCreate,
    * and onPrepareDialog shows that value in the year row under the genre heading.
    */
   static final String TRACK_YEAR_KEY = "TrackInfoYear";
   static final String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
   static final String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
   /**
    * Keys progressActive, so a refresh animation requested before the menu exists survives
    * recreation.
    */
   static final String PROGRESS_ACTIVE_KEY = "StartProgressWhenActionReady";
   static final String NEED_REFRESH_KEY = "NeedRefreshAction";
   /**
    * Keys playlistExpandable; while the playlist manager is busy, onCreate recomputes it only for
    * a fresh start and otherwise keeps this saved value.
    */
   static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
   static final String STATUS_TEXT_KEY = "StatusText";

   /**
    * Texts shown by track info dialog 2: fillTrackInfo fills them, onPrepareDialog copies each
    * non-empty one into its row, and onSaveInstanceState keeps them across recreation.
    */
   String trackTitle, trackAlbum, trackArtist, trackGenre, trackComment, trackDescription;
   /**
    * True from the moment dialog 2 is requested until its OK button or cancel; onPrepareDialog
    * fills the dialog only while it is set, and a restored true value gives the onCreate playlist
    * load a max age of 0.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll of the info dialog's description; read from the view when state is saved and
    * applied after layout by onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Item whose details dialog 3 is fetching; onContextItemSelected sets it and onPrepareDialog
    * reads it. It survives recreation as a parcelable, and a restored value also gives the
    * onCreate playlist load a max age of 0.
    */
   AudioItem gettingItem;
   /**
    * Running detail fetch; it is cancelled when progress dialog 3 is cancelled and in onDestroy.
    */
   InfoTask infoTask;
   /**
    * URL that isNewHtml compares against; a live stream whose URL equals it skips the metadata
    * fetch and shows empty stream info.
    */
   volatile String pendingAudioItem;
   /**
    * playlistExpandable says the track resources go through the playlist manager to be loaded or
    * expanded; autoPlayPending asks refreshPlaylistView or the service connection to start track
    * 0.
    */
   private boolean playlistExpandable, autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;
   /**
    * progressActive records a refresh animation that could not start yet because the refresh menu
    * item did not exist; needRefreshAction decides whether onCreateOptionsMenu keeps the refresh
    * item.
    */
   private boolean progressActive, needRefreshAction;
   private View trackInfoView;
   private MenuItem refreshItem;
   /**
    * Found in onCreate; playTrack, updateControls and the receivers read its adapter directly, so
    * it must be set before any of them run.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The list this screen shows. Once the playback service connects, it is replaced by the
    * service's own instance when playlist.matches reports the two alike, so index and state kept
    * by the service show in the rows.
    */
   private Playlist playlist;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * One Toast reused by showToast, so a new message replaces the text of the one already created
    * instead of making another.
    */
   private Toast toast = null;
   /**
    * activeColor tints the player controls and the on state of the mode indicators, inactiveColor
    * the off state; applyColorScheme replaces both starting values.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * Each receiver field is non-null exactly while it is registered: onStart creates and registers
    * it, and onStop unregisters it and sets it back to null.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Looked up again on every updateControls call and set to null in onStop.
    */
   private SeekBar seekBar;
   private TextView currentTimeView, totalTimeView, titleView;
   private ImageButton playButton, pauseButton;
   /**
    * serviceBound turns true in onServiceConnected; serviceBindPending is set as soon as
    * bindService is called, so onStart does not bind twice and onStop unbinds a binding that has
    * not connected yet.
    */
   private boolean serviceBound = false;
   private boolean serviceBindPending = false;
   /**
    * Menu switches, all on here: the first four gate the ringtone, notification, alarm and share
    * entries of the context menu, the last the share action in the toolbar.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Latest reconciliation task; startPlaylistCacheTask cancels it before replacing it, and onStop
    * cancels it before the services are unbound.
    */
   private PlaylistCacheTask cacheTask;
   /**
    * Visibility the next blink tick gives the current-time text.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so runnables posted to it run there and may
    * touch views.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * Sound types passed to setRingtone and on to SetRingtoneService. They differ from the IDM_
    * codes: an alarm is IDM_ALARM_SOUND 3 in menus and request codes but IND_ALARM_SOUND 4 here,
    * so the switches in setSoundWithPermission and onRequestPermissionsResult map one to the
    * other.
    */
   private static final int IND_RINGTONE = 1;
   private static final int IND_NOTIFICATION_SOUND = 2;
   private static final int IND_ALARM_SOUND = 4;
   /**
    * Context menu group ids; each entry's item id carries the track position. The first three also
    * serve as runtime permission request codes and as permissionRequestCode values.
    */
   private static final int IDM_RINGTONE = 1;
   private static final int IDM_NOTIFICATION_SOUND = 2;
   private static final int IDM_ALARM_SOUND = 3;
   private static final int IDM_SHARE = 4;
   private static final int IDM_TRACK_INFO = 6;
   private static final int IDM_DOWNLOAD_AUTOPLAY = 11;
   private static final int IDM_DOWNLOAD = 12;
   private static final int IDM_CANCEL_DOWNLOAD = 13;
   private static final int IDM_PLAY = 14;
   private static final int IDM_PLAY_NEW = 15;
   private static final int IDM_PAUSE = 16;
   private static final int IDM_STOP = 17;
   private static final int IDM_RESTART = 18;
   private static final int IDM_DELETE = 19;
   /**
    * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once,
    * by the service connection or by refreshPlaylistView, whichever finds both the playlist and
    * the service, and is then reset.
    */
   private int autoPlayTrack = -1;
   /**
    * A sound request waiting on a permission: the IDM_ code and the track position. Both are -1
    * when nothing waits, and each path that ends the request resets them.
    */
   private int pendingTrackIndex = -1;
   private int permissionRequestCode = -1;
   /**
    * Read from PodcastPreferences in onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;

   private ServiceConnection serviceConnection = new ServiceConnection() {
      // Runs when the playback service binds. It first updates the controls, then aligns the
      // service's playlist with this screen's, then performs any autoplay the launching intent
      // asked for, and finally starts cache reconciliation, which needs the service.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         LocalBinder binder = (LocalBinder) service;
         // The null checks on audioService that follow allow this lookup to give nothing.
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;
         updateControls();
         if (audioService != null && isCurrentPlaylistPlaying()
               && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            startBlinking();
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no tracks takes this playlist and starts from index 0 without auto
            // resume.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
            }
            else if (playlist.matches(servicePlaylist)) {
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(servicePlaylist);
            }
            // Autoplay only starts when the service is stopped, or paused on another playlist, so
            // a track already playing or paused on this list is left alone. The request is cleared
            // either way.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() ||
                     (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         updateModeIndicators();
         startPlaylistCacheTask();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last value.
         serviceBound = false;
      }
   };
   private AudioService audioService;

   private ServiceConnection cacheConnection = new ServiceConnection() {
      // The shared cache file is selected before this screen's file is merged, and reconciliation
      // starts only if the playlist and the playback service are already present.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         LocalBinder binder = (LocalBinder) service;
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;
         cacheService.selectCache("audio_cache.dat");
         cacheService.mergeCache("Audio604896_cache.dat");
         startPlaylistCacheTask();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         playbackHelper = null;
      }
   };
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private AudioCacheApi playbackHelper;

   /**
    * Runs once the list and both services are here. A task still running is cancelled first, as
    * onStop does.
    */
   private void startPlaylistCacheTask() {
      if (playlist != null && audioService != null && cacheService != null) {
         if (cacheTask != null)
            cacheTask.cancel(true);
         cacheTask = new PlaylistCacheTask();
         cacheTask.activity = this;
         cacheTask.execute();
      }
   }

   /**
    * Each tick flips the current-time text between visible and invisible; startBlinking runs it
    * while playback of this list is paused, and stopBlinking leaves the text visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
              if (currentTimeView != null) {
                  currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                  blinkVisible = !blinkVisible;
              }
         }
      });
   /**
    * String resource id of the app name, looked up once in onCreate; the share actions build
    * fallback text from it when there is no track.
    */
   int fallbackIconId = -1;

   /**
    * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms only while the
    * service reports playing, so a pause or stop ends the loop and updateControls starts it again.
    * A position of -1 shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
         @Override
         public final void run() {
             if (audioService != null)
                 if (seekBar != null) {
                     int currentPosition = audioService.getPosition();
                     if (currentPosition != -1) {
                         seekBar.setProgress(currentPosition);
                         setCurrentTimeText(TimeFormat.format(currentPosition));
                     }
                     else {
                         seekBar.setProgress(currentPosition);
                         setCurrentTimeText("0:00");
                     }
                     if (audioService.isPlaying())
                         seekBar.postDelayed(progressUpdater, 1000);
                 }
         }
   };

   /**
    * Reconciles the cache service's entries with the playlist on a worker thread and returns
    * Boolean true when any entry changed. A downloaded mark is dropped when its file is gone,
    * queued remote tracks are enqueued again when auto download is on, stale PLAYING or STREAMING
    * marks become STOPPED, and the playing track's mark follows the player state.
    */
   final class PlaylistCacheTask extends AsyncTask {
      /**
       * Set before execute; the worker reads this activity's playlist and service fields through
       * it.
       */
      Audio604896 activity;

      /**
       * After cancel, AsyncTask calls this instead of onPostExecute, so a cancelled run does not
       * redraw the list.
       */
      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] arg0) {
        Playlist playlist = this.activity.playlist;
        // Without a playlist or a cache service there is nothing to reconcile, and Boolean false
        // means the list needs no redraw.
        if (playlist == null)
           return new Boolean(false);
        if (this.activity.cacheService == null)
           return new Boolean(false);
        boolean changed = false;
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
           // playingThisPlaylist decides whether player-state marks are written at all; with
           // another list playing, items compare against AudioItem.empty() instead of the
           // service's current item.
           boolean playingThisPlaylist = playlist.matches(this.activity.audioService.getPlaylist());
           AudioItem item = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
           int count = playlist.size();
           for (int i = 0; i < count; i++) {
              if (isCancelled())
               break;
              AudioItem pItem = playlist.getItem(i);
              if (pItem == null)
               continue;
              String s = pItem.url;
              boolean itemIsPlaying = pItem.isSameAs(item);
              // Only items with a cache entry get their download and queue state checked; the
              // player-state mark further down is written for the current item even without one.
              if (this.activity.cacheService.isCached(s)) {
                  CacheItem cacheItem = this.activity.cacheService.getItem(s);
                  // Example: an entry marked downloaded whose file was deleted loses the mark and
                  // sets changed. With caching disabled isStillCached stays false, so every
                  // downloaded mark is dropped.
                  if (cacheItem.downloaded) {
                     boolean isStillCached = false;
                     if (cacheEnabled && this.activity.cacheService != null) {
                      String cachedName = cacheItem.filePath;
                      if (cachedName != null && cachedName.length() > 0) {
                        String cachedPath = this.activity.cacheService.getFilePath(cachedName);
                        File cachedFile = new File(cachedPath);
                        if (cachedFile.exists())
                           isStillCached = true;
                     }  }
                     if (!isStillCached) {
                        this.activity.cacheService.setDownloaded(s, false);
                        changed = true;
                     }
                  }
                  else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                     boolean isStillCached = false;
                     if (cacheEnabled && this.activity.cacheService != null) {
                      String cachedName = cacheItem.filePath;
                      if (cachedName != null && cachedName.length() > 0) {
                        String cachedPath = this.activity.cacheService.getFilePath(cachedName);
                        File cachedFile = new File(cachedPath);
                        if (cachedFile.exists())
                           isStillCached = true;
                     }  }
                     if (isStillCached)
                        this.activity.cacheService.setDownloaded(s, true);
                     else
                        this.activity.cacheService.setStatus(s, CacheItem.CacheState.NONE);
                     changed = true;
                  }
                  CacheItem.CacheState status = cacheItem.state;
                  // Queued downloads are handed to the download queue again, but only for remote,
                  // non-live tracks; this does not count as a change.
                  if (downloadQueueEnabled && status == CacheItem.CacheState.QUEUED) {
                     if (pItem.isRemote() && !pItem.source.isLive())
                        this.activity.cacheService.enqueueDownload(pItem.url);
                  }
                  else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                     if (!playingThisPlaylist || !itemIsPlaying) {
                        this.activity.cacheService.setStatus(s, CacheItem.CacheState.STOPPED);
                        changed = true;
               }  }  }
              // The current track's mark follows the service: playing a stream gives STREAMING,
              // playing otherwise PLAYING, paused gives PAUSED, and any other state leaves the
              // mark as it is. While this list plays or is paused, every run therefore reports a
              // change.
              if (playingThisPlaylist && itemIsPlaying) {
               CacheItem.CacheState cacheState;
               AudioCacheService audioCacheService;
               if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                   audioCacheService = this.activity.cacheService;
                   cacheState = CacheItem.CacheState.STREAMING;
                 } else {
                   audioCacheService = this.activity.cacheService;
                   cacheState = CacheItem.CacheState.PLAYING;
                 }
              } else if (this.activity.audioService.isPaused()) {
               audioCacheService = this.activity.cacheService;
               cacheState = CacheItem.CacheState.PAUSED;
                } else {
               continue;
                }
              audioCacheService.setStatus(s, cacheState);
              changed = true;
          }  }  }
        else {
          // Without the playback service only the file checks run; no player-state marks are
          // touched.
          int itemCount = playlist.size();
            for (int i = 0; i < itemCount; i++) {
              if (isCancelled())
               break;
              AudioItem item = playlist.getItem(i);
              if (item == null)
               continue;
              String s = item.url;
              if (this.activity.cacheService.isCached(s)) {
                  CacheItem cacheItem = this.activity.cacheService.getItem(s);
                  if (cacheItem.downloaded) {
                     boolean isStillCached = false;
                     if (cacheEnabled && this.activity.cacheService != null) {
                      String cachedName = cacheItem.filePath;
                      if (cachedName != null && cachedName.length() > 0) {
                        String cachedPath = this.activity.cacheService.getFilePath(cachedName);
                        File cachedFile = new File(cachedPath);
                        if (cachedFile.exists())
                           isStillCached = true;
                     }  }
                     if (!isStillCached) {
                        this.activity.cacheService.setDownloaded(s, false);
                        changed = true;
                     }
                  }
                  else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                     boolean isStillCached = false;
                     if (cacheEnabled && this.activity.cacheService != null) {
                      String cachedName = cacheItem.filePath;
                      if (cachedName != null && cachedName.length() > 0) {
                        String cachedPath = this.activity.cacheService.getFilePath(cachedName);
                        File cachedFile = new File(cachedPath);
                        if (cachedFile.exists())
                           isStillCached = true;
                     }  }
                     if (isStillCached)
                        this.activity.cacheService.setDownloaded(s, true);
                     else
                        this.activity.cacheService.setStatus(s, CacheItem.CacheState.NONE);
                     changed = true;
        }  }  }  }
        return new Boolean(changed);
    }

      /**
       * Redraws the whole list when the worker reported a change, unless the task was cancelled in
       * the meantime.
       */
      @Override
      protected final void onPostExecute(Object result) {
        boolean changed = ((Boolean) result).booleanValue();
        if (isCancelled())
            return;
        if (changed && this.activity.recyclerView != null) {
          RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
    }  }
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.example.oumkaltoum.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // The cache index is loaded: its entries are reconciled with the list.
         startPlaylistCacheTask();
      }
   }

   /**
    * Second step of setting a sound, after write-settings access: it needs storage write
    * permission. With it granted the sound is set at once; otherwise a rationale dialog or the
    * system request follows, and onRequestPermissionsResult resumes with the IDM_ code as request
    * code.
    */
   private void setSoundWithPermission(int component, int trackIndex) {
      // Stored first so the dialog listeners and onRequestPermissionsResult know which sound and
      // track to continue with.
      permissionRequestCode = component;
      pendingTrackIndex = trackIndex;
      int response = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (response != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio604896.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              permissionRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                           default:
                              permissionRequestCode = -1;
                              pendingTrackIndex = -1;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  }
               );
         else
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, component);
      }
      else {
         // IDM_ codes map to IND_ types here, e.g. IDM_ALARM_SOUND 3 becomes IND_ALARM_SOUND 4; an
         // unknown code sets nothing but still clears the pending request.
         switch (component)
         {
            case IDM_RINGTONE:
               setRingtone(trackIndex, IND_RINGTONE);
               break;
            case IDM_NOTIFICATION_SOUND:
               setRingtone(trackIndex, IND_NOTIFICATION_SOUND);
               break;
            case IDM_ALARM_SOUND:
               setRingtone(trackIndex, IND_ALARM_SOUND);
               break;
            default:
         }
         permissionRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist file no older than time
    * milliseconds; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
    * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
    */
   private void loadPlaylist(long time)
   {
      Intent intent = new Intent("com.example.oumkaltoum.Audio604896.PlaylistManager.action.LOAD", null, this, Audio604896_PlaylistManager.class);
      intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604896_playlist.json");
      intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
      startService(intent);
   }

   /**
    * Fills the dialog 2 fields from an item and optional stream info. With stream info, the title
    * gets the current song after a blank line, e.g. Radio One and Song B give Radio One, two line
    * separators, then Song B, and the comment lists status, listeners, peak, maximum and bitrate
    * on separate lines. Artist, album and genre are always cleared, so those rows stay hidden.
    */
   private void fillTrackInfo(AudioItem item, StreamInfo info)
   {
      String shoutcast;
      if (info != null && info != StreamInfo.empty()) {
         String separator = System.getProperty("line.separator");
         // An empty song title keeps the bare item title.
         trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
         // Any non-zero status counts as online.
         shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
            + separator
            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
            + separator
            + getString(R.string.metadata_peak_listeners, info.peakListeners)
            + separator
            + getString(R.string.metadata_max_listeners, info.maxListeners)
            + separator
            + getString(R.string.metadata_bitrate, info.bitrate);
      }
      else {
         trackTitle = item.title;
         shoutcast = "";
      }
      trackComment = shoutcast;
      trackArtist = "";
      trackAlbum = "";
      trackGenre = "";
      trackDescription = item.description;
   }

   /**
    * Shows track info without waiting on a fetch. The work is posted because it is called while
    * dialog 3 is being prepared, so removing dialog 3 and showing dialog 2 happen only after that
    * preparation returns. showingTrackInfo must be true before showDialog(2), since
    * onPrepareDialog fills the views only then.
    */
   void retryFileSelection(final AudioItem item, final StreamInfo status) {
      infoTask = null;
      gettingItem = null;
      if (handler != null)
         handler.post(
            new Runnable() {
               @Override
               public final void run()
               {
                  removeDialog(3);
                  fillTrackInfo(item, status);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                  isNewHtml(item.url);
               }}
            );
   }

   // The steps TrackInfoCallback and TrackInfoRefreshTask take around the track fields, as
   // retryFileSelection does them inline: clear the request, then reset the scroll position.
   void finishTrackInfoRefresh() {
      infoTask = null;
      gettingItem = null;
   }

   void refreshTrackInfoViews() {
      trackInfoScrollY = 0;
   }

   // onPrepareDialog fills the views from the fields when dialog 2 shows.
   void resetTrackInfoDialog() {
   }

   /**
    * Hands newPlaylist to the playback service, first carrying over the service's position when
    * its playlist differs from this screen's yet holds the same tracks as newPlaylist. A service
    * playing an unrelated playlist keeps it: the method returns without handing anything over.
    */
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo((Object) playlist))
            {
               if (!servicePlaylist.matches(newPlaylist))
               {
                  return;
               }
               // The service's own index is trusted only while that slot still holds the item the
               // service is on; otherwise the item is looked up in newPlaylist by identity, then
               // by URL. Example: the service sits at index 3 but its item is at 5 in newPlaylist,
               // so newPlaylist's index becomes 5; an item not found gives -1 and the index stays
               // as it was.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null)
                  {
                     index = newPlaylist.indexOf(current);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUrl(current.url);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The player state is copied whenever the service has a playlist, also when the two
            // lists are equal.
            newPlaylist.playerState = audioService.getPlayerState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Applies a shuffle mode to this screen's playlist and the service's, stores it under
    * PLAYLIST_MODE for getShuffleMode, updates the indicator and toasts a non-empty message. Only
    * turning shuffle on reorders anything; SEQUENTIAL just sets the mode.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      Playlist servicePlaylist = null;
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service list is shuffled only when there is no local list or hasSameOrder
            // reports an order different from the local list just shuffled.
            if (playlist == null || (!servicePlaylist.hasSameOrder(playlist)))
            {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes on this thread before returning.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * SHUFFLE tints with the active color and keeps the current icon; SEQUENTIAL and any other mode
    * reset the icon and use the inactive color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
         int color;
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            case SHUFFLE:
               color = activeColor;
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the repeat mode on the service and this playlist, stores it under REPEAT_MODE for
    * getRepeatMode, updates the indicator and toasts a non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }
   /**
    * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
    * differ only in the final color, inactive for OFF and active for ALL_TRACKS.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null)
      {
         int color;
         switch (repeatMode)
         {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Both indicators follow the stored modes, not the service's.
    */
   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * A null URL counts as not new, and so does one equal to pendingAudioItem.
    */
   private boolean isNewHtml(String html) {
    return (html != null && !html.equals(pendingAudioItem));
   }

   /**
    * Caches the title view on first use; playTrack and onStop reset it to null so it is looked up
    * again.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;
      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(text);
      }
   }

   /**
    * OK and Cancel share one listener, which tells them apart by the button code; the cancel
    * listener covers dismissal by back or an outside tap.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause shows only while playback is on and the service's playlist is this screen's; otherwise
    * play shows. Example: music started from another list keeps the play button visible here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean active = (playing && isCurrentPlaylistPlaying());
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (active)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (active)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * First step of setting a sound when write-settings access is missing: after confirmation it
    * opens the system screen for this package with request code 50, and onActivityResult checks
    * access again and goes on to the storage step.
    */
   private void requestSettingsPermission(int component, int trackIndex) {
      permissionRequestCode = component;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixranix.oumkaltoum"));
                        startActivityForResult(intent, 50);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            }
         );
   }

   /**
    * Null or empty messages show nothing.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * A color of -1 means take the toolbar theme's foreground; with no toolbar theme, activeColor
    * keeps its previous value. The inactive color is derived from the theme and the active color,
    * or equals the active color without a theme. Controls and time texts get the active color, and
    * the mode indicators start with the inactive one.
    */
   private void applyColorScheme(int color)
   {
      if (color == -1)
      {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            color = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            activeColor = color;
         }
      }
      else
      {
         activeColor = color;
      }
      inactiveColor = activeColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
      }
      ImageView iv = (ImageView) findViewById(R.id.play);
      if (iv != null)
      {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.pause);
      if (iv != null)
      {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null)
      {
         tv.setTextColor(activeColor);
      }
      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null)
      {
         tv.setTextColor(activeColor);
      }
      iv = (ImageView) findViewById(R.id.prev);
      if (iv != null)
      {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.next);
      if (iv != null)
      {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.indicator_shuffle);
      if (iv != null)
      {
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null)
      {
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null)
      {
         tv.setTextColor(activeColor);
      }
   }

    // Type should be a IND_RINGTONE, IND_NOTIFICATION_SOUND, or IND_ALARM_SOUND.
   private void setRingtone(int index, int soundType)
   {
      // Checks in order: external storage mounted, a playlist, a valid index with an item, a
      // non-live source, and telephony for ringtones only; each failure shows its own toast.
      // Passing all, SetRingtoneService gets the item, the playlist folder and the type.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         AudioItem mItem = null;
         if (playlist != null)
         {
            if (playlist.isValidIndex(index))
            {
               mItem = playlist.getItem(index);
            }
            if (mItem != null)
            {
               if (mItem.source.isLive())
               {
                   android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), android.widget.Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Devices without telephony may still set notification and alarm sounds.
                  if (!isPhoneSupported() && soundType == IND_RINGTONE) {
                      android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", mItem);
                     intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", soundType);
                     startService(intent);
                  }
               }
            }
            else
            {
               android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), android.widget.Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   private void setCurrentTimeText(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   /**
    * Makes trackIndex current in this playlist, then, if the adapter has an item there and the
    * service is known, gives the service this playlist and starts playing that index. Without the
    * service only the index moves.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem mItem = null;
      if (adapter != null)
      {
         mItem = (AudioItem) adapter.getItem(trackIndex);
      }
      if (mItem != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // audioService stays set after a disconnect, so this path binds again and the
            // connection callback refreshes the controls.
            if (!serviceBound)
            {
               serviceBindPending = true;
               bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updateControls();
            }
         }
      }
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position >= 0)
      {
         playTrack(position);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Gives audio_event.
    */
   private static String getAnalyticsEventName(){
      return "Audio".toLowerCase()
         + "_event";
   }

   /**
    * Only IND_ types are accepted; anything else, IDM_ALARM_SOUND 3 among them, throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type)
   {
      int stringId = 0;
      switch (type)
      {
         case IND_RINGTONE:
            stringId = R.string.ringtone;
            break;
         case IND_NOTIFICATION_SOUND:
            stringId = R.string.notification_sound;
            break;
         case IND_ALARM_SOUND:
            stringId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(stringId);
   }

   /**
    * Each entry's group id names the action and its item id carries the track position, which
    * onContextItemSelected reads back. An invalid position or no playlist gives an empty menu; a
    * null item still gets the sound and share entries under a generic title.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null)
      {
         if (playlist.isValidIndex(position))
         {
            AudioItem mItem = playlist.getItem(position);
            if (mItem != null)
            {
               menu.setHeaderTitle(mItem.title);
               menu.add(IDM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneSupported())
            {
               menu.add(IDM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
               menu.add(IDM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
               menu.add(IDM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
               menu.add(IDM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The download actions of onContextItemSelected, for a remote track that is not live.
            if (mItem != null && mItem.isRemote() && !mItem.source.isLive())
            {
               menu.add(IDM_DOWNLOAD_AUTOPLAY, position, 0, R.string.audio_context_menu_download_and_play);
               menu.add(IDM_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
               menu.add(IDM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
               menu.add(IDM_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }

         }
      }
   }

   /**
    * Asks the playlist manager to expand the packaged track arrays into a playlist and save it.
    * The manager's current playlist is first set to one built with this screen's key and stored
    * modes, and the intent carries the resource array ids and file name. PLAYLIST_EXPANDED or an
    * expansion ERROR broadcast ends the refresh animation started here.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.example.oumkaltoum.Audio604896.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604896_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio604896/playlist_1044539_841869_604896";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.activityClassName = getClass().getName();
      Audio604896_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604896_track_files);
      intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604896_track_titles);
      intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604896_track_descriptions);
      intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604896_track_types);
      intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604896_playlist.json");
      intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Shows the playlist in the list, reusing the adapter after its first creation, and scrolls to
    * the position savePreferences stored. Then, with the service known, it performs a pending
    * autoplay: the intent's track, or track 0 when autoPlayPending, but only when the service is
    * stopped or paused on another list. Without the service, the service connection does this
    * instead.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
         return;
      if (recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604896);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && (!samePlaylist)))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            // Nothing was asked for, so autoPlayPending needs no reset.
            if (!autoPlayPending)
               return;
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && (!samePlaylist)))
            {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Shuffle and repeat modes live in this named file, apart from getPreferences, which holds the
    * list position and player state.
    */
   private SharedPreferences getPrefs()
   {
      SharedPreferences prefs = getSharedPreferences("com.example.oumkaltoum.AudioActivity", MODE_PRIVATE);
      return prefs;
   }

   /**
    * Reads the stored REPEAT_MODE name, default OFF; the fallbacks apply only when no preferences
    * object is available. A stored name that is not a RepeatMode makes valueOf throw
    * IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(text);
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Same scheme as getRepeatMode, with PLAYLIST_MODE and default SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(text);
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Stores the first fully visible list position, 0 when none is fully visible, and the
    * playlist's player state and current index; nothing is written without the layout manager.
    */
   private void savePreferences()
   {
      int index = 0;
      if (layoutManager != null)
      {
         index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
         {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True whenever the service holds this playlist's tracks, whether it is playing, paused or
    * stopped.
    */
   private boolean isCurrentPlaylistPlaying()
   {
      return (audioService != null &&
         playlist != null &&
         playlist.matches(audioService.getPlaylist()));
   }

   /**
    * Before Android 6.0 there is no runtime write-settings grant, so access counts as given.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         canWrite = Settings.System.canWrite(this);
      return canWrite;
   }

   /**
    * A missing telephony manager counts as phone support; only PHONE_TYPE_NONE denies it.
    */
   private boolean isPhoneSupported()
   {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private void startRefreshAnimation()
   {
      // Without a menu item yet, the animation starts once the menu is created
      boolean startLater = true;
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
         startLater = false;
      }
      // progressActive ends true only when the start was deferred.
      progressActive = startLater;
   }

   /**
    * Clears the deferred flag too, so a menu created later will not start the animation.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
      }
      progressActive = false;
   }

   /**
    * Syncs seek bar, times, title and play/pause buttons with the service. When the service holds
    * this list, a loaded track sets the bar's range to its duration, shows the position and starts
    * the progress loop if playing; a position or duration of -1 shows 0:00. Otherwise the controls
    * reset to 0:00 with the no-track title, blinking stops and the list is redrawn.
    */
   private void updateControls()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isCurrentPlaylistPlaying())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               // The service's now-playing text replaces the title only when no title view is
               // cached yet, no text is known, or the text is the no-track string, so a title
               // already set from broadcasts stays.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               String progress = "0:00";
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  progress = TimeFormat.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
               }
               setCurrentTimeText(progress);
               String duration = "0:00";
               int mDuration = audioService.getDuration();
               if (mDuration != -1)
               {
                  duration = TimeFormat.format(mDuration);
               }
               setTotalTimeText(duration);
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it holds this list; the time text follows
            // the drag as long as the service is known.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
                        if (isCurrentPlaylistPlaying())
                           audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                     }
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
               }
            );
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The playlist travels through the manager's static current-playlist slot, set before the
    * service is started; the intent names only the file.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.example.oumkaltoum.Audio604896.PlaylistManager.action.SAVE", null, this, Audio604896_PlaylistManager.class);
      intent.putExtra("com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604896_playlist.json");
      Audio604896_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

/**
 * Handles the playback service's broadcasts, but only while the service holds this screen's
 * playlist; broadcasts about another list are ignored.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent mIntent)
   {
      String action = mIntent.getAction();
      if (isCurrentPlaylistPlaying())
      {
         if ("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action))
         {
            // The STATE extra must hold a PlayerState name; valueOf throws otherwise.
            String stateText = mIntent.getStringExtra("com.example.oumkaltoum.extra.STATE");
            mIntent.getIntExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlayerState.valueOf(stateText))
            {
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               // On stop the title is blanked unless it already shows the no-track text.
               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               case Playing:
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            // Every state change redraws the list so the row marks follow the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int seekPosition = mIntent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormat.format(seekPosition));
            }
         }
         else if ("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = mIntent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }
            setTrackTitle(text);
         }
         else if ("com.example.oumkaltoum.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.example.oumkaltoum.broadcast.ERROR".equals(action))
         {
            String text = mIntent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");
            if (text != null)
            {
               setTrackTitle(text);
            }
         }
      }
   }
}

/**
 * Applies playlist manager results: a loaded or expanded playlist replaces this screen's, takes
 * the stored modes and is synced to the service; a failed load falls back to expanding; an
 * expansion error stops the refresh animation.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent mIntent)
   {
      String action = mIntent.getAction();
      boolean wasPlaying = false;
      if ("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
         // Measured before the playlist field changes: the service counts as following this screen
         // when it has no list or holds this one. It can only be true with a service, which covers
         // the unchecked service calls further down.
         if (audioService != null)
            wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
         Playlist.RepeatMode repeatMode = getRepeatMode();
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         Playlist currentPlaylist = Audio604896_PlaylistManager.getCurrentPlaylist();
         if (currentPlaylist != null)
         {
            playlist = currentPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncWithServicePlaylist(playlist);
            refreshPlaylistView();
            updateModeIndicators();
            // A freshly loaded playlist is saved straight back through the manager.
            savePlaylist();
            if (wasPlaying)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
            }
            updateControls();
            if (audioService != null && isCurrentPlaylistPlaying()
                  && audioService.getPlayerState() == AudioService.PlayerState.Paused)
               startBlinking();
         }
      }
      else if ("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
         // No usable saved playlist, so it is built from the packaged arrays instead.
         expandPlaylist();
      }
      else if ("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
         if (audioService != null)
            wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
         Playlist.RepeatMode repeatMode = getRepeatMode();
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         Playlist currentPlaylist = Audio604896_PlaylistManager.getCurrentPlaylist();
         if (currentPlaylist != null)
         {
            playlist = currentPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncWithServicePlaylist(playlist);
            refreshPlaylistView();
            updateModeIndicators();
            if (wasPlaying)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
            }
         }
         stopRefreshAnimation();
      }
      else if ("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {

      }
      else if ("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.ERROR".equals(action))
      {
         String text = mIntent.getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");
         if (text != null)
         {
            // valueOf throws for a STATUS that is not a PlaylistStatus name. Save and load errors
            // change nothing here.
            PlaylistStatus status = PlaylistStatus.valueOf(text);
            switch (status)
            {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  stopRefreshAnimation();
                  break;
               default:
            }
         }
      }
   }
}

private void startBlinking()
{
   if (blinkTimer != null)
   {
      blinkTimer.start();
   }
}

/**
 * Restores visibility so the time is not left hidden halfway through a blink; does nothing until
 * the time view has been found.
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
     * Builds share text for an item: the title with any artist, album and year in parentheses,
     * then the URL for remote items, all inside the listening_to string. Example: title Song,
     * artist Band, album Live, remote URL u gives Song (Band, Live) u. Without a title the URL
     * alone is used; a null item gives the format with an empty part.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.url;
                }
                result = title;
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    result = item.url;
            }
        }
        return getString(R.string.listening_to, result);
    }

   /**
    * Keeps the share action pinned to the toolbar when enabled; the refresh item stays only when
    * needRefreshAction is set, and it picks up an animation that was requested before the menu
    * existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareActionEnabled)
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
      {
         menu.removeItem(R.id.share);
      }
         if (needRefreshAction)
         {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
               startRefreshAnimation();
            }
         }
         else
         {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
         }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the radio items that match the stored modes; any shuffle mode other than SEQUENTIAL
    * checks the on item, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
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
            int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off
               : R.id.shuffle_mode_on);
            item = subMenu.findItem(menuId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int menuId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  menuId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuId = R.id.repeat_mode_all;
                  break;
               default:
            }
            item = subMenu.findItem(menuId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items this switch handles return true; shuffle items, repeat items with no playlist and
    * unknown items leave handled false, so the result comes from the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;
      switch (item.getItemId())
      {
         // Share text prefers what the service is playing, even from another list, adding the URL
         // of a remote current item; without a loaded track it uses this playlist's current item,
         // and failing both the app name.
         case R.id.share:
         {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  nowPlaying = getString(R.string.listening_to, title);
               }
               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null) {
                  if (item2.isRemote()) {
                     if (nowPlaying.length() > 0)
                        nowPlaying = nowPlaying + " ";
                     nowPlaying = nowPlaying + item2.url;
                  }
               }
            }
            else if (playlist != null)
            {
               int trackIndex = playlist.getCurrentIndex();
               if (trackIndex != -1)
               {
                  nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
               }
            }
            if (nowPlaying.length() == 0)
               nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, fallbackIconId));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;
         }
         case R.id.refresh:
            // The visible list position is stored before the expansion replaces the list, and
            // refreshPlaylistView scrolls back to it.
            savePreferences();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
               handled = false;
            }
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.goto_current_track:
            // The list scrolls to the current track; only without one does the toast show.
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
         default:
            handled = false;
      }
      if (!handled && !super.onOptionsItemSelected(item))
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   /**
    * Play hands this playlist to the service and plays its current index; prev and next go to the
    * service only while it holds this list, otherwise they call previous or advance on this
    * playlist and redraw, without playing. The shuffle indicator toggles, and the repeat indicator
    * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view)
   {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    Intent intent = null;
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is used only without a playlist; with one, its current index is sent as it
                    // is, -1 included.
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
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
                    default:
                }
            }
        }
   }

   /**
    * The group id picks the action and the item id is the track position set in
    * onCreateContextMenu; an item id of -1 or an unknown group goes to the superclass. Sound
    * entries first ensure write-settings access, then storage permission.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent intent = null;
      int itemId = item.getItemId();

      if (itemId != -1) {
   		switch (item.getGroupId())
   		{
            case IDM_RINGTONE:
         		if (ringtoneMenuEnabled) {
            		if (!canWriteSettings())
            			requestSettingsPermission(IDM_RINGTONE, itemId);
            		else
            			setSoundWithPermission(IDM_RINGTONE, itemId);
         		}
         		break;
            case IDM_NOTIFICATION_SOUND:
         		if (notificationMenuEnabled) {
            		if (!canWriteSettings())
            			requestSettingsPermission(IDM_NOTIFICATION_SOUND, itemId);
            		else
            			setSoundWithPermission(IDM_NOTIFICATION_SOUND, itemId);
         		}
         		break;
            case IDM_ALARM_SOUND:
         		if (alarmMenuEnabled) {
                	if (!canWriteSettings())
                		requestSettingsPermission(IDM_ALARM_SOUND, itemId);
                	else
                		setSoundWithPermission(IDM_ALARM_SOUND, itemId);
         		}
         		break;
            case IDM_SHARE:
               if (shareMenuEnabled)
               {
                  if (playlist != null)
                  {
                     AudioItem mItem = playlist.getItem(itemId);
                     if (mItem != null)
                     {
                        String phrase = buildNowPlayingText(mItem);

                        if (phrase.length() == 0)
                           phrase = getString(R.string.listening_to, AppNameHelper.getAppName(this, fallbackIconId));

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, phrase);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               break;
            // Storing the item and showing dialog 3 starts the fetch, which onPrepareDialog
            // launches.
            case IDM_TRACK_INFO:
               if (playlist != null) {
                  AudioItem mItem = playlist.getItem(itemId);
                  if (mItem != null) {
                    mItem.source.isLive();
                    gettingItem = mItem;
                    showDialog(3);
                  }
               }
               break;
            case IDM_PLAY:
            case IDM_PLAY_NEW:
               playTrack(itemId);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            // Pause, stop and restart act on the player only when the chosen row is the current
            // track of the list the service holds.
            case IDM_PAUSE:
               if (audioService != null && playlist != null)
               {
                  // Only pause if correct track is playing
                  boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                  if (samePlaylist && playlist.isCurrentIndex(itemId))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoResume(false);
                     intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case IDM_STOP:
               if (audioService != null && playlist != null)
               {
                  // Only stop if correct track is playing
                  boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                  if (samePlaylist && playlist.isCurrentIndex(itemId))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoResume(false);
                     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            // Restart rewinds the player for the current track; for any other row it only resets
            // the saved progress, which needs the cache service. The list redraws when anything
            // changed.
            case IDM_RESTART:
               if (audioService != null && playlist != null)
               {
                  boolean changed = false;
                  boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                  if (samePlaylist && playlist.isCurrentIndex(itemId))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     if (cacheService != null)
                     {
                        String itemUrl = playlist.urlAt(itemId);
                        cacheService.setProgress2(itemUrl, 0);
                     }
                     changed = true;
                  }
                  else if (cacheService != null)
                  {
                     String itemUrl = playlist.urlAt(itemId);
                     cacheService.setProgress2(itemUrl, 0);
                     changed = true;
                  }
                  if (changed)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Downloads a remote, non-live track and plays it when done: the completion
            // PendingIntent starts AudioService on this track and carries the playlist id, the
            // manager's action prefix, the title, and a second PendingIntent that reloads the
            // saved playlist.
            case IDM_DOWNLOAD_AUTOPLAY:
               if (playlist != null)
               {
                  AudioItem mItem = playlist.getItem(itemId);
                  if (mItem != null && mItem.isRemote() && !mItem.source.isLive())
                  {
                     // Each PendingIntent gets a new request code from IdGenerator.next(): with
                     // flags 0, getService returns an existing PendingIntent, old extras included,
                     // when request code and intent match apart from extras.
                     int requestCode = IdGenerator.next();
                     String uri = mItem.url;
                     String title = mItem.title;
                     Playlist itemPlaylist = playlist;
                     Intent broadcastIntent = new Intent("com.example.oumkaltoum.audio.action.PLAY",
                        null, this, AudioService.class);
                     broadcastIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", itemId);
                     broadcastIntent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
                     if (itemPlaylist != null) {
                        broadcastIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", itemPlaylist.id);
                     }
                     broadcastIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX", Audio604896_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        broadcastIntent.putExtra("com.example.oumkaltoum.extra.TITLE", title);
                     }

                     Intent loadIntent = Audio604896_PlaylistManager.createLoadIntent(this, "Audio604896_playlist.json");
                     PendingIntent loadReceiver = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                     broadcastIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT", loadReceiver);

                     PendingIntent receiverIntent = PendingIntent.getService(this, requestCode, broadcastIntent, 0);
                     if (receiverIntent != null)
                     {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the same completion PendingIntent.
                        if (cacheService != null)
                        {
                           cacheService.download(uri, false, true, receiverIntent);
                        }
                        else
                        {
                           intent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
                               null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", uri);
                           intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", true);
                           intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT", receiverIntent);
                           startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            // Plain download: queued when the cache service is bound, else requested by intent
            // without autoplay.
            case IDM_DOWNLOAD:
               if (playlist != null)
               {
                  AudioItem mItem = playlist.getItem(itemId);
                  if (mItem != null && mItem.isRemote() && !mItem.source.isLive())
                  {
                     if (cacheService != null)
                     {
                        String itemUrl = mItem.url;
                        cacheService.enqueueDownload(itemUrl);
                     }
                     else
                     {
                        String uri = mItem.url;
                        intent = new Intent("com.example.oumkaltoum.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", uri);
                        intent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case IDM_CANCEL_DOWNLOAD:
               if (playlist != null && cacheService != null)
               {
                  AudioItem mItem = playlist.getItem(itemId);
                  if (mItem != null)
                  {
                     cacheService.cancelDownload(mItem.url);
                  }
               }
               break;
            // Deletion works with or without the bound service, the latter through a DELETE
            // intent.
            case IDM_DELETE:
               if (playlist != null)
               {
                  AudioItem mItem = playlist.getItem(itemId);
                  if (mItem != null)
                  {
                     AudioCacheService downloader = cacheService;
                     if (downloader != null)
                     {
                        downloader.deleteCachedFile(mItem.url);
                     }
                     else
                     {
                        intent = new Intent("com.example.oumkaltoum.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", mItem.url);
                        startService(intent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
      } else {
         return super.onContextItemSelected(item);
      }
      return true;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

   /**
    * Request code 50 is the write-settings screen from requestSettingsPermission. Its result code
    * is not used; access is checked again, and only a request still pending goes on to the storage
    * step.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && pendingTrackIndex != -1)
               setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
         }
         else {
            pendingTrackIndex = -1;
            permissionRequestCode = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * Inflates the player controls, wires the buttons and list, restores dialog and refresh state,
    * reads the autoplay extra, then obtains the playlist: while the manager is busy its broadcast
    * will deliver it, an expandable list is loaded through the manager, and any other list is
    * built from the packaged arrays at once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);

      boolean doNotLoad = false;

      setToolbarTitle(R.string.Audio604896_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the inflated layout's own root id instead of giving it the stub's.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton ib = (ImageButton) findViewById(R.id.prev);
      if (ib != null)
      {
         ib.setOnClickListener(this);
      }
      ib = (ImageButton) findViewById(R.id.next);
      if (ib != null)
      {
         ib.setOnClickListener(this);
      }
      ib = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (ib != null)
      {
         ib.setOnClickListener(this);
      }
      ib = (ImageButton) findViewById(R.id.indicator_repeat);
      if (ib != null)
      {
         ib.setOnClickListener(this);
      }
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (fallbackIconId == -1)
         fallbackIconId = AppNameHelper.getAppNameResId(this);

      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         pendingAudioItem = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
         gettingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_KEY);
         // A fetch under way at save time makes the playlist load further down use a max age of 0.
         doNotLoad = gettingItem != null;
         trackTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
         trackAlbum =savedInstanceState.getString(TRACK_ALBUM_KEY);
         trackArtist = savedInstanceState.getString(TRACK_ARTIST_KEY);
         trackGenre = savedInstanceState.getString(TRACK_YEAR_KEY);
         trackComment = savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
         trackDescription = savedInstanceState.getString(TRACK_DESCRIPTION_KEY);
         trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y_KEY, 0);
         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         if (statusText != null)
            setTrackTitle(statusText);
         progressActive = savedInstanceState.getBoolean(PROGRESS_ACTIVE_KEY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
      }
      Intent mIntent = getIntent();
      if (mIntent != null)
      {
         autoPlayTrack = mIntent.getIntExtra("AutoPlayTrack", -1);
         mIntent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // While the manager is still loading or expanding, its broadcast will deliver the playlist;
      // expandability is recomputed only for a fresh start, and the refresh animation resumes if
      // an expansion runs.
      if (Audio604896_PlaylistManager.isLoadingOrExpanding(this))
      {
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio604896_track_types, R.array.Audio604896_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio604896_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }
      else {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio604896_track_types, R.array.Audio604896_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // 86400000 ms, that is 24 hours, normally; 0 when restoring track info or a pending
            // fetch.
            long maxAge = (showingTrackInfo || doNotLoad) ? 0L : 86400000L;
            loadPlaylist(maxAge);
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio604896/playlist_1044539_841869_604896";
            expander = expander.fromResources(this,
                  R.array.Audio604896_track_files,
                  R.array.Audio604896_track_titles,
                  R.array.Audio604896_track_descriptions,
                  R.array.Audio604896_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.activityClassName = getClass().getName();
            playlist = expander.build();
            refreshPlaylistView();
         }
      }
      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout mLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, mLayout);

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display displayInfo = wm.getDefaultDisplay();
      if (displayInfo != null)
         lastRotation = displayInfo.getRotation();

      // Theme colors apply until onToolbarSwatchReady supplies a foreground color.
      applyColorScheme(-1);
   }

    /**
     * Builds managed dialogs: 2 shows track info from a view kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and its OK or cancel clears showingTrackInfo; 3 is
     * an indeterminate progress dialog whose cancel stops a running fetch and discards the dialog,
     * so a later request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                               showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                      if (infoTask != null) {
                         infoTask.cancel(true);
                         infoTask = null;
                         gettingItem = null;
                         Audio604896.this.removeDialog(3);
                      }
                   }
                });
                dialog = pd;
                break;
            default:
               dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2: each optional row (artist, album, genre in the year row, stream comment,
     * description) shows its heading, line and text only when its text is non-empty, and a missing
     * title shows a placeholder. Dialog 3: starts the fetch for gettingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackTitle == null || trackTitle.length() <= 0)
                        tv.setText(getString(R.string.track_has_no_title));
                    else
                        tv.setText(trackTitle);
                }
                View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                View titleLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.VISIBLE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleHeading != null)
                        titleHeading.setVisibility(View.GONE);
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                TextView yearHeading = (TextView) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackGenre != null && trackGenre.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setText(R.string.track_info_genre);
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackGenre);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackComment != null && trackComment.length() > 0) {
                    if (scHeading != null)
                        scHeading.setVisibility(View.VISIBLE);
                    if (scLine != null)
                        scLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackComment);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (scHeading != null)
                        scHeading.setVisibility(View.GONE);
                    if (scLine != null)
                        scLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after layout, and only
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
       }
        else if (id == 3) {
            final AudioItem item = gettingItem;
            if (item != null) {
                // Live streams request stream metadata unless the URL equals pendingAudioItem.
                // Other tracks read their tags from the packaged asset or from the URL.
                if (item.source.isLive()) {    // Internet audio stream - request shoutcast metadata
                    if (isNewHtml(item.url)) {
                        gettingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new FileSelectionListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        retryFileSelection(item, StreamInfo.empty());
                    }
                }
                else {
                    gettingItem = item;
                    TrackInfoListener listener = new TrackInfoCallback(this, item);
                    // Packaged assets are opened relative to the playlist folder when one is set,
                    // e.g. folder music and URL a.mp3 give music/a.mp3. If opening fails, the
                    // request is cleared and a TrackInfoRefreshTask is posted.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String path = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRefreshTask(this, item));
                            }
                        }
                    }
                    else {
                        // Other tracks have their details read from their URL.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the progress dialog is removed
                // again and the failure is told.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

   /**
    * Request codes are the IDM_ values setSoundWithPermission passed; each maps to its IND_ type.
    * An empty result array, as from an interrupted request, sets nothing, and the pending request
    * is cleared for every code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    int index = 0;
      switch (requestCode) {
         case IDM_RINGTONE:
            if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, IND_RINGTONE);
            break;
         case IDM_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, IND_NOTIFICATION_SOUND);
            break;
         case IDM_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, IND_ALARM_SOUND);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }

   @Override
    protected boolean getHandleCustomWindowColor()
    {
     return false;
    }

   @Override
    protected boolean isDetailActivity()
    {
     return false;
    }

   @Override
    protected String getActivityTitleForAnalytics()
    {
     return getString(R.string.Audio604896_activity_title);
    }

   /**
    * Reloads the content ad into the same container onCreate filled.
    */
   @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout mLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, mLayout);
    }

   /**
    * The scroll position is read from the live dialog only while track info shows; otherwise no
    * scroll key is written and onCreate restores 0. trackGenre goes under TRACK_YEAR_KEY, matching
    * onCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      if (gettingItem != null) {
         savedInstanceState.putParcelable(GETTING_TRACK_KEY, gettingItem);
      }
      savedInstanceState.putString(LAST_BAD7_HTML_KEY, pendingAudioItem);
      savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt(SCROLL_Y_KEY, trackInfoScrollY);
         }
      }
      savedInstanceState.putString(TRACK_TITLE_KEY, trackTitle);
      savedInstanceState.putString(TRACK_ALBUM_KEY, trackAlbum);
      savedInstanceState.putString(TRACK_ARTIST_KEY, trackArtist);
      savedInstanceState.putString(TRACK_YEAR_KEY, trackGenre);
      savedInstanceState.putString(TRACK_SHOUTCAST_KEY, trackComment);
      savedInstanceState.putString(TRACK_DESCRIPTION_KEY, trackDescription);
      savedInstanceState.putBoolean(PROGRESS_ACTIVE_KEY, progressActive);
      savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
      savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
      savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Binds the playback service unless it is bound or already binding, binds the cache service,
    * registers each receiver onStop removed, then updates the controls, which reset while the
    * service is not yet connected.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      streamMode = PodcastPreferences.getPlayerType(this);
      if (!serviceBound)
      {
         if (!serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.example.oumkaltoum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
      }
      // The cache service is bound while the screen is started, as the playback service is.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");
         filter.addAction("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
         filter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
         filter.addAction("com.example.oumkaltoum.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.example.oumkaltoum.Audio604896.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      if (cacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.example.oumkaltoum.AudioCache.broadcast.LOADED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(cacheReceiver, filter);
      }
      updateControls();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Stores the list position each time the screen leaves the foreground.
      savePreferences();
      retainingInstance = false;
   }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status repeats the expansion, SAVED
     * reloads the file with a 24-hour max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
     super.onRestart();
     if (playlistExpandable)
     {
      PlaylistStatus status;
      AdHelper.onActivityRestart();
      status = Audio604896_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
     expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
     loadPlaylist(86400000L);
  }
    }

   /**
    * Saves the playlist unless the manager is busy with it, cancels reconciliation before the
    * services it reads are unbound, unbinds whatever is bound or binding, unregisters the
    * receivers and drops cached views. Stopping the refresh animation also clears progressActive.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      if (playlistExpandable)
      {
         if (!Audio604896_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceBound || serviceBindPending)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBindPending = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      if (cacheReceiver != null)
      {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * Stops blinking and any detail fetch before the activity goes away.
    */
   @Override
   protected void onDestroy() {
      if (blinkTimer != null)
         blinkTimer.stop();
      if (infoTask != null) {
        infoTask.cancel(true);
        infoTask = null;
      }
      gettingItem = null;
      audioService = null;
       super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Set before the superclass supplies the retained object; onPause clears it again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
    protected boolean isToolbarEnabled()
    {
     return true;
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground color, -1 included, goes
     * to applyColorScheme, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
         toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
               layout.setBackgroundColor(toolbarColor);
        }
        applyColorScheme(foregroundColor);
    }

    @Override
    protected boolean isParentReachable()
    {
     return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
     return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
     return "Audio";
    }
}

package com.ixranix.oumkaltoum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. The screens start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions, bind it through LocalBinder to hand over their playlist and read its state, and follow
 * it through local broadcasts. It plays the items of the playlist it holds with MediaPlayer and
 * runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    // The running service, for the managers' hooks. Set and read on the main thread only.
    private static AudioService instance;

    // The screens read these from background threads too.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState playerState = PlayerState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText;

    // The position, in milliseconds, that the track being prepared starts at. The screens clear it
    // whenever they hand over a playlist or pick a track.
    int startIndex;

    // Set while a download-and-play waits for its playlist to load. The screens clear it when
    // they take over.
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingIndex;

    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager broadcastManager;

    // The cache service, when bound: a downloaded track plays from its file.
    private volatile AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * Called by the playlist managers, on their worker thread, after a fresh load. A
     * download-and-play that waits for this playlist plays its track now.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && service.autoResume && playlist != null
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.autoResume = false;
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers after an expansion, with the playlist that was expanded.
     * The screens hand the expanded playlist over themselves, so the service has nothing to do.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final int index = intent.getIntExtra("com.example.oumkaltoum.extra.TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra("com.example.oumkaltoum.extra.PLAYLIST_ID");
            final PendingIntent loadIntent = intent.getParcelableExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT");
            final Playlist list = playlist;
            // A download-and-play for a playlist the service does not hold loads that playlist
            // first; onPlaylistLoaded then plays the track.
            if (playlistId != null && loadIntent != null && (list == null || !playlistId.equals(list.id))) {
                final String title = intent.getStringExtra("com.example.oumkaltoum.extra.TITLE");
                if (title != null) {
                    setNowPlayingText(title);
                }
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoResume = true;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    autoResume = false;
                    fail(getString(R.string.error_no_playlist));
                }
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            if (playerState == PlayerState.Playing) {
                mediaPlayer.pause();
                setPlayerState(PlayerState.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action) || getPrevAction().equals(action)) {
            // The playlist moves by its own rules; a move that keeps the track changes nothing.
            final Playlist list = playlist;
            if (list != null) {
                final int index = list.getCurrentIndex();
                if (getNextAction().equals(action)) {
                    list.advance(Playlist.AdvanceReason.MANUAL);
                }
                else {
                    list.previous();
                }
                if (list.getCurrentIndex() != index && list.isValidIndex(list.getCurrentIndex())) {
                    prepareTrack(list, list.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    // Plays the playlist's track at index: a paused track resumes, a track already playing or
    // preparing goes on. The play button sends the current index, -1 before any track was picked;
    // the first track then plays.
    private void play(int index) {
        final Playlist list = playlist;
        if (list != null && !list.isValidIndex(index)) {
            index = 0;
        }
        if (list == null || !list.isValidIndex(index)) {
            fail(getString(R.string.error_no_playlist));
        }
        else if (playerState != PlayerState.Stopped && AudioItem.areSame(list.getItem(index), currentItem)) {
            list.setCurrentIndex(index);
            // The track may stand in another row: a track change, and a state broadcast, on which
            // the screens redraw their rows.
            broadcastManager.sendBroadcast(new Intent("com.example.oumkaltoum.broadcast.TRACK_CHANGED"));
            if (playerState == PlayerState.Paused) {
                mediaPlayer.start();
                setPlayerState(PlayerState.Playing);
            }
            else {
                setPlayerState(playerState);
            }
        }
        else {
            prepareTrack(list, index);
        }
    }

    // Starts preparing the track at index: an asset from the playlist's folder, a downloaded file,
    // or else the remote URL as a stream.
    private void prepareTrack(final Playlist list, final int index) {
        releasePlayer();
        final AudioItem item = list.getItem(index);
        list.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        broadcastManager.sendBroadcast(new Intent("com.example.oumkaltoum.broadcast.TRACK_CHANGED"));

        final MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        mediaPlayer = player;
        streaming = false;
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor afd = getAssets().openFd(
                        list.folder == null || list.folder.length() == 0 ? item.url : list.folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                final AudioCacheService cacheService = audioCacheService;
                final File file = cacheService != null && cacheService.isCached(item.url)
                        ? new File(cacheService.getFilePath(item.url)) : null;
                if (file != null && file.exists()) {
                    player.setDataSource(file.getAbsolutePath());
                }
                else {
                    streaming = true;
                    player.setDataSource(item.url);
                }
            }
        }
        catch (IOException e) {
            fail(getString(R.string.error_playing_track, item.title));
            return;
        }
        setPlayerState(PlayerState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startIndex > 0 && !currentItem.source.isLive()) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    // At a track's end the playlist moves on by its repeat and shuffle modes; past the end of a
    // playlist that does not repeat, the service stops.
    @Override
    public void onCompletion(MediaPlayer mp) {
        final Playlist list = playlist;
        if (list != null) {
            list.advance(Playlist.AdvanceReason.COMPLETED);
            if (list.isValidIndex(list.getCurrentIndex())) {
                prepareTrack(list, list.getCurrentIndex());
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        final AudioItem item = currentItem;
        fail(getString(R.string.error_playing_track, item != null ? item.title : ""));
        return true;
    }

    private void stop() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        stopSelf();
    }

    // Stopped is sent before the error, since the screens blank the title on Stopped.
    private void fail(final String message) {
        stop();
        final Intent intent = new Intent("com.example.oumkaltoum.broadcast.ERROR");
        intent.putExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // Keeps the playlist's state in step, runs in the foreground while a track prepares or plays,
    // and tells the screens.
    private void setPlayerState(final PlayerState state) {
        playerState = state;
        final Playlist list = playlist;
        if (list != null) {
            list.playerState = state;
        }
        if (state == PlayerState.Preparing || state == PlayerState.Playing) {
            startForeground(1, buildNotification());
        }
        else {
            stopForeground(state == PlayerState.Stopped);
        }
        final Intent intent = new Intent("com.example.oumkaltoum.broadcast.STATE_CHANGED");
        intent.putExtra("com.example.oumkaltoum.extra.STATE", state.name());
        intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    // The notification reopens the screen of the playlist playing: its id is the screen's class.
    private Notification buildNotification() {
        final Intent intent = new Intent();
        intent.setClassName(this, playlist.id);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .build();
    }

    private void setNowPlayingText(final String text) {
        nowPlayingText = text;
        final Intent intent = new Intent("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    // Replaces the playlist without starting playback.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    // True while the track plays from the network rather than an asset or a downloaded file.
    public boolean isStreaming() {
        return streaming;
    }

    // True once the track is prepared, so its position and duration can be read.
    public boolean hasTrack() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // The position in milliseconds, or -1 when there is no prepared track.
    public int getPosition() {
        final MediaPlayer player = mediaPlayer;
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    // The duration in milliseconds, or -1 when unknown, as for a live stream.
    public int getDuration() {
        final MediaPlayer player = mediaPlayer;
        return prepared && player != null && !currentItem.source.isLive() ? player.getDuration() : -1;
    }

    // Seeks the prepared track; a track still preparing starts at that position. A live stream
    // does not seek.
    public void seekTo(int position) {
        final AudioItem item = currentItem;
        if (item == null || item.source.isLive()) {
            return;
        }
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            final Intent intent = new Intent("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
            intent.putExtra("com.example.oumkaltoum.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
        else if (playerState == PlayerState.Preparing) {
            startIndex = position;
        }
    }

    public String getPlayAction() {
        return "com.example.oumkaltoum.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.example.oumkaltoum.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.example.oumkaltoum.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.example.oumkaltoum.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.example.oumkaltoum.audio.action.PREVIOUS";
    }

    public Playlist.RepeatMode getRepeatMode() {
        final Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        final Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        final Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // The screens pass false to cancel a pending download-and-play when they take over.
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }
}

/*
 * Drives AudioService directly through onStartCommand over a three-track playlist built from
 * resource arrays, then compares the broadcasts it sends. setUp gives every data source a 1000 ms
 * duration, binds the cache service through a LocalBinder, and registers one local receiver. That
 * receiver records each STATE_CHANGED state string and, at each TRACK_CHANGED, the playlist's
 * current index. It then creates the service and hands it the playlist. Tests send commands with
 * command(), which idles the main looper so posted work and broadcasts run before it returns, and
 * let tracks run to completion with play(), which advances looper time.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.PendingIntent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * AudioService playing Audio604883's playlist (an asset, a remote track and a live stream), as
 * the screen builds it. The shadow player plays every track for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every STATE extra from STATE_CHANGED broadcasts, in arrival order, so a test can assert the
     * whole sequence of player states.
     */
    private final List<String> states = new ArrayList<String>();
    /**
     * The index is read from the shared playlist when the broadcast arrives, not taken from the
     * intent, so it shows where the service moved the playlist.
     */
    private final List<Integer> tracks = new ArrayList<Integer>();
    private ServiceController<AudioCacheService> cacheController;
    private ServiceController<AudioService> controller;
    private BroadcastReceiver receiver;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        final Application app = RuntimeEnvironment.getApplication();
        // The host's part: media info for each data source the service sets, and the cache
        // service's binder.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 1000 ms and preparation delay 0: prepare finishes at once, and each
                // track completes after one second of looper time, which is what the play()
                // arithmetic relies on.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // This same instance is handed out by the bind below and destroyed in tearDown, so
        // AudioService works with the cache service the test controls.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // bindService on the cache service's component now connects to this binder instead of
        // leaving the connection unanswered.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new LocalBinder<AudioCacheService>(cacheController.get()));

        // Each state broadcast, and the current index at each track change.
        final IntentFilter filter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");
        // One filter covers both actions; onReceive separates them by their suffix.
        filter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action that is not STATE_CHANGED is treated as a track change, which holds
                // because the filter admits only these two.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra("com.example.oumkaltoum.extra.STATE"));
                } else {
                    // playlist is assigned later in setUp, but before any command can cause a
                    // broadcast.
                    tracks.add(playlist.getCurrentIndex());
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Inside setUp the local named tracks below shadows the tracks field; it holds the
        // expander that fromResources returns, not the list of indices.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio604883/playlist_1044539_841869_604883";
        final Playlist.PlaylistExpander tracks = expander.fromResources(app, R.array.Audio604883_track_files,
                R.array.Audio604883_track_titles, R.array.Audio604883_track_descriptions, R.array.Audio604883_track_types);
        tracks.activityClassName = "com.ixranix.oumkaltoum.Audio604883";
        // The playlist is built once and shared with the receiver, so the index it reports is the
        // service's own current index.
        playlist = tracks.build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The playlist must be set before any command, or the play action would have nothing to
        // play.
        service.setPlaylist(playlist);
    }

    // LocalBroadcastManager outlives the test: the receivers go with it.
    @After
    public void tearDown() {
        controller.destroy();
        cacheController.destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    /**
     * Every call uses startId 1; callers pass -1 as the track index when the action ignores it,
     * such as pause, stop and next.
     */
    private void command(String action, int index) {
        service.onStartCommand(new Intent(action, null, service, AudioService.class)
                .putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", index), 0, 1);
        // Runs the work the command posted, so the resulting broadcasts are already recorded when
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int seconds) {
        // The extra half second moves past the last completion boundary: play(5) idles 5500 ms,
        // enough for three one-second tracks to finish and the stop to follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 500));
    }

    @Test
    public void playPauseResumeStopBroadcastTheStatesInOrder() {
        command(service.getPlayAction(), 0);
        command(service.getPauseAction(), -1);
        command(service.getPlayAction(), 0);
        command(service.getStopAction(), -1);
        // Only the first play passes through Preparing; the second play resumes the paused track
        // and goes straight to Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        command(service.getPlayAction(), 0);
        play(5);
        // Repeat is off by default: tracks 0, 1 and 2 each complete after one second, and after
        // the third the service stops rather than wrapping.
        assertEquals(Arrays.asList(0, 1, 2), tracks);
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void repeatAllWrapsAndRepeatOneReplays() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        play(3);
        // Starting at index 1 with 3.5 s of time: track 1 at 0 s, then 2 at 1 s, 0 at 2 s and 1
        // again at 3 s, so four entries.
        assertEquals(Arrays.asList(1, 2, 0, 1), tracks);
        tracks.clear();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // Track 1 restarted at 3 s. play(1) runs on to 5 s, so completions at 4 s and 5 s both
        // replay index 1 under ONE_TRACK.
        assertEquals(Arrays.asList(1, 1), tracks);
    }

    @Test
    public void shuffleVisitsEachTrackOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // NEXT with no current track starts at the first position of the shuffled order.
        command(service.getNextAction(), -1);
        play(5);
        final List<Integer> visited = new ArrayList<Integer>(tracks);
        Collections.sort(visited);
        // Sorted, because the shuffled play order differs from run to run; only that each index
        // appears once is checked.
        assertEquals(Arrays.asList(0, 1, 2), visited);
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    /**
     * Download-and-play with the service holding no playlist: the service has the manager load
     * the saved playlist, then plays the track from it.
     */
    @Test
    public void downloadAndPlayLoadsThePlaylistThenPlaysTheTrack() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The saved file is what the manager's load intent reads back later in this test.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio604883_playlist.json");
        service.setPlaylist(null);
        // Cleared so that the next started service seen below is the one sent through the load
        // PendingIntent.
        shadowOf(app).clearStartedServices();
        service.onStartCommand(new Intent("com.example.oumkaltoum.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", 1)
                .putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio604883_PlaylistManager.createLoadIntent(app, "Audio604883_playlist.json"), 0)), 0, 1);
        // Nothing plays yet: with no playlist, the service can only ask the manager to load one.
        assertEquals(Collections.emptyList(), states);

        // The manager runs the load it was sent.
        final Intent load = shadowOf(app).getNextStartedService();
        // The manager's intent is run synchronously on the test thread; the idle that follows
        // delivers the playlist and lets the service start track 1.
        Robolectric.buildIntentService(Audio604883_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(playlist.getItem(1).url, service.getCurrentItem().url);
    }
}

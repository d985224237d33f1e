/*
 * Runs Audio604881_PlaylistManager's onHandleIntent directly on the test thread and reads its
 * outcome through the static getStatus and getCurrentPlaylist. The static current playlist is the
 * state these calls share: template() seeds it before an expand, which then replaces it with the
 * expanded list. A load of a saved file also replaces it, but a stale, missing or unreadable file
 * leaves it as it was. StubServer, started once for the class, serves the remote playlist file and
 * tracks. The first two tests cover expanding, saving, loading and cancelling; the last checks
 * Playlist's own next and previous rules without the manager.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixranix.oumkaltoum.Audio604881_PlaylistManager.Extra;
import com.ixranix.oumkaltoum.Audio604881_PlaylistManager.PlaylistManagerActions;
import com.ixranix.oumkaltoum.Audio604881_PlaylistManager.PlaylistManagerBroadcasts;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio604881_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * JUnit builds a new test instance per test, so each test gets its own created manager, while
     * the current playlist and status stay static.
     */
    private final Audio604881_PlaylistManager manager =
            Robolectric.buildIntentService(Audio604881_PlaylistManager.class).create().get();

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and run once, so every test reuses the same server.
        StubServer.start();
    }

    /** The template that screen 881 hands its manager before EXPAND. */
    private static Playlist template() {
        // The cast picks the constructor that takes a Context; this template is built without
        // reading any resources.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) null);
        expander.key = "Audio604881/playlist_1044539_841869_604881";
        expander.activityClassName = "com.ixranix.oumkaltoum.Audio604881";
        final Playlist template = expander.build();
        // The expand works from whatever is set here, so this has to come before EXPAND is
        // handled.
        Audio604881_PlaylistManager.setCurrentPlaylist(template);
        return template;
    }

    /**
     * Names the four resource arrays the playlist is built from. SAVE_AFTER_EXPANDING makes a
     * finished expand write FILE and end in SAVED rather than stopping after the fetch.
     */
    private Intent expandIntent() {
        return new Intent(PlaylistManagerActions.EXPAND, null, context, Audio604881_PlaylistManager.class)
                .putExtra(Extra.FILES_RES_ID, R.array.Audio604881_track_files)
                .putExtra(Extra.TITLES_RES_ID, R.array.Audio604881_track_titles)
                .putExtra(Extra.DESCRIPTIONS_RES_ID, R.array.Audio604881_track_descriptions)
                .putExtra(Extra.TRACK_TYPES_RES_ID, R.array.Audio604881_track_types)
                .putExtra(Extra.FILENAME, FILE)
                .putExtra(Extra.SAVE_AFTER_EXPANDING, true);
    }

    private PlaylistStatus status() {
        return Audio604881_PlaylistManager.getStatus(manager);
    }

    @Test
    public void expandFetchesTheRemotePlaylistSavesAndLoadsItBack() throws Exception {
        // The arrays of screen 881 contain an entry that expands, so EXPAND has a remote file to
        // fetch.
        assertTrue(Playlist.isExpandable(context, R.array.Audio604881_track_types, R.array.Audio604881_track_files));
        template();
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.SAVED, status());
        final Playlist expanded = Audio604881_PlaylistManager.getCurrentPlaylist();
        // asset, remote, live, then the three entries of playlists/more.m3u
        assertEquals(6, expanded.size());
        // Index 3 is the first entry of the fetched file, right after the three tracks listed in
        // the resources.
        assertEquals("http://127.0.0.1:18089/tracks/tone_b.wav", expanded.urlAt(3));
        assertEquals("Remote tone C", expanded.getItem(4).title);
        assertTrue(expanded.getItem(5).source.isLive());
        // The folder of the expanded playlist is taken from the expander's key.
        assertEquals("Audio604881/playlist_1044539_841869_604881", expanded.folder);

        manager.onHandleIntent(Audio604881_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = Audio604881_PlaylistManager.getCurrentPlaylist();
        // A load builds a new Playlist object; the next checks show it equals the saved one in
        // items, order, folder and titles.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals("Remote tone C", loaded.getItem(4).title);

        // Older than the max age: STALE, and the current playlist stays
        Thread.sleep(5);
        manager.onHandleIntent(Audio604881_PlaylistManager.createLoadIntent(context, FILE)
                .putExtra(Extra.MAX_AGE_MILLISECS, 1L));
        assertEquals(PlaylistStatus.STALE, status());
        // A stale file is reported but not applied: the playlist loaded before stays current.
        assertSame(loaded, Audio604881_PlaylistManager.getCurrentPlaylist());

        manager.onHandleIntent(Audio604881_PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // A file that holds no playlist is an error, not a load still running
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Valid JSON, but not a playlist, so the load ends in ERROR_LOADING rather than
            // NOT_FOUND.
            out.write("[]".getBytes("UTF-8"));
        }
        manager.onHandleIntent(Audio604881_PlaylistManager.createLoadIntent(context, "broken.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        final Playlist template = template();
        // The server holds back its answer for this path until released, which keeps the expand
        // blocked in the middle of its fetch.
        StubServer.hold("/playlists/more.m3u");
        // The expand runs on its own thread because it blocks; the test thread stays free to send
        // the cancel.
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expandIntent());
            }
        });
        try {
            worker.start();
            // Waits until the manager's request has reached the server, so the cancel arrives
            // during the fetch and not before it.
            StubServer.awaitHeldRequest();
            // The cancel goes through onStartCommand on the test thread while the worker is still
            // blocked in the held fetch.
            manager.onStartCommand(new Intent(PlaylistManagerActions.CANCEL, null, context,
                    Audio604881_PlaylistManager.class), 0, 2);
        } finally {
            // Released in finally so a failure above cannot leave the server and the worker thread
            // blocked for ever.
            StubServer.release();
        }
        // Joined before asserting, so the status and current playlist are final.
        worker.join();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expand keeps the template as the current playlist and saves no file.
        assertSame(template, Audio604881_PlaylistManager.getCurrentPlaylist());
        assertFalse(context.getFileStreamPath(FILE).exists());

        // An expand still queued behind the cancel is reported cancelled, once
        final List<String> errors = new ArrayList<String>();
        final IntentFilter filter = new IntentFilter(PlaylistManagerBroadcasts.ERROR);
        // DEFAULT is added because a filter with no category would not match an intent that has
        // one, as the ERROR broadcast appears to.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getAction());
            }
        }, filter);
        // This expand runs after the cancel was handled; it ends without fetching, with the same
        // cancelled status.
        manager.onHandleIntent(expandIntent());
        // Delivers the ERROR broadcast queued on the main looper before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Exactly one ERROR, for this expand alone.
        assertEquals(1, errors.size());
    }

    /** Next and previous as the screens move their own list: each repeat mode, then shuffled. */
    @Test
    public void advanceAndPreviousFollowTheModes() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio604883/playlist_1044539_841869_604883";
        final Playlist list = expander.fromResources(context, R.array.Audio604883_track_files,
                R.array.Audio604883_track_titles, R.array.Audio604883_track_descriptions,
                R.array.Audio604883_track_types).build();
        // Screen 883's three tracks have no entry that expands, so this list is built locally with
        // no server.
        assertFalse(Playlist.isExpandable(context, R.array.Audio604883_track_types, R.array.Audio604883_track_files));
        // Asset tracks are opened from the playlist folder joined with the item's url.
        assertTrue(context.getAssets().openFd(list.folder + "/" + list.getItem(0).url).getLength() > 0);
        assertEquals(3, list.size());
        // A new playlist has no current track: index -1.
        assertEquals(-1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        // With no current track, a manual advance starts at 0.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Repeat off: a manual advance on the last track stays there.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
        // Repeat off: completing the last track clears the current index to -1.
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // All tracks: 2 wraps to 0, and previous wraps 0 back to 2.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One track: completion keeps index 2 but a manual advance still moves on, here wrapping
        // to 0.
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());

        // Shuffled: each track once per round, the display order unchanged
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        final Set<Integer> played = new HashSet<Integer>();
        // Three manual advances in one shuffled round reach three different indices.
        for (int i = 0; i < 3; i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(3, played.size());
        // Shuffling changes the play order only; item 0 is still the same track.
        assertEquals("tone.wav", list.urlAt(0));
    }
}

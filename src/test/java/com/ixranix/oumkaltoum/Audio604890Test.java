/*
 * Exercises Audio604890 against the running AudioService and AudioCacheService. It covers
 * downloading a remote track into the cache, playing it from there and deleting it. It also covers
 * a rotation that recreates the activity, reopening the screen from the foreground notification,
 * and scrolling to the current track. Setup only launches the screen; each test taps rows itself
 * and uses the kept controller to rotate or destroy the activity.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Audio604890 from the launcher: the download cache, rotation, the playback notification and
 * the current track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio604890Test {

    /**
     * The remote track's URL is the key for this track in the cache's item records and file paths.
     */
    private static final String REMOTE = "http://127.0.0.1:18089/tracks/tone_a.wav";

    private ScreenHost host;
    private ActivityController<Audio604890> controller;
    private Audio604890 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = host.launch(Audio604890.class);
        screen = controller.get();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void downloadsARemoteTrackPlaysItFromTheCacheAndDeletesIt() {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Item 12 on row 1 downloads the remote track. The file's length is then compared with the
        // source file the server sends.
        assertTrue(host.contextMenu(screen, 1, 12));
        assertTrue(cache.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(REMOTE).state);
        final File file = new File(cache.getFilePath(REMOTE));
        assertEquals(new File("stubs/server/files/tracks/tone_a.wav").length(), file.length());

        host.tapRow(screen, 1);
        host.play(1000);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Not streaming shows that the cached file is played rather than the URL.
        assertFalse(service.isStreaming());

        // Item 19 deletes the cached copy. The file goes, but the record stays at READY with
        // downloaded false.
        assertTrue(host.contextMenu(screen, 1, 19));
        assertFalse(file.exists());
        assertFalse(cache.getItem(REMOTE).downloaded);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(REMOTE).state);
    }

    @Test
    public void rotationKeepsThePlayerAndTheTrackInfo() {
        host.tapRow(screen, 1);
        host.play(2000);
        // The tag is registered for the "asset" data source before the info opens, so the dialog
        // can show it after rotation.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Alf Leila");
        assertTrue(host.contextMenu(screen, 0, 6));

        final Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        host.settle();
        // A configuration change recreates the activity, so the controller now holds a new
        // instance.
        assertTrue(screen != controller.get());
        screen = controller.get();
        assertEquals("Remote tone A", ScreenHost.text(screen, R.id.track_title));
        // Two seconds played before the rotation carry over as 0:02, so the player went on
        // untouched.
        assertEquals("0:02", ScreenHost.text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, ScreenHost.row(screen, 1).itemView.findViewById(R.id.row_state).getVisibility());
        // The framework shows the dialog again from the restored state; Robolectric's activity
        // leaves that to the host.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertEquals("Alf Leila", ScreenHost.text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void thePlaybackNotificationReopensTheScreen() throws Exception {
        host.tapRow(screen, 1);
        host.play(1000);
        // The screen is destroyed while the service keeps playing in the foreground with its
        // notification.
        controller.pause().stop().destroy();

        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // Sending the content intent starts an activity, which the application's shadow records
        // for the next line.
        notification.contentIntent.send();
        final Intent reopen = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Audio604890.class.getName(), reopen.getComponent().getClassName());
        // Launching with that intent shows the playing track and the pause button again.
        screen = host.start(Audio604890.class, reopen).get();
        assertEquals("Remote tone A", ScreenHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void goesToTheCurrentTrack() {
        host.tapRow(screen, 1);
        // A list one row high shows the current track after the jump.
        final RecyclerView list = ScreenHost.layout(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // The list is laid out again after the jump, so the first visible position reflects the
        // scroll to row 1.
        ScreenHost.layout(screen, 1);
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }
}

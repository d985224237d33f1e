/*
 * Checks Audio604896's play, next and previous buttons against AudioService. It checks its info
 * dialog, which shows a file's genre in the year slot and the live stream's figures until an HTTP
 * error marks the URL. It also covers a download into the cache. Setup only launches the screen;
 * each test opens the dialogs and menus itself and removes managed dialogs so they are built
 * again.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio604896, opened from the launcher: playing, and the track info through its helpers
 * (FileSelectionListener, TrackInfoCallback, TrackInfoErrorTask), next and previous, and the
 * download cache.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio604896Test {

    private ScreenHost host;
    private Audio604896 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.launch(Audio604896.class).get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static View trackInfo() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void playsByPlayThenNextAndPrevious() {
        // Play with no row tapped starts the first track, "Asset tone".
        ScreenHost.click(screen, R.id.play);
        host.settle();
        assertEquals("Asset tone", ScreenHost.text(screen, R.id.track_title));
        ScreenHost.click(screen, R.id.next);
        host.settle();
        assertEquals("Remote tone A", ScreenHost.text(screen, R.id.track_title));
        // The service's current item agrees with the title on screen after next.
        assertEquals("Remote tone A", host.service(AudioService.class).getCurrentItem().title);
        ScreenHost.click(screen, R.id.prev);
        host.settle();
        assertEquals("Asset tone", ScreenHost.text(screen, R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getPlayerState());
    }

    @Test
    public void showsTheGenreOfAFileInTheTagSlot() {
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Enta Omri");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Umm Kulthum");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tarab");
        assertTrue(host.contextMenu(screen, 0, 6));
        assertEquals("Asset tone", ScreenHost.text(trackInfo(), R.id.title_text));
        assertEquals("Umm Kulthum", ScreenHost.text(trackInfo(), R.id.artist_text));
        // The year heading is relabelled as genre and the year view holds the genre tag. With no
        // album tag the album view stays hidden.
        assertEquals(screen.getString(R.string.track_info_genre), ScreenHost.text(trackInfo(), R.id.year_heading));
        assertEquals("Tarab", ScreenHost.text(trackInfo(), R.id.year_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void showsTheLiveFiguresAndNoMoreAfterAnHttpError() {
        host.contextMenu(screen, 2, 6);
        final String figures = ScreenHost.text(trackInfo(), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Status: online"));
        assertTrue(figures, figures.contains("Max listeners: " + StubServer.MAX_LISTENERS));

        // Robolectric prepares a managed dialog only as it creates it (Android at each showDialog).
        screen.removeDialog(2);
        // An HTTP error (-3) marks the stream's URL, which is not asked again.
        StubServer.answer("/7.html", 500, "text/plain", "Down");
        host.contextMenu(screen, 2, 6);
        screen.removeDialog(2);
        // With normal answers restored, a third opening still hides the figures, so the marked URL
        // is not asked again.
        StubServer.clearAnswers();
        host.contextMenu(screen, 2, 6);
        assertEquals("Live tone", ScreenHost.text(trackInfo(), R.id.title_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void toastsWhenTheProgressDialogHasNoTrack() {
        // Dialog 3 with no track chosen shows the toast instead of track info.
        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsARemoteTrackIntoItsCache() {
        final String remote = "http://127.0.0.1:18089/tracks/tone_a.wav";
        // Item 12 on row 1 downloads the remote track. Its state and length are checked against
        // the file the server sends.
        assertTrue(host.contextMenu(screen, 1, 12));
        final AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(remote).state);
        assertEquals(new File("stubs/server/files/tracks/tone_a.wav").length(), new File(cache.getFilePath(remote)).length());
    }
}

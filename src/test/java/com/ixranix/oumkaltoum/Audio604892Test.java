/*
 * Checks Audio604892's toolbar title, its three tracks, and play, pause and resume. It also checks
 * its track-info dialog for a file's tags and for the live stream's server figures. A status page
 * that cannot be read marks the stream's URL, and that mark holds across rotation. Managed dialogs
 * are removed between openings so Robolectric prepares them afresh, and the kept controller drives
 * the rotation.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio604892, opened from the launcher: playing, and the track info through its helpers
 * (MetadataLoadCallback, TrackInfoResultCallback, TrackInfoErrorRunnable), kept across rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio604892Test {

    private ScreenHost host;
    private ActivityController<Audio604892> controller;
    private Audio604892 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = host.launch(Audio604892.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Reads the content of the most recent dialog, so the info dialog must have just been shown.
     */
    private static View trackInfo() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithItsTracksAndPlaysPausesAndResumes() {
        assertEquals(screen.getString(R.string.Audio604892_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        final RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Three tracks are listed, and index 2 is the live stream used by the status tests.
        assertEquals(3, adapter.getItemCount());
        assertEquals("Live tone", ((PlaylistAdapter) adapter).getItem(2).title);

        host.tapRow(screen, 1);
        host.play(1000);
        final AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Remote tone A", ScreenHost.text(screen, R.id.track_title));

        ScreenHost.click(screen, R.id.pause);
        // Settling alone is enough for pause and play to reach the service; no playback time is
        // needed.
        host.settle();
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ScreenHost.click(screen, R.id.play);
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
    }

    @Test
    public void showsTheTagsOfAFileUnderTheTracksTitle() {
        // Tags registered for the "asset" source are read when row 0's info opens.
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Enta Omri");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Umm Kulthum");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1964");
        assertTrue(host.contextMenu(screen, 0, 6));
        // The title view keeps the playlist title over the tag's title. Artist and year come from
        // the tags, and the album, having no tag, is hidden.
        assertEquals("Asset tone", ScreenHost.text(trackInfo(), R.id.title_text));
        assertEquals("Umm Kulthum", ScreenHost.text(trackInfo(), R.id.artist_text));
        assertEquals("1964", ScreenHost.text(trackInfo(), R.id.year_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void showsTheLiveFiguresAndNoneAfterABadStatusPage() {
        // Row 2's info shows the figures from the server's normal status page.
        host.contextMenu(screen, 2, 6);
        final String figures = ScreenHost.text(trackInfo(), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Status: online"));
        assertTrue(figures, figures.contains("Max listeners: " + StubServer.MAX_LISTENERS));

        // Robolectric prepares a managed dialog only as it creates it (Android at each showDialog).
        screen.removeDialog(2);
        // A page that is no status line (-1) marks the stream's URL.
        StubServer.answer("/7.html", 200, "text/html", "<html><body>Not here</body></html>");
        host.contextMenu(screen, 2, 6);
        // The dialog falls back to the title alone and hides the figures.
        assertEquals("Live tone", ScreenHost.text(trackInfo(), R.id.title_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void toastsWhenTheProgressDialogHasNoTrack() {
        // Dialog 3 opened with no track chosen gives the unable-to-get-track-info toast.
        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsTheTrackAndTheBadStatusPageAcrossRotation() {
        host.tapRow(screen, 1);
        // The bad status page is set before row 2's info opens, so the stream's URL is marked.
        StubServer.answer("/7.html", 200, "text/html", "<html><body>Not here</body></html>");
        host.contextMenu(screen, 2, 6);
        // Normal answers come back here. The hidden figures after rotation therefore come from the
        // kept mark, not from the server.
        StubServer.clearAnswers();

        final Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        host.settle();
        assertTrue(screen != controller.get());
        screen = controller.get();
        // The row tapped before rotation is still the current track on the new screen.
        assertEquals("Remote tone A", ScreenHost.text(screen, R.id.track_title));
        // The marked URL is not asked again.
        host.contextMenu(screen, 2, 6);
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
    }
}

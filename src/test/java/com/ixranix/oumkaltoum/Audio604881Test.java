package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio604881, opened from the launcher: its expandable playlist, playing, refreshing, and the
 * tags of a file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio604881Test {

    private ScreenHost host;
    private Audio604881 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.launch(Audio604881.class).get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private RecyclerView.Adapter adapter() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String rowTitle(int position) {
        // getItem returns null past the end of the list, so a missing row fails here with a
        // NullPointerException.
        return ((PlaylistAdapter) adapter()).getItem(position).title;
    }

    @Test
    public void opensWithItsExpandedTracksAndGoesUpToTheLauncher() {
        assertEquals(screen.getString(R.string.Audio604881_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // The arrays' asset, remote and live tracks, then the entries of the remote playlist file.
        final String[] titles = screen.getResources().getStringArray(R.array.Audio604881_track_titles);
        // Six rows: three from the arrays and three from the playlist file. Only the first three
        // are checked against the array titles.
        assertEquals(6, adapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        assertEquals("Remote tone C", rowTitle(4));

        // The toolbar colours come once the screen is created: the controls take the theme's.
        final int color = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(screen,
                ThemeUtils.getAttrResourceId(screen, R.attr.toolbar_theme)));
        // PorterDuffColorFilter compares by colour and mode, so this checks that the play button
        // is tinted with the toolbar theme's primary text colour.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                ((ImageButton) screen.findViewById(R.id.play)).getColorFilter());

        // The home item acts as Up: it starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        final Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsByPlayAndByRow() {
        // Play with no row chosen starts the first row, which then shows the marker.
        ScreenHost.click(screen, R.id.play);
        host.settle();
        assertEquals(rowTitle(0), ScreenHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, ScreenHost.row(screen, 0).itemView.findViewById(R.id.row_state).getVisibility());

        host.tapRow(screen, 1);
        // Plays 2500 ms. TimeFormat floors that to 2 s, shown as 0:02, while the 10 s track shows
        // 0:10.
        host.play(2500);
        assertEquals("Remote tone A", ScreenHost.text(screen, R.id.track_title));
        assertEquals("0:10", ScreenHost.text(screen, R.id.time_total));
        assertEquals("0:02", ScreenHost.text(screen, R.id.time_current));
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track length in milliseconds, so progress after 2.5 s is at
        // least 2000.
        assertEquals(ScreenHost.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, pause takes play's place, and play is GONE rather than hidden in place.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The adapter hides a row's marker with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, ScreenHost.row(screen, 0).itemView.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, ScreenHost.row(screen, 1).itemView.findViewById(R.id.row_state).getVisibility());
    }

    /** The live stream stands in row 2 and again in row 5: a tap on the other row marks it. */
    @Test
    public void tapOnTheSameTrackInAnotherRowMovesTheMarker() {
        host.tapRow(screen, 2);
        host.tapRow(screen, 5);
        assertEquals(View.INVISIBLE, ScreenHost.row(screen, 2).itemView.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, ScreenHost.row(screen, 5).itemView.findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void refreshFetchesThePlaylistFileAgain() {
        // The refreshed file has one entry, so the list becomes the three array tracks plus this
        // one.
        StubServer.answer("/playlists/more.m3u", 200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:10,New tone\nhttp://127.0.0.1:18089/tracks/tone_b.wav\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(4, adapter().getItemCount());
        assertEquals("New tone", rowTitle(3));
    }

    @Test
    public void showsTheTagsOfAFile() {
        // The shadow retriever returns these tags for this data source, which the screen's tag
        // reading opens.
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Enta Omri");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Umm Kulthum");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1964");
        // The context-menu action must report it was handled; the tag dialog is then the latest
        // dialog.
        assertTrue(host.contextMenu(screen, 0, 6));
        final View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Enta Omri", ScreenHost.text(info, R.id.title_text));
        assertEquals("Umm Kulthum", ScreenHost.text(info, R.id.artist_text));
        assertEquals("1964", ScreenHost.text(info, R.id.year_text));
        // No album tag was registered, so TrackInfo gives an empty album and its line is GONE. The
        // other tags are not empty, so read still returns tags.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }
}

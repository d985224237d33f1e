/*
 * Checks, through ScreenHost, two behaviours that vary between the launcher's screens: what the
 * track-info dialog shows for an asset track whose file carries title and artist tags, and which
 * screens put a refresh item in their options menu. setUp builds a fresh host for each test and
 * tearDown closes it, so the screens a test launches and the services they start end with that
 * test.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The rules in which screens 881, 883, 885, 888 and 890 differ. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The track-info dialog of the screen's asset track, whose file has a title and an artist. */
    private View assetInfo(Class<? extends Activity> type) {
        // The screen is reached through the launcher's row tap, as a user would open it, and the
        // host has already run what its start triggered.
        final Activity screen = host.launch(type).get();
        // Picks the group 6 entry of row 0's context menu; assertTrue fails the test when that
        // screen's row menu has no entry of that group.
        assertTrue(host.contextMenu(screen, 0, 6));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void theTrackInfoShowsAFilesTags() {
        // The tags go on the data source "asset", which the host maps every asset file descriptor
        // to, so any asset track read by the metadata retriever shadow sees them.
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Enta Omri");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Umm Kulthum");
        // Both screens run in the same host: each launch opens another screen, and close later
        // destroys all of them.
        for (Class<? extends Activity> type : new Class[] {Audio604883.class, Audio604885.class}) {
            final View info = assetInfo(type);
            // These screens keep the playlist's own title rather than the file's title tag, while
            // the artist still comes from the file.
            assertEquals("Asset tone", ScreenHost.text(info, R.id.title_text));
            assertEquals("Umm Kulthum", ScreenHost.text(info, R.id.artist_text));
            assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        }
        final View info = assetInfo(Audio604888.class);
        // Audio604888 takes the title from the file's tag instead.
        assertEquals("Enta Omri", ScreenHost.text(info, R.id.title_text));
        assertEquals("Umm Kulthum", ScreenHost.text(info, R.id.artist_text));
    }

    @Test
    public void onlyTheExpandablePlaylistOffersRefresh() {
        assertNotNull(shadowOf(host.launch(Audio604881.class).get()).getOptionsMenu().findItem(R.id.refresh));
        assertNull(shadowOf(host.launch(Audio604883.class).get()).getOptionsMenu().findItem(R.id.refresh));
    }
}

/*
 * Tests the background metadata tasks under Robolectric. The stream test opens real connections to
 * the local StubServer's /live path, then reads its /7.html status page through MetadataFetchTask.
 * The tag tests feed shadowed MediaMetadataRetriever data to StreamInfoTask and AssetInfoTask.
 * Callbacks append to per-test lists, and finish makes every task's callback run before the
 * assertions read those lists.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<TrackInfo> tags = new ArrayList<TrackInfo>();
    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            tags.add(info);
        }
    };

    /**
     * The port comes from the same stub.port property (default 18089) that StubServer binds to, so
     * both sides agree.
     */
    private final String live = "http://127.0.0.1:" + Integer.getInteger("stub.port", 18089) + "/live";
    /**
     * Holds a StreamInfo on success or "url code" on error, so one list keeps the order of both
     * kinds.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback() {
        @Override
        public void onResult(StreamInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    @Test
    public void readsTheLiveStreamsStatusFromItsServer() throws Exception {
        // Returns at once if the server already runs in this process, so every test may call it.
        StubServer.start();
        // Two listeners from one address
        final HttpURLConnection first = (HttpURLConnection) new URL(live).openConnection();
        final HttpURLConnection second = (HttpURLConnection) new URL(live).openConnection();
        try {
            // openConnection alone sends nothing; reading waits for the response headers, by which
            // time the server has recorded this listener.
            first.getInputStream();
            second.getInputStream();
            finish(new MetadataFetchTask(callback).execute(live));
        } finally {
            // Closing the streams makes the server's endless write loop fail and drop these
            // listeners for later tests.
            first.disconnect();
            second.disconnect();
        }

        final StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.status);
        assertTrue(info.peakListeners >= 2);
        assertEquals(StubServer.MAX_LISTENERS, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        // The server reports byte rate * 8 / 1000, so a byte rate of 8000 gives 64.
        assertEquals(64, info.bitrate);
        assertEquals("Live tone", info.getSongTitle());
    }

    @Test
    public void anUnparsablePageOrAnHttpErrorGivesItsCodeThenTheEmptyInfo() throws Exception {
        StubServer.start();
        try {
            // A 200 page without the comma list yields code -1, and a 404 yields -3; each error is
            // followed by the empty info.
            StubServer.answer("/7.html", 200, "text/html", "<html><body>Server busy</body></html>");
            finish(new MetadataFetchTask(callback).execute(live));
            StubServer.answer("/7.html", 404, "text/html", "<html><body>Not found</body></html>");
            finish(new MetadataFetchTask(callback).execute(live));
        } finally {
            // Cleared even on failure, so later tests get the computed status page again.
            StubServer.clearAnswers();
        }

        assertEquals(Arrays.asList(live + " -1", StreamInfo.empty(), live + " -3", StreamInfo.empty()), results);
    }

    @Test
    public void readsTheTagsOfAFileOrAnAssetAndNullWithoutTags() throws Exception {
        final File song = folder.newFile("song.mp3");
        addTags(DataSource.toDataSource(song.getPath()), "Enta Omri", "1964");
        final AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(song, ParcelFileDescriptor.MODE_READ_ONLY), 0, song.length());
        // Tags are keyed by data source, so the descriptor with offset 0 and the file's length
        // needs its own entry.
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, song.length()), "Alf Leila", "1969");

        finish(new StreamInfoTask(listener).execute(song.getPath()));
        finish(new AssetInfoTask(listener).execute(asset));
        // No metadata is registered for this file, so the listener receives null.
        finish(new StreamInfoTask(listener).execute(folder.newFile("untagged.mp3").getPath()));

        assertEquals("Enta Omri", tags.get(0).title);
        assertEquals("Umm Kulthum", tags.get(0).artist);
        assertEquals("1964", tags.get(0).year);
        assertEquals("Alf Leila", tags.get(1).title);
        assertEquals("1969", tags.get(1).year);
        assertNull(tags.get(2));
    }

    private static void addTags(DataSource source, String title, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Umm Kulthum");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Waits for the background work, then runs the result on the UI thread. */
    static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        // task.get() alone leaves the result callback queued on the main looper, and the lists
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

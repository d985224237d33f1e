package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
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

    @Test
    public void readsTheTagsOfAFileOrAnAssetAndNullWithoutTags() throws Exception {
        final File song = folder.newFile("song.mp3");
        addTags(DataSource.toDataSource(song.getPath()), "Enta Omri", "1964");
        final AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(song, ParcelFileDescriptor.MODE_READ_ONLY), 0, song.length());
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, song.length()), "Alf Leila", "1969");

        finish(new StreamInfoTask(listener).execute(song.getPath()));
        finish(new AssetInfoTask(listener).execute(asset));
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
        shadowOf(Looper.getMainLooper()).idle();
    }
}

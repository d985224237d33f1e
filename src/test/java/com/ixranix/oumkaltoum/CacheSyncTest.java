package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens' cache sync, run as a screen opens on the cache index that the end of the app left.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheSyncTest {

    private static final String SERVER = "http://127.0.0.1:" + Integer.getInteger("stub.port", 18089);

    private ScreenHost host;

    @After
    public void tearDown() {
        host.close();
    }

    /** A new process: the index file holds one record, and nothing is loaded yet. */
    private void index(String uri, CacheItem.CacheState state, boolean downloaded, String path) throws Exception {
        if (host != null) {
            host.close();
        }
        host = new ScreenHost();
        AudioCacheService.registerCache("audio_cache.dat", null);
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setState(uri, state);
        map.setDownloaded(uri, downloaded);
        map.setPath(uri, path);
        map.save(host.app.getFileStreamPath("audio_cache.dat"));
    }

    private CacheItem item(String uri) {
        return host.service(AudioCacheService.class).getItem(uri);
    }

    /** A download that the end of the app cut off lands whole as each screen first opens. */
    @Test
    public void eachScreenResumesACutOffDownload() throws Exception {
        final Class<?>[] screens = {Audio604881.class, Audio604883.class, Audio604885.class, Audio604888.class,
                Audio604890.class, Audio604891.class, Audio604892.class, Audio604893.class, Audio604894.class,
                Audio604895.class, Audio604896.class, Audio604897.class};
        for (Class<?> screen : screens) {
            // 881 and 893 have this track once their manager has fetched the remote playlist.
            final String track = screen == Audio604881.class || screen == Audio604893.class
                    ? "/tracks/tone_b.wav" : "/tracks/tone_a.wav";
            index(SERVER + track, CacheItem.CacheState.DOWNLOADING, false, "");
            host.launch(screen.asSubclass(Activity.class));
            final CacheItem item = item(SERVER + track);
            assertTrue(screen.getName(), item.downloaded);
            assertArrayEquals(screen.getName(), Files.readAllBytes(new File("stubs/server/files" + track).toPath()),
                    Files.readAllBytes(new File(item.filePath).toPath()));
        }
    }

    /**
     * A record whose file is gone loses its flag, as the screen first opens and as it opens again
     * on the loaded index; a track that was not queued is not fetched.
     */
    @Test
    public void aMissingFileIsUnmarkedAndNothingElseDownloads() throws Exception {
        final String uri = SERVER + "/tracks/tone_a.wav";
        // A file name in the cache folder, which holds no such file
        index(uri, CacheItem.CacheState.READY, true, "gone.wav");
        host.launch(Audio604890.class).pause().stop().destroy();
        assertFalse(item(uri).downloaded);
        host.service(AudioCacheService.class).setDownloaded(uri, true);
        host.launch(Audio604890.class);
        assertFalse(item(uri).downloaded);
        assertEquals(CacheItem.CacheState.READY, item(uri).state);
    }

    /** A sync still waiting to run when the screen is left does not run. */
    @Test
    public void leavingTheScreenCancelsTheSync() throws Exception {
        final String uri = SERVER + "/tracks/tone_a.wav";
        index(uri, CacheItem.CacheState.DOWNLOADING, false, "");
        final List<Runnable> waiting = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        final ActivityController<Audio604891> screen = host.launch(Audio604891.class);
        screen.pause().stop();
        for (Runnable task : waiting) {
            task.run();
        }
        host.settle();
        assertEquals(CacheItem.CacheState.QUEUED, item(uri).state);
        assertFalse(item(uri).downloaded);
    }
}

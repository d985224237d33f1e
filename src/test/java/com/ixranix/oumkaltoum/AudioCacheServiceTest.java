/*
 * Drives AudioCacheService and FileDownloader directly, with no screen, against the StubServer. It
 * covers downloads, server errors, cancel, delete, and saving, loading and merging cache indexes.
 * The service is only created, and its commands are given by hand through onStartCommand or its
 * public methods. Work the service hands to an IntentService is recorded by the application's
 * shadow and run by runStartedService, after which the main looper is idled so that broadcasts and
 * results are delivered.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and extra names are these prefixes followed by a suffix such as DELETE, SAVE_CACHE,
     * FROM_URI or FILENAME.
     */
    private static final String ACTION = "com.example.oumkaltoum.AudioCache.action.";
    private static final String PLAY = "com.example.oumkaltoum.audio.action.PLAY";
    private static final String EXTRA = "com.example.oumkaltoum.extra.";
    private static final String TRACK = "/tracks/tone_a.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The server must be up before any download. AsyncTask work runs inline, so after a
        // command only the main looper needs idling.
        StubServer.start();
        // The file deletes run at once, as they would on an idle device
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with the service
        controller.destroy();
        // Cleared answers keep one test's overridden paths from reaching the next one.
        StubServer.clearAnswers();
    }

    /**
     * Builds a local server URL, with the port taken from the stub.port system property or the
     * default when that is unset.
     */
    private static String url(String path) {
        return "http://127.0.0.1:" + Integer.getInteger("stub.port", 18089) + path;
    }

    private void startCacheService() {
        // The service is created but never started, so each test sends its commands itself.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Runs the helper service that the cache service started last, as the system would, and
     * delivers its broadcasts.
     */
    private void runStartedService() throws Exception {
        // Class.forName resolves the recorded class. asSubclass throws ClassCastException unless
        // it is an IntentService, and handleIntent runs its onHandleIntent on this thread.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class), intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File download(String uri) throws Exception {
        Intent play = new Intent(PLAY, null, app, AudioService.class);
        assertTrue(service.download(uri, false, true, PendingIntent.getService(app, 0, play, 0)));
        // The item is QUEUED until the helper service is run on the next line.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
        runStartedService();
        // Only the expected path is returned; in the error tests no file is there.
        return new File(service.getFilePath(uri));
    }

    @Test
    public void downloadLandsWholeInTheCacheAndStartsPlayback() throws Exception {
        String uri = url(TRACK);
        File file = download(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.getItem(uri).downloaded);
        // The cached copy must match the served file byte for byte. That file is read from the
        // stub.files property or its default directory.
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stub.files", "stubs/server/files"), TRACK).toPath()),
                Files.readAllBytes(file.toPath()));
        // No .part file is left once the download completes.
        assertFalse(new File(file + ".part").exists());
        // The PLAY pending intent given to download is fired once the file is in place.
        assertEquals(PLAY, shadowOf(app).getNextStartedService().getAction());
    }

    /** A download of a file already in the cache ends at once, and its notification goes. */
    @Test
    public void downloadOfACachedFileLeavesTheForeground() throws Exception {
        String uri = url(TRACK);
        download(uri);
        // A second request for a cached file returns at once with a null intent. The item goes to
        // READY and the foreground is left.
        assertTrue(service.download(uri, false, false, null));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void serverErrorOrForbiddenTypeLeavesNoFile() throws Exception {
        // The first URL has no answer set, and the second is answered as text/html. Both downloads
        // must end in ERROR with no file or .part left.
        StubServer.answer("/page.wav", 200, "text/html", "<html></html>");
        for (String uri : new String[] {url("/missing.wav"), url("/page.wav")}) {
            File file = download(uri);
            assertEquals(uri, CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(uri, file.exists() || new File(file + ".part").exists());
        }
    }

    /** A cancel with no extras stops whatever runs; it is reported once and is no download. */
    @Test
    public void aCancelWithNoExtrasIsReportedOnce() {
        final List<String> told = new ArrayList<String>();
        // Listening for ERROR too means a wrong extra broadcast would show up in the list.
        IntentFilter filter = new IntentFilter("com.example.oumkaltoum.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.example.oumkaltoum.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, filter);
        Intent cancel = new Intent("com.example.oumkaltoum.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Both entry points receive the same cancel, and the list must still hold exactly one
        // CANCELLED.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.example.oumkaltoum.FileDownloader.broadcast.CANCELLED"), told);
    }

    @Test
    public void deleteRemovesFileAndRecord() throws Exception {
        String uri = url(TRACK);
        File file = download(uri);
        assertTrue(file.exists());
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        // Idling runs what the delete posted back to the main thread before the file and record
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    /**
     * The shared index loads back as it was saved, and a screen's own index is merged into it,
     * then deleted.
     */
    @Test
    public void savedIndexesLoadBackAndMerge() throws Exception {
        String kept = url("/kept.wav");
        String cut = url("/cut.wav");
        // The kept item is set downloaded with progress 1234 before the shared index is saved.
        service.setDownloaded(kept, true);
        service.setStatus(kept, CacheItem.CacheState.DOWNLOADED);
        service.setProgress2(kept, 1234);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
        runStartedService();
        // The cut item is added only after the shared save, so only the screen's index file holds
        // it.
        service.setStatus(cut, CacheItem.CacheState.DOWNLOADING);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "Audio604881_cache.dat"), 0, 2);
        runStartedService();
        // A new process: nothing registered
        controller.destroy();
        // Both names are registered with null, as in a new process, so the next service must read
        // the saved files.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio604881_cache.dat", null);

        startCacheService();
        // Selecting the shared index loads it through the helper, so runStartedService must
        // follow.
        service.selectCache("audio_cache.dat");
        runStartedService();
        CacheItem item = service.getItem(kept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(1234, item.progress);
        assertFalse(service.isCached(cut));

        service.mergeCache("Audio604881_cache.dat");
        runStartedService();
        // A download cut off is queued again
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(cut).state);
        assertEquals(1234, service.getItem(kept).progress);
        assertFalse(app.getFileStreamPath("Audio604881_cache.dat").exists());
    }
}
